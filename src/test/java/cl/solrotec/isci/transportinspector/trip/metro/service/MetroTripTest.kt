/*
 * Robolectric tests of MetroService, which reads the registered LTE cell from the TelephonyManager
 * shadow and emits station predictions. The RxJava computation scheduler is replaced by a
 * TestScheduler, so ride drives the service's periodic radio reads by advancing virtual time while
 * pumping the main looper. startTrip and the MainActivity test each subscribe to the binder's
 * prediction stream, collecting station names in stations. The second test follows a whole trip:
 * it picks a destination, raises the one-station alert once, ends at the destination, and checks
 * the trip and evaluation requests the stub server recorded.
 */
package cl.solrotec.isci.transportinspector.trip.metro.service

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.destination.DestinationFullDialogFragment
import cl.solrotec.isci.transportinspector.dialogs.EvaluationDialog
import cl.solrotec.isci.transportinspector.tracking.TripEventBus
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MetroTripTest {

    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val notifications = app.getSystemService(NotificationManager::class.java)
    // The cell monitor reads the radio again every 2 s on the computation scheduler.
    private val clock = TestScheduler()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        telephony.setSimOperatorName("andes")
        Harness.loadZone("santiago", "Santiago")
        // Installed before any service subscribes, so the periodic read is scheduled on the
        // virtual clock; tearDown's reset restores the real schedulers.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        server.stop()
    }

    /** The phone is now registered on this LTE cell. */
    private fun onCell(ci: Int) {
        // Only the cell identity is set, and the registered cell replaces the whole cell-info
        // list.
        val identity = CellIdentityLteBuilder.newBuilder().setCi(ci).build()
        telephony.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).build()))
    }

    /** Lets the radio be read every 2 s until [done] holds. */
    private fun ride(done: () -> Boolean) {
        // Up to 40 rounds: each pumps the looper for 100 ms and otherwise advances 2 s, so 80 s of
        // virtual time at most. It returns without failing, and callers assert afterwards.
        repeat(40) {
            if (Harness.pump(100, done)) return
            clock.advanceTimeBy(2, TimeUnit.SECONDS)
        }
    }

    /**
     * One entry per prediction, null when the prediction has no station data.
     */
    private val stations = mutableListOf<String?>()

    /** Starts the service as MainActivity.startMetroTrip does, then binds it for its predictions. */
    private fun startTrip(): ServiceController<MetroService> {
        // Robolectric only records the start, so the queued intent is taken and the service is
        // built and created from it.
        ContextCompat.startForegroundService(app, Intent(app, MetroService::class.java))
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(MetroService::class.java, intent).create()
        val binder = controller.get().onBind(intent) as MetroService.LocalBinder
        // Subscribed before any start command, so no prediction is missed.
        binder.predictionStream!!.subscribe { stations.add(it.stationData?.stationName) }
        return controller
    }

    @Test
    fun aCellSharedByTwoStationsIsReadAsTheCarriersStation() {
        onCell(1004)
        startTrip().startCommand(0, 1)
        ride { stations.isNotEmpty() }
        assertEquals("Los Aromos", stations.last())
    }

    @Test
    fun metroTripAsksForTheDestinationAlertsOnceEndsThereAndIsEvaluated() {
        onCell(1001)
        // Parque Sur was a destination before; the coach and the tribute are done.
        TranSappApplication.loadDefaultPreferences().edit().putString("busStopDestinations", "ML03")
            .putBoolean(app.getString(R.string.onboarding_finished), true).putBoolean("tribute_shown", true).commit()
        Harness.bindTripServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val left = mutableListOf<Int>()
        TripEventBus.getInstance().timeStream().subscribe { left.add(it.count) }

        // The get-on button's metro entry starts the trip on the service MainActivity is bound to.
        main.findViewById<View>(R.id.floating_button_get_on).performClick()
        main.findViewById<View>(R.id.floating_button_get_on_subway).performClick()
        val service = MainActivity::class.java.getDeclaredField("metroService").apply { isAccessible = true }.get(main) as MetroService
        // Drains every started-service intent and keeps the last, which is the metro trip; last()
        // throws if none was started.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        (service.onBind(intent) as MetroService.LocalBinder).predictionStream!!.subscribe { stations.add(it.stationData?.stationName) }
        service.onStartCommand(intent, 0, 1)
        assertEquals(main.getString(R.string.on_metro_message), main.findViewById<TextView>(R.id.activity_main_title_text).text)
        ride { stations.isNotEmpty() }
        assertEquals("Los Aromos", stations.last())

        // The destination dialog lists the saved station; picking it shows it in the panel.
        val dialog = Harness.waitFor("the destination dialog") {
            main.supportFragmentManager.findFragmentByTag("DestinationDialog") as? DestinationFullDialogFragment
        }
        val list = dialog.dialog!!.findViewById<RecyclerView>(R.id.list_view)
        Harness.until("the stations") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking the destination has to bring the remaining count to 2.
        ride { left.lastOrNull() == 2 }
        assertEquals("Parque Sur", main.findViewById<TextView>(R.id.stop_name).text)
        assertEquals("2", main.findViewById<TextView>(R.id.stations_quantity).text)

        // The next cell makes the prediction Plaza Central, the count drops to 1, and notification
        // 5549 is posted.
        onCell(1002)
        ride { stations.last() == "Plaza Central" }
        assertEquals(1, left.last())
        assertNotNull(shadowOf(notifications).getNotification(5549))
        // Setting the same destination again does not repeat the one-station alert.
        notifications.cancel(5549)
        val destination = TripEventBus.DestinationData(Stop("ML03", "Parque Sur", 1, -33.45, -70.648, listOf("L1"), 0), emptyList())
        repeat(2) { TripEventBus.getInstance().postDestination(destination) }
        ride { left.size >= 5 }
        assertEquals(1, left.last())
        assertNull(shadowOf(notifications).getNotification(5549))

        // At the destination the trip ends, and MainActivity asks for the rating.
        onCell(1003)
        // Registering on the destination's cell stops the service.
        ride { !service.isRunning }
        val rating = Harness.waitFor("the rating") { main.supportFragmentManager.findFragmentByTag("MainActivity") as? EvaluationDialog }
        assertEquals(View.GONE, main.findViewById<View>(R.id.travel_layout_full).visibility)
        val token = rating.requireArguments().getString("BUS_TO_EVALUATE_TOKEN_KEY")
        assertEquals(5, rating.requireArguments().getInt("MODE_KEY"))
        assertEquals(main.getString(R.string.evaluation_destination_reached), rating.dialog!!.findViewById<TextView>(R.id.title_text).text)
        assertTrue(Harness.pump(10_000) { server.received("metro/trip").isNotEmpty() })
        // single() also requires exactly one trip request.
        val trip = server.received("metro/trip").single()
        assertEquals(token, trip["a3"])
        assertEquals("ML03", trip["a2"])
        assertEquals("Boeft", trip["a1"])
        val history = JSONArray(trip["a5"])
        // distinct keeps the order of first appearance, so the history has to hold b1 values 1, 2
        // and 3 in that order.
        assertEquals(listOf("1", "2", "3"), (0 until history.length()).map { history.getJSONObject(it).getString("b1") }.distinct())

        rating.dialog!!.findViewById<View>(R.id.evaluation_4).performClick()
        assertTrue(Harness.pump(10_000) { server.received("metro/trip/evaluation").isNotEmpty() })
        assertEquals(mapOf("token" to token, "evaluation" to "14"), server.received("metro/trip/evaluation").single())
    }
}
