package cl.solrotec.isci.transportinspector.map.busstop2

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Small stop icon centred on the point with no offset, drawn up to zoom 12 unless given another.
 */
class BusStopSmallMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    companion object {
    }

    private var iconSize = 12f

    /**
     * Overrides the default zoom of 12, e.g. 14 for route stops.
     */
    constructor(context: Context, style: Style, source: GeoJsonSource, iconSize: Float): this(context, style, source) {
        this.iconSize = iconSize
    }

    override val layerId: String
        get() = "route-busstop-small-marker"

    override fun setupStyle(style: Style) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage("stop-small-image"),
            PropertyFactory.iconSize(1.0f),
            PropertyFactory.iconOffset(arrayOf(0.0f, 0.0f)),
            PropertyFactory.iconAllowOverlap(true)
        )

        symbols.setMaxZoom(iconSize)
    }
}
