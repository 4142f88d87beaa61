/*
 * Checks which page of images MainActivity shows after feed, category, most-liked and like calls
 * to the API server, and how failures surface. Assertions read the adapter's image ids, the
 * action-bar title, toasts and the error layout. Several tests stop the server and put
 * Host.answering on its port to force a given reply, then start the real server again.
 */
package com.brarolia.swipegallery

import android.app.Activity
import android.net.ConnectivityManager
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import com.brarolia.swipegallery.ui.CategoryActivity
import com.brarolia.swipegallery.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    private lateinit var server: ApiServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = Host.startServer()
        activity = Host.launch().get() as MainActivity
        // Every test starts from page 1, with "14. Owl", its lowest id, on top.
        showsFirst("14. Owl")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun showsFirst(name: String) = Host.waitUntil { Host.cards(activity).firstOrNull() == name }

    private fun title() = activity.supportActionBar!!.title.toString()

    /**
     * Ids of the adapter's images, in adapter order.
     */
    private fun ids() = activity.adapter.images.map { it.id }

    private fun tapTopCardCategory() {
        val stack = activity.findViewById<RecyclerView>(R.id.card_stack_view)
        // The top card is the last child of the stack; tapping its category area opens that
        // category.
        stack.getChildAt(stack.childCount - 1).findViewById<View>(R.id.item_name_category_layout).performClick()
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun loadMoreShowsTheNextPageOfTheFeed() {
        // Load more appears only after every card is swiped. Page 2 holds ids 13 down to 4, shown
        // in ascending order, and the title stays the app name.
        Host.waitForLastCard(activity)
        click(R.id.btn_load_more)
        showsFirst("4. Clouds")
        assertEquals((4L..13L).toList(), ids())
        assertEquals(activity.getString(R.string.app_name), title())
    }

    @Test
    fun tapOnACardShowsItsCategory() {
        tapTopCardCategory()
        // The Owl's category is wild life, ids 2 to 22 in steps of four.
        showsFirst("2. Tiger")
        assertEquals(listOf(2L, 6L, 10L, 14L, 18L, 22L), ids())
        assertEquals("wild life", title())
    }

    @Test
    fun anEmptyPageShowsNoMoreDataAndKeepsTheCards() {
        tapTopCardCategory()
        showsFirst("2. Tiger")
        Host.waitForLastCard(activity)
        // Asking past the category's last page toasts no_more_data and keeps the six cards and the
        // title.
        click(R.id.btn_load_more)
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(activity.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(2L, 6L, 10L, 14L, 18L, 22L), ids())
        assertEquals("wild life", title())
    }

    @Test
    fun likeCountsOnTheServerAndSaysSo() {
        click(R.id.like_button)
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // One like on the top card, id 14, brings its count on the server to 9 and shows a toast.
        assertEquals(9, server.likes(14))
        assertEquals(activity.getString(R.string.msg_added_to_likes), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLikeReplyOtherThanSuccessShowsNothing() {
        // Stopping the real server frees the port. The fixed server replies 200 with a like other
        // than success, and the finally block stops it so the next test can bind the port.
        server.stop()
        val other = Host.answering(200, "{\"like\": \"error\"}")
        try {
            click(R.id.like_button)
            // A hidden progress bar marks the call as finished, so the missing toast is checked
            // only after the reply.
            Host.waitUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            assertNull(ShadowToast.getTextOfLatestToast())
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun mostLikedShowsTheServersMostLikedPage() {
        shadowOf(activity).clickMenuItem(R.id.action_most_liked)
        showsFirst("2. Tiger")
        // The most-liked page holds these ten ids, sorted, under the liked_images title.
        assertEquals(listOf(2L, 4L, 7L, 8L, 10L, 12L, 14L, 16L, 20L, 22L), ids())
        assertEquals(activity.getString(R.string.liked_images), title())
    }

    @Test
    fun homeFromTheMenuAndTheDrawerShowsTheMainFeed() {
        shadowOf(activity).clickMenuItem(R.id.action_most_liked)
        showsFirst("2. Tiger")
        // Home from the options menu and from the drawer both return to page 1 and the app name.
        shadowOf(activity).clickMenuItem(R.id.action_home)
        showsFirst("14. Owl")
        assertEquals(activity.getString(R.string.app_name), title())

        shadowOf(activity).clickMenuItem(R.id.action_most_liked)
        showsFirst("2. Tiger")
        activity.findViewById<NavigationView>(R.id.sideNavigationDrawer).menu.performIdentifierAction(R.id.nav_home, 0)
        showsFirst("14. Owl")
    }

    @Test
    fun aPickedCategoryIsShownAndBackChangesNothing() {
        shadowOf(activity).clickMenuItem(R.id.action_categories)
        val request = shadowOf(activity).nextStartedActivityForResult
        // CategoryActivity is started for a result and built from that intent; its four rows load
        // from the server.
        val categories = Robolectric.buildActivity(CategoryActivity::class.java, request.intent).setup().get()
        val list = categories.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitUntil { list.childCount == 4 && categories.findViewById<View>(R.id.lyt_progress).visibility == View.GONE }
        val rows = (0 until 4).map { list.getChildAt(it) as TextView }
        assertEquals(listOf("nature", "wild life", "street art", "sky"), rows.map { it.text.toString() })

        // A canceled result leaves the feed and the title as they were.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.app_name), title())

        rows[2].performClick()
        // The row shows "street art" but returns "street_art" as category_name. MainActivity then
        // shows that category's page, with the spaced name as its title.
        assertEquals("street_art", shadowOf(categories).resultIntent.getStringExtra("category_name"))
        shadowOf(activity).receiveResult(request.intent, shadowOf(categories).resultCode, shadowOf(categories).resultIntent)
        showsFirst("3. Wall mural")
        assertEquals("street art", title())
    }

    @Test
    fun aFailedCategoryCallSaysSoInsteadOfLoadingForever() {
        server.stop()
        // The first pass gets a 500 reply; the second, null, has no server at all, so the call is
        // refused. Both must toast error_msg_unknown and hide the progress layout.
        for (refusing in listOf(Host.answering(500, ""), null)) {
            ShadowToast.reset()
            val categories = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
            Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
            refusing?.stop(0)
            assertEquals(activity.getString(R.string.error_msg_unknown), ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, categories.findViewById<View>(R.id.lyt_progress).visibility)
        }
        // tearDown stops server, so a running one is put back.
        server = Host.startServer()
    }

    @Test
    fun aFailedCallShowsTheErrorAndRetryLoadsAgain() {
        val error = activity.findViewById<View>(R.id.errorLayout)
        val message = activity.findViewById<TextView>(R.id.txtError)
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val connected = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        server.stop()
        // With no network the home call fails as no internet; the saved network info is restored
        // before the next step.
        connectivity.setActiveNetworkInfo(null)
        shadowOf(activity).clickMenuItem(R.id.action_home)
        Host.waitUntil { error.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_msg_no_internet), message.text.toString())

        connectivity.setActiveNetworkInfo(connected)
        val refusing = Host.answering(500, "")
        // Retry against a 500 reply shows the unknown error and keeps the cards already shown.
        click(R.id.btnRetry)
        Host.waitUntil { error.visibility == View.VISIBLE }
        refusing.stop(0)
        assertEquals(activity.getString(R.string.error_msg_unknown), message.text.toString())
        assertEquals("14. Owl", Host.cards(activity).first())

        server = Host.startServer()
        // With the server back, Retry asks for page 1 again and the error layout hides.
        click(R.id.btnRetry)
        Host.waitUntil { "/api.php?page=1" in server.requests }
        assertEquals(View.GONE, error.visibility)
    }
}
