/*
 * Draws one segment of a planned route as a line, using its own GeoJSON source and line layer
 * whose ids end with segmentIndex. The expected order is construct, addSource, then drawPolyline;
 * clear takes both the layer and the source out of the style. Lines are placed below the route
 * point markers when that layer exists.
 */
package cl.solrotec.isci.transportinspector.map.planner.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.router.RouteInfo
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class RouteSegmentLayer(context: Context, private val style: Style, private val segmentIndex: Int) {
    private val source: GeoJsonSource

    init {
        // With segmentIndex 3 the source id is "segments-source-3" and the layer id is
        // "segments-layer-3".
        val sourceId = "$SEGMENTS_SOURCE_ID_PREFIX-$segmentIndex"
        // The source starts with an empty FeatureCollection until drawPolyline fills it.
        source = GeoJsonSource(sourceId, FeatureCollection.fromFeatures(listOf<Feature>()))
    }

    fun addSource() {
        style.addSource(source)
    }

    fun clear() {
        // The layer goes first because it refers to the source by id.
        style.removeLayer("$LAYER_ID_PREFIX-$segmentIndex")
        style.removeSource(source)
        // Emptying the source means it shows no line if it is added again.
        source.setGeoJson(FeatureCollection.fromFeatures(listOf<Feature>()))
    }

    fun drawPolyline(polyline: RouteInfo) {
        // The layer names its source by the id string built in init, so the two formats must stay
        // in step.
        val layer = LineLayer("$LAYER_ID_PREFIX-$segmentIndex", "$SEGMENTS_SOURCE_ID_PREFIX-$segmentIndex")
        layer.setProperties(
                        PropertyFactory.lineWidth(4f),
                        PropertyFactory.lineColor(polyline.color)
                )
        // Keep the segment below the route point markers when they are already on the map
        if (style.getLayer(RoutePointMarkerPlugin.ROUTE_POINT_LAYER_ID) != null) {
            style.addLayerBelow(layer, RoutePointMarkerPlugin.ROUTE_POINT_LAYER_ID)
        } else {
            style.addLayer(layer)
        }
        // GeoJSON points take longitude before latitude, so each coordinate is swapped into that
        // order.
        val points: MutableList<Point> = ArrayList()
        for (ll in polyline.points) {
            points.add(Point.fromLngLat(ll.longitude, ll.latitude))
        }
        val feature = Feature.fromGeometry(LineString.fromLngLats(points))
        // The source's data is replaced by this single LineString.
        source.setGeoJson(feature)
    }

    companion object {
        private const val LAYER_ID_PREFIX = "segments-layer"
        private const val SEGMENTS_SOURCE_ID_PREFIX = "segments-source"
    }
}
