package cl.solrotec.isci.transportinspector.map

import android.content.Intent
import android.graphics.PointF
import android.widget.TextView
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.infoDetail.fareLoadPoint.FareLoadPointDetailActivity
import cl.solrotec.isci.transportinspector.model.Region
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * Fare points and metro stations on the main screen's map, zone santiago of the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class FarePointsMetroMapTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = Harness.startServer()
        val change = ZoneManager.getInstance().changeZone(Region.create("santiago", "Santiago"), app).test()
        waitFor("the zone") { change.isTerminated }
        change.assertComplete()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        assertTrue("timed out waiting for $what", Harness.pump(20_000, condition))
    }

    private fun openMap(at: LatLng): Triple<NearbyStopsMapTest.Host, MapFragment, MapboxMap> {
        val camera = CameraPosition.Builder().target(at).zoom(16.0).build()
        val fragment = MapFragment.newInstance(MapboxMapOptions().camera(camera))
        val host = Robolectric.buildActivity(NearbyStopsMapTest.Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(R.id.container, fragment, "com.mapbox.map").commitNow()
        waitFor("the style") { host.mapLoaded }
        var map: MapboxMap? = null
        fragment.getMapAsync { map = it }
        waitFor("map") { map != null }
        return Triple(host, fragment, map!!)
    }

    @Test
    fun farePointsShowWhenTheSettingIsOnAndATapOpensTheirDetails() {
        val kiosk = LatLng(-33.458, -70.665)
        val (host, fragment, map) = openMap(kiosk)
        val point = map.projection.toScreenLocation(kiosk)
        waitFor("the fare points") { map.queryRenderedFeatures(point, "fareload-marker").isNotEmpty() }

        map.performClick(point)
        waitFor("the callout") { map.style!!.getImage("fareload-callout-image") != null }
        // The callout's lower half, below its top banner (which closes it).
        val callout = map.style!!.getImage("fareload-callout-image")!!
        val symbol = map.projection.toScreenLocation(kiosk)
        map.performClick(PointF(symbol.x, symbol.y - 80f * map.projection.pixelRatio + callout.height / 4f))
        val started: Intent = shadowOf(host).nextStartedActivity
        assertEquals(FareLoadPointDetailActivity::class.java.name, started.component!!.className)
        val details = Robolectric.buildActivity(FareLoadPointDetailActivity::class.java, started).setup().get()
        assertEquals("Kiosco Central", details.findViewById<TextView>(R.id.point_name).text.toString())
        assertEquals("Avenida Central 1200", details.findViewById<TextView>(R.id.point_address).text.toString())

        TranSappApplication.loadDefaultPreferences().edit()
            .putBoolean(app.getString(R.string.map_preference_load_fare_points), false).commit()
        host.mapLoaded = false
        fragment.reloadMap()
        waitFor("the style again") { host.mapLoaded }
        Harness.pump(500) { false }
        assertNull(map.style!!.getLayer("fareload-marker"))
        assertTrue(map.queryRenderedFeatures(point, "fareload-marker").isEmpty())
    }
}
