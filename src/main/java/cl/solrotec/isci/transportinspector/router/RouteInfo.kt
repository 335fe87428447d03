package cl.solrotec.isci.transportinspector.router

import android.location.Location
import cl.solrotec.isci.transportinspector.utils.PolylineDecoder

/**
 * The line of one leg on the map: its points, decoded from the encoded polyline, and its colour
 * ("#rrggbb").
 */
class RouteInfo(polyline: String, val color: String) {
    /**
     * Decoded once, when this object is built, on whichever thread builds it.
     */
    val points: List<Location> = PolylineDecoder.decode(polyline)
}
