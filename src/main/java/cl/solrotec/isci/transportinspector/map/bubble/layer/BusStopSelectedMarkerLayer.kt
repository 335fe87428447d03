package cl.solrotec.isci.transportinspector.map.bubble.layer

import android.content.Context
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.c0
import com.mapbox.mapboxsdk.r.a.a
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.c
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class BusStopSelectedMarkerLayer(context: Context, style: c0, source: GeoJsonSource) : MarkerLayer(style, source) {

    override fun setupStyle(style: c0) {
    }

    /**
     * Uses the same "image" property and 0, -20 offset as BusStopMarkerLayer, so a stop keeps its
     * icon and position when it changes layer.
     */
    override fun configureLayer(symbols: SymbolLayer) {
        symbols.b(
            c.b(a.a("image")),
            c.b(1f),
            c.a(arrayOf(0f, -20f)),
            c.a(true)
        )
        // Reads "selected" with true; BusStopMarkerLayer uses the same property with false.
        symbols.b(a.a(a.a("selected"), a.a(true)))
    }

    override fun getLayerId(): String {
        return "busstop-selected-marker"
    }

    companion object SelectedMarkerHolder {}
}
