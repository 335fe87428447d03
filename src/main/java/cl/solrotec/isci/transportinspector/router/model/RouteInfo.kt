/*
 * Immutable holder for one route's mode, code, trip flag, order, color and polyline.
 */
package cl.solrotec.isci.transportinspector.router.model

class RouteInfo(
        val modeType: String,
        val routeCode: String,
        val roundTrip: Boolean,
        val sequence: Int,
        val routeColor: String,
        val routePolyline: String)
