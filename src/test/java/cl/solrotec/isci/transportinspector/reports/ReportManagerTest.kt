/*
 * Runs MainActivity's report panel under Robolectric while a StubServer answers the app's
 * requests. Each test opens the panel through report_button, taps one cell of the report grid, and
 * reads back what the server received. Setup starts the server, grants and feeds a fixed location,
 * and loads zone santiago. It then marks onboarding and the tribute as shown and binds the trip
 * services, all before any test builds the activity. The private fields reportManager,
 * busStopLayer and busService are read by reflection, so renaming them breaks these tests at run
 * time.
 */
package cl.solrotec.isci.transportinspector.reports

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.ReportCatalog
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.dialogs.BusSelectionDialog
import cl.solrotec.isci.transportinspector.dialogs.ReportOptionsDialog
import cl.solrotec.isci.transportinspector.map.MapFragment
import cl.solrotec.isci.transportinspector.map.bubble.BusStopLayer
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.report.CustomReportFragment
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

/**
 * The main screen's report panel against the stand-in server: a stop report with the service the
 * user picks, a bus report and a free-text report, each with what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {

    /**
     * Started in start() and stopped in stopServer(). Tests read received(endpoint), which gives
     * each request's fields as a map of name to value.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Harness.startServer()
        Harness.grantLocation()
        Harness.feedLocation(-33.4565, -70.6635)
        val app = RuntimeEnvironment.getApplication()
        Harness.loadZone("santiago", "Santiago")
        // commit() writes the flags synchronously, so a MainActivity built right after reads
        // onboarding as finished and the tribute as shown.
        TranSappApplication.loadDefaultPreferences().edit()
            .putBoolean(app.getString(R.string.onboarding_finished), true).putBoolean("tribute_shown", true).commit()
        Harness.bindTripServices()
    }

    /** The main screen, as the splash opens it. */
    private fun mainScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reads the private reportManager field. It throws NoSuchFieldException if the field is
     * renamed and ClassCastException if its type changes.
     */
    private fun MainActivity.reportManager() = MainActivity::class.java.getDeclaredField("reportManager")
        .apply { isAccessible = true }.get(this) as ReportManager

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Subscribes to all stops and waits until the callback sets the list. It returns the first
     * stop with more than one service, so the service dialog has a row at index 1. first throws
     * NoSuchElementException if no stop qualifies.
     */
    private fun stopWithServices(): Stop {
        var stops: List<Stop>? = null
        StopRepository(RuntimeEnvironment.getApplication()).findAll().subscribe { list -> stops = list }
        Harness.until("the stops") { stops != null }
        return stops!!.first { it.services.size > 1 }
    }

    /** Opens the panel and taps the grid cell at [position]. */
    private fun tapReport(host: MainActivity, position: Int) {
        val button = host.findViewById<View>(R.id.report_button)
        button.performClick()
        // The panel must be open after the click. Tests check isOpen again later to see it closed
        // once a report is sent.
        assertTrue(host.reportManager().isOpen())
        // The open panel's cells are not under the button.
        assertFalse(button.isShown)
        val grid = host.findViewById<RecyclerView>(R.id.report_grid)
        // Scrolling first makes the grid bind the cell at position, which may lie off the first
        // screen. The until check then waits for its view holder.
        grid.scrollToPosition(position)
        Harness.until("the report cell") { grid.findViewHolderForAdapterPosition(position) != null }
        // The click goes to the inner R.id.report view of the cell, not to the cell's root view.
        grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.report).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aStopReportGoesWithThePickedServiceAndItsEventReachesTheMap() {
        val stop = stopWithServices()
        val host = mainScreen()
        val fragment = host.supportFragmentManager.findFragmentByTag("com.mapbox.map") as MapFragment
        val title = host.findViewById<TextView>(R.id.activity_main_title_text)
        // showStop is called on the map fragment directly instead of tapping a marker. The title
        // changing to on_bus_stop_message marks that the stop's buses have loaded.
        fragment.showStop(stop.code, stop.mode, stop.latitude, stop.longitude)
        Harness.until("the stop's buses") { title.text == host.getString(R.string.on_bus_stop_message) }
        val layer = MapFragment::class.java.getDeclaredField("busStopLayer").apply { isAccessible = true }
            .get(fragment) as BusStopLayer

        // A bus passing without service is reported from the stop: the user picks which service.
        val type = ReportCatalog.allBusStopReports.indexOfFirst { it.name == "evn00100" }
        // type is the grid position of evn00100 in allBusStopReports. indexOfFirst gives -1 if it
        // is absent, and then no view holder would be found.
        tapReport(host, type)
        val dialog = host.supportFragmentManager.findFragmentByTag("services") as BusSelectionDialog
        val list = dialog.dialog!!.findViewById<ListView>(R.id.list_view)
        Harness.until("the services") { list.childCount == stop.services.size }
        // Row 1 is the second service, so the pick is not simply the first entry. The assertion
        // below ties it to stop.services[1].
        val row = list.getChildAt(1)
        val service = row.findViewById<TextView>(R.id.service_selection_dialog_bus_service).text.toString()
        row.performClick()
        // The wait ends only when the BusStopLayer's busInfo holds an evn00100 event, so the reply
        // reached the map and not only the server.
        Harness.until("the reply") { layer.busInfo?.events?.any { it.eventCode == "evn00100" } == true }

        // single() also checks that exactly one reportEventBusStop request was sent.
        val sent = server.received("reportEventBusStop").single()
        assertEquals(stop.code, sent["stopCode"])
        assertEquals(stop.services[1], service)
        assertEquals(service, sent["service"])
        assertEquals("evn00100", sent["eventId"])
        assertEquals("confirm", sent["vote"])
        // Picking the service also closes the panel.
        assertFalse(host.reportManager().isOpen())
    }

    @Test
    fun theServicesToPickAreStillListedAfterARotation() {
        val stop = stopWithServices()
        // The controller is kept so the activity can be recreated as a rotation would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The stop is selected directly on the activity rather than through the map fragment.
        controller.get().onBusStopSelected(stop, ArrayList())
        tapReport(controller.get(), ReportCatalog.allBusStopReports.indexOfFirst { it.name == "evn00100" })
        // recreate() destroys and rebuilds the activity. The dialog is found again by tag services
        // in the new instance, and it must still list one row per service.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag("services") as BusSelectionDialog
        assertEquals(stop.services.size, dialog.dialog!!.findViewById<ListView>(R.id.list_view).adapter.count)
    }

    @Test
    fun aBusReportGoesWithTheBusAndItsEventsComeBack() {
        // The first service of a multi-service stop is the route the fetched bus is loaded for.
        val service = stopWithServices().services[0]
        val host = mainScreen()
        var bus: Bus? = null
        // fetchBus answers through Listener.onLoaded, and the test waits until that callback has
        // set bus.
        Bus.fetchBus("ABCD12", service, object : Bus.Listener {
            override fun onLoaded(loaded: Bus) {
                bus = loaded
            }
        })
        Harness.until("the bus") { bus != null }
        // Boarded as the get-on dialog does: the trip service MainActivity is bound to takes it.
        host.onGetOnBus(bus!!)
        val trip = MainActivity::class.java.getDeclaredField("busService").apply { isAccessible = true }.get(host) as BusService
        // generateSequence calls nextStartedService until it returns null, and last() keeps the
        // newest intent, which is replayed into the bound BusService. The title must then read
        // on_bus_message.
        trip.onStartCommand(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.last(), 0, 1)
        assertEquals(host.getString(R.string.on_bus_message), host.findViewById<TextView>(R.id.activity_main_title_text).text)

        // Once on a bus, the cell position is looked up in allReports instead of
        // allBusStopReports.
        tapReport(host, ReportCatalog.allReports.indexOfFirst { it.name == "evn00240" })
        // Waits for both the request and the panel closing, since either could come first.
        Harness.until("the reply") { server.received("reportEventBus").isNotEmpty() && !host.reportManager().isOpen() }
        // The report button shows again once the panel closes, the opposite of the check in
        // tapReport.
        assertTrue(host.findViewById<View>(R.id.report_button).isShown)

        val sent = server.received("reportEventBus").single()
        assertEquals(bus!!.machineId, sent["machineId"])
        assertEquals(service, sent["service"])
        assertEquals("evn00240", sent["eventId"])
    }

    @Test
    fun aFreeTextReportNeedsItsTextAndGoesWithThePhoto() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val stop = stopWithServices()
        val host = mainScreen()
        host.onBusStopSelected(stop, ArrayList())

        // The grid's last cell leads to the free-text report.
        tapReport(host, ReportCatalog.allBusStopReports.size)
        val report = host.supportFragmentManager.fragments.filterIsInstance<CustomReportFragment>().single()
        val send = host.findViewById<Button>(R.id.send_image_button)
        val text = host.findViewById<EditText>(R.id.editText)
        // send_image_button follows the text: disabled when the text is empty, enabled with any
        // text, and disabled again once cleared.
        assertFalse(send.isEnabled)
        text.setText("Paradero inundado")
        assertTrue(send.isEnabled)
        text.setText("")
        assertFalse(send.isEnabled)
        text.setText("Paradero inundado")

        // Each row of the photo options shows its label and opens its source.
        for ((row, action) in listOf(ReportOptionsDialog::cameraLayout to MediaStore.ACTION_IMAGE_CAPTURE,
                ReportOptionsDialog::imageLayout to Intent.ACTION_CHOOSER)) {
            // The options dialog is opened anew on each pass, and the newest dialog is taken from
            // ShadowDialog.
            host.findViewById<View>(R.id.attach_image_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val options = ShadowDialog.getLatestDialog() as ReportOptionsDialog
            // Child 1 of each row is its label, and a width above zero shows it was laid out.
            assertTrue((row.get(options) as ViewGroup).getChildAt(1).width > 0)
            row.get(options).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The camera row must start ACTION_IMAGE_CAPTURE and the gallery row a chooser, both
            // for a result.
            assertEquals(action, shadowOf(host).nextStartedActivityForResult.intent.action)
        }
        val photo = File(app.cacheDir, "photo.png")
        // A 40 by 30 PNG written to the cache directory is the picked image.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Request code 2 with RESULT_OK and the file URI is delivered straight to the fragment,
        // not through the activity.
        report.onActivityResult(2, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        send.performClick()
        Harness.until("the report") { server.received("registerReport").isNotEmpty() }

        val sent = server.received("registerReport").single()
        assertEquals("Paradero inundado", sent["text"])
        // ext is jpeg even though the file given was a PNG.
        assertEquals("jpeg", sent["ext"])
        assertTrue(sent["img"]!!.isNotEmpty())
        // reportInfo is JSON text, and the check looks for the stop code as its id field.
        assertTrue(sent["reportInfo"]!!.contains("\"id\":\"${stop.code}\""))
        // Once sent, the report returns to the grid.
        Harness.until("the grid") { host.supportFragmentManager.fragments.none { it is CustomReportFragment } }
    }
}
