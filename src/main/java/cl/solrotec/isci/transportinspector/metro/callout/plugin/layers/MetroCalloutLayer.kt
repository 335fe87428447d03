package cl.solrotec.isci.transportinspector.metro.callout.plugin.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Symbol layer showing the "metro-callout-image" bitmap above features flagged both max and
 * selected.
 */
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
        // The -110 offset lifts the callout well above the marker, which uses -20.
        symbols.b(
                PropertyFactory.b("metro-callout-image"),
                PropertyFactory.b(1f),
                PropertyFactory.a(arrayOf(0f, -110f)),
                PropertyFactory.a(true)
        )

        // Both conditions must hold: only a selected feature whose "max" property is true gets
        // this callout.
        symbols.b(
                Expression.a(
                        *arrayOf(
                                Expression.a(Expression.a("max"), Expression.a(true)),
                                Expression.a(Expression.a("selected"), Expression.a(true))
                        )
                )
        )
    }
}
