package cl.solrotec.isci.transportinspector.trip.metro.service

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.dialogs.EvaluationDialog
import cl.solrotec.isci.transportinspector.tracking.TripEventBus
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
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
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        server.stop()
    }

    /** The phone is now registered on this LTE cell. */
    private fun onCell(ci: Int) {
        val identity = CellIdentityLteBuilder.newBuilder().setCi(ci).build()
        telephony.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).build()))
    }

    /** Lets the radio be read every 2 s until [done] holds. */
    private fun ride(done: () -> Boolean) {
        repeat(40) {
            if (Harness.pump(100, done)) return
            clock.advanceTimeBy(2, TimeUnit.SECONDS)
        }
    }

    private val stations = mutableListOf<String?>()

    /** Starts the service as MainActivity.startMetroTrip does, then binds it for its predictions. */
    private fun startTrip(): ServiceController<MetroService> {
        ContextCompat.startForegroundService(app, Intent(app, MetroService::class.java))
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(MetroService::class.java, intent).create()
        val binder = controller.get().onBind(intent) as MetroService.LocalBinder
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
    fun metroTripPredictsStationsAlertsOnceEndsAtTheDestinationAndIsEvaluated() {
        onCell(1001)
        val controller = startTrip()
        val service = controller.get()
        var ended: Pair<Int, String>? = null
        service.setTripEndListener(object : MetroService.TripEndListener {
            override fun onTripEnded(mode: Int, token: String) {
                ended = Pair(mode, token)
            }
        })
        val left = mutableListOf<Int>()
        TripEventBus.getInstance().timeStream().subscribe { left.add(it.minutes) }

        controller.startCommand(0, 1)
        ride { stations.isNotEmpty() }
        assertEquals("Los Aromos", stations.last())

        val destination = TripEventBus.DestinationData(Stop("ML03", "Parque Sur", 1, -33.45, -70.648, listOf("L1"), 0), emptyList())
        TripEventBus.getInstance().postDestination(destination)
        ride { left.lastOrNull() == 2 }
        assertEquals(2, left.last())

        onCell(1002)
        ride { stations.last() == "Plaza Central" }
        assertEquals(1, left.last())
        assertNotNull(shadowOf(notifications).getNotification(5549))
        // Setting the same destination again does not repeat the one-station alert.
        notifications.cancel(5549)
        repeat(2) { TripEventBus.getInstance().postDestination(destination) }
        ride { left.size >= 5 }
        assertEquals(1, left.last())
        assertNull(shadowOf(notifications).getNotification(5549))

        onCell(1003)
        ride { ended != null }
        assertEquals(5, ended!!.first)
        assertFalse(service.isRunning)
        val token = ended!!.second
        assertTrue(Harness.pump(10_000) { server.received("metro/trip").isNotEmpty() })
        val trip = server.received("metro/trip").single()
        assertEquals(token, trip["a3"])
        assertEquals("ML03", trip["a2"])
        assertEquals("Boeft", trip["a1"])
        val history = JSONArray(trip["a5"])
        assertEquals(listOf("1", "2", "3"), (0 until history.length()).map { history.getJSONObject(it).getString("b1") }.distinct())

        // The evaluation MainActivity opens for a finished metro trip.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        EvaluationDialog().apply {
            arguments = Bundle().apply {
                putString("BUS_TO_EVALUATE_TOKEN_KEY", token)
                putString("TYPE_KEY", "TYPE_METRO")
                putInt("MODE_KEY", 5)
            }
        }.show(activity.supportFragmentManager, "MainActivity")
        Harness.pump(1_000) { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.evaluation_4).performClick()
        assertTrue(Harness.pump(10_000) { server.received("metro/trip/evaluation").isNotEmpty() })
        assertEquals(mapOf("token" to token, "evaluation" to "14"), server.received("metro/trip/evaluation").single())
    }
}
