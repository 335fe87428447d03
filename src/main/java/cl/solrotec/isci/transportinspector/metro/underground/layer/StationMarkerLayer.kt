/*
 * Draws each feature's "image" bitmap, the full line marker, shifted 4 pixels right and 2 up from
 * its point. Overlap is allowed, so these markers never hide one another.
 */
package cl.solrotec.isci.transportinspector.metro.underground.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.layer.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class StationMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override val layerId: String get() = "metro-underground-marker"

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage(Expression.get("image")),
            PropertyFactory.iconSize(1F),
            PropertyFactory.iconOffset(arrayOf(4F, -2F)),
            PropertyFactory.iconAllowOverlap(true)
        )
        symbols.b(12F)
    }

    override fun setupStyle(style: Style) = Unit
}
