package cl.solrotec.isci.transportinspector.reports

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.ReportCatalog
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.dialogs.BusSelectionDialog
import cl.solrotec.isci.transportinspector.map.MapFragment
import cl.solrotec.isci.transportinspector.map.bubble.BusStopLayer
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.Region
import cl.solrotec.isci.transportinspector.report.CustomReportFragment
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/**
 * The main screen's report panel against the stand-in server: a stop report with the service the
 * user picks, a bus report and a free-text report, each with what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {

    /** Hosts the panel as the main screen does: a map, the report progress bar, events to the map. */
    class Host : FragmentActivity(), MapFragment.MapListener {
        lateinit var reportManager: ReportManager
        var mapFragment: MapFragment? = null
        var mapLoaded = false
        var stop: Stop? = null
        val events = ArrayList<Pair<List<Event>, String>>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply {
                addView(FrameLayout(context).apply { id = R.id.container })
                addView(ProgressBar(context).apply { id = R.id.report_progress_bar; visibility = View.GONE })
            })
            reportManager = ReportManager(this, findViewById(R.id.report_progress_bar), object : ReportManager.EventsListener {
                override fun onEventsUpdated(reportEvents: ArrayList<Event>, status: String) {
                    events.add(reportEvents to status)
                    mapFragment?.onNewEvents(reportEvents, status)
                }
            })
        }

        override fun onPause() {
            super.onPause()
            reportManager.onPause()
        }

        override fun onResume() {
            super.onResume()
            reportManager.onResume()
        }

        override fun onBusStopSelected(busStop: Stop, buses: ArrayList<Bus>) {
            stop = busStop
            reportManager.setBusStop(busStop)
        }

        override fun onBusPicked(bus: Bus) = reportManager.setBus(bus)
        override fun onWalking() = reportManager.clear()
        override fun onMapLoaded() {
            mapLoaded = true
        }

        override fun onGetOnBus(bus: Bus) {}
        override fun onMetroBoarded() {}
        override fun onMetroSelected() {}
        override fun onOpenMenuRequested() {}
        override fun onOpenProfileRequested() {}
        override fun onOpenSettingsRequested() {}
        override fun onRefreshRequested() {}
        override fun onBackToMainActivityPressed() {}
        override fun onRefreshTripRequested() {}
    }

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Harness.startServer()
        Harness.grantLocation()
        Harness.feedLocation(-33.4565, -70.6635)
        val app = RuntimeEnvironment.getApplication()
        var loaded = false
        ZoneManager.getInstance().changeZone(Region.create("santiago", "Santiago"), app).subscribe { loaded = true }
        waitFor("the zone") { loaded }
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        assertTrue("timed out waiting for $what", Harness.pump(20_000, condition))
    }

    private fun stopWithServices(): Stop {
        var stops: List<Stop>? = null
        StopRepository(RuntimeEnvironment.getApplication()).findAll().subscribe { list -> stops = list }
        waitFor("the stops") { stops != null }
        return stops!!.first { it.services.size > 1 }
    }

    /** Opens the panel and taps the grid cell at [position]. */
    private fun tapReport(host: Host, position: Int) {
        host.findViewById<View>(R.id.report_button).performClick()
        assertTrue(host.reportManager.isOpen())
        val grid = host.findViewById<RecyclerView>(R.id.report_grid)
        grid.scrollToPosition(position)
        waitFor("the report cell") { grid.findViewHolderForAdapterPosition(position) != null }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.report).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aStopReportGoesWithThePickedServiceAndItsEventReachesTheMap() {
        val stop = stopWithServices()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val fragment = MapFragment.newInstance(MapboxMapOptions())
        host.mapFragment = fragment
        host.supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNow()
        waitFor("the style") { host.mapLoaded }
        fragment.showStop(stop.code, stop.mode, stop.latitude, stop.longitude)
        waitFor("the stop's buses") { host.stop != null }

        // A bus passing without service is reported from the stop: the user picks which service.
        val type = ReportCatalog.allBusStopReports.indexOfFirst { it.name == "evn00100" }
        tapReport(host, type)
        val dialog = host.supportFragmentManager.findFragmentByTag("services") as BusSelectionDialog
        val list = dialog.dialog!!.findViewById<ListView>(R.id.list_view)
        waitFor("the services") { list.childCount == stop.services.size }
        val row = list.getChildAt(1)
        val service = row.findViewById<TextView>(R.id.service_selection_dialog_bus_service).text.toString()
        row.performClick()
        waitFor("the reply") { host.events.isNotEmpty() }

        val sent = server.received("reportEventBusStop").single()
        assertEquals(stop.code, sent["stopCode"])
        assertEquals(stop.services[1], service)
        assertEquals(service, sent["service"])
        assertEquals("evn00100", sent["eventId"])
        assertEquals("confirm", sent["vote"])
        val (events, reporter) = host.events.single()
        assertEquals(stop.code, reporter)
        assertTrue(events.any { it.eventCode == "evn00100" })
        assertFalse(host.reportManager.isOpen())
        val layer = MapFragment::class.java.getDeclaredField("busStopLayer").apply { isAccessible = true }
            .get(fragment) as BusStopLayer
        assertTrue(layer.busInfo!!.events.any { it.eventCode == "evn00100" })
    }

    @Test
    fun aBusReportGoesWithTheBusAndItsEventsComeBack() {
        val service = stopWithServices().services[0]
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        var bus: Bus? = null
        Bus.fetchBus("ABCD12", service, object : Bus.Listener {
            override fun onLoaded(loaded: Bus) {
                bus = loaded
            }
        })
        waitFor("the bus") { bus != null }
        host.onBusPicked(bus!!)

        tapReport(host, ReportCatalog.allReports.indexOfFirst { it.name == "evn00240" })
        waitFor("the reply") { host.events.isNotEmpty() }

        val sent = server.received("reportEventBus").single()
        assertEquals(bus!!.machineId, sent["machineId"])
        assertEquals(service, sent["service"])
        assertEquals("evn00240", sent["eventId"])
        val (events, reporter) = host.events.single()
        assertEquals("ABCD12", reporter)
        assertTrue(events.any { it.eventCode == "evn00240" })
    }

    @Test
    fun aFreeTextReportNeedsItsTextAndGoesWithThePhoto() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val stop = stopWithServices()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.onBusStopSelected(stop, ArrayList())

        // The grid's last cell leads to the free-text report.
        tapReport(host, ReportCatalog.allBusStopReports.size)
        val report = host.supportFragmentManager.fragments.filterIsInstance<CustomReportFragment>().single()
        val send = host.findViewById<Button>(R.id.send_image_button)
        val text = host.findViewById<EditText>(R.id.editText)
        assertFalse(send.isEnabled)
        text.setText("Paradero inundado")
        assertTrue(send.isEnabled)
        text.setText("")
        assertFalse(send.isEnabled)
        text.setText("Paradero inundado")

        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        report.onActivityResult(2, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        send.performClick()
        waitFor("the report") { server.received("registerReport").isNotEmpty() }

        val sent = server.received("registerReport").single()
        assertEquals("Paradero inundado", sent["text"])
        assertEquals("jpeg", sent["ext"])
        assertTrue(sent["img"]!!.isNotEmpty())
        assertTrue(sent["reportInfo"]!!.contains("\"id\":\"${stop.code}\""))
        // Once sent, the report returns to the grid.
        waitFor("the grid") { host.supportFragmentManager.fragments.none { it is CustomReportFragment } }
    }
}
