/*
 * Draws the callout bitmap above the selected fare load point. It shows only features whose
 * selected property is true and uses the image that FareLoadLayer registers under the callout
 * image name. The icon is shifted up by an offset of 80 and may overlap other symbols.
 */
package cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class CalloutLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override val layerId: String get() {
        return "fareload-callout"
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.setProperties(
                PropertyFactory.iconImage("fareload-callout-image"),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconOffset(arrayOf(0f, -80f)),
                PropertyFactory.iconAllowOverlap(true))
        symbols.setFilter(
                Expression.eq(Expression.get("selected"), Expression.literal(true))
        )
    }

    /**
     * Adds no image itself, since FareLoadLayer registers the callout bitmap after a selection.
     */
    override fun setupStyle(style: Style) {}

}
