/*
 * Adapts MetroStationLayer to the underground map. Fixed property overrides give the base class
 * its layer id, callout offset and flags. addStationIcons fills the inherited icons map with three
 * bitmaps per station. createLayers supplies the four symbol layers that read the base class's
 * GeoJSON source. addFeature draws one route line per shape. A click on the bus icon hands the
 * selected station to the InnerController and then resets the selection.
 */
package cl.solrotec.isci.transportinspector.metro.underground

import android.content.Context
import cl.solrotec.isci.transportinspector.avatar.MetroStationData
import cl.solrotec.isci.transportinspector.map.layer.MarkerLayer
import cl.solrotec.isci.transportinspector.metro.callout.MetroStationLayer
import cl.solrotec.isci.transportinspector.metro.underground.layer.CalloutLayer
import cl.solrotec.isci.transportinspector.metro.underground.layer.NameLayer
import cl.solrotec.isci.transportinspector.metro.underground.layer.RouteLayer
import cl.solrotec.isci.transportinspector.metro.underground.layer.SmallMarkerLayer
import cl.solrotec.isci.transportinspector.metro.underground.layer.StationMarkerLayer
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlin.h.h_2

class UndergroundController(
    context: Context,
    mapboxMap: MapboxMap,
    style: Style,
    private val innerController: InnerController
) : MetroStationLayer(context, mapboxMap, style, innerController) {

    /**
     * Same id as CalloutLayer's layerId.
     */
    override val minLayerId: String get() = "metro-underground-callout-max"

    override val calloutLayerId: String get() = "null"

    override val shouldShowDetails: Boolean get() = true

    override val calloutOffset: Float get() = 30F

    override val isOfflineAllowed: Boolean get() = true

    override val featureType: String get() = "metro-underground-plugin"

    override fun onBusIconClicked() {
        // Forwards only when there is a selected stop and stopMarkers has an entry for its code.
        // reset runs in every case.
        selectedStop?.also { stopMarkers[it.code]?.also { station -> innerController.onStationSelected(station) } }
        reset()
    }

    override fun addStationIcons(data: MetroStationData, builder: StationIconFactory) {
        // The key joins a value derived from lineData, the expressId and the alert count, or 0
        // when the code has no entry. For expressId 2 with 3 alerts it ends in "-2-3". Stations
        // with equal parts share one entry, and the last one written wins.
        icons["${h_2.e(data.lineData).d()}-${data.expressId}-${alerts[data.station.code]?.size ?: 0}"] =
            builder.createLineIcon(data, alerts)

        icons["${h_2.e(data.lineData).d()}-small"] = builder.createSmallIcon(data)
        // Name bitmaps are keyed by station code alone, one per station.
        icons[data.station.code] = builder.createNameIcon(data)
    }

    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        // The base implementation still runs, but its returned list is ignored in favour of these
        // four layers.
        super.createLayers(mapboxMap, source)
        return listOf(
            StationMarkerLayer(context, style, source),
            CalloutLayer(context, style, source),
            NameLayer(context, style, source),
            SmallMarkerLayer(context, style, source)
        )
    }

    override fun addFeature(shapeId: String, color: String) {
        // Each call builds a fresh RouteLayer and adds it immediately, before its data loads.
        val routeLayer = RouteLayer(context, style, shapeId)
        routeLayer.addLayer()
        routeLayer.loadRoute(shapeId, color)
    }

    interface InnerController : MetroStationLayer.Controller {
        fun onStationSelected(station: MetroStationData)
    }
}
