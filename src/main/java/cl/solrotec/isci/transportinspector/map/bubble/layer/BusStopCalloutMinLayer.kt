package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopCalloutMinLayer(context: Context, style: c0, source: GeoJsonSource) :
    MarkerLayer(style, source) {

  /**
   * Adds no images, so "busstop-min-callout-image" must already be in the style when this layer
   * draws.
   */
  override fun setupStyle(style: c0) {

  }

  override fun configureLayer(symbols: SymbolLayer) {
    // Uses offset 0, -60, where the max callout uses -110, matching the smaller bubble.
    symbols.b(
      c.b("busstop-min-callout-image"),
      c.b(1f),
      c.a(arrayOf(0f, -60f)),
      c.a(true)
    )
    // Reads the "min" and "selected" properties; BusStopCalloutMaxLayer uses "max" instead.
    symbols.b(
      a.a(
        arrayOf(
          a.a(a.a("min"), a.a(true)),
          a.a(a.a("selected"), a.a(true))
        )
      )
    )
  }

  override fun getLayerId(): String {
    return "busstop-callout-min"
  }

  companion object CalloutMinHolder
}
