/*
 * Defines a symbol layer that draws the fixed "busstop-route-callout-image" icon well above a
 * stop, only for features whose "max" and "selected" properties are both true. setupStyle
 * registers no images, so that image must already be in the style under that name. It pairs with
 * the "min" callout layer, which differs only in image, layer id and a smaller lift.
 */
package cl.solrotec.isci.transportinspector.map.busstop2

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Callout image raised 110 dp above the point, shown only for selected features flagged "max".
 */
class BusStopCalloutMaxLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    companion object {
    }

    override val layerId: String
        get() = "route-busstop-callout-max"

    override fun setupStyle(style: Style) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage("busstop-route-callout-image"),
            PropertyFactory.iconSize(1.0f),
            PropertyFactory.iconOffset(arrayOf(0.0f, -110.0f)),
            PropertyFactory.iconAllowOverlap(true)
        )

        // A feature missing either property fails its eq test and is hidden, so only features that
        // set both flags to true get this callout.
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
