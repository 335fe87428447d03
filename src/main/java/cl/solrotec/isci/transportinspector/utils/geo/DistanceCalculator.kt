package cl.solrotec.isci.transportinspector.utils.geo

import cl.solrotec.isci.transportinspector.map.LocationPoint

/**
 * Measures how far along a route shape a point lies: the length of the shape, in metres, from its
 * first point up to the point's projection on the nearest segment.
 */
class DistanceCalculator {

    var segments: List<LocationPoint> = emptyList()

    fun distanceTo(point: LocationPoint): Double {
        // With fewer than two points there is no segment, so the distance is 0.
        if (segments.size < 2) return 0.0
        var travelled = 0.0
        var best = Double.MAX_VALUE
        var result = 0.0
        for (i in 0 until segments.size - 1) {
            val start = segments[i]
            val end = segments[i + 1]
            val projected = project(start, end, point)
            val offset = point.distanceTo(projected).toDouble()
            // The strict comparison keeps the earliest segment on ties, such as a shape passing
            // the same spot twice.
            if (offset < best) {
                best = offset
                // Example: segments of 100 m and 50 m, with the point projecting 20 m into the
                // second, give 120.
                result = travelled + start.distanceTo(projected)
            }
            travelled += start.distanceTo(end)
        }
        return result
    }

    // Projection on the segment in plain lat/lon, clamped to its ends
    private fun project(start: LocationPoint, end: LocationPoint, point: LocationPoint): LocationPoint {
        val dLat = end.latitude - start.latitude
        val dLon = end.longitude - start.longitude
        val length = dLat * dLat + dLon * dLon
        // Repeated consecutive points make a zero-length segment, whose only point is its start.
        if (length == 0.0) return start
        // t is found in degrees, but every length added up is in metres from distanceTo.
        val t = (((point.latitude - start.latitude) * dLat + (point.longitude - start.longitude) * dLon) / length)
            .coerceIn(0.0, 1.0)
        return LocationPoint(start.latitude + t * dLat, start.longitude + t * dLon)
    }
}
