/*
 * Tests RouterActivity, the trip planner, under Robolectric with a StubServer answering
 * routeplanner/calculate. Views are looked up inside the SearchFragment and MapFragment by tag.
 * plans() turns each received request into "origin to destination" text. shownRoute() reads the
 * leg list and the Mapbox style's layers and sources, so what is listed can be compared with what
 * is drawn. One test picks the destination through PlacesSearchActivity and pages through
 * itineraries, and the other plans a stored recent route and then swaps its ends.
 */
package cl.solrotec.isci.transportinspector.router

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.RouteOptionAdapter
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.RecentSearchStore
import cl.solrotec.isci.transportinspector.location.LastLocationStore
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The trip planner against the stand-in server: search, itinerary list, map, recents, swap. */
@RunWith(RobolectricTestRunner::class)
class RouterTest {

    private lateinit var server: StubServer
    /**
     * Assigned inside each test after its preconditions are set, because search() and map() read
     * fragments from it.
     */
    private lateinit var router: RouterActivity

    @Before
    fun start() {
        server = Harness.startServer()
    }

    private fun chooseCity() {
        Harness.loadZone("santiago", "Santiago")
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * The !! and requireView throw if the fragment is missing or has no view yet.
     */
    private fun <T : View> search(id: Int): T = router.supportFragmentManager.findFragmentByTag("SearchFragment")!!.requireView().findViewById(id)

    private fun <T : View> map(id: Int): T = router.supportFragmentManager.findFragmentByTag("MapFragment")!!.requireView().findViewById(id)

    private fun clickRow(list: RecyclerView, position: Int) {
        Harness.until("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Each received request gives one "origin to destination" string, in arrival order, with
     * coordinates written as lat,lng.
     */
    private fun plans() = server.received("routeplanner/calculate").map { it["origin"] + " to " + it["destination"] }

    /** Waits for the itineraries of the latest plan and returns how many are listed. */
    private fun awaitItineraries(requests: Int): Int {
        val list = search<RecyclerView>(R.id.recycler_view)
        // The as? cast and the ?: 0 keep the check false while no RouteOptionAdapter is set. The
        // request count ties the wait to the latest plan and not an earlier one.
        Harness.until("the itineraries") { plans().size == requests && (list.adapter as? RouteOptionAdapter)?.itemCount ?: 0 > 0 }
        return list.adapter!!.itemCount
    }

    /** The rows listed under the map (title and subtitle), and the lines and markers drawn on it. */
    private fun shownRoute(): Triple<List<String>, List<LineString>, Int> {
        val list = map<ListView>(R.id.leg_list)
        // getView is called for each position with no recycled view, so rows are built even if the
        // ListView has not laid them out.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .map { it.findViewById<TextView>(R.id.title).text.toString() + " / " + it.findViewById<TextView>(R.id.subtitle).text }
        var mapboxMap: MapboxMap? = null
        map<MapView>(R.id.map_view).getMapAsync { mapboxMap = it }
        // The route counts as drawn once the style has the planner-route-plugin source.
        Harness.until("the route drawn") { mapboxMap?.style?.getSource("planner-route-plugin") != null }
        val style = mapboxMap!!.style!!
        // Each layer whose id starts with segments-layer draws one leg. Its source must hold
        // exactly one LineString feature, or single() throws.
        val lines = style.layers.filter { it.id.startsWith("segments-layer") }
            .map { (style.getSource(it.sourceId) as GeoJsonSource).querySourceFeatures(null).single().geometry() as LineString }
        // The markers are the features of the planner-route-plugin source, counted one by one.
        val markers = (style.getSource("planner-route-plugin") as GeoJsonSource).querySourceFeatures(null).size
        return Triple(rows, lines, markers)
    }

    @Test
    fun choosingTheEndsPlansOnTheServerAndTheChosenItineraryIsShownOnTheMap() {
        chooseCity()
        router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()

        // Without a destination the search is refused and nothing is asked.
        search<View>(R.id.search_button).performClick()
        // A refused search shows this toast, and plans() staying empty shows that no request went
        // out.
        assertEquals("Puntos de origen y destino son necesarios", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), plans())

        // The destination comes from the place search: a typed query, then a suggestion.
        search<View>(R.id.to_text).performClick()
        // Tapping to_text starts PlacesSearchActivity for a result. That activity is built from
        // the same intent, and its result is handed back with receiveResult.
        val pick = shadowOf(router).nextStartedActivityForResult
        val places = Robolectric.buildActivity(PlacesSearchActivity::class.java, pick.intent).setup().get()
        places.findViewById<EditText>(R.id.edit_text).setText("hospital")
        clickRow(places.findViewById(R.id.list_view), 0)
        // The places screen finishes once a suggestion is chosen, and its result intent is then
        // read.
        Harness.until("the place") { places.isFinishing }
        shadowOf(router).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(places).resultIntent)
        assertEquals("Avenida Los Olmos 1450, Santiago", search<TextView>(R.id.to_text).text.toString())

        // The origin defaults to my location.
        search<View>(R.id.search_button).performClick()
        val count = awaitItineraries(1)
        val here = LastLocationStore.getInstance().getLastLocation()
        // The origin is the last known location written as latitude,longitude. The destination is
        // the coordinates of the picked place.
        assertEquals(listOf("${here.latitude},${here.longitude} to -33.4572,-70.669"), plans())
        assertTrue(count > 1)

        // The chosen itinerary: its points from my location to the place, its legs drawn as lines.
        clickRow(search(R.id.recycler_view), 0)
        Harness.until("the map") { map<View>(R.id.leg_list).isShown }
        val (first, lines, markers) = shownRoute()
        assertEquals("ORIGEN / Mi ubicación", first.first())
        assertEquals("DESTINO / Avenida Los Olmos 1450, Santiago", first.last())
        // There is one marker per listed row and one line between each pair of neighbouring rows:
        // 4 rows give 4 markers and 3 lines.
        assertEquals(first.size, markers)
        assertEquals(first.size - 1, lines.size)
        val start = lines.first().coordinates().first()
        // The first line starts at the stored location, within 1e-5 degrees.
        assertEquals(here.latitude, start.latitude(), 1e-5)
        assertEquals(here.longitude, start.longitude(), 1e-5)

        // Next shows another itinerary in place of the first; previous brings the first back.
        map<View>(R.id.next_route).performClick()
        val second = shownRoute()
        // Pages are compared by their listed rows, and lines only by count against those rows.
        assertNotEquals(first, second.first)
        assertEquals(second.first.size - 1, second.second.size)
        map<View>(R.id.previous_route).performClick()
        assertEquals(first, shownRoute().first)
    }

    @Test
    fun aRecentSearchPlansOnceACityIsChosenAndSwappingTheEndsPlansTheReverse() {
        val plaza = Place2("Plaza Central", "Avenida Central 100, Santiago", 0, -33.4502, -70.6641)
        val university = Place2("Universidad del Centro", null, 0, -33.459, -70.6636)
        RecentSearchStore(RuntimeEnvironment.getApplication()).addRecentRoute(plaza, university)
        // A fresh start has no city yet: the planner asks for one and sends nothing.
        ZoneManager::class.java.getDeclaredField("currentZone").apply { isAccessible = true }.set(ZoneManager.getInstance(), null)
        router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        clickRow(search(R.id.recycler_view), 0)
        assertEquals("Debe primero escoger una ciudad", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), plans())

        // With a city the same recent search is planned.
        chooseCity()
        clickRow(search(R.id.recycler_view), 0)
        // Row 0 of the list is the stored route from plaza to university.
        awaitItineraries(1)
        assertEquals("Avenida Central 100, Santiago", search<TextView>(R.id.from_text).text.toString())
        // university was stored without an address, so to_text shows its name, while from_text
        // shows plaza's address.
        assertEquals("Universidad del Centro", search<TextView>(R.id.to_text).text.toString())

        search<View>(R.id.switch_image).performClick()
        search<View>(R.id.search_button).performClick()
        // The expected count of 2 includes the earlier plan. plans() must show the second request
        // with origin and destination reversed.
        awaitItineraries(2)
        assertEquals(listOf("-33.4502,-70.6641 to -33.459,-70.6636", "-33.459,-70.6636 to -33.4502,-70.6641"), plans())
    }
}
