package cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers

import android.content.Context
import cl.solrotec.isci.transportinspector.routemap.plugins.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class SelectedMarkerLayer(context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun getLayerId(): String {
        return "fareload-selected-marker"
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.b(
                PropertyFactory.b("fareload-image"),
                PropertyFactory.b(1f),
                PropertyFactory.a(true)
        )
        // This is the opposite filter to FareLoadMarkerLayer, so each feature is drawn by exactly
        // one of the two marker layers.
        symbols.b(
                Expression.a(Expression.a("selected"), Expression.a(true))
        )
    }

    /**
     * Nothing is added here because "fareload-image" is registered by FareLoadMarkerLayer.
     */
    override fun setupStyle(style: Style) {}

}
