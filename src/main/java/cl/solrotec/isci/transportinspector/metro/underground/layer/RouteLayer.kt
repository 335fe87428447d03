/*
 * Draws one metro route as a coloured line. addLayer registers an empty GeoJSON source and a
 * LineLayer, both named from routeId. loadRoute then reads the shape points from the Room database
 * on the io scheduler. On the main thread it replaces the source contents with a single LineString
 * feature that carries the colour. UndergroundController calls addLayer first, so the source
 * already belongs to the style when data arrives.
 */
package cl.solrotec.isci.transportinspector.metro.underground.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class RouteLayer(
    private val context: Context,
    private val style: Style,
    private val routeId: String
) {

    /**
     * Starting empty lets the layer be added before the database answers.
     */
    private val source = GeoJsonSource("metro-route-source-$routeId", FeatureCollection.fromFeatures(listOf()))

    fun addLayer() {
        style.addSource(source)

        val lineLayer = LineLayer("metro-route-layer-$routeId", "metro-route-source-$routeId")
            .withProperties(
                PropertyFactory.lineWidth(4F),
                PropertyFactory.lineColor(
                    Expression.toColor(Expression.get("color"))
                )
            )
        // When the small-marker layer exists, the line goes beneath it so station dots stay on
        // top. Otherwise it goes on top of the style.
        if (style.getLayer("metro-underground-small-marker") != null) {
            style.addLayerBelow(lineLayer, "metro-underground-small-marker")
        } else {
            style.addLayer(lineLayer)
        }
    }

    fun loadRoute(shapeId: String, color: String) {
        // The looked-up shape id gets a "-I" suffix, so shape "L1" queries "L1-I". Only the
        // success result is handled.
        AppDatabase.getInstance(context).shapeDao().findByShapeId("$shapeId-I")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { shapes -> addFeature(shapes.map { LatLng(it.latitude, it.longitude) }, color) })
    }

    private fun addFeature(list: List<LatLng>, color: String) {
        // Point.fromLngLat takes longitude first, so LatLng(-33.4, -70.6) becomes Point(-70.6,
        // -33.4). Points keep the order the query returned.
        val feature = Feature.fromGeometry(LineString.fromLngLats(list.map { Point.fromLngLat(it.longitude, it.latitude) }))
        // The line layer's lineColor expression reads this property through toColor.
        feature.addStringProperty("color", color)
        source.setGeoJson(feature)
    }
}
