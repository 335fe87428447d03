package cl.solrotec.isci.transportinspector.map

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.map.busstop.BusStopBubbleFactory
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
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

    private fun <T> await(single: Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        single.subscribe({ result = it }, { error = it })
        Harness.until("result") { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    @Test
    fun mapShowsTheZoneStopsAndTheCalloutOpensDetailsAndTogglesTheFavourite() {
        val app = RuntimeEnvironment.getApplication()
        Harness.loadZone("santiago", "Santiago")
        val stop = await(StopRepository(app).findByPid("PA103"))

        // The main screen as the splash opens it, with the coach already done.
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(app.getString(R.string.onboarding_finished), true).commit()
        Harness.bindTripServices()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = Harness.mainMap(host)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(stop.latitude, stop.longitude), 16.0))

        // The stop's icon is drawn just above where it stands.
        val stopPoint = map.projection.toScreenLocation(LatLng(stop.latitude, stop.longitude))
        stopPoint.offset(0f, -20f * map.projection.pixelRatio)
        Harness.until("the nearby stops") { map.queryRenderedFeatures(stopPoint, "busstop-marker").isNotEmpty() }
        assertTrue(map.queryRenderedFeatures(stopPoint, "busstop-marker").any { it.getStringProperty("name") == stop.code })

        // A tap opens its callout with the arrivals the server predicts.
        map.performClick(stopPoint)
        val title = host.findViewById<TextView>(R.id.activity_main_title_text)
        Harness.until("the callout") { title.text == app.getString(R.string.on_bus_stop_message) }
        assertNotNull(map.style!!.getImage("busstop-callout-image"))

        // Each button is tapped where the map draws it; it opens its page of the stop's details.
        val bubble = BusStopBubbleFactory(app).createBubble(stop, PeriodicRequester.instance.listener).second
        fun tapOn(viewId: Int) {
            map.performClick(Harness.drawnCentre(map, "busstop-callout-max", LatLng(stop.latitude, stop.longitude), bubble.findViewById(viewId)))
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
        val row = list.adapter.getView(0, null, list)
        val plate = row.findViewById<TextView>(R.id.license_plate_1)
        plate.performClick()
        // Binding also counts as a start here; the boarding one carries the bus.
        val service = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(BusService::class.java.name, service.component!!.className)
        assertEquals(plate.text, service.getParcelableExtra<Bus>("Bus")!!.licensePlate)
    }
}
