/*
 * Empties the cache folder depth-first, because File.delete removes a folder only once it is
 * empty.
 */
package com.brarolia.swipegallery.utils

import android.content.Context
import java.io.File

/**
 * Stateless helpers, called through the companion.
 */
class AppUtils {
    companion object {

        /**
         * Deletes the app's cache folder and everything in it.
         */
        fun deleteCache(context: Context) {
            deleteDir(context.cacheDir)
        }

        private fun deleteDir(dir: File?): Boolean {
            if (dir == null) return false
            if (dir.isDirectory) {
                // Stops at the first child that cannot be deleted and returns false, a result
                // deleteCache ignores.
                dir.list()?.forEach { child ->
                    if (!deleteDir(File(dir, child))) return false
                }
            }
            return dir.delete()
        }
    }
}
