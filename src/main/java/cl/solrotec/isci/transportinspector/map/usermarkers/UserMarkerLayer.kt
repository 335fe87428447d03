/*
 * Shows the user's icon for features on the shared marker source that are not on a bus, the
 * opposite of the onBus filter used by the two bus layers. setupStyle registers the usuario
 * drawable under "user-image", and a feature can select it through its image property.
 */
package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class UserMarkerLayer(private val context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {
    override fun setupStyle(style: Style) {
        style.addImage("user-image", BitmapFactory.decodeResource(context.resources, R.drawable.usuario))
    }

    override fun configureLayer(symbols: SymbolLayer) {
        // The -20 vertical offset lifts the icon above the feature's point, and allowing overlap
        // keeps collisions with other symbols from hiding it.
        symbols.setProperties(
                PropertyFactory.iconImage(Expression.get("image")),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconOffset(arrayOf(0f, -20f)),
                PropertyFactory.iconAllowOverlap(true)
        )

        // A feature without an onBus property matches neither this filter nor the onBus true
        // filters, so none of these layers shows it.
        symbols.setFilter(
                Expression.eq(
                        Expression.get("onBus"), Expression.literal(false)
                )
        )
    }

    override val layerId: String
        get() = "user-marker"

    companion object
}
