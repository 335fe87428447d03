package cl.solrotec.isci.transportinspector.model.geo

/**
 * A point of a planned trip as the map and the leg list show it. pointType is "Origin" or
 * "Destination" for the ends and the stop code for a stop on the way; code is the stop code, or
 * for the ends the searched place's label that RoutePlanner writes there. iconRes is the stop's
 * icon type, -1 or null when none is given.
 */
class Stop(val pointType: String, val name: String, val code: String, val latitude: Double, val longitude: Double, val iconRes: Int?)
