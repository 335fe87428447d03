/*
 * Draws each station's name bitmap, taken from the feature's "name-image" property, under its
 * point. The image is anchored by its top edge 16 pixels lower. Overlap is disallowed, so the map
 * drops labels that collide with other symbols.
 */
package cl.solrotec.isci.transportinspector.metro.underground.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.layer.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class NameLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage(Expression.get("name-image")),
            PropertyFactory.iconSize(1F),
            PropertyFactory.iconAnchor("top"),
            PropertyFactory.iconOffset(arrayOf(0F, 16F)),
            PropertyFactory.iconAllowOverlap(false)
        )
        symbols.b(13F)
    }

    override val layerId: String get() = "metro-underground-name-marker"
    override fun setupStyle(style: Style) = Unit
}
