/*
 * Draws selected bus stops with the same per-feature "image" icon, size and -20 offset as the
 * unselected marker layer, so a stop does not shift when it is selected. It registers no images
 * and sets no min zoom.
 */
package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopSelectedMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun setupStyle(style: Style) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage(Expression.get("image")),
            PropertyFactory.iconSize(1f),
            PropertyFactory.iconOffset(arrayOf(0f, -20f)),
            PropertyFactory.iconAllowOverlap(true)
        )
        // Only features with "selected" set to true are drawn, the opposite of the unselected
        // marker layer's filter.
        symbols.setFilter(Expression.eq(Expression.get("selected"), Expression.literal(true)))
    }

    override val layerId: String get() {
        return "busstop-selected-marker"
    }

    companion object SelectedMarkerHolder {}
}
