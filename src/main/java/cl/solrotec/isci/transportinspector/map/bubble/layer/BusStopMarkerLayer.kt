package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopMarkerLayer(private val context: Context, style: c0, source:
  GeoJsonSource) : MarkerLayer(style, source) {
  private var zoom: Float = 15f

  constructor(
    context: Context,
    style: c0,
    source: GeoJsonSource,
    zoom: Float
  ) : this(context, style, source) {
    this.zoom = zoom
  }

  /**
   * Registers both stop images under fixed names; the per-feature "image" property must hold one
   * of these names to be drawn.
   */
  override fun setupStyle(style: c0) {
    val bm: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.iconos_paradero_mapa)
    style.a("busstop-image-3-0", bm)
    val marker = BitmapFactory.decodeResource(context.resources, R.drawable.paradero_lareina)
    style.a("busstop-image-3-1", marker)
  }

  override fun configureLayer(symbols: SymbolLayer) {
    // The icon comes from each feature's "image" property rather than from a single fixed image.
    val stopIcon = c.b(a.a("image"))
    symbols.b(
        stopIcon,
        c.b(1f),
        c.a(arrayOf(0f, -20f)),
        c.a(true)
    )
    // This layer reads the "selected" feature property; BusStopSelectedMarkerLayer uses the same
    // property with true, so the two layers can split the stops between them.
    symbols.b(a.a(a.a("selected"), a.a(false)))
    symbols.b(zoom)
  }

  /**
   * The id must differ from the other bus stop layers, because each layer is registered under its
   * own id.
   */
  override fun getLayerId(): String {
    return "busstop-marker"
  }

  companion object MarkerHolder
}
