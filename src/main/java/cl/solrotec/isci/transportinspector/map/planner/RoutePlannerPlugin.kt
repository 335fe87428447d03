/*
 * Draws a planned trip on the map: each step becomes a marker feature in this selector's source,
 * and each step with a route gets its own RouteSegmentLayer line. showSteps replaces the markers
 * and removes the previous segment layers before drawing new ones. Tapping a marker only clears
 * the selection.
 */
package cl.solrotec.isci.transportinspector.map.planner

import android.content.Context
import android.graphics.PointF
import cl.solrotec.isci.transportinspector.map.FeatureSelector
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.planner.layers.RoutePointMarkerPlugin
import cl.solrotec.isci.transportinspector.map.planner.layers.RouteSegmentLayer
import cl.solrotec.isci.transportinspector.router.RouteInfo
import cl.solrotec.isci.transportinspector.router.model.RoutePosition
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single

class RoutePlannerPlugin(context: Context, mapboxMap: MapboxMap, style: Style) : FeatureSelector(context, mapboxMap, style) {
    /**
     * Holds the segment layers currently on the map so the next showSteps call can remove them.
     */
    private var segments: MutableList<RouteSegmentLayer>
    /**
     * Never reset, so layer and source ids stay unique across calls: two routed steps use 0 and 1,
     * and the next call starts at 2.
     */
    private var segmentIndex: Int

    override val minLayerId: String
        get() = "null"
    override val maxLayerId: String
        get() = "null"
    override val featureType: String
        get() = "planner-route-plugin"
    /**
     * The source starts empty; markers come only from the setFeatures call in showSteps.
     */
    override fun getFeatureSource(): Single<List<Feature>> = Single.just(listOf())

    /**
     * Clearing right away means a tapped marker never stays selected.
     */
    public override fun onFeatureSelected(feature: Feature, screenPoint: PointF) {
        clearSelection()
    }

    /**
     * The single marker layer reads its icon name from each feature's "image" property.
     */
    public override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        return listOf(RoutePointMarkerPlugin(context, style, source))
    }

    fun showSteps(steps: List<RoutePosition>) {
        val features: MutableList<Feature> = ArrayList<Feature>()
        for (i in steps.indices) {
            val pos = steps[i]
            val p = pos.point
            val properties = JsonObject()
            // The step's name serves as the feature id.
            val feature = Feature.fromGeometry(Point.fromLngLat(p.longitude, p.latitude), properties, p.name)
            feature.addStringProperty("name", p.name)
            feature.addBooleanProperty("selected", false)
            feature.addStringProperty("type", featureType)
            // The image names must match those registered in RoutePointMarkerPlugin.setupStyle.
            when (p.name) {
                "Destination" -> feature.addStringProperty("image", "destination-image")
                "Origin" -> feature.addStringProperty("image", "origin-image")
                // Points without a bus leg take their icon from the mode of the previous step
                else -> if (pos.route?.modeType == "BUS") {
                    feature.addStringProperty("image", "busstop-image")
                } else {
                    // Example: a step without a bus route after a BUS step gets the bus stop icon;
                    // after a non-bus step it gets the subway icon.
                    if (steps[i - 1].route?.modeType != "BUS") {
                        feature.addStringProperty("image", "subwaystation-image")
                    } else {
                        feature.addStringProperty("image", "busstop-image")
                    }
                }
            }
            features.add(feature)
        }
        setFeatures(features)
        // Old lines and sources leave the style before the list is replaced.
        for (l in segments) {
            l.clear()
        }
        segments = ArrayList<RouteSegmentLayer>()
        for (step in steps) {
            val routeInfo = step.route
            // Steps with no route keep their marker but add no line.
            if (routeInfo != null) {
                val l = RouteSegmentLayer(context, style, segmentIndex)
                l.addSource()
                // The color gets a "#" prefix to form the string that RouteInfo receives.
                l.drawPolyline(RouteInfo(routeInfo.routePolyline, "#" + routeInfo.routeColor))
                segmentIndex++
                segments.add(l)
            }
        }
        refreshSource()
    }

    init {
        segments = mutableListOf()
        segmentIndex = 0
    }
}
