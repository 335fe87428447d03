/*
 * Keeps one GeoJSON source of point features on the map, the marker layers that draw it, and at
 * most one selected feature. On construction it adds the source to the style, adds the layers
 * built by createLayers, and starts a load from getFeatureSource. A camera move of more than 400
 * metres starts a new load. Each load goes through prepareFeatures so the current selection
 * survives. Clicks reach selectFeature, which moves the camera or calls the hook methods, sets
 * "selected" on the feature and rewrites the whole list into the source.
 */
package cl.solrotec.isci.transportinspector.map

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import cl.solrotec.isci.transportinspector.model.Event
import timber.log.Timber

abstract class FeatureSelector(
    val context: Context,
    val mapboxMap: MapboxMap,
    val style: Style
) : FeatureClickListener {

    /**
     * The pending feature load, which dispose and onCenterChanged cancel before anything else
     * happens.
     */
    var disposable: Disposable? = null

    /**
     * Created in init with featureType as its id, and rewritten whole on every load or refresh.
     */
    var source: GeoJsonSource
        private set

    var isDisposed = false
        private set

    /**
     * The list last written to the source; selectFeature looks new selections up here by "name".
     */
    var features = listOf<Feature>()
        private set

    private var layers = listOf<MarkerLayer>()

    /**
     * Matched to other features only by its "name" property, and the feature that carries
     * "selected" = true.
     */
    var selectedFeature: Feature? = null

    private var enabled = true

    /**
     * Reference point for onCenterChanged; it only changes when a move passes the distance limit.
     */
    var center: LatLng = mapboxMap.cameraPosition.target

    init {
        source = GeoJsonSource(featureType, FeatureCollection.fromFeatures(features))
        style.addSource(source)

        enableLayers()
        subscribeToFeatures()
    }

    /**
     * Uses the layers from the last enableLayers or disableLayers call, so it must run after the
     * layers exist.
     */
    open fun registerTypes(dict: HashMap<String, FeatureClickListener>) {
        layers.forEach {
            dict[it.layerId] = this
        }
    }

    fun enableLayers() {
        enabled = true
        layers = createLayers(mapboxMap, source)
        layers.forEach {
            it.addToStyle()
        }
    }

    fun disableLayers() {
        enabled = false
        // The list is rebuilt rather than reused because removeFromStyle finds each layer in the
        // style by its id.
        layers = createLayers(mapboxMap, source)
        layers.forEach {
            it.removeFromStyle()
        }
    }

    open fun onAttached() {}
    open fun onDataChanged() {}
    open fun onDetached() {}

    open fun subscribeToFeatures() {
        disposable = getFeatureSource().subscribeBy(
            onSuccess = {
                features = prepareFeatures(it)
                source.setGeoJson(FeatureCollection.fromFeatures(features))
            }
        )
    }

    /**
     * With "A" selected and a reloaded list that holds a feature named "A", every property of the
     * old "A", "selected" included, is copied onto the new one, which becomes selectedFeature. If
     * no name matches, a copy of the old selection is appended so it stays drawn. With nothing
     * selected, the list comes back unchanged.
     */
    protected fun prepareFeatures(nearFeatures: List<Feature>): List<Feature> {
        val name = selectedFeature?.getStringProperty("name") ?: ""
        var replacedSelection = false

        var list = nearFeatures

        list.forEach {
            if (selectedFeature != null && it.getStringProperty("name") == name) {
                selectedFeature?.properties()?.keySet()?.forEach { key ->
                    it.addProperty(key, selectedFeature?.getProperty(key))
                }
                selectedFeature = it
                replacedSelection = true
            }
        }

        if (!replacedSelection && selectedFeature != null) {
            val feature = Feature.fromGeometry(selectedFeature?.geometry(), selectedFeature?.properties())
            list = list + feature
            selectedFeature = feature
        }

        return list
    }

    /**
     * The unselected feature object is still inside features, so refreshSource redraws it with
     * "selected" = false.
     */
    open fun clearSelection() {
        if (selectedFeature == null) return
        selectedFeature?.addBooleanProperty("selected", false)
        selectedFeature = null
        refreshSource()
    }

    private fun offsetRect(
        rect: Rect,
        symbolPoint: PointF,
        view: View,
        extraOffsetY: Int,
        offsetXDp: Float,
        offsetYDp: Float
    ) {
        // The rect moves to the symbol's screen point, then by the dp offsets, then up by the
        // view's measured height so the view sits above the point. For example, at 480 dpi the
        // density is 480 / 160 = 3, so offsetXDp 10 moves it 30 px.
        rect.offset(symbolPoint.x.toInt(), symbolPoint.y.toInt())
        val metrics = context.resources.displayMetrics
        // dp offsets are scaled by the screen density
        val density = metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        rect.offset((offsetXDp * density).toInt(), (density * offsetYDp).toInt())
        rect.offset(0, -view.measuredHeight)
        rect.offset(0, extraOffsetY)
    }

    /**
     * Tells whether screenPoint falls inside the child viewId, as placed over the symbol;
     * getHitRect gives the child's rect relative to its parent, and offsetRect moves it to the
     * screen.
     */
    fun hitTest(
        completeView: View,
        viewId: Int,
        screenPoint: PointF,
        symbolScreenPoint: PointF,
        extraOffsetY: Int,
        offsetXDp: Float,
        offsetYDp: Float
    ): Boolean {
        val viewRect = Rect()
        completeView.findViewById<View>(viewId).getHitRect(viewRect)
        offsetRect(viewRect, symbolScreenPoint, completeView, extraOffsetY, offsetXDp, offsetYDp)
        return viewRect.contains(screenPoint.x.toInt(), screenPoint.y.toInt())
    }

    open fun onCameraFocused() {
    }

    open fun onFeatureMoved(feature: Feature, pointF: PointF, pointT: PointF) {

    }

    open fun onFeatureSelected(feature: Feature, spot: PointF) {

    }

    fun onCenterChanged(newCenter: LatLng) {
        // distanceTo gives metres: moves of 400 m or less keep the current features, while longer
        // ones cancel any pending load and start a new one.
        if (newCenter.distanceTo(center) > 400) {
            center = newCenter
            disposable?.dispose()
            disposable = getFeatureSource().subscribeBy(
                onSuccess = {
                    features = prepareFeatures(it)
                    source.setGeoJson(FeatureCollection.fromFeatures(features))
                }
            )
        }
    }

    override fun onFeaturesClicked(features: List<Feature>, spot: PointF) {
        // A feature already marked selected wins; otherwise the first whose "type" equals
        // featureType is taken, and if none matches, nothing happens.
        val selectedFeature = features.firstOrNull { it.getBooleanProperty("selected") }

        if (selectedFeature != null) {
            selectFeature(selectedFeature, spot)
            Timber.d("Feature Click: ${selectedFeature.getStringProperty("name")}")
            return
        }

        features.forEach {
            if (it.getStringProperty("type") == featureType) {
                selectFeature(it, spot)
                Timber.d("Feature Click: ${it.getStringProperty("name")}")
                return
            }
        }
    }

    fun selectFeature(feature: Feature, spot: PointF) {
        // Only Point features can be selected; other geometries are ignored.
        val point = feature.geometry() as? Point ?: return
        // Finds features rendered at the click spot on the two layers named by maxLayerId and
        // minLayerId; an empty result moves the camera to the point instead of calling
        // onFeatureMoved.
        val near = mapboxMap.queryRenderedFeatures(
            spot,
            maxLayerId,
            minLayerId
        )

        val currentName = selectedFeature?.getStringProperty("name")
        val clickedName = feature.getStringProperty("name")

        // For a new name, the old selection is cleared first. The match is then looked up in
        // features, so the stored object is marked, not the clicked one. If no match exists,
        // selectedFeature is left null and nothing is redrawn.
        if (clickedName != currentName) {

            if (selectedFeature != null) {
                clearSelection()
            }

            val newSelection = features.firstOrNull { it.getStringProperty("name") == clickedName }
            selectedFeature = newSelection

            if (newSelection != null) {
                if (near.isEmpty()) {
                    val cameraPositionBuilder = CameraPosition.Builder()
                    cameraPositionBuilder.target(LatLng(point.latitude(), point.longitude()))
                    cameraPositionBuilder.zoom(16.0)
                    mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()))
                    onFeatureSelected(newSelection, spot)
                } else {
                    val symbolCoords = mapboxMap.projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
                    onFeatureMoved(feature, symbolCoords, spot)
                }

                selectedFeature?.addBooleanProperty("selected", true)
                refreshSource()
            }
        } else {
            // Clicking the current selection again refocuses it: zoom 16 on the point and
            // onCameraFocused, or onFeatureMoved with its screen position.
            selectedFeature?.let {
                if (near.isEmpty()) {
                    val cameraPositionBuilder = CameraPosition.Builder()
                    cameraPositionBuilder.target(LatLng(point.latitude(), point.longitude()))
                    cameraPositionBuilder.zoom(16.0)
                    mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()))
                    onCameraFocused()
                } else {
                    val symbolCoords = mapboxMap.projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
                    onFeatureMoved(it, symbolCoords, spot)
                }
                refreshSource()
            }
        }
    }

    open fun resume() {
        isDisposed = false
    }

    /**
     * Cancels only the pending load; resume clears the flag but does not start a new load.
     */
    open fun dispose() {
        disposable?.dispose()
        disposable = null
        isDisposed = true
    }

    fun isEnabled() = enabled

    /**
     * Replaces the features and redraws them.
     */
    fun setFeatures(newFeatures: List<Feature>) {
        // Skips prepareFeatures, so the current selection is not carried into the new list.
        features = newFeatures
        refreshSource()
    }

    /**
     * New events for the reporter (a stop code or a bus id); only selectors that show events
     * override it.
     */
    open fun onEventChange(newEvents: ArrayList<Event>, reporterId: String) {}

    /**
     * Changing a Feature's properties does not update the map, so every property change here is
     * followed by this full rewrite.
     */
    fun refreshSource() {
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * These two ids are the only layers that queryRenderedFeatures searches in selectFeature.
     */
    abstract val maxLayerId: String
    abstract val minLayerId: String

    abstract fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer>
    abstract fun getFeatureSource(): Single<List<Feature>>
    /**
     * Also the source id and the "type" value that onFeaturesClicked accepts.
     */
    abstract val featureType: String
}
