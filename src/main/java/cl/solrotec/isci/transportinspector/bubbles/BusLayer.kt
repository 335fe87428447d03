/*
 * Shows the buses approaching a selected stop as map markers with left or right facing icons and
 * callout bubbles, on top of TransitFeatureSelector. updateBusesAt stores the stop and calls
 * refreshBuses. refreshBuses drops routes hidden for that stop, builds one GeoJSON feature per bus
 * and hands them to setFeatures. It then renders bitmaps on a new thread, registers them as style
 * images on the main thread and, on that first call only, may animate the camera. Selection goes
 * through onFeatureSelected and onFeatureMoved, which mark a feature selected and draw its route,
 * or hit-test the open callout. reset and disposeSubscription tear this state down.
 */
package cl.solrotec.isci.transportinspector.bubbles

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.routemap.geo.GeoUtils
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.TransitFeatureSelector
import cl.solrotec.isci.transportinspector.buslayer.style.BusCalloutMaxLayer
import cl.solrotec.isci.transportinspector.buslayer.style.BusCalloutMinLayer
import cl.solrotec.isci.transportinspector.buslayer.style.BusMarkerLayer
import cl.solrotec.isci.transportinspector.buslayer.style.RouteLayerManager
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

@Suppress("SpellCheckingInspection")
class BusLayer(context: Context, mapboxMap: MapboxMap, style: Style) : TransitFeatureSelector(context, mapboxMap, style) {

    /**
     * Written only in createImageLoaderTask under the single key "bus-max", so it holds the view
     * of the last bus rendered; onFeatureMoved hit-tests against it.
     */
    private val calloutViews: HashMap<String, View> = HashMap()
    /**
     * Non-null while buses are shown for a stop; reset returns early and updateBuses does nothing
     * when it is null.
     */
    private var stop: Stop? = null
    /**
     * Keys of the bitmaps added to the style, kept so they can be removed before the next batch or
     * on reset.
     */
    private var imageNames: List<String> = listOf()
    /**
     * The running bitmap task; it is disposed before each refresh and on reset so an outdated
     * result cannot register images.
     */
    private var subscription: Disposable? = null
    /**
     * The last unfiltered list, searched by label to turn a feature name back into a Bus.
     */
    private var buses: List<Bus> = listOf()
    /**
     * Camera bearing at which the icon sides were last worked out; onBearingChanged compares
     * against it.
     */
    private var bearing = mapboxMap.cameraPosition.bearing
    var listener: BusLayerListener? = null

