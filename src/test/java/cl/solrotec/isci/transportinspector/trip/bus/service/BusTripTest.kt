/*
 * Robolectric tests of BusService. Each test picks the default bus of a service, starts the
 * service through a ServiceController, waits for its token from the stub server, and then checks
 * the requests the server records for that token (setDirection, sendTrajectory, endRoute,
 * evaluateTrip). The companion object starts a single server for the whole class and points the
 * app at it through the api.base.url system property. Because the server is shared, its recorded
 * requests pile up across tests, so checks filter by token or count only new requests. The
 * controller field is set by startTrip and later replays the notification's stop action on that
 * same service. The last test exercises DirectionEngine alone.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.dialogs.EvaluationDialog
import cl.solrotec.isci.transportinspector.heading.DirectionEngine
import cl.solrotec.isci.transportinspector.location.LocationTracker
import cl.solrotec.isci.transportinspector.model.Bus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * The bus trip against the stand-in server: a bus picked without plate at a stop of line 101, fixes
 * fed through the LocationManager shadow along the line.
 */
@RunWith(RobolectricTestRunner::class)
class BusTripTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Both fine and coarse location are granted before any service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The process-wide tracker keeps the context of the test that made it; this test's fixes
        // go to this test's LocationManager.
        LocationTracker::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // ZoneManager keeps its state within the process, so the zone is reloaded only when an
        // earlier test has not already left Santiago current.
        if (ZoneManager.instance.currentZoneId != "santiago") {
            Harness.loadZone("santiago", "Santiago")
        }
    }

    @Test
    fun pickedBusIsTrackedEndedFromTheNotificationAndRated() {
        val bus = pickBus()
        val service = startTrip(bus)
        val token = waitFor { service.bus?.token }
        // Filters by machineId because requests from earlier tests in the class are still
        // recorded.
        assertEquals("101", server.received("requestToken").last { it["machineId"] == bus.machineId }["route"])

        // Fixes going east along the line: the sender buffers them, the direction engine finds "I".
        val engine = DirectionEngine(7, "101")
        var direction: String? = null
        // Each fix is simulated and the looper is idled so the service receives it. The elvis
        // operator stops calling the engine once it returns a direction, which keeps the first
        // non-null result.
        for (i in 0 until 9) {
            val fix = fix(i)
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            idle()
            direction = direction ?: engine.update(fix)
        }
        assertEquals("I", direction)
        // A Bus that carries only the direction is enough to make the service send setDirection
        // for the current token.
        service.changeBus(Bus().also { it.direction = direction })
        assertEquals("I", waitFor { sent("setDirection", token) }["direction"])

        // "Terminar viaje" on the trip notification.
        val stop = shadowOf(service).lastForegroundNotification.actions[0]
        // Replays the intent that the notification's first action would deliver, as a second start
        // command (startId 2).
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        val poses = waitFor { sent("sendTrajectory", token) }["trajectory"]!!
        // The trajectory text has one "latitude" per fed fix, so 9 means every buffered fix was
        // sent.
        assertEquals(9, Regex("latitude").findAll(poses).count())
        assertEquals("user", waitFor { sent("endRoute", token) }["purgeCause"])
        assertNull(service.bus)

        // No screen listened, so the evaluation waits in the preferences; the dialog sends it.
        val prefs = TranSappApplication.loadDefaultPreferences()
        // The four values the ended trip saved in the preferences are copied into the dialog's
        // arguments, with -1 when MODE_KEY is absent.
        val args = Bundle().apply {
            putString("BUS_TO_EVALUATE_SERVICE_KEY", prefs.getString("BUS_TO_EVALUATE_SERVICE_KEY", null))
            putString("BUS_TO_EVALUATE_TOKEN_KEY", prefs.getString("BUS_TO_EVALUATE_TOKEN_KEY", null))
            putString("TYPE_KEY", prefs.getString("TYPE_KEY", null))
            putInt("MODE_KEY", prefs.getInt("MODE_KEY", -1))
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = EvaluationDialog().apply { arguments = args }
        dialog.show(activity.supportFragmentManager, "evaluation")
        idle()
        dialog.dialog!!.findViewById<android.view.View>(R.id.evaluation_4).performClick()
        // Clicking the evaluation_4 view has to send the value "14" to evaluateTrip.
        assertEquals("14", waitFor { sent("evaluateTrip", token) }["evaluation"])
    }

    @Test
    fun aServiceTypedAndPickedIsBoardedAndTheMainButtonEndsTheTrip() {
        // commit writes both flags synchronously, so they are in place before MainActivity reads
        // them.
        TranSappApplication.loadDefaultPreferences().edit()
            .putBoolean(app.getString(R.string.onboarding_finished), true).putBoolean("tribute_shown", true).commit()
        Harness.bindTripServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val getOn = main.findViewById<ImageView>(R.id.floating_button_get_on)
        getOn.performClick()
        main.findViewById<View>(R.id.floating_button_get_on_bus).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.service_edit_text).setText("20")
        val list = dialog.findViewById<RecyclerView>(R.id.search_list)
        // Typing "20" fills the suggestion list, and its first entry turns out to be service 205.
        Harness.until("the suggestions") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("205", dialog.findViewById<EditText>(R.id.service_edit_text).text.toString())
        dialog.findViewById<View>(R.id.send_button).performClick()

        // The picked bus goes to the trip service MainActivity is bound to.
        val start = Harness.waitFor("the boarding") { shadowOf(app).nextStartedService?.takeIf { it.hasExtra("Bus") } }
        // The bound service is read by reflection and started by hand with the boarding intent,
        // because Robolectric only records the start.
        val service = MainActivity::class.java.getDeclaredField("busService").apply { isAccessible = true }.get(main) as BusService
        service.onStartCommand(start, 0, 1)
        val token = waitFor { service.bus?.token }
        assertEquals("205", server.received("requestToken").last()["route"])
        assertEquals(main.getString(R.string.on_bus_message), main.findViewById<TextView>(R.id.activity_main_title_text).text)
        // After boarding, the title shows the on-bus message and the get-on button shows the
        // get-off drawable.
        assertEquals(R.drawable.btn_bajar_bus, shadowOf(getOn.drawable).createdFromResId)

        // The main button asks, then ends the trip; the rating asks about the service.
        getOn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("user", waitFor { sent("endRoute", token) }["purgeCause"])
        val rating = Harness.waitFor("the rating") { main.supportFragmentManager.findFragmentByTag("MainActivity") as? EvaluationDialog }
        assertEquals("205", rating.requireArguments().getString("BUS_TO_EVALUATE_SERVICE_KEY"))
    }

    @Test
    fun fourRefusalsFromTheServerEndTheTrip() {
        // The direction is preset, so setDirection is sent without using the engine.
        val bus = pickBus().also { it.direction = "I" }
        val service = startTrip(bus)
        val token = waitFor { service.bus?.token }
        waitFor { sent("setDirection", token) }
        var ended: Int? = null
        service.setListener(object : BusService.TripListener {
            override fun onTripEnded(bus: Bus?, extra: Int) { ended = extra }
            override fun onTripReset() {}
        })
        val batch = listOf(BusLocation(fix(0), true))
        // Three 409 replies leave the trip running, and the fourth ends it. The listener records
        // the extra value 2, and endRoute reports the server as the cause.
        repeat(3) { service.onLocationsSent(409, batch) }
        assertNull(ended)
        service.onLocationsSent(409, batch)
        assertEquals(2, ended)
        assertEquals("server", waitFor { sent("endRoute", token) }["purgeCause"])
    }

    @Test
    fun aTripEndedBeforeTheServerAcceptsItStartsNoTracking() {
        // Counts taken before the trip, since the shared server already holds requests from
        // earlier tests.
        val asked = server.received("requestToken").size
        val sentDirections = server.received("setDirection").size
        val service = startTrip(pickBus().also { it.direction = "I" })
        val stop = shadowOf(service).lastForegroundNotification.actions[0]
        // The stop arrives before the token reply.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        waitFor { server.received("requestToken").size.takeIf { it > asked } }
        // Two seconds with no new setDirection request show that tracking never started.
        assertFalse(Harness.pump(2_000) { server.received("setDirection").size > sentDirections })
    }

    @Test
    fun fixesFarFromTheLineGiveNoDirection() {
        val engine = DirectionEngine(7, "101")
        // 200 m north of the ride east along line 101.
        val directions = (0 until 9).map { engine.update(fix(it).apply { latitude = -33.4547 }) }
        assertEquals(List(9) { null }, directions)
    }

    /**
     * Set by startTrip and used to deliver later start commands, such as the notification's stop,
     * to the same service.
     */
    private lateinit var controller: org.robolectric.android.controller.ServiceController<BusService>

    /** The picker's "don't know the plate" choice for service 101. */
    private fun pickBus(): Bus {
        var picked: Bus? = null
        // The callback runs on the main looper, which waitFor pumps until picked is set.
        Bus.fetchBusDefault("101", object : Bus.Listener {
            override fun onLoaded(bus: Bus) { picked = bus }
        })
        return waitFor { picked }
    }

    /** What MainActivity.onGetOnBus hands the service. */
    private fun startTrip(bus: Bus): BusService {
        bus.reset()
        controller = Robolectric.buildService(BusService::class.java, Intent(app, BusService::class.java).putExtra("Bus", bus))
        // The service is created and then sent its first start command, with flags 0 and startId
        // 1.
        return controller.create().startCommand(0, 1).get()
    }

    /** Fix i of a ride east along line 101, 84 m and 10 s apart. */
    private fun fix(i: Int) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -33.4565
        // Steps of 0.0009 degrees of longitude at latitude -33.4565 come to about 0.0009 × 111 320
        // × cos(33.46°) ≈ 84 m. Time and elapsedRealtimeNanos both advance by 10 s per fix, about
        // 8.4 m/s.
        longitude = -70.6795 + i * 0.0009
        accuracy = 5f
        time = 1_700_000_000_000L + i * 10_000L
        elapsedRealtimeNanos = i * 10_000_000_000L
    }

    /** The last request of that kind the stand-in got for the trip. */
    private fun sent(path: String, token: String) = server.received(path).lastOrNull { it["token"] == token }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the value shows up (server replies arrive on OkHttp threads). */
    private fun <T : Any> waitFor(value: () -> T?): T = Harness.waitFor("a value", 15_000, value)

    companion object {
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // One server for all tests in the class; its base URL goes into the property the app
            // reads, and stopServer clears that property again.
            server = StubServer()
            server.start(0)
            System.setProperty("api.base.url", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("api.base.url")
        }
    }
}
