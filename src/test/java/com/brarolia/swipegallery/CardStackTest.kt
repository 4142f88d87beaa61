/*
 * Drives the card stack of the launched MainActivity under Robolectric. Each test starts the API
 * server, stores a swipe method in the default shared preferences, launches the app and waits for
 * cards. Touches are dispatched as MotionEvents, and time moves by idling the main looper, so
 * auto-swipes and animations run on virtual time. Results are read from the manager's topPosition,
 * the cards on screen, the CardStackView log tag and the counters of the ad classes.
 */
package com.brarolia.swipegallery

import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.preference.ListPreference
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import apiserver.ApiServer
import com.brarolia.swipegallery.ui.MainActivity
import com.brarolia.swipegallery.ui.SettingsActivity
import com.brarolia.swipegallery.ui.SettingsFragment
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CardStackTest {

    private lateinit var server: ApiServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = Host.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Starts the app with the swipe method stored in the settings, as SpUtils reads it. */
    private fun start(method: Int = R.string.swipe_method_auto_manual_value) {
        val context = RuntimeEnvironment.getApplication()
        // commit writes at once, so MainActivity reads the chosen method when it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.prefs_swipe_method), context.getString(method)).commit()
        // Each call launches a new MainActivity and replaces the field; the earlier one is not
        // destroyed here.
        activity = Host.launch().get() as MainActivity
        Host.waitUntil { Host.cards(activity).isNotEmpty() }
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due by then, so timed
     * swipes fire without real waiting.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Holds the log lines of the whole test so far, so a check matches a line logged by an earlier
     * step as well.
     */
    private fun events() = ShadowLog.getLogsForTag("CardStackView").map { it.msg }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A negative distance drags left. Five moves split the distance evenly: for -0.4 × width they
     * reach 0.08, 0.16, 0.24, 0.32 and 0.4 of the width left of centre. The finger then lifts at
     * the last point, and 500 ms let the card settle or fly out.
     */
    private fun drag(distance: Float) {
        val stack = activity.findViewById<RecyclerView>(R.id.card_stack_view)
        val x = stack.width / 2f
        val y = stack.height / 2f
        val time = SystemClock.uptimeMillis()
        stack.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..5) {
            stack.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x + distance * step / 5, y, 0))
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x + distance, y, 0))
        pass(500)
    }

    @Test
    fun aDragPastTheThresholdSwipesAndAShorterOneSpringsBack() {
        start(R.string.swipe_method_manual_value)
        val width = activity.findViewById<View>(R.id.card_stack_view).width
        // A fifth of the width is under the swipe threshold, so the card springs back, is logged
        // as canceled and stays at position 0.
        drag(-0.2f * width)
        assertTrue(events().contains("onCardCanceled: 0"))
        assertEquals(0, activity.manager.topPosition)

        // 0.4 of the width passes the threshold, which therefore lies between the two drags; the
        // card leaves left and "15", the second card of page 1, comes on top.
        drag(-0.4f * width)
        assertTrue(events().contains("onCardSwiped: p = 1, d = Left"))
        assertEquals("15", Host.cards(activity).first())
    }

    @Test
    fun aDragIsRefusedInTheAutomaticMethod() {
        start(R.string.swipe_method_auto_value)
        // In the automatic method the touch never reaches the drag handling, so not even
        // onCardDragging is logged.
        drag(-0.6f * activity.findViewById<View>(R.id.card_stack_view).width)
        assertTrue(events().none { it.startsWith("onCardDragging") })
        assertEquals(0, activity.manager.topPosition)
    }

    @Test
    fun autoSwipeTakesCardsToTheRightAfterTheDurationButNotInManual() {
        start()
        // The default duration is 10 s: nothing has moved at 9 s, the first swipe is done by 10.5
        // s, and by 20.5 s two cards are gone.
        pass(9_000)
        assertEquals(0, activity.manager.topPosition)
        pass(1_500)
        assertTrue(events().contains("onCardSwiped: p = 1, d = Right"))
        pass(10_000)
        assertEquals(2, activity.manager.topPosition)

        // The manual method is checked on a fresh launch: in 30 s nothing is swiped, and the
        // rewind button stays hidden.
        activity.finish()
        start(R.string.swipe_method_manual_value)
        pass(30_000)
        assertEquals(0, activity.manager.topPosition)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rewind_button).visibility)
    }

    @Test
    fun afterTheLastCardLoadMoreAndTheSquareBannerShow() {
        start()
        Host.waitForLastCard(activity)
        pass(1_000)
        // Page 1 has ten cards, so once all are swiped topPosition is 10, like, share and rewind
        // are hidden, and the square banner has been loaded once.
        assertEquals(10, activity.manager.topPosition)
        assertTrue(!visible(R.id.like_button) && !visible(R.id.share_button) && !visible(R.id.rewind_button))
        assertTrue(visible(R.id.squareBannerAdView))
        assertEquals(1, activity.findViewById<AdView>(R.id.squareBannerAdView).loadCount)
    }

    @Test
    fun rewindBringsBackTheLastSwipedCard() {
        start()
        Host.waitForLastCard(activity)
        // Rewinding from the end brings back position 9, the highest id on the sorted page, and
        // hides Load more again.
        activity.findViewById<View>(R.id.rewind_button).performClick()
        pass(1_000)
        assertTrue(events().contains("onCardRewound: 9"))
        assertEquals("23. Tags", Host.cards(activity).first())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_load_more).visibility)
    }

    @Test
    fun adsLoadAtStartAndTheInterstitialShowsEveryFiveSwipesAndOnLoadMore() {
        start()
        // 100 ms let the load that the ad class posted to the main looper run.
        pass(100)
        assertEquals(1, activity.findViewById<AdView>(R.id.smallBannerAdView).loadCount)
        // The interstitial is a private field read by reflection; renaming it in MainActivity
        // breaks this test.
        val interstitial = MainActivity::class.java.getDeclaredField("mInterstitialAdView")
                .apply { isAccessible = true }.get(activity) as InterstitialAd
        // At 10 s per swipe, 45 s give swipes at 10, 20, 30 and 40 s, which makes four cards and
        // no interstitial; the fifth swipe, at 50 s, shows it.
        pass(45_000)
        assertEquals(4, activity.manager.topPosition)
        assertEquals(0, interstitial.showCount)
        pass(10_000)
        assertEquals(1, interstitial.showCount)

        // The tenth swipe is the second multiple of five, and Load more gives the third show. Each
        // show counts only if the app loaded the ad again, because show clears isLoaded.
        Host.waitForLastCard(activity)
        assertEquals(2, interstitial.showCount)
        activity.findViewById<View>(R.id.btn_load_more).performClick()
        pass(100)
        assertEquals(3, interstitial.showCount)
    }

    /** Picks an entry of a list in its dialog, as a user does. */
    private fun choose(fragment: SettingsFragment, key: Int, entry: Int) {
        // Clicking a ListPreference opens its list dialog, and clicking row entry picks that value
        // and closes the dialog.
        fragment.findPreference(activity.getString(key)).performClick()
        pass(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, entry, entry.toLong())
        pass(100)
    }

    @Test
    fun settingsFromTheDrawerApplyOnReturn() {
        start()
        val navigation = activity.findViewById<android.support.design.widget.NavigationView>(R.id.sideNavigationDrawer)
        // The settings item starts SettingsActivity for a result; the test builds that activity
        // from the recorded intent.
        navigation.menu.performIdentifierAction(R.id.nav_settings, 0)
        val request = shadowOf(activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        val fragment = settings.supportFragmentManager.fragments[0] as SettingsFragment
        val method = fragment.findPreference(activity.getString(R.string.prefs_swipe_method)) as ListPreference
        val duration = fragment.findPreference(activity.getString(R.string.prefs_swipe_duration)) as ListPreference
        // Summaries show the entry label of the stored value: the method chosen in start and the
        // 10 s default duration.
        assertEquals("Automatic and manual", method.summary)
        assertEquals("10 seconds", duration.summary)

        choose(fragment, R.string.prefs_swipe_method, 2)
        assertEquals("Manual", method.summary)
        // RESULT_CANCELED, as Back gives, still makes MainActivity apply the new method: manual
        // stops auto-swipes and hides rewind.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        pass(30_000)
        assertEquals(0, activity.manager.topPosition)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rewind_button).visibility)

        // With entry 1 of the method list and 5 s, one auto-swipe is done after 5.5 s, rewind
        // shows, and a drag past the threshold moves nothing.
        choose(fragment, R.string.prefs_swipe_method, 1)
        choose(fragment, R.string.prefs_swipe_duration, 0)
        assertEquals("5 seconds", duration.summary)
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        pass(5_500)
        assertEquals(1, activity.manager.topPosition)
        assertTrue(visible(R.id.rewind_button))
        drag(-0.6f * activity.findViewById<View>(R.id.card_stack_view).width)
        assertEquals(1, activity.manager.topPosition)
    }

    @Test
    fun aStoredValueThatIsNoEntryLeavesTheSummary() {
        start()
        // Built without an intent; the fragment reads the same default preferences as
        // MainActivity.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments[0] as SettingsFragment
        val method = fragment.findPreference(activity.getString(R.string.prefs_swipe_method)) as ListPreference
        // A value outside the entries, written straight to storage, leaves the summary on its last
        // label.
        fragment.preferenceScreen.sharedPreferences.edit().putString(method.key, "sideways").commit()
        assertEquals("Automatic and manual", method.summary)
    }
}
