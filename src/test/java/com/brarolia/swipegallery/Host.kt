package com.brarolia.swipegallery

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import apiserver.ApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/**
 * Starts what the app runs against as its host would: the stand-in API server on its data file at
 * the port of home_api, then the launcher activity of the manifest.
 */
object Host {

    fun startServer(): ApiServer {
        val context = RuntimeEnvironment.getApplication()
        val port = URL(context.getString(R.string.home_api)).port
        return ApiServer(File(System.getProperty("stubs.dir"), "server/data"), port).start()
    }

    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until the condition holds, while the app's calls go out and come back. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The names on the cards that the stack shows, top card first. */
    fun cards(activity: Activity): List<String> {
        val stack = activity.findViewById<RecyclerView>(R.id.card_stack_view)
        return (stack.childCount - 1 downTo 0).map { stack.getChildAt(it).findViewById<TextView>(R.id.item_name).text.toString() }
    }
}
