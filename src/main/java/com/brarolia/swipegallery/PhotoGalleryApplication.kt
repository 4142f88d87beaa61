/*
 * Initializes the OneSignal push SDK when the process starts, showing notifications even in the
 * foreground and unsubscribing when the user disables notifications.
 */
package com.brarolia.swipegallery

import android.app.Application
import com.onesignal.OneSignal

class PhotoGalleryApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }

}
