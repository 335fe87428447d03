/*
 * Draws one route shape as a colored line through its own GeoJSON source, which starts empty.
 * addLayers has to run first to attach the source and the line layer to the style. After that,
 * loadSegments replaces the source's contents with the route for a service and direction, and
 * clearSegments empties it again.
 */
package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.RouteRepository2
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class BusSegmentsLayer(val context: Context, private val style: Style) {
    val segmentsSource: GeoJsonSource = GeoJsonSource(
            "user-bus-segments-source",
            FeatureCollection.fromFeatures(listOf())
    )

    fun addLayers() {
        style.addSource(segmentsSource)

        // The layer finds its source by this id string, which has to match the id given to
        // segmentsSource.
        val layer = LineLayer("user-bus-segments-layer", "user-bus-segments-source")
        layer.setProperties(
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineColor(
                        Expression.toColor(
                                Expression.get("color")
                        )
                )
        )

        // When the fare-load marker layer exists, the line goes below it so those markers stay
        // drawn over the route; otherwise it goes on top of the existing layers.
        if (style.getLayer("fareload-marker") != null) {
            style.addLayerBelow(layer, "fareload-marker")
        } else {
            style.addLayer(layer)
        }
    }

    fun clearSegments() {
        segmentsSource.setGeoJson(FeatureCollection.fromFeatures(listOf()))
    }

    // Draws the shape of the service's route, colored with the service's color
    fun loadSegments(service: String, direction: String) {
        val shapeHelper = RouteRepository2(context)

        // The shape is fetched first, then only the first color emitted for the service is paired
        // with it; if no color comes, firstOrError makes this an error and onSuccess never runs.
        // On the main thread each location becomes a point in longitude, latitude order, and the
        // list becomes one line feature that replaces whatever the source held.
        shapeHelper.getRouteShape(service, direction)
            .flatMap { shape ->
                RouteRepository(context).getColor(service).firstOrError().map { it to shape }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = {
                val points = it.second.map { loc -> Point.fromLngLat(loc.longitude, loc.latitude) }
                val lineString = LineString.fromLngLats(points)
                val feature = Feature.fromGeometry(lineString)
                feature.addStringProperty("color", it.first)
                segmentsSource.setGeoJson(feature)
            })
    }
}
