/*
 * Symbol layer that draws, for features whose "selected" property is true, the icon named by their
 * "bus-max-callout-image" property at full size. The icon is lifted 100 pixels above the point and
 * may overlap other symbols. setupStyle registers no images, so that image must already be in the
 * style.
 */
package cl.solrotec.isci.transportinspector.buslayer.style

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class BusCalloutMaxLayer(context: Context, style: Style, source: GeoJsonSource) :
	MarkerLayer(style, source) {

	override val layerId: String
		get() = "bus-callout-max"

	override fun setupStyle(style: Style) {}

	override fun configureLayer(symbols: SymbolLayer) {
		symbols.setProperties(
			PropertyFactory.iconImage(Expression.get("bus-max-callout-image")),
			PropertyFactory.iconSize(1f),
			PropertyFactory.iconOffset(arrayOf(0f, -100f)),
			PropertyFactory.iconAllowOverlap(true)
		)
		symbols.setFilter(Expression.eq(Expression.get("selected"), Expression.literal(true)))
	}

}
