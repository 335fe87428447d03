/*
 * Draws bus stops that are not selected, using the image name stored in each feature's "image"
 * property. setupStyle decodes two drawables and registers them as "busstop-image-3-0" and
 * "busstop-image-3-1", so features can name either. The layer is hidden below its min zoom.
 */
package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopMarkerLayer(private val context: Context, style: Style, source:
  GeoJsonSource) : MarkerLayer(style, source) {
  /**
   * Defaults to 15 when built with the three-argument constructor; the four-argument one
   * overwrites it before any layer setup runs.
   */
  private var zoom: Float = 15f

  constructor(
    context: Context,
    style: Style,
    source: GeoJsonSource,
    zoom: Float
  ) : this(context, style, source) {
    this.zoom = zoom
  }

  override fun setupStyle(style: Style) {
    // These names must match the values features carry in "image", or the symbol draws no icon.
    val bm: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.iconos_paradero_mapa)
    style.addImage("busstop-image-3-0", bm)
    val marker = BitmapFactory.decodeResource(context.resources, R.drawable.paradero_lareina)
    style.addImage("busstop-image-3-1", marker)
  }

  override fun configureLayer(symbols: SymbolLayer) {
    val stopIcon = PropertyFactory.iconImage(Expression.get("image"))
    symbols.setProperties(
        stopIcon,
        PropertyFactory.iconSize(1f),
        PropertyFactory.iconOffset(arrayOf(0f, -20f)),
        PropertyFactory.iconAllowOverlap(true)
    )
    // This filter, selected == false, is the complement of the selected-marker layer's, so a stop
    // is drawn by at most one of the two.
    symbols.setFilter(Expression.eq(Expression.get("selected"), Expression.literal(false)))
    symbols.setMinZoom(zoom)
  }

  override val layerId: String get() {
    return "busstop-marker"
  }

  companion object MarkerHolder
}
