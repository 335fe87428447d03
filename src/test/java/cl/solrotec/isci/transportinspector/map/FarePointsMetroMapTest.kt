/*
 * Opens MainActivity on zone santiago with native graphics so the Mapbox map actually renders and
 * queryRenderedFeatures finds drawn features. The tests check fare points and metro stations.
 * Setup loads the zone before each test. Teardown stops the shared PeriodicRequester and then the
 * server. openMap stores the onboarding flag, binds the trip services, builds the activity,
 * centres the map and clears earlier launches, so each later launch check sees only what a tap
 * started. Callout buttons are tapped through Harness.drawnCentre, which takes a view inflated
 * from the callout's own layout, together with the layer and coordinate, to find where the map
 * draws that child.
 */
package cl.solrotec.isci.transportinspector.map

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.infoDetail.fareLoadPoint.FareLoadPointDetailActivity
import cl.solrotec.isci.transportinspector.infoDetail.reports.StopAlertsFragment
import cl.solrotec.isci.transportinspector.infoDetail.stop.metroStation.MetroDetailsActivity
import cl.solrotec.isci.transportinspector.infoDetail.stop.metroStation.MetroStationFragment
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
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
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/**
 * Fare points and metro stations on the main screen's map, zone santiago of the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FarePointsMetroMapTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = Harness.startServer()
        Harness.loadZone("santiago", "Santiago")
    }

    @After
    fun stopServer() {
        // The requester is reached through a shared instance, not the activity, so each test stops
        // it itself.
        PeriodicRequester.instance.stop()
        server.stop()
    }

    /** The main screen as the splash opens it (coach done), its map moved to [at]. */
    private fun openMap(at: LatLng): Triple<MainActivity, MapFragment, MapboxMap> {
        // With onboarding marked finished, no coach overlay covers the map.
        TranSappApplication.loadDefaultPreferences().edit().putBoolean(app.getString(R.string.onboarding_finished), true).commit()
        Harness.bindTripServices()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = Harness.mainMap(host)
        // At zoom 16 centred on the point, the point projects to the middle of the map view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, 16.0))
        // Drops launches made while opening the screen, so later nextStartedActivity calls return
        // only launches caused by taps.
        shadowOf(host).clearNextStartedActivities()
        return Triple(host, host.supportFragmentManager.findFragmentByTag("com.mapbox.map") as MapFragment, map)
    }

    @Test
    fun farePointsShowWhenTheSettingIsOnAndATapOpensTheirDetails() {
        val kiosk = LatLng(-33.458, -70.665)
        val (host, fragment, map) = openMap(kiosk)
        val point = map.projection.toScreenLocation(kiosk)
        // Waits until a feature of layer "fareload-marker" is drawn at that exact pixel.
        Harness.until("the fare points") { map.queryRenderedFeatures(point, "fareload-marker").isNotEmpty() }

        map.performClick(point)
        // The callout image appears in the style only after the marker tap is handled.
        Harness.until("the callout") { map.style!!.getImage("fareload-callout-image") != null }
        // Tapped where the map draws them, the address opens the details and the top banner closes the callout.
        val callout = LayoutInflater.from(app).inflate(R.layout.callout_fare_load_point, null).also { BubbleBitmaps.toBitmap(it) }
        map.performClick(Harness.drawnCentre(map, "fareload-callout", kiosk, callout.findViewById(R.id.address)))
        val started: Intent = shadowOf(host).nextStartedActivity
        assertEquals(FareLoadPointDetailActivity::class.java.name, started.component!!.className)
        val details = Robolectric.buildActivity(FareLoadPointDetailActivity::class.java, started).setup().get()
        assertEquals("Kiosco Central", details.findViewById<TextView>(R.id.point_name).text.toString())
        assertEquals("Avenida Central 1200", details.findViewById<TextView>(R.id.point_address).text.toString())
        // Each service line is a bullet followed by three spaces and the service name.
        assertEquals(listOf("•   Carga", "•   Venta"), details.findViewById<TextView>(R.id.point_services).text.lines())
        val banner = Harness.drawnCentre(map, "fareload-callout", kiosk, callout.findViewById(R.id.top_banner))
        map.performClick(banner)
        // The banner closes the callout without starting anything, which the null launch below
        // confirms.
        Harness.until("the callout closed") { map.queryRenderedFeatures(banner, "fareload-callout").isEmpty() }
        assertNull(shadowOf(host).nextStartedActivity)

        // Turns the fare-point setting off, and reloadMap rebuilds the style so the setting is
        // read again.
        TranSappApplication.loadDefaultPreferences().edit()
            .putBoolean(app.getString(R.string.map_preference_load_fare_points), false).commit()
        val style = map.style
        fragment.reloadMap()
        // The !== identity check waits for a new style object, not just a non-null one.
        Harness.until("the style again") { map.style != null && map.style !== style }
        // Runs the loop for its whole limit so any late layer addition would happen before absence
        // is checked.
        Harness.pump(500) { false }
        assertNull(map.style!!.getLayer("fareload-marker"))
        assertTrue(map.queryRenderedFeatures(point, "fareload-marker").isEmpty())
    }

    @Test
    fun metroStationCalloutOpensItsScheduleAndAnAlertThumbIsSentAndRemembered() {
        val station = LatLng(-33.45, -70.664)
        // Among the nearby stops, a tap on the station's marker opens the station's callout.
        val (host, _, map) = openMap(station)
        // Moves the point up by 20 logical pixels, scaled by pixelRatio, to where the marker icon
        // is drawn above its coordinate.
        val marker = map.projection.toScreenLocation(station).apply { offset(0f, -20f * map.projection.pixelRatio) }
        Harness.until("the metro stations") {
            map.queryRenderedFeatures(marker, "metro-marker").any { it.getStringProperty("name") == "ML02" }
        }
        val busStop = map.projection.toScreenLocation(LatLng(-33.448, -70.6635)).apply { offset(0f, -20f * map.projection.pixelRatio) }
        Harness.until("the nearby stops") { map.queryRenderedFeatures(busStop, "busstop-marker").isNotEmpty() }
        // At the nearby bus stop's icon no metro marker is drawn, so the two layers do not overlap
        // there.
        assertTrue(map.queryRenderedFeatures(busStop, "metro-marker").isEmpty())

        map.performClick(marker)
        Harness.until("the station callout") { map.style!!.getImage("metro-callout-image") != null }
        // The callout's station part and its alerts button, tapped where the map draws them.
        val callout = LayoutInflater.from(app).inflate(R.layout.callout_metro_max, null).also { BubbleBitmaps.toBitmap(it) }
        // nextStartedActivity consumes this alerts launch, so the next read gets the info launch.
        map.performClick(Harness.drawnCentre(map, "metro-callout-max", station, callout.findViewById(R.id.alerts_holder)))
        assertEquals("Alerts", shadowOf(host).nextStartedActivity.getStringExtra("SELECTED_PAGE"))
        map.performClick(Harness.drawnCentre(map, "metro-callout-max", station, callout.findViewById(R.id.info_layout)))
        val started: Intent = shadowOf(host).nextStartedActivity
        assertEquals(MetroDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("Info", started.getStringExtra("SELECTED_PAGE"))

        val details = Robolectric.buildActivity(MetroDetailsActivity::class.java, started).setup().get()
        // Details are opened from the same intent the callout fired, so the station page uses its
        // extras.
        val info = page<MetroStationFragment>(details)
        assertEquals("PLAZA CENTRAL", info.findViewById<TextView>(R.id.station_name).text.toString())
        val schedule = info.findViewById<RecyclerView>(R.id.start_schedule_list).adapter!!
        // Creates a row with view type 0 and binds position 0, which is the first schedule row.
        val row = schedule.onCreateViewHolder(info as ViewGroup, 0)
        @Suppress("UNCHECKED_CAST")
        (schedule as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(row, 0)
        // The first row holds its label and the first three times, in the order of the ids listed.
        assertEquals(listOf("Boletería", "06:00", "06:30", "07:00"),
            listOf(R.id.row_label, R.id.schedule1, R.id.schedule2, R.id.schedule3)
                .map { row.itemView.findViewById<TextView>(it).text.toString() })

        page<StopAlertsFragment>(details).findViewById<View>(R.id.alert_thumb_down).performClick()
        Harness.until("the vote") { server.received("alert/statistic").isNotEmpty() }
        val vote = server.received("alert/statistic")[0]
        // The vote is sent as "useless" with the alert's external id and the station's name in
        // stopCode.
        assertEquals(listOf("useless", "ext-ml02-1", "Plaza Central"), listOf(vote["type"], vote["externalId"], vote["stopCode"]))

        // Opened again, the alert shows the answer given and takes no second vote.
        val again = Robolectric.buildActivity(MetroDetailsActivity::class.java, started).setup().get()
        val alerts = page<StopAlertsFragment>(again)
        assertEquals("Gracias!", alerts.findViewById<TextView>(R.id.alert_question).text.toString())
        alerts.findViewById<View>(R.id.alert_thumb_up).performClick()
        Harness.pump(500) { false }
        // Still a single request: the thumb-up tap after a vote sends nothing.
        assertEquals(1, server.received("alert/statistic").size)
    }

    /**
     * Returns the view of the first fragment of type T; first throws if there is none, and
     * requireView throws if that fragment has no view.
     */
    private inline fun <reified T : Fragment> page(activity: androidx.fragment.app.FragmentActivity): View =
        activity.supportFragmentManager.fragments.first { it is T }.requireView()
}
