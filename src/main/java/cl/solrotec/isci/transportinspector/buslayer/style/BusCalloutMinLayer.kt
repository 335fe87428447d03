/*
 * Symbol layer for features whose "selected" property is false, drawing the icon named by their
 * "bus-min-callout-image" property 5 pixels right and 42 up, overlap allowed. Against the max
 * layer's true filter, a feature carrying the flag matches only one of the two. setupStyle
 * registers no images.
 */
package cl.solrotec.isci.transportinspector.buslayer.style

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class BusCalloutMinLayer(context: Context, style: Style, source: GeoJsonSource) :
	MarkerLayer(style, source) {

	override val layerId: String
		get() = "bus-callout-min"

	override fun setupStyle(style: Style) {}

	override fun configureLayer(symbols: SymbolLayer) {
		symbols.setProperties(
			PropertyFactory.iconImage(Expression.get("bus-min-callout-image")),
			PropertyFactory.iconSize(1f),
			PropertyFactory.iconOffset(arrayOf(5f, -42f)),
			PropertyFactory.iconAllowOverlap(true)
		)
		symbols.setFilter(Expression.eq(Expression.get("selected"), Expression.literal(false)))
	}

}
