/*
 * Shows nearby fare load points on the map as a selectable feature layer and handles taps on them.
 * Points near the camera target are stored in points and turned into features that three marker
 * layers share, each layer filtering on the feature's selected flag. Selecting a feature finds its
 * Farepoint by name, renders a callout bitmap off the main thread and registers it in the style. A
 * later tap on the callout either clears the selection or opens the point's detail screen. A
 * preference decides whether the layers show; it is read on construction and again on every
 * resume.
 */
package cl.solrotec.isci.transportinspector.fareload.callout

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.database.GridShapeHelper
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers.CalloutLayer
import cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers.FareLoadMarkerLayer
import cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers.SelectedMarkerLayer
import cl.solrotec.isci.transportinspector.infoDetail.fareLoadPoint.FareLoadPointDetailActivity
import cl.solrotec.isci.transportinspector.map.FeatureSelector
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class FareLoadLayer(context: Context, mapboxMap: MapboxMap, style: Style) :
        FeatureSelector(context, mapboxMap, style) {

    interface Listener {
        fun onDismiss()
    }

    /**
     * Told on each feature selection, before the callout is built.
     */
    var listener: Listener? = null

    /**
     * Last batch loaded by getFeatureSource; onFeatureSelected searches it by name, so a feature
     * whose name is missing here selects nothing.
     */
    var points: List<Farepoint> = listOf()
    /**
     * Pending callout render, disposed when a new point is selected or the selection is cleared.
     */
    private var calloutDisposable: Disposable? = null
    private var selectedPoint: Farepoint? = null
    /**
     * View behind the current callout bitmap, used by onFeatureMoved to test where a tap lands.
     */
    private var calloutView: View? = null

    init {
        // Read the preferences for Fare Load points
        val prefs = TranSappApplication.loadDefaultPreferences()
        // A missing preference counts as true, so the points show by default.
        val showFareLoadPoints = prefs.getBoolean(context.getString(R.string.map_preference_load_fare_points), true)
        if (!showFareLoadPoints) {
            disableLayers()
        }
    }

    override fun clearSelection() {
        super.clearSelection()
        // Dropping the pending render stops a callout bitmap from being added after the selection
        // is gone.
        calloutDisposable?.dispose()
        calloutDisposable = null
    }

    override fun getFeatureSource(): Single<List<Feature>> {
        // Grids are looked up around the current camera target, so the points follow wherever the
        // map is centred when this runs.
        val center = mapboxMap.cameraPosition.target
        val gridShapeHelper = GridShapeHelper(context)

        return gridShapeHelper
                .getNearbyGrids(center.latitude, center.longitude)
                .map { points ->
                    this.points = points
                    points.map { farePoint ->
                        val jsonObject = JsonObject()
                        // The summary becomes the feature id and the name becomes a property; the
                        // name is what onFeatureSelected matches on.
                        val feature = Feature.fromGeometry(Point.fromLngLat(farePoint.longitude, farePoint.latitude), jsonObject, farePoint.summary)
                        feature.addStringProperty("name", farePoint.name)
                        // Every feature starts unselected, so at first only FareLoadMarkerLayer
                        // draws it.
                        feature.addBooleanProperty("selected", false)
                        feature.addStringProperty("type", featureType)
                        feature
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun resume() {
        super.resume()
        val prefs = TranSappApplication.loadDefaultPreferences()
        val showFareLoadPoints = prefs.getBoolean(context.getString(R.string.map_preference_load_fare_points), true)

        // Layers are toggled only when their state differs from the preference, so a settings
        // change made while away takes effect on return.
        if (!showFareLoadPoints && isEnabled()) {
            disableLayers()
        } else if (showFareLoadPoints && !isEnabled()) {
            enableLayers()
        }
    }

    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        // All three layers read the same source, and their filters on selected decide which of
        // them draws each feature.
        return listOf(
                FareLoadMarkerLayer(context, style, source),
                SelectedMarkerLayer(context, style, source),
                CalloutLayer(context, style, source)
        )
    }

    override fun onFeatureSelected(feature: Feature, spot: PointF) {
        listener?.onDismiss()
        val name = feature.getStringProperty("name")
        // The first point with that name wins; if none matches, nothing happens after the dismiss.
        val point = points.firstOrNull { it.name == name }
        point?.let {
            TranSappApplication.logDebug(AnalyticsEvents().fareLoadPointSelected())
            selectedPoint = it
            // Cancels a callout still rendering for the previous point so that it cannot overwrite
            // this one.
            calloutDisposable?.dispose()
            calloutDisposable = Single
                    .create<Bitmap> { emitter ->
                        val pair = CalloutFactory(context).createCallout(it)
                        calloutView = pair.second
                        emitter.onSuccess(pair.first)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onSuccess = { bitmap -> style.addImage("fareload-callout-image", bitmap) }
                    )
        }
    }

    override fun onFeatureMoved(feature: Feature, pointF: PointF, pointT: PointF) {
        calloutView?.let { view ->
            // A hit on the callout's top banner clears the selection; any other tap opens the point's details
            if (hitTest(view, R.id.top_banner, pointT, pointF, 0, -125f, -25f)) {
                clearSelection()
            } else {
                selectedPoint?.let { point ->
                    val intent = Intent(context, FareLoadPointDetailActivity::class.java)
                    val bundle = Bundle()
                    bundle.putParcelable("FARE_LOAD_POINT", point)
                    intent.putExtras(bundle)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Written into every feature's type property.
     */
    override val featureType: String get() {
        return "fareload-plugin"
    }

    /**
     * Same id as CalloutLayer's layerId.
     */
    override val minLayerId: String get() {
        return "fareload-callout"
    }

    override val maxLayerId: String get() {
        return ""
    }

}
