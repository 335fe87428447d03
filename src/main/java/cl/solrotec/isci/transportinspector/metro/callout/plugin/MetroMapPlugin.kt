/*
 * Runs the metro station layer in plugin mode over a single GeoJSON source. It supplies three
 * marker layers: the plain marker, the selected marker and the callout. It turns off offline use,
 * details, per-shape images and stop icons. A tap on the bus icon is logged as an analytics event
 * and then reported to the listener.
 */
package cl.solrotec.isci.transportinspector.metro.callout.plugin

import android.content.Context
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.MetroStationData
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.metro.callout.MetroStationLayer
import cl.solrotec.isci.transportinspector.metro.callout.plugin.layers.MetroCalloutLayer
import cl.solrotec.isci.transportinspector.metro.callout.plugin.layers.MetroMarkerLayer
import cl.solrotec.isci.transportinspector.metro.callout.plugin.layers.MetroSelectedMarkerLayer
import cl.solrotec.isci.transportinspector.metro.underground.StationIconFactory
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class MetroMapPlugin(
        context: Context,
        mapboxMap: MapboxMap,
        style: Style,
        private val innerController: MetroPluginListener): MetroStationLayer(context, mapboxMap, style, innerController) {

    /**
     * The event is logged first, then the listener is told the metro stations changed.
     */
    override fun onBusIconClicked() {
        TranSappApplication.logDebug(AnalyticsEvents().metroPluginEvent())
        innerController.onMetroStationsChanged()
    }

    override fun isOfflineAllowed() = false

    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        super.createLayers(mapboxMap, source)

        // All three layers share the same source and split its features by the "selected" and
        // "max" properties.
        return listOf(
                MetroMarkerLayer(context, style, source),
                MetroSelectedMarkerLayer(context, style, source),
                MetroCalloutLayer(context, style, source))
    }

    /**
     * Left empty, so this plugin registers no per-shape images in the style.
     */
    override fun addImage(shapeId: String, color: String) {}

    /**
     * Left empty, so no stop icon is built from the factory.
     */
    override fun addStopIcon(stop: MetroStationData, factory: StationIconFactory) {}

    override fun shouldShowDetails(): Boolean {
        return false
    }

    override val featureType get() = "metro-plugin"
    /**
     * The callout layer's id is used as the minimum layer id.
     */
    override val minLayerId = MetroCalloutLayer.LAYER_ID
    // The literal text "null", not a null reference
    override val maxLayerId = "null"
    /**
     * No vertical offset is applied to the callout.
     */
    override fun getCalloutOffset() = -0f

    /**
     * Adds onMetroStationsChanged to the Controller callbacks.
     */
    interface MetroPluginListener : MetroStationLayer.Controller {
        fun onMetroStationsChanged()
    }
}
