/*
 * Draws the maximized callout image over a station. Only features whose "max" and "selected"
 * properties are both true are shown. No image is registered here, so "metro-callout-image" has to
 * already be in the style.
 */
package cl.solrotec.isci.transportinspector.metro.callout.plugin.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class MetroCalloutLayer(
        context: Context,
        style: Style,
        source: GeoJsonSource) : MarkerLayer(style, source) {

    companion object {
        const val LAYER_ID = "metro-callout-max"
    }

    override val layerId = LAYER_ID

    override fun setupStyle(style: Style) {}

    override fun configureLayer(symbols: SymbolLayer) {
        // The offset of -110 lifts the image 110 units above the anchor, scaled by icon size.
        // Allowing overlap keeps collision checks from hiding it.
        symbols.setProperties(
                PropertyFactory.iconImage("metro-callout-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconOffset(arrayOf(0f, -110f)),
                PropertyFactory.iconAllowOverlap(true)
        )

        // Both conditions must hold. A selected station that is not maximized gets no callout.
        symbols.setFilter(
                Expression.all(
                        *arrayOf(
                                Expression.eq(Expression.get("max"), Expression.literal(true)),
                                Expression.eq(Expression.get("selected"), Expression.literal(true))
                        )
                )
        )
    }
}
