/*
 * Draws the "small-image" bitmap of each feature centred on its point, with overlap allowed. Its
 * layer id is the one RouteLayer looks for when placing route lines beneath station markers.
 */
package cl.solrotec.isci.transportinspector.metro.underground.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.layer.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class SmallMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage(Expression.get("small-image")),
            PropertyFactory.iconSize(1F),
            PropertyFactory.iconOffset(arrayOf(0F, 0F)),
            PropertyFactory.iconAllowOverlap(true)
        )
        symbols.a(12F)
    }

    override val layerId: String get() = "metro-underground-small-marker"
    override fun setupStyle(style: Style) = Unit
}
