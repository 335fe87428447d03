/*
 * Draws the plain metro marker for stations that are not selected, starting at zoom 13. It also
 * registers the "metro-image" bitmap in the style. The selected-marker layer uses that same image
 * without adding it, so this layer's style setup must run first.
 */
package cl.solrotec.isci.transportinspector.metro.callout.plugin.layers

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class MetroMarkerLayer(
    private val context: Context,
    style: Style,
    source: GeoJsonSource) : MarkerLayer(style, source) {

    companion object {
        const val LAYER_ID = "metro-marker"
    }

    override val layerId = LAYER_ID

    override fun setupStyle(style: Style) {
        // Registering this bitmap under "metro-image" is what lets MetroSelectedMarkerLayer draw
        // its icon.
        style.addImage("metro-image", BitmapFactory.decodeResource(context.resources, R.drawable.icono_metro_mapa))
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage("metro-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconOffset(arrayOf(0f, -20f)),
                PropertyFactory.iconAllowOverlap(true)
        )

        // Only unselected stations are drawn here, so a station is never drawn by both marker
        // layers at once.
        symbols.setFilter(
                Expression.eq(
                        Expression.get("selected"),
                        Expression.literal(false)
                )
        )
        // Below zoom 13 these markers are hidden.
        symbols.setMinZoom(13f)
    }
}
