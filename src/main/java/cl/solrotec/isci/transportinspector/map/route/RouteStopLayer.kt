/*
 * Shows the stops of one route on the map and turns a tap on a stop into a dialog request.
 * setRoute builds one feature per stop, hands them to setFeatures, renders the small stop bitmap
 * in the background and adds the route line through the callout controller. createLayers must run
 * before setRoute for that line to be added, since the controller is created there and stays null
 * until then. A tap matches the feature's "name" property against the stop codes of the stored
 * route.
 */
package cl.solrotec.isci.transportinspector.map.route

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.routemap.BusStopDialog
import cl.solrotec.isci.transportinspector.map.FeatureSelector
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.bubble.layer.BusStopMarkerLayer
import cl.solrotec.isci.transportinspector.buslayer.style.RouteLayerManager
import cl.solrotec.isci.transportinspector.map.busstop.BusStopBubbleFactory
import cl.solrotec.isci.transportinspector.map.busstop2.BusStopSmallMarkerLayer
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class RouteStopLayer(context: Context, mapboxMap: MapboxMap, style: Style, private val listener: BusStopDialog?) : FeatureSelector(context, mapboxMap, style) {

    override val minLayerId: String = "null"
    override val maxLayerId: String = "null"
    override val featureType: String
        get() = "route-stop-plugin"

    private var calloutController: RouteLayerManager? = null

    private var route : ServiceDetails? = null

    override fun onFeatureSelected(feature: Feature, spot: PointF) {
        // With no route set, or no stop whose code matches, no dialog opens, but the selection is
        // still cleared below.
        route?.let {
            it.stops?.find { stop -> stop.code == feature.getStringProperty("name")}?.let { stop ->
                listener?.showBusStopDialog(stop)
            }
        }
        clearSelection()
    }
    /**
     * Starts empty; stop features arrive only through setFeatures in setRoute.
     */
    override fun getFeatureSource(): Single<List<Feature>> = Single.just(listOf())

    // Renders the stop icon off the main thread and registers it in the style.
    private fun loadStopBitmap(imageName: String) {
        // subscribeOn runs this block on a new thread, and observeOn brings the result back to the
        // main thread, where the style is changed and the source refreshed. Each call replaces the
        // image under "stop-small-image", the name BusStopSmallMarkerLayer draws, so the bitmap
        // from the last route loaded is the one shown.
        Single.create<Bitmap> {
            val icon = BusStopBubbleFactory(context).createStationIcon(imageName)
            it.onSuccess(icon)
        }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
            .subscribeBy(onSuccess = { bitmap ->
                style.addImage("stop-small-image", bitmap)
                refreshSource()
            })
    }

    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        val layers = mutableListOf<MarkerLayer>(
            BusStopMarkerLayer(context, style, source, 14f),
            BusStopSmallMarkerLayer(context, style, source, 14f)
        )

        calloutController = RouteLayerManager(context, style).apply {
            this.addLayers()
        }
        return layers
    }

    fun setRoute(route: ServiceDetails) {
        this.route = route
        setFeatures(route.stops.map {
            val properties = JsonObject()
            val feature = Feature.fromGeometry(
                Point.fromLngLat(
                    it.longitude, it.latitude
                ), properties, it.displayName
            )
            // The stop code goes in "name" for the lookup in onFeatureSelected, while the feature
            // id is the stop's display name.
            feature.addStringProperty("name", it.code)
            // Every stop starts unselected with both callout flags off.
            feature.addBooleanProperty("selected", false)
            feature.addBooleanProperty("max", false)
            feature.addBooleanProperty("min", false)
            feature.addStringProperty("type", featureType)
            feature.addStringProperty("image", BusIcons.getBusStopImageName(it.mode, it.resourceId))
            feature
        })
        loadStopBitmap(route.summary)
        calloutController?.appendRoute(route.points, route.summary)
        refreshSource()
    }
}
