/*
 * Static helpers that send the user elsewhere: a share chooser carrying the app's store link, the
 * store page for rating, and the in-app WebActivity for a given URL. The store link is
 * PLAY_STORE_URL followed by the package name. The first two helpers start activities from an
 * application context, which is why they add FLAG_ACTIVITY_NEW_TASK.
 */
package com.brarolia.swipegallery.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.brarolia.swipegallery.R
import com.brarolia.swipegallery.ui.WebActivity

class CommunicateUtils {
    companion object {
        val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="


        /**
         * On API 21 and above, the shared text is the description, a newline and the link.
         * EXTRA_REPLACEMENT_EXTRAS gives link-only text to the one package named as the bundle's
         * key. Below 21, every target gets only the link. If no activity can handle the chooser,
         * the exception is caught and nothing else happens.
         */
        fun shareApplication(applicationContext: Context) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            val chooserIntent = Intent.createChooser(shareIntent, applicationContext.getString(R.string.share_app_header))
            val appLink = PLAY_STORE_URL + applicationContext.packageName
            val appLinkWithDescription = applicationContext.resources.getString(R.string.app_link_desc) + "\n" + appLink

            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, appLinkWithDescription)
                    val facebookBundle = Bundle()
                    facebookBundle.putString(Intent.EXTRA_TEXT, appLink)
                    val replacement = Bundle()
                    replacement.putBundle("com.facebook.katana", facebookBundle)
                    chooserIntent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacement)
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, appLink)
                }

                chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                applicationContext.startActivity(chooserIntent)
            } catch (e: ActivityNotFoundException) {
                // TODO: Implement handler for error
            }
        }


        /**
         * Opens the store URL with ACTION_VIEW in whichever app resolves it. When none does, the
         * exception is caught with no further action.
         */
        fun rateApplication(applicationContext: Context) {
            val uri = Uri.parse(PLAY_STORE_URL + applicationContext.packageName)
            val marketIntent = Intent(Intent.ACTION_VIEW, uri)
            marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                applicationContext.startActivity(marketIntent)
            } catch (e: ActivityNotFoundException) {
                // TODO: Implement handler for error
            }
        }


        /**
         * This takes an Activity, so the intent starts in the caller's task and needs no new-task
         * flag.
         */
        fun openWebUrl(context: Activity, webUrl: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(KEY_WEB_URL, webUrl)
            context.startActivity(intent)
        }

    }
}
