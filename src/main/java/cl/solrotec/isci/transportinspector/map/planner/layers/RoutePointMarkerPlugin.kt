/*
 * Registers four marker bitmaps with the map style and sets up a symbol layer that picks each icon
 * by the feature's "image" property. The image names are the values RoutePlannerPlugin writes into
 * its features. The layer id is also published as ROUTE_POINT_LAYER_ID so route lines can be
 * placed below the markers.
 */
package cl.solrotec.isci.transportinspector.map.planner.layers

import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class RoutePointMarkerPlugin(private val context: Context, style: Style, source: GeoJsonSource) : MarkerLayer(style, source) {
    public override fun setupStyle(style: Style) {
        // Each name must match an "image" value written by RoutePlannerPlugin.showSteps, or that
        // marker gets no icon.
        style.addImage("busstop-image", BitmapFactory.decodeResource(context.resources, R.drawable.iconos_paradero_mapa))
        style.addImage("subwaystation-image", BitmapFactory.decodeResource(context.resources, R.drawable.icono_metro_mapa))
        style.addImage("origin-image", BitmapFactory.decodeResource(context.resources, R.drawable.circulo_inicio))
        style.addImage("destination-image", BitmapFactory.decodeResource(context.resources, R.drawable.circulo_fin))
    }

    /**
     * Icons keep their natural size, are drawn 20 pixels above their point, and stay visible even
     * when they overlap.
     */
    public override fun configureLayer(result: SymbolLayer) {
        result.setProperties(
                        PropertyFactory.iconImage(Expression.get("image")),
                        PropertyFactory.iconSize(1f),
                        PropertyFactory.iconOffset(arrayOf(0f, -20f)),
                        PropertyFactory.iconAllowOverlap(true)
                )
    }

    /**
     * Same value as ROUTE_POINT_LAYER_ID, which RouteSegmentLayer looks up.
     */
    override val layerId: String
        get() = "route-point-marker"

    companion object {
        const val ROUTE_POINT_LAYER_ID = "route-point-marker"
    }
}
