/*
 * Draws the regular stop icon for unselected features from zoom 12 upward, choosing each feature's
 * image by its own "image" property. setupStyle registers one bitmap, decoded from a drawable,
 * under "busstop-image", which only appears for features whose "image" property names it. Selected
 * features are drawn instead by the selected-marker layer, whose filter is the exact opposite of
 * this one.
 */
package cl.solrotec.isci.transportinspector.map.busstop2

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopMarkerLayer(
    private val context: Context,
    style: Style,
    source: GeoJsonSource
) : MarkerLayer(style, source) {

    companion object {
    }

    override val layerId: String
        get() = "route-busstop-marker"

    override fun setupStyle(style: Style) {
        style.addImage(
            "busstop-image",
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.iconos_paradero_mapa
            )
        )
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage(Expression.get("image")),
            PropertyFactory.iconSize(1.0f),
            PropertyFactory.iconOffset(arrayOf(0.0f, -20.0f)),
            PropertyFactory.iconAllowOverlap(true)
        )

        symbols.setFilter(
            Expression.eq(
                Expression.get("selected"),
                Expression.literal(false)
            )
        )

        // Below zoom 12 this layer is hidden; BusStopSmallMarkerLayer, whose default max zoom is
        // 12, covers the zooms below that.
        symbols.setMinZoom(
            12f
        )
    }
}
