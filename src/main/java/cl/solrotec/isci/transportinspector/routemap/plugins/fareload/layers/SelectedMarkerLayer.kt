/*
 * Draws the marker of the selected fare load point with the same icon as the unselected markers.
 * It filters the shared source to features whose selected property is true.
 */
package cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class SelectedMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override val layerId: String get() {
        return "fareload-selected-marker"
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage("fareload-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconAllowOverlap(true)
        )
        symbols.setFilter(
                Expression.eq(Expression.get("selected"), Expression.literal(true))
        )
    }

    /**
     * No image is added here; the layer relies on the fareload image that FareLoadMarkerLayer
     * registers.
     */
    override fun setupStyle(style: Style) {}

}
