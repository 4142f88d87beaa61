/*
 * Shared scaffolding for the tests. It starts ApiServer, or a fixed-reply HttpServer, on the port
 * named in the app's home_api URL. It launches the manifest's launcher activity and pumps the main
 * looper while asynchronous work completes. Only one server can hold the port at a time, so a test
 * stops the real one before calling answering.
 */
package com.brarolia.swipegallery

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import android.view.View
import apiserver.ApiServer
import com.bumptech.glide.Glide
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/**
 * Starts what the app runs against as its host would: the stand-in API server on its data file at
 * the port of home_api, then the launcher activity of the manifest.
 */
object Host {

    /**
     * Read from home_api on each use, so the server listens where the app's base URL points.
     */
    private val port get() = URL(RuntimeEnvironment.getApplication().getString(R.string.home_api)).port

    /**
     * stubs.dir comes from the test JVM's system properties. If it is unset, File treats the null
     * parent as absent and resolves server/data against the working directory.
     */
    fun startServer() = ApiServer(File(System.getProperty("stubs.dir"), "server/data"), port).start()

    /** A server in the API server's place that gives every request the same answer. */
    fun answering(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        // One handler serves every path. The length counts characters, which equals bytes for
        // ASCII bodies. A length of 0, as for the empty body, makes HttpServer send the reply
        // chunked.
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    fun launch(): ActivityController<Activity> {
        // As in a new process: no pictures cached by an earlier test's Glide.
        Glide.tearDown()
        val context = RuntimeEnvironment.getApplication()
        // The launcher class is found from the manifest's launch intent; setup runs create, start
        // and resume and makes the activity visible.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs the main looper until the condition holds, while the app's calls go out and come back. */
    fun waitUntil(condition: () -> Boolean) {
        // The deadline is ten seconds of real time, after which check throws
        // IllegalStateException. Each turn runs the queued main-thread tasks, then sleeps 10 ms so
        // network threads can reply.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Lets time pass, a second at a time, until the last card is swiped and Load more shows. */
    fun waitForLastCard(activity: Activity) {
        val loadMore = activity.findViewById<View>(R.id.btn_load_more)
        // Up to 600 virtual seconds; with 10 s swipes, the ten cards of page 1 take about 100.
        for (second in 0 until 600) {
            if (loadMore.visibility == View.VISIBLE) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        throw AssertionError("the last card was not swiped")
    }

    /** The names on the cards that the stack shows, top card first. */
    fun cards(activity: Activity): List<String> {
        val stack = activity.findViewById<RecyclerView>(R.id.card_stack_view)
        // Children are drawn bottom to top, so they are read in reverse to put the top card first.
        return (stack.childCount - 1 downTo 0).map { stack.getChildAt(it).findViewById<TextView>(R.id.item_name).text.toString() }
    }
}
