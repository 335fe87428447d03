/*
 * Shows the callout image for the selected station. The layer draws "metro-callout-image" 80
 * pixels above the point, with overlap allowed so it is never hidden by collisions.
 */
package cl.solrotec.isci.transportinspector.metro.underground.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.layer.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class CalloutLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage("metro-callout-image"),
            PropertyFactory.iconSize(1F),
            PropertyFactory.iconOffset(arrayOf(0F, -80F)),
            PropertyFactory.iconAllowOverlap(true)
        )
        // Both properties must equal boolean true. A feature that lacks either one fails the
        // comparison and draws nothing.
        symbols.setFilter(
            Expression.all(
                Expression.eq(
                    Expression.get("max"),
                    Expression.literal(true)
                ), Expression.eq(
                    Expression.get("selected"), Expression.literal(true)
                )
            )
        )
    }

    override val layerId: String get() = "metro-underground-callout-max"
    override fun setupStyle(style: Style) = Unit
}
