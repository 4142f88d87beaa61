/*
 * Stand-in for AdMob (ads are not rebuilt here): the app's calls run, a load finishes on the main
 * thread shortly after it is asked for, and nothing is fetched or shown but a plain view.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * loadCount and showCount are not members of the real AdMob classes; here they only count
     * calls for the tests to read.
     */
    var loadCount = 0
        private set

    fun loadAd(request: AdRequest) {
        mainHandler.post { loadCount++ }
    }
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var showCount = 0
        private set

    fun loadAd(request: AdRequest) {
        mainHandler.post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (isLoaded) {
            isLoaded = false
            showCount++
        }
    }
}
