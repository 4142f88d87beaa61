/*
 * Exercises the side drawer, the share button and the lifecycle of MainActivity under Robolectric.
 * Each test starts the API server and launches the app through Host, keeping the
 * ActivityController so a test can drive the activity to onDestroy. Activities the app starts are
 * read from the shadow's started-activity queue. For WebActivity, they are also built from that
 * intent to check what they load.
 */
package com.brarolia.swipegallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import apiserver.ApiServer
import com.brarolia.swipegallery.ui.MainActivity
import com.brarolia.swipegallery.ui.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private lateinit var server: ApiServer
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = Host.startServer()
        // The server is up before launch because the app asks for page 1 while starting.
        controller = Host.launch()
        activity = controller.get() as MainActivity
        Host.waitUntil { Host.cards(activity).isNotEmpty() }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * performIdentifierAction runs the item's handler as a tap on the drawer row would.
     */
    private fun select(id: Int) = activity.findViewById<NavigationView>(R.id.sideNavigationDrawer).menu.performIdentifierAction(id, 0)

    /**
     * Both storage permissions, in the order the app requests them.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun shareImageAsksForStorageThenSendsTheTopPicture() {
        activity.findViewById<View>(R.id.share_button).performClick()
        // Robolectric records the request and also starts the system permission activity, which is
        // taken off the queue here.
        assertEquals(storage.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)

        // Robolectric does not answer the request itself: the test grants the permissions in the
        // shadow, then calls back with request code 1, which must equal the app's.
        shadowOf(activity.application).grantPermissions(*storage)
        activity.onRequestPermissionsResult(1, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // The picture is downloaded and written off the main thread, so the test waits for the
        // share intent to be started.
        Host.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val share = shadowOf(activity).nextStartedActivity
        // The top card's picture comes from the server. It is saved as temp.jpeg on external
        // storage and sent through a FileProvider content URI with read access granted.
        assertTrue("/pictures/orange.png" in server.requests)
        assertTrue(File(Environment.getExternalStorageDirectory(), "temp.jpeg").length() > 0)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        assertEquals(Uri.parse("content://com.brarolia.swipegallery.fileprovider/external_files/temp.jpeg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("Image from Swipe Gallery App", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun deniedStorageSendsNothing() {
        activity.onRequestPermissionsResult(1, storage, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // Gives any background work half a second, then runs what it posted; still nothing may be
        // started.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun aboutUsAndPrivacyPolicyLoadTheirPages() {
        for ((item, url) in listOf(R.id.nav_about_us to R.string.about_us_url, R.id.nav_privacy_policy to R.string.privacy_policy_url)) {
            select(item)
            // Each drawer item starts WebActivity, built here from that intent to read the URL its
            // WebView loads.
            val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            assertEquals(activity.getString(url), shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    @Test
    fun withoutAConnectionTheWebPageSaysSoAndOkCloses() {
        // With no active network, WebActivity loads nothing and shows a dialog whose OK button
        // finishes it.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        select(R.id.nav_about_us)
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNull(shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitUntil { web.isFinishing }
    }

    @Test
    fun shareAppAndRateAppSendTheStoreLink() {
        val link = "https://play.google.com/store/apps/details?id=com.brarolia.swipegallery"
        select(R.id.nav_share)
        // Share goes through a chooser started from the application context, so it is read from
        // the application's queue.
        val chooser = shadowOf(activity.application).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.app_link_desc) + "\n" + link, share.getStringExtra(Intent.EXTRA_TEXT))
        // Facebook's replacement extras carry the bare link without the description.
        assertEquals(link, chooser.getBundleExtra(Intent.EXTRA_REPLACEMENT_EXTRAS)!!.getBundle("com.facebook.katana")!!.getString(Intent.EXTRA_TEXT))

        select(R.id.nav_rate)
        val rate = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(Uri.parse(link), rate.data)

        // With checkActivities on, starting an intent that no activity matches throws
        // ActivityNotFoundException. Both items still pass with nothing started, so the app
        // handles that case.
        shadowOf(activity.application).checkActivities(true)
        select(R.id.nav_share)
        select(R.id.nav_rate)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun backClosesTheDrawerElseSendsTheAppToTheBackground() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // Frames, which a device draws while the drawer slides shut.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // With the drawer shut, Back leaves the activity running instead of finishing it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun destroyDeletesTheCache() {
        val pictures = File(activity.cacheDir, "pictures")
        pictures.mkdirs()
        File(pictures, "one.png").writeText("x")
        // Steps the lifecycle in order up to onDestroy, which must remove the cache folder and
        // everything in it.
        controller.pause().stop().destroy()
        assertFalse(pictures.exists())
    }
}
