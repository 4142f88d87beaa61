/*
 * Runs as a JUnit test but serves as a launcher. It starts the API server, opens the app from its
 * manifest, waits for cards and prints the title and each shown card's name and category, top
 * first. It asserts nothing, and try/finally stops the server even when launching or waiting
 * fails.
 */
package com.brarolia.swipegallery

import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): the stand-in API server up on its data, then the app started
 * from its manifest under Robolectric; prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val server = Host.startServer()
        try {
            val activity = Host.launch().get() as AppCompatActivity
            Host.waitUntil { Host.cards(activity).isNotEmpty() }
            println("Title: ${activity.supportActionBar!!.title}")
            val stack = activity.findViewById<android.view.ViewGroup>(R.id.card_stack_view)
            // The last child is the top card, so printing runs backwards.
            for (i in stack.childCount - 1 downTo 0) {
                val card = stack.getChildAt(i)
                println("Card: ${card.findViewById<TextView>(R.id.item_name).text} (${card.findViewById<TextView>(R.id.item_category).text})")
            }
        } finally {
            server.stop()
        }
    }
}
