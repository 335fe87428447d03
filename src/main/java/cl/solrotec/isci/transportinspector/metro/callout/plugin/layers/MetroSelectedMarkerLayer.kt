/*
 * Draws the "metro-image" icon for the selected station, with the same size and offset as the
 * plain marker. It sets no minimum zoom, so the selected station stays visible at any zoom.
 */
package cl.solrotec.isci.transportinspector.metro.callout.plugin.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class MetroSelectedMarkerLayer(
        context: Context,
        style: Style,
        source: GeoJsonSource) : MarkerLayer(style, source) {

    companion object {
        const val LAYER_ID = "metro-selected-marker"
    }

    override val layerId = LAYER_ID

    /**
     * Left empty because MetroMarkerLayer adds "metro-image" to the style.
     */
    override fun setupStyle(style: Style) {}

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage("metro-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconOffset(arrayOf(0f, -20f)),
                PropertyFactory.iconAllowOverlap(true)
        )

        // This filter is the opposite of MetroMarkerLayer's. A selected feature is drawn here even
        // below zoom 13.
        symbols.setFilter(
            Expression.eq(
                Expression.get("selected"),
                Expression.literal(true)
            )
        )
    }
}
