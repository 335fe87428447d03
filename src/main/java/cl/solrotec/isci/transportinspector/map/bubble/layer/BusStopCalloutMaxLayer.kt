/*
 * Symbol layer that draws the "busstop-callout-image" icon for features whose "max" and "selected"
 * properties are both true, with overlap allowed. setupStyle adds no image, so the icon appears
 * only if the style already holds one under that name.
 */
package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopCalloutMaxLayer(context: Context, style: Style, source: GeoJsonSource) :
    MarkerLayer(style, source) {
  override fun setupStyle(style: Style) {
  }

  override fun configureLayer(symbols: SymbolLayer) {
    symbols.setProperties(
      PropertyFactory.iconImage("busstop-callout-image"),
      PropertyFactory.iconSize(1f),
      PropertyFactory.iconOffset(arrayOf(0f, -110f)),
      PropertyFactory.iconAllowOverlap(true)
    )
    symbols.setFilter(
      Expression.all(
        *arrayOf(
          Expression.eq(Expression.get("max"), Expression.literal(true)),
          Expression.eq(Expression.get("selected"), Expression.literal(true))
        )
      )
    )
  }

  override val layerId: String get() {
    return "busstop-callout-max"
  }

  companion object CalloutMaxHolder
}