    /**
     * The three marker layers share one source. The RouteLayerManager has its layers added at once
     * and is kept in calloutLayer for drawing and clearing bus routes.
     */
    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        val layers = listOf<MarkerLayer>(BusMarkerLayer(context, style, source), BusCalloutMinLayer(context, style, source), BusCalloutMaxLayer(context, style, source))
        calloutLayer = RouteLayerManager(context, style)
        calloutLayer?.addLayers()
        return layers
    }

    /**
     * Features never come from this source; refreshBuses pushes them in through setFeatures.
     */
    override fun getFeatureSource(): Single<List<Feature>> = Single.just(listOf())

    override fun onFeatureMoved(feature: Feature, pointF: PointF, pointT: PointF) {
        // On a feature already selected, the open large callout is hit-tested; otherwise the
        // feature becomes selected.
        if (feature.getBooleanProperty("selected")) {
            calloutViews["bus-max"]?.let {
                val headerViewHeight = it.findViewById<View>(R.id.header_layout).measuredHeight
                // Feature names hold bus labels; if no bus matches, nothing happens.
                val bus = buses.firstOrNull { b -> b.label == feature.getStringProperty("name") }
                if (bus != null) {
                    // The reports area is tested before the bus icon, and any other point clears
                    // the selection. The header height and fixed offsets are passed to hitTest.
                    if (hitTest(it, R.id.reports_layout_container, pointT, pointF, headerViewHeight, -143f, -22f)) {
                        TranSappApplication.logDebug(AnalyticsEvents().busReportsOpened())
                        openBusDetails(bus)
                    } else if (hitTest(it, R.id.bus_icon_container, pointT, pointF, headerViewHeight, -143f, -22f)) {
                        showTakeBusDialog(bus)
                    } else {
                        clearSelection()
                    }
                }
            }
        } else {
            // Same steps as onFeatureSelected, but without the analytics event.
            feature.addBooleanProperty("selected", true)
            listener?.onSelectionCleared()
            // The route is looked up from selectedFeature, not from the feature argument.
            selectBusByFeatureName()
            refreshSource()
        }

    }

    override fun onFeatureSelected(feature: Feature, spot: PointF) {
        TranSappApplication.logDebug(AnalyticsEvents().busSelected())
        feature.addBooleanProperty("selected", true)
        listener?.onSelectionCleared()
        selectBusByFeatureName()
        refreshSource()
    }

    override fun clearSelection() {
        // Also removes any route drawn for the bus that was selected.
        super.clearSelection()
        calloutLayer?.clearRoutes()
    }

    fun showTakeBusDialog(bus: Bus) {
        TranSappApplication.logDebug(AnalyticsEvents().takeBusDialogShown())
        AlertDialog.Builder(context).let {
            it.setTitle(context.resources.getString(R.string.take_bus_dialog_message, bus.route))
            // Accept hands the bus to the listener; Cancel has an empty handler, so it only
            // dismisses the dialog.
            it.setPositiveButton(R.string.accept, { _, _ -> listener?.onTakeBus(bus) })
            it.setNegativeButton(R.string.dialog_cancel, DialogInterface.OnClickListener { _, _ ->  })
            it.create().show()
        }
    }

    fun reset() {
        // Disposed even when no stop is set, so a pending loader cannot add images later.
        disposeSubscription()
        if (stop == null) return
        buses = listOf()
        setFeatures(listOf())
        refreshSource()
        selectedFeature = null
        stop = null

        calloutLayer?.clearRoutes()

        // Images are removed only from a fully loaded style, but the name list is emptied either
        // way.
        if (style.isFullyLoaded) {
            imageNames.forEach { style.removeImage(it) }
        }
        imageNames = listOf()
    }

    override fun getDbEntity(): Stop? = stop

    override fun onDataChanged() {
        // Redraws the stored buses for the current stop without moving the camera.
        updateBuses(buses)
    }

    fun updateBuses(buses: List<Bus>) {
        stop?.let { refreshBuses(buses, it, false) }
    }

    private var calloutLayer: RouteLayerManager? = null

    interface BusLayerListener {
        fun onTakeBus(bus: Bus)
        fun onSelectionCleared()
    }

    override val maxLayerId: String
        get() = "bus-callout-max"

    override val minLayerId: String
        get() = "bus-callout-min"

    override val featureType: String
        get() = "bus-plugin"

    fun onBearingChanged(newBearing: Double) {
        // Changes of 5 degrees or less are ignored. For example, with 10 stored, 14 changes
        // nothing while 16 recomputes every icon.
        if (Math.abs(newBearing - bearing) > 5) {
            bearing = newBearing
            features.forEach {
                // The bus bearing saved on each feature lets the icon side be recomputed without
                // the Bus list.
                val busAngle = it.getNumberProperty("bearing").toDouble()
                it.addStringProperty("image", it.getStringProperty("name") + "-" + bearingSide(busAngle, newBearing))
            }
            refreshSource()
        }
    }

    /**
     * A bus bearing less the camera bearing, normalised into 0..360, picks the icon side: below
     * 180 is "right", otherwise "left". For example, a bus at 100 with the camera at 30 gives 430 %
     * 360 = 70, so "right"; a bus at 250 gives 580 % 360 = 220, so "left".
     */
    private fun bearingSide(busAngle: Double, bearing: Double): String =
            if ((busAngle - bearing + 360) % 360 < 180) {
                "right"
            } else {
                "left"
            }

    private fun selectBusByFeatureName() {
        // With no selection the empty name is matched against the labels.
        val name = selectedFeature?.getStringProperty("name") ?: ""
        buses.firstOrNull { b -> b.label == name }?.let {
            calloutLayer?.drawBusRoute(it)
        }
    }

    /**
     * Bitmap keys follow the feature properties: label-left and label-right for icons, label-max
     * for the large callout, and label-min only for buses with events. It is built from the
     * unfiltered list.
     */
    private fun createImageLoaderTask(buses: List<Bus>) = Single.create<Map<String, Bitmap>> { emitter ->
        val busBubbleFactory = BusBubbleFactory(context)
        val m = mutableMapOf<String, Bitmap>()
        buses.forEach {
            val icons = busBubbleFactory.createActiveBusBitmaps(it)
            m.set("${it.label ?: ""}-left", icons.first)
            m.set("${it.label ?: ""}-right", icons.second)

            val maxBubble = busBubbleFactory.createBusBubble(it)
            m.set("${it.label ?: ""}-max", maxBubble.first)

            if (!it.events.isNullOrEmpty()) {
                val minBubble = busBubbleFactory.createMinimizedBubble(it)
                m.set("${it.label ?: ""}-min", minBubble.first)
            }

            // Overwritten for each bus, so only the last bus's view remains.
            calloutViews["bus-max"] = maxBubble.second
        }
        emitter.onSuccess(m)
    }

    /**
     * Entry point for a new stop; it passes animate true so the camera may frame the nearest bus.
     */
    fun updateBusesAt(buses: List<Bus>, stop: Stop) {
        this.stop = stop
        refreshBuses(buses, stop, true)
    }

    private fun refreshBuses(buses: List<Bus>, stop: Stop, animate: Boolean) {
        val outFeatures = mutableListOf<Feature>()
        disposeSubscription()

        this.buses = buses

        //get the service ids to leave out for this stop
        currentIds = AppSqliteHelper.getSettingsInstance().getServicesNotShown(stop.code)

        //keep only buses whose route is not among them
        val filteredBuses = buses.filter {
            !(currentIds.contains(it.route))
        }

        filteredBuses.forEach {
            val bearing = it.bearing
            // Latitude and longitude must both lie strictly between -90 and 90; a bus outside that
            // gets no feature.
            if (it.latitude > -90 && it.latitude < 90 && it.longitude > -90 && it.longitude < 90) {
                val propMap = JsonObject()
                // The label is the feature id, used below to carry the selection over.
                val feature = Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude), propMap, it.label)
                feature.addStringProperty("image", it.label + "-" + bearingSide(bearing, mapboxMap.cameraPosition.bearing))
                feature.addStringProperty("name", it.label)
                feature.addBooleanProperty("selected", false)
                feature.addStringProperty("bus-max-callout-image", it.label + "-max")
                feature.addStringProperty("bus-min-callout-image", it.label + "-min")
                feature.addStringProperty("type", featureType)
                feature.addNumberProperty("bearing", bearing)
                outFeatures.add(feature)
                // If the old selected feature has this bus's label as its id, the new feature is
                // marked selected and replaces it, so the selection survives a refresh.
                val selected = selectedFeature
                if (selected != null && selected.id() == it.label) {
                    feature.addBooleanProperty("selected", true)
                    selectedFeature = feature
                }
            }
        }

        // Features are set before their images exist; the source is refreshed again once the
        // bitmaps are registered.
        setFeatures(outFeatures)
        // Bitmaps are built on a new thread, and the results are delivered on the main thread,
        // where the style calls are made.
        subscription = createImageLoaderTask(buses).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribeBy(onSuccess = {
            if (style.isFullyLoaded) {
                // The previous batch is removed first, so images for buses that are gone do not
                // pile up in the style.
                imageNames.forEach { style.removeImage(it) }
                imageNames = mutableListOf()
                it.keys.forEach { key ->
                    val bitmap = it[key]
                    if (bitmap != null) {
                        style.addImage(key, bitmap)
                        imageNames += key
                    }
                }
                refreshSource()

                // The closest bus is picked from the buses that passed both the route filter and
                // the coordinate check, by their distance field.
                val closestBus = filteredBuses.filter { b -> b.latitude > -90 && b.latitude < 90 && b.longitude > -90 && b.longitude < 90 }
                        .sortedWith(Comparator { o1, o2 -> compareValues(o1.distance, o2.distance) }).firstOrNull()


                closestBus?.let { bus ->
                    val preferences = TranSappApplication.loadDefaultPreferences()
                    val onBoardingFinished = preferences.getBoolean(context.getString(R.string.onboarding_finished), false)
                    // The camera moves only on the updateBusesAt path, and only once onboarding is
                    // finished.
                    if (animate && onBoardingFinished) {
                        val boundsBuilder = LatLngBounds.Builder()
                        boundsBuilder.include(LatLng(bus.latitude, bus.longitude))
                        boundsBuilder.include(LatLng(stop.latitude, stop.longitude))
                        // The bounds take in the bus and the stop, points 200 from the bus at
                        // bearings 0 and 180, and a GeoUtils point near the stop. They are framed
                        // with 100 padding on each side over 500 ms.
                        boundsBuilder.include(GeoUtils.destinationPoint(LatLng(bus.latitude, bus.longitude), 200.0, 0F))
                        boundsBuilder.include(GeoUtils.destinationPoint(LatLng(bus.latitude, bus.longitude), 200.0, 180F))
                        val bearing = GeoUtils.bearingDegrees(bus.latitude, bus.longitude, stop.latitude, stop.longitude)
                        boundsBuilder.include(GeoUtils.locationNearStop(bus, stop, bearing))
                        val update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100, 100, 100, 100)
                        mapboxMap.animateCamera(update, 500)
                    }
                }
            }
        })
    }

    private fun openBusDetails(bus: Bus) {
        val busIntent = Intent(context, BusReportDetailsActivity::class.java)
        val busBundle = Bundle()
        // Extras carry the bus and its events, with the user-bus flag set to false.
        busBundle.putParcelable("BUSES", bus)
        busBundle.putBoolean(BusReportDetailsActivity.getUserBusKey(), false)
        busBundle.putParcelableArrayList("EVENTS", bus.events)

        busIntent.putExtras(busBundle)
        // NEW_TASK is needed because the context here is not required to be an Activity.
        busIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(busIntent)
    }

    private fun disposeSubscription() {
        // Nulling the field after dispose makes repeated calls harmless.
        subscription?.dispose()
        subscription = null
    }
}
