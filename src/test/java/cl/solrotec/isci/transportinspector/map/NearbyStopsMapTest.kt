package cl.solrotec.isci.transportinspector.map

import android.content.DialogInterface
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.map.busstop.BusStopBubbleFactory
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * The main screen's map with a zone loaded from the stand-in server: nearby stops, a stop's callout
 * with its arrivals, the callout's buttons and favourite star, and boarding one of its buses.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NearbyStopsMapTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = Harness.startServer()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * The caller waits until the Single emits or fails, and a failure is rethrown.
     */
    private fun <T> await(single: Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        single.subscribe({ result = it }, { error = it })
        Harness.until("result") { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    private val app = RuntimeEnvironment.getApplication()

    /** The main screen as the splash opens it, with the coach already done, and the callout of stop [code] opened. */
    private fun openStop(code: String): Triple<MainActivity, MapboxMap, Stop> {
        // The zone is loaded for each stop opened, because this class does not load it in setup.
        Harness.loadZone("santiago", "Santiago")
        val stop = await(StopRepository(app).findByPid(code))
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(app.getString(R.string.onboarding_finished), true).commit()
        Harness.bindTripServices()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = Harness.mainMap(host)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(stop.latitude, stop.longitude), 16.0))

        // The stop's icon is drawn just above where it stands.
        val stopPoint = map.projection.toScreenLocation(LatLng(stop.latitude, stop.longitude))
        stopPoint.offset(0f, -20f * map.projection.pixelRatio)
        Harness.until("the nearby stops") { map.queryRenderedFeatures(stopPoint, "busstop-marker").isNotEmpty() }
        // The check is that this stop's own code is among the features under the point, not just
        // some stop.
        assertTrue(map.queryRenderedFeatures(stopPoint, "busstop-marker").any { it.getStringProperty("name") == stop.code })

        // A tap opens its callout with the arrivals the server predicts.
        map.performClick(stopPoint)
        val title = host.findViewById<TextView>(R.id.activity_main_title_text)
        // The title's change to the on-stop message marks the callout as open.
        Harness.until("the callout") { title.text == app.getString(R.string.on_bus_stop_message) }
        assertNotNull(map.style!!.getImage("busstop-callout-image"))
        return Triple(host, map, stop)
    }

    @Test
    fun mapShowsTheZoneStopsAndTheCalloutOpensDetailsAndTogglesTheFavourite() {
        val (host, map, stop) = openStop("PA103")

        // Each button is tapped where the map draws it; it opens its page of the stop's details.
        val bubble = BusStopBubbleFactory(app).createBubble(stop, PeriodicRequester.instance.listener).second
        fun tapOn(viewId: Int) {
            map.performClick(Harness.drawnCentre(map, "busstop-callout-max", LatLng(stop.latitude, stop.longitude), bubble.findViewById(viewId)))
            // Idling the looper lets the tap's start be recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        for ((button, page) in listOf(R.id.report_layout_holder to "Reports", R.id.bus_layout_holder to "Services", R.id.alerts_holder to "Alerts")) {
            tapOn(button)
            val started = shadowOf(host).nextStartedActivity
            assertEquals("cl.solrotec.isci.transportinspector.infoDetail.stop.busStop.BusStopDetailsActivity", started.component!!.className)
            assertEquals(page, started.getStringExtra("SELECTED_PAGE"))
            assertEquals(stop.code, started.getParcelableExtra<Stop>("BUS_STOP")!!.code)
        }

        val favourites = AppSqliteHelper.getDatabaseInstance()
        // Toggling twice restores the starting state, so the test holds whether or not the stop
        // began as a favourite.
        val wasFavourite = favourites.isFavorite(stop.code)
        tapOn(R.id.fav_holder)
        assertEquals(!wasFavourite, favourites.isFavorite(stop.code))
        tapOn(R.id.fav_holder)
        assertEquals(wasFavourite, favourites.isFavorite(stop.code))

        // A tap on the callout beside its buttons folds it.
        tapOn(R.id.bubble_bus_stop_name)
        val folded = Harness.drawnCentre(map, "busstop-callout-min", LatLng(stop.latitude, stop.longitude), BusStopBubbleFactory(app).createMinimizedBubble(stop).second)
        assertTrue(map.queryRenderedFeatures(folded, "busstop-callout-min").isNotEmpty())

        // The get-on button lists the stop's buses; the one picked is boarded.
        host.findViewById<View>(R.id.floating_button_get_on).performClick()
        host.findViewById<View>(R.id.floating_button_get_on_bus).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_view)
        // Row 0 is built straight from the adapter, so its plate can be clicked without a layout
        // pass.
        val row = list.adapter.getView(0, null, list)
        val plate = row.findViewById<TextView>(R.id.license_plate_1)
        plate.performClick()
        // Binding also counts as a start here; the boarding one carries the bus.
        val service = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(BusService::class.java.name, service.component!!.className)
        assertEquals(plate.text, service.getParcelableExtra<Bus>("Bus")!!.licensePlate)
    }

    @Test
    fun aBusOfTheStopIsTakenFromItsCalloutAndTheCalloutsOpenTheBusReports() {
        Harness.grantLocation()
        // At this time of the stand-in's clock bus BJBB10 comes to the stop from 870 m away, clear of its callout.
        server.setClock { 21_429L }
        val (host, map, stop) = openStop("PA102")
        // The bus source is found through the layer's source id.
        val buses = map.style!!.getSource(map.style!!.getLayer("bus-marker")!!.sourceId) as GeoJsonSource
        // Once their icons are drawn, the map frames the first bus and the stop; the bus's icon is tapped then.
        val bus = Harness.waitFor("the stop's buses") { buses.querySourceFeatures(null).firstOrNull()?.takeIf { map.style!!.getImage(it.getStringProperty("image")) != null } }
        val at = (bus.geometry() as Point).let { LatLng(it.latitude(), it.longitude()) }
        // The bus icon sits 10 dp above its point.
        map.performClick(map.projection.toScreenLocation(at).apply { offset(0f, -10f * map.projection.pixelRatio) })
        Harness.until("the bus callout") { map.style!!.getImage(bus.getStringProperty("bus-max-callout-image")) != null }

        // The callout's reports area and bus icon, tapped where the map draws them.
        val callout = LayoutInflater.from(app).inflate(R.layout.bus_bubble_with_events, null).also { BubbleBitmaps.toBitmap(it) }
        fun tapOn(layerId: String, at: LatLng, viewId: Int) {
            // The bus feature is passed so the centre is taken from that bus's callout.
            map.performClick(Harness.drawnCentre(map, layerId, at, callout.findViewById(viewId), bus))
            shadowOf(Looper.getMainLooper()).idle()
        }
        tapOn("bus-callout-max", at, R.id.reports_layout_container)
        assertEquals(BusReportDetailsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        tapOn("bus-callout-max", at, R.id.bus_icon_container)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Binding starts carry no bus, so the wait skips them for the boarding start.
        val start = Harness.waitFor("the boarding") { shadowOf(app).nextStartedService?.takeIf { it.hasExtra("Bus") } }
        assertEquals(bus.getStringProperty("name"), start.getParcelableExtra<Bus>("Bus")!!.label)

        // Riding it, the user's marker is the bus, and its callout opens from a tap on it.
        val service = MainActivity::class.java.getDeclaredField("busService").apply { isAccessible = true }.get(host) as BusService
        // Robolectric only records started services, so the ridden bus's start is delivered to the
        // bound service by hand.
        service.onStartCommand(start, 0, 1)
        Harness.until("the ridden bus's callout image") { map.style!!.getImage("bus-user-max-callout-image") != null }
        // 0.0025° of longitude at about 33.45° S is roughly 232 m east of the stop.
        val user = LatLng(stop.latitude, stop.longitude + 0.0025)
        Harness.feedLocation(user.latitude, user.longitude)
        Harness.until("the ridden bus") { map.queryRenderedFeatures(map.projection.toScreenLocation(user), "bus-user-marker").isNotEmpty() }
        map.performClick(map.projection.toScreenLocation(user))
        tapOn("bus-user-callout-max", user, R.id.reports_layout_container)
        val details = shadowOf(host).nextStartedActivity
        assertEquals(BusReportDetailsActivity::class.java.name, details.component!!.className)
        // The details open flagged as the user's own bus.
        assertTrue(details.getBooleanExtra(BusReportDetailsActivity.getUserBusKey(), false))
        tapOn("bus-user-callout-max", user, R.id.bus_icon_container)
        // While riding, a tap on the bus icon asks about getting off instead of boarding.
        assertEquals(app.getString(R.string.get_out_of_bus_dialog_message), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
