package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class UserMarkerLayer(private val context: Context, style: c0, source: GeoJsonSource) : MarkerLayer(style, source) {
    override fun setupStyle(style: c0) {
        style.a("user-image", BitmapFactory.decodeResource(context.resources, R.drawable.usuario))
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.b(
                c.b(a.a("image")),
                c.b(1f),
                c.a(arrayOf(0f, -20f)),
                c.a(true)
        )

        // Only features with "onBus" equal to false use this marker; on-bus features are left to
        // the bus layers.
        symbols.b(
                a.a(
                        a.a("onBus"), a.a(false)
                )
        )
    }

    override val layerId: String
        get() = "user-marker"

    companion object
}
