/*
 * Robolectric tests that drive the main screen together with the bus trip service bound to it.
 * They feed simulated GPS fixes along one latitude and check the stop count on screen, the
 * foreground notification, the arrival alerts and the endRoute request that the test server
 * records. ride() must run first: it fetches the default bus, builds the BusService, registers its
 * binder so the activity's bind resolves to that instance, and then sets up the activity.
 * setDestination() taps the map after that, and feed() advances a shared counter so that each fix
 * is 10 s later than the one before. The last test starts ArrivalService directly with a stop and
 * a service list, then follows its notification until the cancel action stops it.
 */
package cl.solrotec.isci.transportinspector.destination

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.arrival.ArrivalService
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.map.busstop.BusStopBubbleFactory
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.ServiceInfo
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * A bus trip on line 101 (stops PA101..PA104 going east) with the main screen bound to it: the
 * destination is set from the route stop's callout, fixes count the stops down; the bus-arrival
 * alert for a stop.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DestinationTest {

    /**
     * The application context for this test, used for system services, strings and intents.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    /**
     * Counts the fixes fed so far in one test; feed() multiplies it to get each fix's times. JUnit
     * builds a new instance for each test method, so the count starts again at 0.
     */
    private var fixes = 0
    /**
     * Set by ride(). The second test needs it to deliver a new intent and to recreate the
     * activity.
     */
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun start() {
        // Each test gets its own server, which stop() shuts down after the test.
        server = Harness.startServer()
        Harness.grantLocation()
        Harness.loadZone("santiago", "Santiago")
        // The onboarding flag is written with commit(), which is synchronous, so the preference is
        // stored before ride() starts the activity.
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(app.getString(R.string.onboarding_finished), true).commit()
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun destinationFromTheRouteCalloutCountsTheStopsDownAlertsOnceEachAndEndsTheTrip() {
        val (main, service) = ride()
        // The token is read now because the service's bus becomes null when the trip ends; the end
        // request is then matched by this token.
        val token = service.bus!!.token!!
        setDestination(main, "PA103")

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Holds the notification last seen under the alert id, so the same object is not counted
        // again when a fix posts nothing new.
        var last: Notification? = null
        val alerts = mutableListOf<String>()
        // Feeds one fix at the given longitude, records the text of any newly posted arrival
        // alert, and returns the stop count the screen shows afterwards.
        fun at(longitude: Double): String {
            feed(longitude)
            // The arrival alerts share their id with the trip's end notice.
            manager.getNotification(5548)?.takeIf { it !== last }?.let {
                last = it
                // Only notifications titled "Llegando a destino" are collected; the trip's end
                // notice, posted under the same id, is skipped.
                if (it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Llegando a destino") {
                    alerts += it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                }
            }
            return main.findViewById<TextView>(R.id.stations_quantity).text.toString()
        }

        // The fixes walk east along the line. The count stays at 2 until the fix at PA102 and does
        // not change at the fix between stops.
        assertEquals("2", at(-70.675))    // PA101
        assertEquals("2", at(-70.672))    // between stops: no stop within 50 m
        assertEquals("1", at(-70.669))    // PA102
        // The foreground notification's RemoteViews are inflated into a FrameLayout, so the test
        // can read the same count and destination code the notification shows.
        val notice = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        assertEquals("1", notice.findViewById<TextView>(R.id.stations_quantity).text.toString())
        assertEquals("PA103", notice.findViewById<TextView>(R.id.stop_code).text.toString())
        assertEquals("1", at(-70.6655))   // under 300 m from PA103
        assertEquals("1", at(-70.665))
        // Exactly two alerts arrive in order, one when a single stop remains and one when within
        // 300 m. The second fix inside 300 m (-70.665) adds no third alert, so each alert is
        // raised once.
        assertEquals(listOf("Queda un paradero para llegar a tu destino", "Quedan 300.0 mts para llegar a tu destino"), alerts)

        // Reaching PA103 ends the trip. The server's endRoute record for this token carries the
        // cause and the destination, and the service drops its bus.
        at(-70.6635)                      // PA103
        val end = Harness.waitFor("the trip's end") { server.received("endRoute").lastOrNull { it["token"] == token } }
        assertEquals("destination", end["purgeCause"])
        assertEquals("PA103", end["destination"])
        assertNull(service.bus)
    }

    @Test
    fun clearedDestinationLeavesTheTripRunningAndTheNotificationAsksForAnother() {
        val (main, service) = ride()
        val token = service.bus!!.token!!
        setDestination(main, "PA102")
        // One fix at PA101 leaves one stop before PA102.
        feed(-70.675)
        assertEquals("1", main.findViewById<TextView>(R.id.stations_quantity).text.toString())

        // Closing and confirming clears the destination. The compact trip layout stays visible,
        // the full one is hidden, and the notification switches to its empty-trip layout.
        main.findViewById<View>(R.id.close).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.travel_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.travel_layout_full).visibility)
        assertEquals(R.layout.notification_travel_empty, shadowOf(service).lastForegroundNotification.contentView.layoutId)

        // At the stop that was the destination the ride goes on.
        feed(-70.669)
        // The condition never holds, so this pumps for the whole second and lets pending work run
        // before checking that the trip is still on and no endRoute for this token was sent.
        Harness.pump(1_000) { false }
        assertNotNull(service.bus)
        assertTrue(server.received("endRoute").none { it["token"] == token })

        // "Definir destino" on the trip notification brings the screen back with its dialog.
        val define = shadowOf(service).lastForegroundNotification.actions[1]
        // The extras of the action's saved intent are copied into a new MainActivity intent and
        // delivered with newIntent. The activity is then cycled back to resumed so that it acts on
        // them.
        screen.newIntent(Intent(app, MainActivity::class.java).putExtras(shadowOf(define.actionIntent).savedIntent.extras!!))
        screen.pause().stop().restart().start().resume()
        Harness.until("the destination dialog") { main.supportFragmentManager.findFragmentByTag("DestinationDialog") != null }
        // It lists the stop saved as a destination before.
        val dialog = main.supportFragmentManager.findFragmentByTag("DestinationDialog") as DestinationFullDialogFragment
        assertEquals(listOf("PA102"), dialog.stops.map { it.code })

        // Turned while the dialog shows, the screen lists the stop again and takes its pick: the bus is there.
        val turned = screen.recreate().get()
        idle()
        (turned.supportFragmentManager.findFragmentByTag("DestinationDialog") as DestinationFullDialogFragment)
            .dialog!!.findViewById<RecyclerView>(R.id.list_view).getChildAt(0).performClick()
        // The last fix was at PA102, so picking it as the destination ends the trip at once with
        // PA102 recorded.
        val end = Harness.waitFor("the trip's end") { server.received("endRoute").lastOrNull { it["token"] == token } }
        assertEquals("PA102", end["destination"])
    }

    @Test
    fun arrivalServiceShowsTheServicesArrivalsAndStopsOnItsAction() {
        val stop = stop("PA102")
        // The stop and a one-item service list travel to the service as extras.
        val intent = Intent(app, ArrivalService::class.java).putExtra("STOP", stop)
            .putParcelableArrayListExtra("SERVICES", arrayListOf(ServiceInfo("101", "101I", "#E53935")))
        // Started with startId 1; the cancel action is later delivered to the same controller as
        // startId 2.
        val controller = Robolectric.buildService(ArrivalService::class.java, intent).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Inflates the views of notification 5517 and reads one TextView's text, or gives null
        // when the notification or the view is missing.
        fun shown(id: Int) = manager.getNotification(5517)?.contentView?.apply(app, FrameLayout(app))?.findViewById<TextView>(id)?.text?.toString()

        assertEquals("PA102", shown(R.id.stop_code_text))
        Harness.until("the arrival") { shown(R.id.data_bottom_text) == "101 hacia Villa Oriente" }
        // The top line may show either "Llegando" or a number of minutes, depending on the
        // estimate the server returns.
        assertTrue(shown(R.id.data_top_text)!!.matches(Regex("Llegando|\\d+ min")))

        val cancel = manager.getNotification(5517).actions[0]
        // The cancel action's saved intent goes back to the same service as a second start
        // command, which removes the notification and leaves the foreground state.
        controller.withIntent(shadowOf(cancel.actionIntent).savedIntent).startCommand(0, 2)
        Harness.until("the end of the wait") { manager.getNotification(5517) == null }
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    /** The main screen with the trip of a line-101 bus without plate, going east, in its bound service. */
    private fun ride(): Pair<MainActivity, BusService> {
        // Filled in by the listener callback; waitFor polls until it is non-null.
        var picked: Bus? = null
        Bus.fetchBusDefault("101", object : Bus.Listener {
            override fun onLoaded(bus: Bus) { picked = bus }
        })
        // The direction is set to "I" and reset() is called before the bus is put into the service
        // intent.
        val bus = Harness.waitFor("the bus") { picked }.also { it.direction = "I"; it.reset() }
        Harness.bindTripServices()
        val bind = Intent(app, BusService::class.java)
        val controller = Robolectric.buildService(BusService::class.java, Intent(bind).putExtra("Bus", bus)).create()
        // Registers this service's binder for the intent so that the activity's bindService
        // connects to this instance; this has to happen before setup() builds the activity.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, BusService::class.java), controller.get().onBind(bind))
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        idle()
        // The start command comes only after the activity is set up and bound, and the trip counts
        // as started once its token appears.
        controller.startCommand(0, 1)
        Harness.waitFor("the trip's token") { controller.get().bus?.token }
        return main to controller.get()
    }

    /** Taps the route stop on the map, then the alarm button of its callout. */
    private fun setDestination(main: MainActivity, code: String) {
        val map = Harness.mainMap(main)
        val stop = stop(code)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(stop.latitude, stop.longitude), 16.0))
        val symbol = map.projection.toScreenLocation(LatLng(stop.latitude, stop.longitude))
        // The marker icon is drawn above the stop's point, so the tap goes 20 dp higher, scaled by
        // the pixel ratio; at a ratio of 2 that is 40 px above the projected point.
        val icon = PointF(symbol.x, symbol.y - 20f * map.projection.pixelRatio)
        // Waits until the route's stop layer has rendered this stop, because a tap before that
        // would hit nothing.
        Harness.until("the route's stops") { map.queryRenderedFeatures(icon, "route-busstop-marker").any { it.getStringProperty("name") == code } }
        map.performClick(icon)
        Harness.waitFor("the callout") { map.style!!.getImage("busstop-route-callout-image") }

        // The alarm button, tapped where the map draws it.
        val bubble = BusStopBubbleFactory(app).createBubble(stop, PeriodicRequester.instance.listener).second
        bubble.findViewById<View>(R.id.alarm_holder).visibility = View.VISIBLE
        BubbleBitmaps.toBitmap(bubble)
        map.performClick(Harness.drawnCentre(map, "route-busstop-callout-max", LatLng(stop.latitude, stop.longitude), bubble.findViewById(R.id.alarm_holder)))
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.travel_layout_full).visibility)
        assertEquals(stop.name, main.findViewById<TextView>(R.id.stop_name).text.toString())
    }

    /** A fix on the line (latitude -33.4565), 10 s after the last one. */
    private fun feed(longitude: Double) {
        // Incremented before use, so the first fix is at +10 s wall time and 10 s elapsed time.
        fixes++
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.4565
            this.longitude = longitude
            accuracy = 5f
            // For the third fix: time is now + 30 000 ms and elapsedRealtimeNanos is 30 000 000
            // 000 ns, keeping both clocks 10 s apart per fix.
            time = System.currentTimeMillis() + fixes * 10_000L
            elapsedRealtimeNanos = fixes * 10_000_000_000L
        }
        // The shadow delivers the fix to registered listeners, and idle() runs the main-looper
        // work it triggers.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
    }

    private fun stop(code: String): Stop {
        var stop: Stop? = null
        // The subscribe callback may arrive later than this line, so the next line polls until the
        // stop is set.
        StopRepository(app).findByPid(code).subscribe { it -> stop = it }
        return Harness.waitFor("stop $code") { stop }
    }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()
}
