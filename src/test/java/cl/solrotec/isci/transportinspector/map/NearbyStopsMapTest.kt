package cl.solrotec.isci.transportinspector.map

import android.graphics.PointF
import android.graphics.RectF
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
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * The main screen's map with a zone loaded from the stand-in server: nearby stops, a stop's callout
 * with its arrivals, the callout's buttons and favourite star, and boarding one of its buses.
 */
@RunWith(RobolectricTestRunner::class)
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

    private fun mapOf(fragment: MapFragment): MapboxMap {
        var map: MapboxMap? = null
        fragment.getMapAsync { map = it }
        Harness.until("map") { map != null }
        return map!!
    }

    @Test
    fun mapShowsTheZoneStopsAndTheCalloutOpensDetailsAndTogglesTheFavourite() {
        val app = RuntimeEnvironment.getApplication()
        Harness.loadZone("santiago", "Santiago")
        val stop = await(StopRepository(app).findAll()).first { it.mode == 3 }

        // The main screen as the splash opens it, with the coach already done.
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(app.getString(R.string.onboarding_finished), true).commit()
        Harness.bindTripServices()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = host.supportFragmentManager.findFragmentByTag("com.mapbox.map") as MapFragment
        val map = mapOf(fragment)
        Harness.until("the style") { map.style != null }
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
        val symbol = map.projection.toScreenLocation(LatLng(stop.latitude, stop.longitude))

        // A button is tapped where the layer's hit test places it and the drawn callout covers it.
        val bubble = BusStopBubbleFactory(app).createBubble(stop, MainData()).second
        val image = map.style!!.getImage("busstop-callout-image")!!
        val drawn = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat()).apply {
            offset(symbol.x - width() / 2, symbol.y - 110f * map.projection.pixelRatio - height() / 2)
        }
        fun tapOn(viewId: Int) {
            val density = app.resources.displayMetrics.density
            val child = bubble.findViewById<View>(viewId)
            val extraY = if (viewId == R.id.fav_holder) 0 else bubble.findViewById<View>(R.id.fav_icon).measuredHeight
            val button = RectF(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat()).apply {
                offset(symbol.x - 143f * density, symbol.y - 35f * density - bubble.measuredHeight + extraY)
            }
            assertTrue(button.intersect(drawn))
            map.performClick(PointF(button.centerX(), button.centerY()))
            shadowOf(Looper.getMainLooper()).idle()
        }

        tapOn(R.id.report_layout_holder)
        val started = shadowOf(host).nextStartedActivity
        assertEquals("cl.solrotec.isci.transportinspector.infoDetail.stop.busStop.BusStopDetailsActivity", started.component!!.className)
        assertEquals("Reports", started.getStringExtra("SELECTED_PAGE"))
        assertEquals(stop.code, started.getParcelableExtra<Stop>("BUS_STOP")!!.code)

        val favourites = AppSqliteHelper.getDatabaseInstance()
        val wasFavourite = favourites.isFavorite(stop.code)
        tapOn(R.id.fav_holder)
        assertEquals(!wasFavourite, favourites.isFavorite(stop.code))
        tapOn(R.id.fav_holder)
        assertEquals(wasFavourite, favourites.isFavorite(stop.code))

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
