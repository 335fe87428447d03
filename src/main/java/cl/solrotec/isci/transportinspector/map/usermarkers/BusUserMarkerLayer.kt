/*
 * Shows the bus-user icon for features on the shared marker source whose onBus property is true.
 * The icon is chosen per feature by the image name stored in its orientation property. No images
 * are registered here, so every name orientation can hold must already be on the style.
 */
package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusUserMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {
    override val layerId: String
        get() = "bus-user-marker"

    override fun setupStyle(style: Style) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage(Expression.get("orientation")),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconAllowOverlap(true)
        )

        // Only a literal true passes, so false or a missing onBus keeps the feature out of this
        // layer.
        symbols.setFilter(
                Expression.eq(
                        Expression.get("onBus"), Expression.literal(true)
                )
        )
    }

    companion object
}
