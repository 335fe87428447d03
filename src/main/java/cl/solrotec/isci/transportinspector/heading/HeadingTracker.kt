package cl.solrotec.isci.transportinspector.heading

import android.location.Location
import cl.solrotec.isci.transportinspector.routemap.geo.GeoUtils
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import timber.log.Timber

/**
 * Reports Left or Right from the compass bearing between fixes at least 50 m apart, offset by the
 * map camera bearing; before any such move it reports the direction it was given.
 */
class HeadingTracker(
    private val mapboxMap: MapboxMap,
    originPoint: Point,
    previousOrientation: TurnDirection
) {

    /**
     * Last position where a relevant movement was tracked.
     */
    private var lastPoint: LatLng? = originPoint.let { LatLng(it.latitude(), it.longitude()) }

    /**
     * Last direction this tracker has seen
     */
    private var orientation: TurnDirection = previousOrientation

    private fun toLatLng(location: Location) = LatLng(location.latitude, location.longitude)

    /**
     * Checks for the current tracked movement against the last one, if relevant computes the turning angle
     *
     * @return The turning direction the user has taken
     */
    fun update(newPoint: LatLng): TurnDirection {
        // Local copy so the nullable property is smart-cast to non-null for the rest of the block.
        val lastPoint = lastPoint
        if (lastPoint != null) {

            // Ignore if tracked movement is not relevant
            if (GeoUtils.haversineMeters(lastPoint, newPoint) < 50) {
                // Keeps lastPoint unchanged, so slow drift builds up until the 50 m mark is
                // crossed.
                return orientation
            }

            // Compute heading change from last position
            val heading =
                GeoUtils.bearingDegrees(
                    lastPoint.latitude,
                    lastPoint.longitude,
                    newPoint.latitude,
                    newPoint.longitude
                )

            // Heading relative to the current camera bearing
            val relativeHeading = heading - mapboxMap.cameraPosition.bearing

            Timber.d("$heading, ${lastPoint.latitude}, ${lastPoint.longitude} | ${newPoint.latitude}, ${newPoint.longitude}")

            // Values 0 to 179 map to Right and the rest to Left; e.g. heading 90 minus camera 300
            // gives -210, normalized to 150, Right.
            orientation = if (((relativeHeading % 360) + 360) % 360 < 180) {
                TurnDirection.Right
            } else {
                TurnDirection.Left
            }

            // Moved only after a counted move, so the next distance is measured from here.
            this.lastPoint = newPoint
        }
        return orientation
    }

    /**
     * Checks for the current tracked movement against the last one, if relevant computes the turning angle
     *
     * @return The turning direction the user has taken
     */
    fun update(newPoint: Location) = update(toLatLng(newPoint))

    enum class TurnDirection {
        Left, Right,
    }

}
