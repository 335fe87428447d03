package cl.solrotec.isci.transportinspector

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cl.solrotec.isci.transportinspector.cityChange.ChangeCityActivity
import cl.solrotec.isci.transportinspector.dialogs.TributoDialog
import cl.solrotec.isci.transportinspector.onboarding.CoachFrameLayoutOne
import cl.solrotec.isci.transportinspector.onboarding.CoachFrameLayoutTwo
import cl.solrotec.isci.transportinspector.onboarding.OnboardingActivity
import cl.solrotec.isci.transportinspector.pushNotifications.InboxActivity
import cl.solrotec.isci.transportinspector.pushNotifications.NotificationStore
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

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Harness.startServer()
        Harness.bindTripServices()
        val app = RuntimeEnvironment.getApplication()
        TranSappApplication.loadDefaultPreferences().edit()
            .putBoolean(app.getString(R.string.onboarding_finished), true).commit()
    }

    @After
    fun stop() {
        server.stop()
    }

    private fun tribute(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag(TributoDialog::class.java.simpleName) as DialogFragment?

    @Test
    fun drawerItemOpensItsScreenAndTheBadgeCountsTheUnread() {
        val store = NotificationStore.instance
        store.addNotification(1, "Aviso", "Equipo", "uno", "uno largo", "2026-12-13", "2026-12-13")
        val read = store.addNotification(1, "Aviso", "Equipo", "dos", "dos largo", "2026-12-13", "2026-12-13")
        store.setNotificationRead(read.toInt(), true)
        var unread = 0
        store.notificationsStream.take(1).subscribe { list -> unread = list.count { !it.isRead } }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<TextView>(R.id.badge_count)
        assertTrue(Harness.pump(5_000) { badge.text == unread.toString() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.badge_holder).visibility)

        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_item_inbox, 0)
        assertEquals(InboxActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun coachRunsItsTwoStepsOnTheMapAndMarksTheOnboardingFinished() {
        val app = RuntimeEnvironment.getApplication()
        val finished = app.getString(R.string.onboarding_finished)
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(finished, false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val density = app.resources.displayMetrics.density
        fun touch(view: View, x: Float, y: Float, time: Long) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        }

        // Step one's hole is 12 dp above the centre; step two's bar is 119 dp above it.
        val one = main.findViewById<CoachFrameLayoutOne>(R.id.target_layout)
        touch(one, one.width / 2f, one.height / 2f - 12 * density, 10_000)
        val two = main.findViewById<CoachFrameLayoutTwo>(R.id.target_layout2)
        assertEquals(View.VISIBLE, two.visibility)
        assertFalse(TranSappApplication.loadDefaultPreferences().getBoolean(finished, false))
        touch(two, two.width / 2f, two.height / 2f - 119 * density, 20_000)
        assertTrue(TranSappApplication.loadDefaultPreferences().getBoolean(finished, false))
    }

    @Test
    fun onboardingPagesEndWithTheFinishButton() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_item_onboarding, 0)
        val intent = shadowOf(main).nextStartedActivity
        val pages = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val next = pages.findViewById<View>(R.id.intro_btn_next)
        val finish = pages.findViewById<View>(R.id.intro_btn_finish)
        next.performClick()
        assertEquals(View.GONE, finish.visibility)
        next.performClick()
        assertEquals(View.VISIBLE, finish.visibility)
        assertEquals(View.GONE, next.visibility)
        finish.performClick()
        assertTrue(pages.isFinishing)
    }

    @Test
    fun tributeIsShownOnceAndLeadsToTheCityChange() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Harness.pump(1_000) { tribute(main)?.dialog != null }
        tribute(main)!!.dialog!!.findViewById<View>(R.id.button).performClick()
        assertEquals(ChangeCityActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Harness.pump(500) { false }
        assertNull(tribute(again))
    }
}
