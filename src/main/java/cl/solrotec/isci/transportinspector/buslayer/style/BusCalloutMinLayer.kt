package cl.solrotec.isci.transportinspector.buslayer.style

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Compact callout shown for features that are not selected.
 */
internal class BusCalloutMinLayer(context: Context, style: Style, source: GeoJsonSource) :
	MarkerLayer(style, source) {

	override val layerId: String
		get() = "bus-callout-min"

	override fun setupStyle(style: Style) {}

	override fun configureLayer(symbols: SymbolLayer) {
		symbols.b(
			PropertyFactory.b(Expression.a("bus-min-callout-image")),
			PropertyFactory.b(1f),
			PropertyFactory.a(arrayOf(5f, -42f)),
			PropertyFactory.a(true)
		)
		// Filters the layer to features whose "selected" property is false; together with the max
		// layer, each feature shows exactly one callout.
		symbols.b(Expression.a(Expression.a("selected"), Expression.a(false)))
	}

}
