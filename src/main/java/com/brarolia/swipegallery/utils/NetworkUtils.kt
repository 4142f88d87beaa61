/*
 * Reports connectivity from the deprecated activeNetworkInfo, hence the suppression.
 */
package com.brarolia.swipegallery.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Stateless helpers, called through the companion.
 */
class NetworkUtils {
    companion object {

        /**
         * True when ConnectivityManager reports an active network that is connected.
         */
        @Suppress("DEPRECATION")
        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // A null active network, as DrawerTest and FeedTest set through the shadow, counts as
            // not connected.
            return activeNetwork != null && activeNetwork.isConnected
        }
    }
}
