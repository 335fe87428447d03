package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusUserMarkerLayer(context: Context, style: c0, source: GeoJsonSource) : MarkerLayer(style, source) {
    override val layerId: String
        get() = "bus-user-marker"

    override fun setupStyle(style: c0) {
    }

    /**
     * The icon name is read from each feature's "orientation" property.
     */
    override fun configureLayer(symbols: SymbolLayer) {
        symbols.b(
                c.b(a.a("orientation")),
                c.b(1f),
                c.a(true)
        )

        // Only features whose "onBus" property equals true are drawn, so this marker and the one
        // in UserMarkerLayer are never shown for the same feature.
        symbols.b(
                a.a(
                        a.a("onBus"), a.a(true)
                )
        )
    }

    companion object
}
