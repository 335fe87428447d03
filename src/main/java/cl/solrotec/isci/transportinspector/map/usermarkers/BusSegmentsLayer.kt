package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.ShapeHelper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class BusSegmentsLayer(val context: Context, private val style: c0) {
    val segmentsSource: GeoJsonSource = GeoJsonSource(
            "user-bus-segments-source",
            FeatureCollection.fromFeatures(listOf())
    )

    fun addLayers() {
        // The source must be added before the layer that refers to it by the id
        // "user-bus-segments-source".
        style.a(segmentsSource)

        val layer = LineLayer("user-bus-segments-layer", "user-bus-segments-source")
        layer.b(
                c.c(4f),
                c.c(
                        a.b(
                                a.a("color")
                        )
                )
        )

        // When the "fareload-marker" layer exists, the segments are inserted below it so the route
        // line does not cover those markers; otherwise the layer is added on top.
        if (style.a("fareload-marker") != null) {
            style.b(layer, "fareload-marker")
        } else {
            style.a(layer)
        }
    }

    fun clearSegments() {
        segmentsSource.a(FeatureCollection.fromFeatures(listOf()))
    }

    // Draws the shape of the service's route, colored with the service's color
    fun loadSegments(service: String, direction: String) {
        val shapeHelper = ShapeHelper(context)

        // The shape and the color are paired so the feature is built only once both lookups
        // succeed; errors reach no handler.
        shapeHelper.getRouteShape(service, direction)
            .flatMap { shape ->
                RouteRepository(context).getColor(service).map { it to shape }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = {
                val points = it.second.map { loc -> Point.fromLngLat(loc.b(), loc.a()) }
                val lineString = LineString.fromLngLats(points)
                val feature = Feature.fromGeometry(lineString)
                feature.addStringProperty("color", it.first)
                segmentsSource.a(feature)
            })
    }
}
