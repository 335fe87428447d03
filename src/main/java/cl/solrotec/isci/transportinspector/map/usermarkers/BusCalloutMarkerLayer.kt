/*
 * Shows a callout image above a feature on the shared marker source only while that feature is
 * both on a bus and selected, by overriding MarkerLayer's layer id, style setup and layer
 * configuration. setupStyle registers no image, so "bus-user-max-callout-image" has to be on the
 * style already for the icon to appear.
 */
package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusCalloutMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {
    override val layerId: String
        get() = "bus-user-callout-max"

    override fun setupStyle(style: Style) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage("bus-user-max-callout-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconOffset(arrayOf(0f, -90f)),
                PropertyFactory.iconAllowOverlap(true)
        )

        // Both equality tests must hold, so a feature whose onBus or selected property is missing
        // or false is filtered out.
        symbols.setFilter(
                Expression.all(
                        *arrayOf(
                                Expression.eq(Expression.get("onBus"), Expression.literal(true)),
                                Expression.eq(Expression.get("selected"), Expression.literal(true))
                        )
                )
        )
    }

    companion object
}
