/*
 * Shows the stops of one bus route as map markers and manages one selected stop, which has a large
 * and a small callout bubble. showRouteStops loads the route's stop codes, fetches and orders the
 * stops, and turns them into features and images. Selecting a feature looks up its stop,
 * subscribes to PeriodicRequester events and starts polling; each payload rebuilds the callout
 * bitmap through showBusStop. onFeatureMoved routes taps on the large callout to detail pages,
 * favorites or the destination panel. The feature's "max" and "min" properties pick which callout
 * shows, and clearSelection disposes the subscription, stops polling and notifies the listener.
 */
package cl.solrotec.isci.transportinspector.map.busstop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.database.RouteRepository as RouteHelper
import cl.solrotec.isci.transportinspector.database.StopRepository as StopHelper
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.destination.DestinationPanel
import cl.solrotec.isci.transportinspector.infoDetail.stop.busStop.BusStopDetailsActivity
import cl.solrotec.isci.transportinspector.routemap.geo.GeoUtils
import cl.solrotec.isci.transportinspector.map.LoadingIndicator
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.TransitFeatureSelector
import cl.solrotec.isci.transportinspector.map.busstop2.BusStopCalloutMaxLayer
import cl.solrotec.isci.transportinspector.map.busstop2.BusStopCalloutMinLayer
import cl.solrotec.isci.transportinspector.map.busstop2.BusStopMarkerLayer
import cl.solrotec.isci.transportinspector.map.busstop2.BusStopSelectedMarkerLayer
import cl.solrotec.isci.transportinspector.map.busstop2.BusStopSmallMarkerLayer
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class BusStopLayer(
    context: Context,
    mapboxMap: MapboxMap,
    style: Style,
    private val stopListener: DestinationPanel?
) : TransitFeatureSelector(
    context, mapboxMap, style
) {
    /**
     * The current route's stops in route order; selectStopById accepts only codes found here.
     */
    private var stops: List<Stop> = emptyList()
    /**
     * The single live event subscription; it is replaced on each selection and disposed in
     * clearSelection and dispose.
     */
    private var subscription: Disposable? = null
    // Set by createLayers, which the base class runs before this class's initializers.
    private lateinit var routeLayer: LoadingIndicator
    /**
     * Last payload applied for the selected stop, or null before one arrives; it is re-rendered by
     * onDataChanged and sent to the details screen.
     */
    private var busInfo: MainData? = null
    private var selectedStop: Stop? = null
    var listener: Callback? = null
    /**
     * True until the first callout render after a selection. It picks the first-time path in
     * showBusStop and lets a null payload draw an empty callout only before that render.
     */
    private var awaitingInfo = true
    /**
     * Inflated callout views keyed "max" and "min", kept so taps can be hit-tested against their
     * child layouts.
     */
    private val calloutViews = HashMap<String, View>()

    /**
     * After this, selectStopById returns false for every code until showRouteStops runs again.
     */
    fun clearStops() {
        setFeatures(emptyList())
        stops = emptyList()
        refreshSource()
    }

    /**
     * With no selected feature, only the source refresh happens.
     */
    fun showMinCallout() {
        selectedFeature?.addBooleanProperty("max", false)
        selectedFeature?.addBooleanProperty("min", true)
        refreshSource()
    }

    /**
     * Returns an empty list; this layer gets its features only from showRouteStops through
     * setFeatures.
     */
    override fun getFeatureSource(): Single<List<Feature>> {
        return Single.just(emptyList())
    }

    /**
     * Resubscribes only while both a stop and its feature are still selected, and applies the
     * requester's current listener value at once, so the callout does not wait for the next event.
     */
    override fun resume() {
        super.resume()
        val stop = selectedStop ?: return
        val feature = selectedFeature ?: return
        subscription = PeriodicRequester.instance.events.subscribeBy {
            it.payload?.run { setBusInfo(this, stop, feature) }
        }
        PeriodicRequester.instance.listener?.let {
            setBusInfo(it, stop, feature)
        }
    }

    override fun dispose() {
        super.dispose()
        subscription?.dispose()
        subscription = null
    }

    /**
     * Re-renders the callout from the cached payload; it does nothing until a stop, a payload and
     * a feature are all present.
     */
    override fun onDataChanged() {
        val stop = selectedStop ?: return
        val info = busInfo ?: return
        val feature = selectedFeature ?: return
        showBusStop(stop, info, feature)
        refreshSource()
    }

    override fun getDbEntity(): Stop? {
        return selectedStop
    }

    /**
     * The subscription is dropped even with nothing selected; the rest runs only for a selected
     * feature and resets both callout flags before notifying the listener.
     */
    override fun clearSelection() {
        subscription?.dispose()
        subscription = null

        selectedFeature ?: return

        routeLayer.hide()
        PeriodicRequester.instance.stop()

        selectedFeature?.addBooleanProperty("max", false)
        selectedFeature?.addBooleanProperty("min", false)
        super.clearSelection()
        listener?.onDeselected()
        listener?.onCleared()

        selectedStop = null
        busInfo = null
    }

    /**
     * The icon is built on a new thread and registered on the main thread under one fixed name, so
     * each call replaces the previous image.
     */
    private fun loadStopImageAsync(id: String) {
        Single.create<Bitmap> { emitter ->
            emitter.onSuccess(BusStopBubbleFactory(context).createStationIcon(id))
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribeBy {
                style.addImage("stop-small-image", it)
                refreshSource()
            }
    }

    /**
     * All five marker layers read the same source; the feature properties set elsewhere decide
     * what each one draws.
     */
    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        val layers = listOf(
            BusStopSmallMarkerLayer(context, style, source),
            BusStopMarkerLayer(context, style, source),
            BusStopSelectedMarkerLayer(context, style, source),
            BusStopCalloutMaxLayer(context, style, source),
            BusStopCalloutMinLayer(context, style, source)
        )

        // The indicator is shown at once and hidden when a callout renders or the selection
        // clears.
        routeLayer = LoadingIndicator(context, style, "route")
        routeLayer.show()

        return layers
    }

    /**
     * On a feature showing the large callout, the tap is tested against the callout's controls in
     * order and the first match wins; a tap on no control shrinks it to the small callout.
     * Otherwise the large callout is opened. If the callout view or stop is missing, only the
     * refresh happens.
     */
    override fun onFeatureMoved(feature: Feature, pointF: PointF, pointT: PointF) {
        if (feature.getBooleanProperty("max")) {
            val callout = calloutViews["max"]
            val stop = selectedStop
            if (callout != null && stop != null) {
                val iconHeight = callout.findViewById<View>(R.id.fav_icon).measuredHeight
                when {
                    hitTest(callout, R.id.report_layout_holder, pointT, pointF, iconHeight, -143f, -35f) -> {
                        openDetails("Reports", stop)
                    }
                    hitTest(callout, R.id.bus_layout_holder, pointT, pointF, iconHeight, -143f, -35f) -> {
                        openDetails("Services", stop)
                    }
                    // Toggles the favorite by stop code, then re-renders; if no payload has
                    // arrived yet, onDataChanged does nothing and the callout is not redrawn.
                    hitTest(callout, R.id.fav_holder, pointT, pointF, 0, -143f, -35f) -> {
                        val favorites = AppSqliteHelper.getDatabaseInstance()
                        if (favorites.isFavorite(stop.code)) {
                            favorites.removeFavorite(stop.code)
                        } else {
                            favorites.addFavorite(stop.code)
                        }
                        onDataChanged()
                    }
                    // Hands the stop to the destination panel, then clears the selection, which
                    // also stops polling.
                    hitTest(callout, R.id.alarm_holder, pointT, pointF, iconHeight, -143f, -35f) -> {
                        stopListener?.selectPoint(stop)
                        clearSelection()
                    }
                    hitTest(callout, R.id.alerts_holder, pointT, pointF, 0, -143f, -35f) -> {
                        openDetails("Alerts", stop)
                    }
                    else -> {
                        // A tap outside every control shrinks the callout.
                        feature.addBooleanProperty("max", false)
                        feature.addBooleanProperty("min", true)
                    }
                }
            }
        } else {
            feature.addBooleanProperty("min", false)
            feature.addBooleanProperty("max", true)
            listener?.onMinimized()
        }
        refreshSource()
    }

    /**
     * The feature's "name" property holds the stop code used for the lookup.
     */
    override fun onFeatureSelected(feature: Feature, spot: PointF) {
        listener?.onStopFocused()

        val pid = feature.getStringProperty("name")
        StopHelper(context).findByPid(pid)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { stop ->
                routeLayer.pulseAt(LatLng(stop.latitude, stop.longitude))

                // Reset so that the first render for this stop takes the setup path in
                // showBusStop.
                awaitingInfo = true
                // Only one stop's events may feed the callout, so the previous subscription is
                // dropped first.
                subscription?.dispose()
                subscription = PeriodicRequester.instance.events
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        val info = it.payload
                        // After the first render, null payloads are ignored and the last callout
                        // stays on screen.
                        when {
                            info != null -> setBusInfo(info, stop, feature)
                            awaitingInfo -> setBusInfo(null, stop, feature)
                        }
                    }

                PeriodicRequester.instance.start(stop)
            }
    }

    /**
     * busInfo is stored right away, although the bitmap is finished later on the main thread.
     */
    private fun setBusInfo(info: MainData?, stop: Stop, feature: Feature) {
        showBusStop(stop, info, feature)
        busInfo = info
    }

    /**
     * The view is kept even when the style is not fully loaded; in that case no image is added.
     */
    private fun showMinimizedBubble(feature: Feature, stop: Stop) {
        Single.create<Pair<Bitmap, View>> { emitter ->
            emitter.onSuccess(BusStopBubbleFactory(context).createMinimizedBubble(stop))
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribeBy {
                calloutViews["min"] = it.second
                if (style.isFullyLoaded) {
                    style.addImage("route-busstop-min-callout-image", it.first)
                }
            }
    }

    /**
     * selectedStop and currentIds are set at once; the bubble is built on a new thread and applied
     * on the main thread.
     */
    private fun showBusStop(stop: Stop, info: MainData?, feature: Feature) {
        selectedStop = stop
        // currentIds becomes the services that the settings hide for this stop code.
        currentIds = AppSqliteHelper.getSettingsInstance().getServicesNotShown(stop.code)
        Single.create<Pair<Bitmap, View>> { emitter ->
            // The route's callout offers the alarm button, which sets the stop as destination.
            val bubble = BusStopBubbleFactory(context).createBubble(stop, info).second
            bubble.findViewById<View>(R.id.alarm_holder).visibility = View.VISIBLE
            emitter.onSuccess(BubbleBitmaps.toBitmap(bubble) to bubble)
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribeBy {
                // First render: reports predictions (onBusesChangedForStop only when a payload
                // exists, onStopBusesChanged always, with an empty list as fallback), opens the
                // large callout and builds the small bubble.
                if (awaitingInfo) {
                    awaitingInfo = false
                    info?.run { listener?.onBusesChangedForStop(predictions, stop) }
                    listener?.onStopBusesChanged(stop, info?.predictions ?: arrayListOf())
                    feature.addBooleanProperty("max", true)
                    showMinimizedBubble(feature, stop)
                } else {
                    // Later renders report the new predictions and show a toast.
                    listener?.onBusesUpdated(info?.predictions ?: arrayListOf())
                    Toast.makeText(context, "Información de paradero actualizada", Toast.LENGTH_SHORT).show()
                }

                // The view is stored before the style check, so hit tests use the latest layout
                // even if the image is skipped.
                calloutViews["max"] = it.second
                if (style.isFullyLoaded) {
                    style.addImage("busstop-route-callout-image", it.first)
                }

                // Ends the pulse that onFeatureSelected started at the stop.
                routeLayer.hide()
                refreshSource()
            }
    }

    /**
     * busInfo may be null here, in which case a null INFO is put in the bundle.
     */
    private fun openDetails(page: String, stop: Stop) {
        val intent = Intent(context, BusStopDetailsActivity::class.java)
        val b = Bundle()
        b.putParcelable("INFO", busInfo)
        b.putParcelable("BUS_STOP", stop)
        b.putString("SELECTED_PAGE", page)
        intent.putExtras(b)
        context.startActivity(intent)
    }

    /**
     * Moves the camera to pos at zoom 16 and selects the feature whose name matches, as a tap
     * would. It returns true whenever the code is on the route, even if no feature matched.
     */
    fun selectStopById(id: String, pos: LatLng): Boolean {
        if (!stops.any {it.code == id}) return false

        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16.0))
        center = pos
        selectedFeature = features.find { it.getStringProperty("name") == id }
        selectedFeature?.also {
            onFeatureSelected(it, PointF())
            it.addBooleanProperty("selected", true)
            refreshSource()
        }
        return true
    }

    /**
     * Tints the stop drawable by multiplying it with the route color; Color.parseColor throws
     * IllegalArgumentException for an unparseable string. The name "busstop-image-<color>" matches
     * the fallback image in showRouteStops, so color "#FF0000" gives "busstop-image-#FF0000".
     */
    private fun createColoredStopImage(color: String) {
        val stopImage = ContextCompat.getDrawable(context, R.drawable.iconos_paradero_mapa)
        val selectedStopImage = (GeoUtils.toBitmap(stopImage?.mutate()))
        val filter = Paint()
        filter.colorFilter = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)
        val map = selectedStopImage.copy(Bitmap.Config.ARGB_8888, true)
        // Drawing the mutable copy onto itself through the filter tints it in place.
        Canvas(map).drawBitmap(map, 0f, 0f, filter)
        style.addImage("busstop-image-$color", map)
    }

    /**
     * A null route or direction becomes an empty string. Only the first emission of the route's
     * stop sequence is used, and the stops are fetched by code and sorted into that sequence.
     */
    fun showRouteStops(bus: Bus) {
        val routeId = bus.route ?: ""
        val direction = bus.direction ?: ""
        RouteHelper(context).getRouteStops(routeId, direction).firstOrError()
            .flatMap { sequence ->
                StopHelper(context).findByCodes(sequence)
                    .map(RouteSequenceSorter(sequence))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                stops = it
                stopListener?.setRoute(stops)
                // Every feature starts with all three flags false and uses the stop code as both
                // its id and its name.
                val features = it.map { stop ->
                    val properties = JsonObject()
                    Feature.fromGeometry(Point.fromLngLat(stop.longitude, stop.latitude), properties, stop.code).apply {
                        addStringProperty("name", stop.code)
                        addBooleanProperty("selected", false)
                        addBooleanProperty("max", false)
                        addBooleanProperty("min", false)
                        addStringProperty("type", featureType)
                        // A non-zero resourceId selects an icon through BusIcons; zero falls back
                        // to the route-colored image created below.
                        val imgName = if (stop.resourceId != 0)
                            BusIcons.getBusStopImageName(stop.mode, stop.resourceId)
                        else "busstop-image-${bus.color}"
                        addStringProperty("image", imgName)
                    }
                }
                setFeatures(features)
                // Both images are registered after setFeatures, and the final refreshSource
                // redraws the markers with them.
                loadStopImageAsync(bus.color)

                createColoredStopImage(bus.color)
                refreshSource()
            }
    }

    override val featureType: String get() = "route-busstop-plugin"
    override val maxLayerId: String get() = "route-busstop-callout-max"
    override val minLayerId: String get() = "route-busstop-callout-min"

    /**
     * onStopFocused fires on a tap before the lookup, onStopBusesChanged on the first render,
     * onBusesUpdated on later renders, and onDeselected with onCleared together in clearSelection.
     */
    interface Callback {
        fun onStopFocused()
        fun onBusesChangedForStop(buses: ArrayList<Bus>, stop: Stop)
        fun onBusesUpdated(predictions: ArrayList<Bus>)
        fun onStopBusesChanged(stop: Stop, predictions: ArrayList<Bus>)
        fun onMinimized()
        fun onDeselected()
        fun onCleared()
    }
}
