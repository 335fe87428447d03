/*
 * Drives MainActivity under Robolectric against a StubServer that is started before each test and
 * stopped after it, and checks the drawer, the top bar, the onboarding coach, the onboarding pages
 * and the tribute dialog. Setup stores the onboarding-finished flag as true so no coach appears;
 * only the coach test sets it back to false before building its activity. The tap helper sends a
 * touch through the window so that whatever view is drawn on top receives it. The opened helper
 * removes the next launch intent from the shadow's queue, so consecutive checks read launches in
 * the order they happened. Notifications and dialogs arrive asynchronously, so results are polled
 * with Harness helpers rather than read at once.
 */
package cl.solrotec.isci.transportinspector

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cl.solrotec.isci.transportinspector.cityChange.ChangeCityActivity
import cl.solrotec.isci.transportinspector.dialogs.TributoDialog
import cl.solrotec.isci.transportinspector.favourites.FavouriteActivity
import cl.solrotec.isci.transportinspector.onboarding.CoachFrameLayoutOne
import cl.solrotec.isci.transportinspector.onboarding.CoachFrameLayoutTwo
import cl.solrotec.isci.transportinspector.onboarding.OnboardingActivity
import cl.solrotec.isci.transportinspector.pushNotifications.InboxActivity
import cl.solrotec.isci.transportinspector.pushNotifications.NotificationStore
import cl.solrotec.isci.transportinspector.search.SearchActivity
import com.google.android.material.navigation.NavigationView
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The main screen's own parts: the drawer with its inbox badge, the onboarding coach and pages, and the one-time tribute notice. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Assigned in start and stopped in stop; if startServer throws, the lateinit read in stop
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Harness.startServer()
        Harness.bindTripServices()
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the flag is already stored when a test builds
        // MainActivity.
        TranSappApplication.loadDefaultPreferences().edit()
            .putBoolean(app.getString(R.string.onboarding_finished), true).commit()
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Looks the dialog up by its class's simple name as the tag; the nullable cast passes null
     * through when no dialog was shown.
     */
    private fun tribute(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag(TributoDialog::class.java.simpleName) as DialogFragment?

    /** A finger's tap where [view] is drawn, through the window, so whatever is drawn over it gets it. */
    private fun tap(activity: Activity, view: View) {
        // getLocationInWindow fills x at index 0 and y at index 1, and half the size is added to
        // reach the centre: a 48×48 view at (100, 20) is tapped at (124, 44).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Dispatching on the decor view instead of on the view lets an overlay that covers the
            // view take the touch, so this also checks that nothing covers it.
            activity.window.decorView.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // Idling the main looper runs the click work the touch posted before the caller checks for
        // a launch.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails with a NullPointerException when nothing was started or the intent names no component.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun topBarAndDrawerOpenTheirScreensAndTheBadgeCountsTheUnread() {
        val store = NotificationStore.instance
        store.addNotification(1, "Aviso", "Equipo", "uno", "uno largo", "2026-12-13", "2026-12-13")
        // The returned id is used to mark only this second notice as read.
        val read = store.addNotification(1, "Aviso", "Equipo", "dos", "dos largo", "2026-12-13", "2026-12-13")
        store.setNotificationRead(read.toInt(), true)
        var unread = 0
        // The expected count comes from the store's first emitted list, so notices already in the
        // store are counted too; pump reads the variable on each poll, so a late emission still
        // counts.
        store.notificationsStream.take(1).subscribe { list -> unread = list.count { !it.isRead } }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<TextView>(R.id.badge_count)
        // The badge must show the unread count as a plain decimal string.
        assertTrue(Harness.pump(5_000) { badge.text == unread.toString() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.badge_holder).visibility)

        // Runs the menu item's handler as if it had been picked, without opening the drawer.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_item_inbox, 0)
        assertEquals(InboxActivity::class.java.name, opened(main))

        tap(main, main.findViewById(R.id.favorite_icon))
        assertEquals(FavouriteActivity::class.java.name, opened(main))
        tap(main, main.findViewById(R.id.search_icon))
        assertEquals(SearchActivity::class.java.name, opened(main))
        // The get-on button sits at the bottom right, with the ad space empty.
        val getOn = main.findViewById<View>(R.id.floating_button_get_on)
        val root = main.window.decorView
        val at = IntArray(2).also { getOn.getLocationInWindow(it) }
        // The button's top-left corner must lie in the window's lower-right quarter: in a
        // 1080×1920 window, x > 540 and y > 960.
        assertTrue(at[0] > root.width / 2 && at[1] > root.height / 2)
    }

    @Test
    fun coachRunsItsTwoStepsOnTheMapAndMarksTheOnboardingFinished() {
        val app = RuntimeEnvironment.getApplication()
        val finished = app.getString(R.string.onboarding_finished)
        // With the flag false, MainActivity shows the coach.
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(finished, false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Converts the dp offsets to pixels: at density 2, 12 dp is 24 px.
        val density = app.resources.displayMetrics.density
        // Sends only ACTION_DOWN, straight to the coach view and not through the window.
        fun touch(view: View, x: Float, y: Float, time: Long) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        }

        // Step one's hole is 12 dp above the centre; step two's bar is 119 dp above it.
        val one = main.findViewById<CoachFrameLayoutOne>(R.id.target_layout)
        touch(one, one.width / 2f, one.height / 2f - 12 * density, 10_000)
        val two = main.findViewById<CoachFrameLayoutTwo>(R.id.target_layout2)
        // Step two's text, hand and bar show, not left faded out by step one's end.
        val shown = listOf(R.id.top_coach_layout, R.id.coach_hand1).map { main.findViewById<View>(it) }
        val bar = main.findViewById<View>(R.id.bottom_layout)
        // Alpha 1 and translationY 0 mean step two's animations have run to their end.
        Harness.until("step two") { two.visibility == View.VISIBLE && shown.all { it.alpha == 1f } && bar.translationY == 0f }
        // Finishing only step one does not yet set the flag.
        assertFalse(TranSappApplication.loadDefaultPreferences().getBoolean(finished, false))
        touch(two, two.width / 2f, two.height / 2f - 119 * density, 20_000)
        assertTrue(TranSappApplication.loadDefaultPreferences().getBoolean(finished, false))

        // The finished coach leaves the screen: the top bar takes taps at once.
        assertNull(main.findViewById(R.id.target_layout2))
        tap(main, main.findViewById(R.id.search_icon))
        assertEquals(SearchActivity::class.java.name, opened(main))
    }

    @Test
    fun onboardingPagesEndWithTheFinishButton() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The intent the drawer fired is reused to build OnboardingActivity, so the activity gets
        // the same extras.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_item_onboarding, 0)
        val intent = shadowOf(main).nextStartedActivity
        val pages = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val next = pages.findViewById<View>(R.id.intro_btn_next)
        val finish = pages.findViewById<View>(R.id.intro_btn_finish)
        next.performClick()
        assertEquals(View.GONE, finish.visibility)
        // After two clicks on next, the finish button replaces the next button.
        next.performClick()
        assertEquals(View.VISIBLE, finish.visibility)
        assertEquals(View.GONE, next.visibility)
        finish.performClick()
        // isFinishing reports that finish() was called.
        assertTrue(pages.isFinishing)
    }

    @Test
    fun tributeIsShownOnceAndLeadsToTheCityChange() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The returned result is ignored; the !! on the next line fails if the dialog never
        // appeared.
        Harness.pump(1_000) { tribute(main)?.dialog != null }
        tribute(main)!!.dialog!!.findViewById<View>(R.id.button).performClick()
        assertEquals(ChangeCityActivity::class.java.name, opened(main))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // pump with a condition that is never true just runs the loop for its whole limit before
        // the absence is checked.
        Harness.pump(500) { false }
        assertNull(tribute(again))
    }
}
