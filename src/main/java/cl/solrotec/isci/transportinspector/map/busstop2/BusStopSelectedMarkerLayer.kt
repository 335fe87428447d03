/*
 * Draws the stop icon for features whose "selected" property is true, using the same per-feature
 * "image" lookup, size and -20 offset as the unselected marker layer, so a stop keeps its place
 * when it switches layers. Unlike that layer it sets no min zoom and registers no images.
 */
package cl.solrotec.isci.transportinspector.map.busstop2

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopSelectedMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    companion object {
    }

    override val layerId: String
        get() = "route-busstop-selected-marker"

    override fun setupStyle(style: Style) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
            PropertyFactory.iconImage(Expression.get("image")),
            PropertyFactory.iconSize(1.0f),
            PropertyFactory.iconOffset(arrayOf(0.0f, -20.0f)),
            PropertyFactory.iconAllowOverlap(true)
        )

        // Features lacking a "selected" property match neither this filter nor the unselected one.
        symbols.setFilter(
            Expression.eq(
                Expression.get("selected"),
                Expression.literal(true)
            )
        )
    }
}
