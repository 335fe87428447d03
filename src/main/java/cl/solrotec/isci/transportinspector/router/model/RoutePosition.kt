/*
 * Pairs a stop with an optional route, a timestamp and a distance.
 */
package cl.solrotec.isci.transportinspector.router.model

import cl.solrotec.isci.transportinspector.model.geo.Stop

class RoutePosition(val point: Stop, val route: RouteInfo?, val timestamp: Long, val distance: Long)
