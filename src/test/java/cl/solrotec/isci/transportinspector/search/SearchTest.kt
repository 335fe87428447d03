/*
 * Tests SearchActivity and a route's live view in zone santiago under Robolectric, against a
 * StubServer whose clock returns a fixed value. pick() types a query into the action bar field and
 * waits until the result list holds the wanted title. It checks that the title appears once, taps
 * it, and returns the intent it started, from which tests build the next activity. await hands
 * Harness.waitFor a 15-second budget and a lambda that yields null until its value is ready. That
 * is why the takeIf calls turn an unmet condition into null.
 */
package cl.solrotec.isci.transportinspector.search

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.SynopticApi
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.search.busSearch.RoutePickerActivity
import cl.solrotec.isci.transportinspector.sinoptico.SinopticoActivity
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.SupportMapFragment
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.After
import org.junit.Assert.assertEquals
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
 * Search and a route's live view in zone santiago, against the stand-in server. Its clock is held
 * so that the three buses of route 101 towards Villa Oriente all run short of its last stop.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * The Robolectric application, also passed to AppSqliteHelper.initialize in setup.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
        // The server's clock returns 21_429 on every call.
        server.setClock { 21_429L }
        Harness.grantLocation()
        AppSqliteHelper.initialize(app)
        // The zone is loaded only when the current one is not already santiago.
        if (ZoneManager.instance.currentZoneId != "santiago") {
            Harness.loadZone("santiago", "Santiago")
        }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun pickedStopsOpenTheMapOnThemAndShowAgainAsRecentSearches() {
        val search = openSearch()
        // The picked stop starts MainActivity with its id and longitude as extras.
        val stop = pick(search, "PA103", "PA103")
        assertEquals("cl.solrotec.isci.transportinspector.MainActivity", stop.component!!.className)
        assertEquals("PA103", stop.getStringExtra("busStopParamId"))
        assertEquals(-70.6635, stop.getDoubleExtra("busStopParamLon", 0.0), 1e-9)

        // A metro station is found by its name and listed under it.
        pick(openSearch(), "Parque", "Parque Sur")

        // Both picks must be stored as suggestions before a new search can list them as recents.
        await { AppSqliteHelper.getFavoritesInstance().suggestions.takeIf { it.size == 2 } }
        val again = openSearch()
        val recents = again.findViewById<ListView>(R.id.list_view_recent_queries)
        await { recents.adapter.count.takeIf { it == 2 } }
        // Compared as sets, so the order of the recents is not checked.
        assertEquals(setOf("PA103", "Parque Sur"), titles(recents).toSet())
    }

    @Test
    fun pickedRouteShowsItsStopsAndBusesAndChangesDirection() {
        val search = openSearch()
        val intent = pick(search, "101", "101")
        assertEquals(SinopticoActivity::class.java.name, intent.component!!.className)

        val live = Robolectric.buildActivity(SinopticoActivity::class.java, intent).setup().get()
        val sheet = live.findViewById<ListView>(R.id.list_view)
        // Waits for a non-empty stop list, with blank rows already dropped by stopCodes.
        await { stopCodes(sheet).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("PA101", "PA102", "PA103", "PA104"), stopCodes(sheet))
        // The first machines request asks for direction I.
        assertEquals("I", server.received("synoptic/machines")[0]["direction"])

        // The same request is made directly through RetrofitClient, so the license plates the
        // server returns for route 101, direction I, can be compared with the map.
        val machines = RetrofitClient.getInstance().create(SynopticApi::class.java)
            .getSynopticMachines("santiago", "101", "I", null).execute().body()!!.machines
        val map = map(live)
        // The map's bus source is sinoptic-bus-plugin, and each feature's name property holds a
        // license plate.
        val buses = await { map.style?.getSource("sinoptic-bus-plugin") as GeoJsonSource? }
        val shown = await { buses.querySourceFeatures(null).takeIf { it.isNotEmpty() } }
        assertEquals(machines.map { it.licensePlate }.toSet(), shown.map { it.getStringProperty("name") }.toSet())

        // A bus tapped on the map opens its reports.
        val at = shown[0].geometry() as Point
        // The bus's coordinates are projected to a screen point, and the click lands on that bus.
        map.performClick(map.projection.toScreenLocation(LatLng(at.latitude(), at.longitude())))
        assertEquals(BusReportDetailsActivity::class.java.name, await { shadowOf(live).nextStartedActivity }.component!!.className)

        live.findViewById<View>(R.id.change_orientation_button).performClick()
        // The orientation button starts RoutePickerActivity for a result, and its result intent is
        // handed back below.
        val pickerIntent = shadowOf(live).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(RoutePickerActivity::class.java, pickerIntent).setup().get()
        picker.findViewById<View>(R.id.change_orientation_button).performClick()
        val directions = picker.findViewById<RecyclerView>(R.id.direction_list)
        // The pump gets a condition that is always false, so it runs its whole budget while the
        // direction list fills.
        Harness.pump(200) { false }
        (0 until directions.childCount).map { directions.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.name_text)).text == "Villa Poniente" }.performClick()
        Harness.pump(200) { false }
        // Child 1 of route_list is clicked after choosing Villa Poniente, and the picker must then
        // finish.
        picker.findViewById<RecyclerView>(R.id.route_list).getChildAt(1).performClick()
        assertTrue(picker.isFinishing)
        shadowOf(live).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        // The new direction's stops begin at PA111. A machines request with direction R must
        // follow.
        await { stopCodes(sheet).takeIf { it.firstOrNull() == "PA111" } }
        assertEquals(listOf("PA111", "PA112", "PA113", "PA114"), stopCodes(sheet))
        await { server.received("synoptic/machines").lastOrNull()?.takeIf { it["direction"] == "R" } }
    }

    @Test
    fun aMetroLineListsItsStationsInTheOrderOfEachDirection() {
        // blockingGet waits for the fetch and returns its routes on the test thread.
        val routes = ServiceDetails.fetchServices(SearchItem("L1", "", "", "", 0)).blockingGet()
        // In direction R the stations are listed from ML03 down to ML01.
        assertEquals(listOf("ML03", "ML02", "ML01"), routes.first { it.destination == "R" }.stops.map { it.code })
    }

    private fun openSearch(): SearchActivity {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        Harness.pump(200) { false }
        return activity
    }

    /** Types the query, waits for the one result with that title and taps it. */
    private fun pick(search: SearchActivity, query: String, title: String): Intent {
        (search.supportActionBar!!.customView as EditText).setText(query)
        val results = search.findViewById<ListView>(R.id.list_view)
        await { titles(results).takeIf { it.contains(title) } }
        Harness.pump(300) { false }
        assertEquals(1, titles(results).count { it == title })
        // The row view built by getView is clicked directly, the same way titles() reads rows.
        results.adapter.getView(titles(results).indexOf(title), null, results).performClick()
        return await { shadowOf(search).nextStartedActivity }
    }

    private fun titles(list: ListView): List<String> = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.suggestion_title).text.toString()
    }

    /**
     * adapter?.count ?: 0 gives an empty list before the adapter is set, and blank titles are
     * filtered out.
     */
    private fun stopCodes(sheet: ListView): List<String> = (0 until (sheet.adapter?.count ?: 0)).map {
        sheet.adapter.getView(it, null, sheet).findViewById<TextView>(R.id.title).text.toString()
    }.filter { it.isNotEmpty() }

    private fun map(activity: SinopticoActivity): MapboxMap {
        var map: MapboxMap? = null
        (activity.supportFragmentManager.fragments.first() as SupportMapFragment).getMapAsync { map = it }
        return await { map }
    }

    private fun <T : Any> await(value: () -> T?): T = Harness.waitFor("a value", 15_000, value)
}
