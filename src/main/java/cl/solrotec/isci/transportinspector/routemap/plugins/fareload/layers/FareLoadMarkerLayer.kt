/*
 * Draws the regular fare load point markers from the shared source, using the punto_bip drawable
 * registered as the fareload image.
 */
package cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class FareLoadMarkerLayer(private val context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override val layerId: String get() {
        return "fareload-marker"
    }

    override fun setupStyle(style: Style) {
        // This layer registers the fareload image, and SelectedMarkerLayer uses it too.
        style.addImage("fareload-image", BitmapFactory.decodeResource(context.resources, R.drawable.punto_bip))
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage("fareload-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconAllowOverlap(true)
        )
        // Shows only unselected features, so a selected point is drawn by SelectedMarkerLayer
        // instead of being drawn twice.
        symbols.setFilter(
                Expression.eq(Expression.get("selected"), Expression.literal(false))
        )
        // Below zoom 15 these markers are hidden, while SelectedMarkerLayer sets no such limit
        // here.
        symbols.setMinZoom(15f)
    }

}
