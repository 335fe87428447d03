/*
 * Shows bus stops around the map center as GeoJSON point features and manages one selected stop,
 * whose callout bubble shows live predictions. getFeatureSource loads the stops, pushes them to
 * stopsSubject and turns each into a feature. onFeatureSelected looks up the Stop, subscribes to
 * PeriodicRequester events and starts polling; each payload goes through onNewData and
 * setBusStopImage, which draws the bubble off the main thread, registers it as a style image and
 * refreshes the source. Taps on the callout arrive in onFeatureMoved, which switches the
 * "max"/"min" flags or opens the details screen. clearSelection stops polling and resets the
 * shared state, while resume and dispose reattach and detach the event subscription.
 */
package cl.solrotec.isci.transportinspector.map.bubble

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.Toast
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.database.GridShapeHelper
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.map.LoadingIndicator
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.TransitFeatureSelector
import cl.solrotec.isci.transportinspector.map.bubble.layer.BusStopCalloutMaxLayer
import cl.solrotec.isci.transportinspector.map.bubble.layer.BusStopCalloutMinLayer
import cl.solrotec.isci.transportinspector.map.bubble.layer.BusStopMarkerLayer
import cl.solrotec.isci.transportinspector.map.bubble.layer.BusStopSelectedMarkerLayer
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.map.busstop.BusStopBubbleFactory
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.infoDetail.stop.busStop.BusStopDetailsActivity

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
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
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class BusStopLayer(context: Context, mapboxMap: MapboxMap, style: Style)
    : TransitFeatureSelector(context, mapboxMap, style) {

    /**
     * Receives selection and prediction callbacks; while null, these notifications are simply
     * skipped.
     */
    var listener: Callback? = null

    /**
     * Returns the last payload applied for the selected stop, or null when nothing is selected or
     * no payload has arrived yet, since clearSelection resets it.
     */
    val busInfo: MainData?
        get() {
            Timber.d("getInfo")
            return _busInfo
        }

    private var _busInfo: MainData? = null
    /**
     * Assigned in setBusStopImage, so it is set only once a payload for the stop arrives, not at
     * tap time.
     */
    private var selectedStop: Stop? = null

    /**
     * A PublishSubject does not replay, so findNearestStop only sees stop lists emitted after it
     * subscribes.
     */
    private val stopsSubject = PublishSubject.create<List<Stop>>()

    override val featureType: String
        get() = "busstop-plugin"

    override val maxLayerId: String
        get() = "busstop-callout-max"
    override val minLayerId: String
        get() = "busstop-callout-min"

    /**
     * The one live subscription to requester events; it is disposed before being replaced, so two
     * stops never feed onNewData at once.
     */
    private var subscription: Disposable? = null

    /**
     * Assigned in createLayers; calling hide or pulseAt before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layerTool : LoadingIndicator

    // True until the first full callout of the current selection has been rendered
    private var firstTime = true

    /**
     * Holds the inflated "max" and "min" callout views; onFeatureMoved hit-tests against the "max"
     * view to find which button was tapped.
     */
    private val calloutViews = hashMapOf<String, View>()

    /**
     * Switches the selected feature to the small callout; the source is refreshed even when
     * nothing is selected.
     */
    fun minimize() {
        Timber.d("minimize")
        selectedFeature?.addBooleanProperty("max", false)
        selectedFeature?.addBooleanProperty("min", true)
        refreshSource()
    }

    fun openServices() {
        val stop = selectedStop ?: return
        launchActivity("Services", stop)
    }

    /**
     * Each stop becomes a point feature whose id and "name" are the stop code, with every display
     * flag false, so no callout shows until a selection sets them.
     */
    override fun getFeatureSource() : Single<List<Feature>> {
        Timber.d("getNearFeatures")

        return GridShapeHelper(context).getGridSequences(center.latitude, center.longitude)
                .map { stops ->
                    stopsSubject.onNext(stops)
                    stops.map { stop ->
                        Feature.fromGeometry(
                                Point.fromLngLat(stop.longitude, stop.latitude),
                                JsonObject(),
                                stop.code).also {
                            it.addStringProperty("name", stop.code)
                            it.addBooleanProperty("selected", false)
                            it.addBooleanProperty("max", false)
                            it.addBooleanProperty("min", false)
                            it.addStringProperty("type", featureType)
                            it.addStringProperty("image", BusIcons.getBusStopImageName(stop.mode, stop.resourceId))
                        }
                    }
                }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reattaches to polling only when a stop and its feature are both still selected, e.g. after
     * the screen returns to the foreground.
     */
    override fun resume() {
        super.resume()

        Timber.d("onStart")
        val stop = selectedStop ?: return
        val feature = selectedFeature ?: return

        subscription = PeriodicRequester.instance.events.subscribeBy { resp ->
            resp.payload?.let { info ->
                onNewData(info, stop, feature)
            }
        }

        // Any value the requester already holds is applied right away instead of waiting for the
        // next event.
        PeriodicRequester.instance.listener?.let { info ->
            onNewData(info, stop, feature)
        }
    }

    /**
     * Only detaches from events; polling keeps running until clearSelection calls stop.
     */
    override fun dispose() {
        super.dispose()
        Timber.d("onStop")
        subscription?.dispose()
        subscription = null
    }

    /**
     * Redraws the bubble from cached data, e.g. after a favorite toggle or event change; it needs
     * a stop, a payload and a feature.
     */
    override fun onDataChanged() {
        val stop = selectedStop ?: return
        val info = _busInfo ?: return
        val feature = selectedFeature ?: return
        setBusStopImage(stop, info, feature)
    }

    override fun getDbEntity(): Stop? {
        Timber.d("getBusStop")
        return selectedStop
    }

    override fun clearSelection() {
        Timber.d("deselectCurrentFeature")
        // Nothing is selected, so polling and listeners are left alone.
        selectedFeature ?: return

        layerTool.hide()

        subscription?.dispose()
        subscription = null

        PeriodicRequester.instance.stop()

        // The callout flags are reset on the current feature before the base implementation
        // handles the selection.
        selectedFeature?.let { feature ->
            feature.addBooleanProperty("max", false)
            feature.addBooleanProperty("min", false)
        }

        super.clearSelection()

        listener?.onDeselected()
        listener?.onCleared()

        // Cleared only after the listener calls, so onDeselected and onCleared can still read
        // getDbEntity and busInfo.
        selectedStop = null
        _busInfo = null
    }

    /**
     * Four marker layers are returned in list order, and the loading indicator is created and
     * shown as soon as the layers exist.
     */
    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        return listOf(
                BusStopMarkerLayer(context, style, source),
                BusStopSelectedMarkerLayer(context, style, source),
                BusStopCalloutMaxLayer(context, style, source),
                BusStopCalloutMinLayer(context, style, source)
        ).also {
            layerTool = LoadingIndicator(context, style, "normal").also { it.show() }
        }
    }

    /**
     * Treated as a tap on the selected feature's callout: a full callout is hit-tested against its
     * buttons, while a small or hidden one is expanded.
     */
    override fun onFeatureMoved(feature: Feature, pointF: PointF, pointT: PointF) {
        Timber.d("clickAtCallout")

        val isFullView = feature.getBooleanProperty("max")

        if (isFullView) {
            selectedStop ?: return
            val selectedHolderView = calloutViews["max"]
            if (selectedHolderView != null) {
                // The favorite icon's measured height is passed to hitTest for the reports and
                // services holders, while the favorite and alerts holders pass 0; all four use the
                // same -143 and -35 offsets.
                val markerWidth = selectedHolderView.findViewById<View>(R.id.fav_icon).measuredHeight
                when {
                    hitTest(selectedHolderView, R.id.report_layout_holder, pointT, pointF, markerWidth, -143f, -35f) -> {
                        TranSappApplication.logDebug(AnalyticsEvents().reportsClicked())
                        launchActivity("Reports", selectedStop!!)
                    }
                    hitTest(selectedHolderView, R.id.bus_layout_holder, pointT, pointF, markerWidth, -143f, -35f) -> {
                        TranSappApplication.logDebug(AnalyticsEvents().servicesClicked())
                        launchActivity("Services", selectedStop!!)
                    }
                    hitTest(selectedHolderView, R.id.fav_holder, pointT, pointF, 0, -143f, -35f) -> {
                        val favorites = AppSqliteHelper.getDatabaseInstance()
                        // Toggles the favorite state, then onDataChanged redraws the bubble so the
                        // icon matches.
                        if (favorites.isFavorite(selectedStop?.code))
                            favorites.removeFavorite(selectedStop?.code)
                        else
                            favorites.addFavorite(selectedStop?.code)
                        TranSappApplication.logDebug(AnalyticsEvents().favoriteClicked())
                        onDataChanged()
                    }
                    hitTest(selectedHolderView, R.id.alerts_holder, pointT, pointF, 0, -143f, -35f) -> {
                        TranSappApplication.logDebug(AnalyticsEvents().alertsClicked())
                        launchActivity("Alerts", selectedStop!!)
                    }
                    else -> {
                        feature.addBooleanProperty("max", false)
                        feature.addBooleanProperty("min", true)
                    }
                }
            }
        } else {
            // Expands a small or unexpanded callout and tells the listener through onMinimized.
            feature.addBooleanProperty("min", false)
            feature.addBooleanProperty("max", true)
            listener?.onMinimized()
        }

        // Pushes the changed flag values to the map so the right callout layer shows.
        refreshSource()
    }

    override fun onFeatureSelected(feature: Feature, spot: PointF) {
        Timber.d("clickAtFeature")

        // The listener gets the code at once; the Stop row is loaded asynchronously afterwards.
        val pid = feature.getStringProperty("name")
        listener?.onFeatureSelected(pid)

        StopRepository(context).findByPid(pid).observeOn(AndroidSchedulers.mainThread()).subscribeBy { stop ->
            TranSappApplication.logDebug(AnalyticsEvents().busStopSelected())

            layerTool.pulseAt(LatLng(stop.latitude, stop.longitude))

            // Reset so the first payload for this stop takes the initial-load path in
            // setBusStopImage and so a null payload before then counts as a failure.
            firstTime = true

            // Stops events from the previously selected stop's polling from reaching onNewData
            // with this stop.
            subscription?.dispose()
            subscription = null

            subscription = PeriodicRequester.instance.events
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy { resp ->
                val info = resp.payload
                // A null payload before the first render tears down the selection and shows a
                // connection error toast; once firstTime is false, null payloads are ignored.
                if (info != null) {
                    onNewData(info, stop, feature)
                } else if (firstTime) {
                    subscription?.dispose()
                    firstTime = false

                    layerTool.hide()
                    clearSelection()

                    Toast.makeText(context, "Error de conexión, intente mas tarde", Toast.LENGTH_SHORT).show()
                }
            }

            // Polling starts after the subscription is in place, so the subscriber is attached
            // before the requester is started.
            PeriodicRequester.instance.start(stop)
        }
    }

    /**
     * Draws the bubble, then caches the payload; drawing is asynchronous, so the cache is set
     * before its callbacks run.
     */
    private fun onNewData(info: MainData, stop: Stop, feature: Feature) {

        Timber.d("onNewData")
        setBusStopImage(stop, info, feature)
        this._busInfo = info
    }

    /**
     * Builds the minimized bubble on the io thread, stores its view and bitmap under
     * "busstop-min-callout-image", then runs done on the main thread.
     */
    private fun setMinBusStopImage(feature: Feature, stop: Stop, done: () -> Unit) {
        Timber.d("setMinBusStopImage")

        Single.create<Pair<Bitmap, View>> {
            BusStopBubbleFactory(context).createMinimizedBubble(stop).also(it::onSuccess)
        }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy { result ->
                    calloutViews["min"] = result.second
                    style.addImage("busstop-min-callout-image", result.first)
                    done()
                }
    }

    /**
     * Applies only when reporterId equals the selected feature's stop code: it replaces the cached
     * events and redraws.
     */
    override fun onEventChange(newEvents: ArrayList<Event>, reporterId: String) {
        Timber.d("onEventChange")
        val feature = selectedFeature
        if (feature != null && feature.getStringProperty("name") == reporterId) {
            _busInfo?.events = newEvents
            onDataChanged()
        }
    }

    /**
     * The stop and the hidden-services ids are set at once, while the bubble is drawn on the io
     * thread and applied on the main thread.
     */
    private fun setBusStopImage(stop: Stop, info: MainData, feature: Feature) {
        Timber.d("setBusStopImage")

        selectedStop = stop
        currentIds = AppSqliteHelper.getSettingsInstance().getServicesNotShown(stop.code)

        Single.create<Pair<Bitmap, View>> {
            BusStopBubbleFactory(context).createBubble(stop, info).also(it::onSuccess)
        }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy { result ->
                    if (!isDisposed) {
                        // The first render reports onBusStopLoaded, opens the full callout and,
                        // once the small bubble is ready, onBusesLoaded; later renders report
                        // onBusesUpdated and show an update toast.
                        when {
                            firstTime -> {
                                Timber.d("setBusStopImage, firstTime")
                                firstTime = false
                                listener?.onBusStopLoaded(stop, info.predictions)
                                selectedFeature?.addBooleanProperty("max", true)
                                setMinBusStopImage(feature, stop) {
                                    listener?.onBusesLoaded(info.predictions, stop)
                                }
                            }
                            else -> {
                                Timber.d("setBusStopImage, else")
                                listener?.onBusesUpdated(info.predictions)
                                Toast.makeText(context, "Información de paradero actualizada", Toast.LENGTH_SHORT).show()
                            }
                        }

                        calloutViews["max"] = result.second
                        // If the style is not fully loaded, the image is not added and the layer
                        // keeps any earlier callout image.
                        if (style.isFullyLoaded) {
                            style.addImage("busstop-callout-image", result.first)
                        }

                        layerTool.hide()
                        refreshSource()
                    }
                }
    }

    /**
     * Opens the details screen at the page named by selected ("Services", "Reports" or "Alerts"),
     * passing the cached payload, which may be null.
     */
    private fun launchActivity(selected : String, stop : Stop) {
        Timber.d("launchActivity")
        context.startActivity(Intent(context, BusStopDetailsActivity::class.java).apply {
            putExtras(Bundle().apply {
                putParcelable("INFO", _busInfo)
                putParcelable("BUS_STOP", stop)
                putString("SELECTED_PAGE", selected)
            })

        })
    }

    fun moveToStop(id: String, pos: LatLng) {
        Timber.d("moveCenterInAndOpen")

        // Zooms to 16 on the target and makes it the new center, so the reloaded source covers
        // stops around it.
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16.0))
        center = pos

        disposable?.dispose()

        disposable = getFeatureSource()
                .subscribeBy { featuresList ->

                    setFeatures(prepareFeatures(featuresList))

                    // If the target stop is already selected, only the features are refreshed; any
                    // other selection is cleared first.
                    getDbEntity()?.let {
                        if (it.code == id) {
                            return@subscribeBy
                        }
                        clearSelection()
                    }
                    selectedFeature = features.firstOrNull { it.getStringProperty("name") == id }
                    selectedFeature?.let {
                        // An empty PointF stands in for a tap position, since onFeatureSelected
                        // uses only the feature.
                        onFeatureSelected(it, PointF())
                        selectedFeature?.addBooleanProperty("selected", true)
                        refreshSource()
                    }
                }
    }

    /**
     * Waits for the next stop list from getFeatureSource, picks the stop closest to center, moves
     * the camera there at zoom 16 and passes it on; an empty list yields null, and without a
     * further load the callback never runs.
     */
    fun findNearestStop(function: (Stop?) -> Unit) {
        stopsSubject
                .observeOn(AndroidSchedulers.mainThread()).take(1L)
                .subscribeBy { stops ->
                    stops.sortedBy { center.distanceTo(LatLng(it.latitude, it.longitude)) }.firstOrNull().also {
                        if (it == null) function(null)
                        else {
                            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 16.0))
                            function(it)
                        }
                    }
                }
    }

    /**
     * For one selection the calls come as onFeatureSelected, then onBusStopLoaded and
     * onBusesLoaded, then onBusesUpdated for each later payload; clearSelection calls onDeselected
     * then onCleared.
     */
    interface Callback {
        fun onDeselected()
        fun onBusStopLoaded(stop : Stop, buses: ArrayList<Bus>)
        fun onFeatureSelected(name : String)
        fun onBusesUpdated(buses : ArrayList<Bus>)
        fun onBusesLoaded(buses: ArrayList<Bus>, stop: Stop)
        fun onMinimized()
        fun onCleared()
    }
}
