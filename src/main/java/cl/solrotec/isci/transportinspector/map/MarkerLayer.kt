/*
 * Adds and removes one symbol layer that draws a GeoJSON source, and keeps layers stacked in the
 * order of LAYER_IDS. Subclasses give the layer id and set up the style and the layer's
 * properties. addToStyle runs both steps before inserting the layer.
 */
package cl.solrotec.isci.transportinspector.map

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

abstract class MarkerLayer(
    private val style: Style,
    private val source: GeoJsonSource
) {
    abstract val layerId: String

    abstract fun setupStyle(style: Style)
    abstract fun configureLayer(layer: SymbolLayer)

    fun addToStyle() {
        setupStyle(style)
        val layer = SymbolLayer(layerId, source.id)
        configureLayer(layer)

        // For example, adding "metro-marker" when "busstop-marker" is absent but "bus-marker"
        // exists puts it below "bus-marker". An id not in the list, or one with no later layer
        // present, goes on top through addLayer. Later entries are therefore drawn above earlier
        // ones.
        var addedToStyle = false
        var didContainId = false

        // Anchor the layer to the first existing layer listed after it in LAYER_IDS
        LAYER_IDS.forEach {
            if (didContainId && !addedToStyle) {
                val above = style.getLayer(it)
                if (above != null) {
                    style.addLayerBelow(layer, above.id)
                    addedToStyle = true
                }
            }
            if (layerId == it) {
                didContainId = true
            }
        }

        if (!addedToStyle) {
            style.addLayer(layer)
        }
    }

    /**
     * Does nothing when the layer is not in the style, so a second call has no effect.
     */
    fun removeFromStyle() {
        val layer = style.getLayer(layerId)
        if (layer != null) {
            style.removeLayer(layer)
        }
    }

    companion object {
        private val LAYER_IDS = listOf(
            "route-busstop-small-marker",

            "metro-underground-small-marker",
            "metro-underground-name-marker",
            "metro-underground-marker",

            "user-marker",

            "bus-user-marker",
            "fareload-marker",
            "metro-marker",
            "busstop-marker",
            "route-busstop-marker",
            "bus-marker",

            "bus-callout-min",
            "fareload-selected-marker",
            "metro-selected-marker",
            "busstop-selected-marker",
            "route-busstop-selected-marker",

            "busstop-callout-min",
            "route-busstop-callout-min",

            "bus-callout-max",
            "bus-user-callout-max",
            "fareload-callout",
            "metro-callout-max",
            "metro-underground-callout-max",
            "busstop-callout-max",
            "route-busstop-callout-max"
        )

        /**
         * Exposes the same bottom-to-top order that addToStyle uses.
         */
        fun getLayerIds() = LAYER_IDS
    }
}
