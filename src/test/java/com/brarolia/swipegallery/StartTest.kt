/*
 * Checks the first screen after a cold launch: three cards from page 1 in id order, the app name
 * as title, the top card's category, and a server request for the top picture.
 */
package com.brarolia.swipegallery

import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = Host.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun launcherShowsTheFirstPageOfTheServerAsCards() {
        val activity = Host.launch().get() as AppCompatActivity
        Host.waitUntil { Host.cards(activity).isNotEmpty() }

        // Page 1 is ids 23 down to 14; the app sorts them by id and stacks three.
        assertEquals(listOf("14. Owl", "15", "16. Stars"), Host.cards(activity))
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        val stack = activity.findViewById<ViewGroup>(R.id.card_stack_view)
        assertEquals("wild life", stack.getChildAt(stack.childCount - 1).findViewById<TextView>(R.id.item_category).text)
        // The top picture is fetched after the cards appear, so the request is waited for rather
        // than checked at once.
        Host.waitUntil { "/pictures/orange.png" in server.requests }
    }
}
