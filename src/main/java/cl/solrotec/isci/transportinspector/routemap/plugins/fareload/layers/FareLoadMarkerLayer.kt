package cl.solrotec.isci.transportinspector.routemap.plugins.fareload.layers

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.routemap.plugins.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class FareLoadMarkerLayer(private val context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun getLayerId(): String {
        return "fareload-marker"
    }

    override fun setupStyle(style: Style) {
        // This image is registered only here; SelectedMarkerLayer reuses it by name, so this layer
        // must be set up first.
        style.addImage("fareload-image", BitmapFactory.decodeResource(context.resources, R.drawable.punto_bip))
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.b(
                PropertyFactory.b("fareload-image"),
                PropertyFactory.b(1f),
                PropertyFactory.a(true)
        )
        // Selected features are hidden here, so SelectedMarkerLayer draws them instead and a
        // marker is never drawn twice.
        symbols.b(
                Expression.a(Expression.a("selected"), Expression.a(false))
        )
        // Markers are hidden below zoom 15.
        symbols.b(15f)
    }

}
