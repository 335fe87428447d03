package cl.solrotec.isci.transportinspector.map.usermarkers

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusCalloutMarkerLayer(context: Context, style: c0, source: GeoJsonSource) : MarkerLayer(style, source) {
    override val layerId: String
        get() = "bus-user-callout-max"

    override fun setupStyle(style: c0) {
    }

    override fun configureLayer(symbols: SymbolLayer) {
        symbols.b(
                c.b("bus-user-max-callout-image"),
                c.b(1f),
                c.a(arrayOf(0f, -90f)),
                c.a(true)
        )

        // Drawn only when a feature has both "onBus" and "selected" set to true, so unselected
        // on-bus markers get no callout.
        symbols.b(
                a.a(
                        *arrayOf(
                                a.a(a.a("onBus"), a.a(true)),
                                a.a(a.a("selected"), a.a(true))
                        )
                )
        )
    }

    companion object
}
