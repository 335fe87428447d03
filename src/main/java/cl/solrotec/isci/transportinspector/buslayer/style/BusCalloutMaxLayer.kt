package cl.solrotec.isci.transportinspector.buslayer.style

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Callout shown only for the selected feature, placed well above the marker.
 */
internal class BusCalloutMaxLayer(context: Context, style: Style, source: GeoJsonSource) :
	MarkerLayer(style, source) {

	override val layerId: String
		get() = "bus-callout-max"

	override fun setupStyle(style: Style) {}

	override fun configureLayer(symbols: SymbolLayer) {
		symbols.b(
			PropertyFactory.b(Expression.a("bus-max-callout-image")),
			PropertyFactory.b(1f),
			PropertyFactory.a(arrayOf(0f, -100f)),
			PropertyFactory.a(true)
		)
		// Filters the layer to features whose "selected" property is true.
		symbols.b(Expression.a(Expression.a("selected"), Expression.a(true)))
	}

}
