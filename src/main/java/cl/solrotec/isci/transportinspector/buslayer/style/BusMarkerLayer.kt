/*
 * Symbol layer that draws every feature in its source with the icon named by its "image" property,
 * raised 10 pixels and allowed to overlap. With no filter, selected and unselected buses both
 * appear. setupStyle registers no images.
 */
package cl.solrotec.isci.transportinspector.buslayer.style

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class BusMarkerLayer(context: Context, style: Style, source: GeoJsonSource) :
	MarkerLayer(style, source) {

	override val layerId: String
		get() = "bus-marker"

	override fun setupStyle(style: Style) {}

	override fun configureLayer(symbols: SymbolLayer) {
		symbols.setProperties(
			PropertyFactory.iconImage(Expression.get("image")),
			PropertyFactory.iconSize(1f),
			PropertyFactory.iconOffset(arrayOf(0f, -10f)),
			PropertyFactory.iconAllowOverlap(true)
		)
	}

}
