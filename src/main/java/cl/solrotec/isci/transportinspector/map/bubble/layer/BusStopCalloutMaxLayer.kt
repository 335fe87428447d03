package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopCalloutMaxLayer(context: Context, style: c0, source: GeoJsonSource) :
    MarkerLayer(style, source) {
  /**
   * Adds no images, so "busstop-callout-image" must already be in the style when this layer draws.
   */
  override fun setupStyle(style: c0) {
  }

  override fun configureLayer(symbols: SymbolLayer) {
    symbols.b(
      c.b("busstop-callout-image"),
      c.b(1f),
      c.a(arrayOf(0f, -110f)),
      c.a(true)
    )
    // Reads the "max" and "selected" properties; BusStopCalloutMinLayer uses "min" instead.
    symbols.b(
      a.a(
        arrayOf(
          a.a(a.a("max"), a.a(true)),
          a.a(a.a("selected"), a.a(true))
        )
      )
    )
  }

  override fun getLayerId(): String {
    return "busstop-callout-max"
  }

  companion object CalloutMaxHolder
}
