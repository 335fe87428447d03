/*
 * The steps list is the one source for both the leg list and the map. showRoute may arrive before
 * or after the map is ready: it always stores the steps and feeds the adapter. drawSteps draws
 * only once both the map and the plugin exist, and the style-loaded callback calls it too, so
 * whichever happens last does the drawing. Tapping a leg moves the camera to that step, and the
 * previous/next buttons go to the host's RouteListener.
 */
package cl.solrotec.isci.transportinspector.routemap

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.RouteLegAdapter
import cl.solrotec.isci.transportinspector.map.planner.RoutePlannerPlugin
import cl.solrotec.isci.transportinspector.model.Itinerary
import cl.solrotec.isci.transportinspector.model.Stop
import cl.solrotec.isci.transportinspector.model.geo.Stop as RoutePoint
import cl.solrotec.isci.transportinspector.router.model.RouteInfo
import cl.solrotec.isci.transportinspector.router.model.RoutePosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * The trip planner's map: the chosen itinerary drawn by RoutePlannerPlugin (a marker per point and
 * a line per leg) over the list of its points, with buttons to the previous and next itineraries.
 * The host activity implements RouteListener.
 */
class RouteMapFragment : Fragment(), RouteLegAdapter.OnRouteLegClickListener {

    interface RouteListener {
        fun onNextRoute()
        fun onPreviousRoute()
    }

    private var listener: RouteListener? = null
    private var mapView: MapView? = null
    private var mapboxMap: MapboxMap? = null
    private var plugin: RoutePlannerPlugin? = null
    private var legAdapter: RouteLegAdapter? = null
    private var steps: List<RoutePosition> = listOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement RouteListener leaves the listener null, and the
        // previous/next buttons then do nothing.
        listener = context as? RouteListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_route_map, container, false)
        view.findViewById<View>(R.id.previous_route).setOnClickListener { listener?.onPreviousRoute() }
        view.findViewById<View>(R.id.next_route).setOnClickListener { listener?.onNextRoute() }
        legAdapter = RouteLegAdapter(inflater.context, this).also {
            // Feeds steps kept from a showRoute call made before this view existed or before it
            // was recreated.
            it.setItems(steps)
            view.findViewById<ListView>(R.id.leg_list).adapter = it
        }
        mapView = view.findViewById<MapView>(R.id.map_view).also {
            it.onCreate(savedInstanceState)
            it.getMapAsync { map ->
                mapboxMap = map
                map.setStyle(STYLE_URI) { style ->
                    plugin = RoutePlannerPlugin(inflater.context, map, style)
                    drawSteps()
                }
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView?.onDestroy()
        // With the map and plugin cleared, drawSteps does nothing until a new view's style loads;
        // the steps are kept for that view.
        mapView = null
        mapboxMap = null
        plugin = null
    }

    /**
     * Lists the itinerary's points and draws it; before the map is ready it is drawn once the
     * style loads.
     */
    fun showRoute(itinerary: Itinerary) {
        steps = positions(itinerary)
        legAdapter?.setItems(steps)
        drawSteps()
    }

    override fun onLegClick(position: Int) {
        // The position indexes steps directly because the adapter was given the same list in the
        // same order.
        val point = steps[position].point
        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), 16.0))
    }

    private fun drawSteps() {
        val map = mapboxMap ?: return
        val plugin = plugin ?: return
        // The list is empty only when no leg has both ends. Otherwise positions yields at least
        // two points, which the LatLngBounds builder requires.
        if (steps.isEmpty()) return
        plugin.showSteps(steps)
        val bounds = LatLngBounds.Builder().includes(steps.map { LatLng(it.point.latitude, it.point.longitude) }).build()
        // The padding is 80 pixels on each side of the bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING, PADDING, PADDING, PADDING))
    }

    /**
     * The start of each leg, with the leg that leaves it, then the end of the last leg. Leg
     * durations are in seconds, times in epoch milliseconds; a leg carries no distance.
     */
    private fun positions(itinerary: Itinerary): List<RoutePosition> {
        // Legs missing either end are dropped here, so the !! below cannot fail.
        val legs = itinerary.legs.filter { it.from != null && it.to != null }
        val starts = legs.map {
            val route = RouteInfo(it.mode, it.route, it.realTime, it.duration, it.routeColor, it.legGeometry?.points ?: "")
            RoutePosition(point(it.from!!), route, it.startTime, 0)
        }
        // For example, legs A→B and B→C give A with leg 1 at its startTime, B with leg 2 at its
        // startTime, and C with no leg at leg 2's endTime. B comes from leg 2's start, not leg 1's
        // end.
        val last = legs.lastOrNull() ?: return starts
        return starts + RoutePosition(point(last.to!!), null, last.endTime, 0)
    }

    private fun point(stop: Stop): RoutePoint {
        // The ends are recognised only by the names "Origin" and "Destination" and keep that name
        // as pointType. Any other stop uses its stop code, or "" when it has none.
        val end = stop.name == "Origin" || stop.name == "Destination"
        return RoutePoint(if (end) stop.name else stop.stopCode ?: "", stop.name, stop.stopCode ?: "", stop.lat, stop.lon, stop.resourceId)
    }

    companion object {
        private const val STYLE_URI = "mapbox://styles/mapbox/streets-v11"
        private const val PADDING = 80
    }
}
