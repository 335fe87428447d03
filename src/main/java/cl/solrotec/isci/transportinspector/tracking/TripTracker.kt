/*
 * Follows a rider along an ordered list of stops towards a target stop, turning each location fix
 * into the index of the nearest stop. It reports how many stops remain and how far away the target
 * is. start() must be called before onLocationUpdate() does anything, and reset() or a later
 * start() clears all progress. Stops after the destination are never matched, and progress is
 * reported only while the remaining count does not grow.
 */
package cl.solrotec.isci.transportinspector.tracking

import android.location.Location
import android.util.Log
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.map.LocationPoint

class TripTracker() {


    private var targetStop: Stop? = null
    private var route: List<Stop> = listOf()

    private var currentIndex: Int = -1
    private var lastRemaining: Int = -1
    /**
     * Null when the target is not on the route, which keeps onLocationUpdate() from doing any
     * work.
     */
    private var destinationIndex: Int? = null
    private var listener: ProgressListener? = null
    private var active = false


    fun start(
        targetStop: Stop,
        route: List<Stop>,
        listener: ProgressListener
    ) {
        // A new destination starts counting afresh, even when it lies further than the last one.
        reset()
        active = true
        this.listener = listener
        // The target is matched by code; a stop not on the route leaves the index null, so nothing
        // is tracked.
        destinationIndex = indexOfStation(route, targetStop.code)
        this.route = route
        this.targetStop = targetStop

    }

    fun reset() {
        active = false
        lastRemaining = -1
        destinationIndex = null
        currentIndex = -1
        targetStop = null
        route = listOf()
    }


    fun onLocationUpdate(
        location: Location,
    ) {
        if (!active) return

        if(currentIndex == route.size) return

        // Runs only while the current stop lies before the destination; a null destination
        // compares as -1, which no index is below.
        if(currentIndex < (destinationIndex ?: -1) ) {

            // The first fix snaps to the nearest allowed stop at any distance; later fixes move
            // only when within 50 m of a stop.
            if (currentIndex == -1) {
                currentIndex = findNearestStop(route, location)
            } else {
                currentIndex = findNearestStopOrNone(route, location)
            }

            val targetStopVal = targetStop
            val destinationIdx = destinationIndex
            if (targetStopVal === null || destinationIdx === null) return

            // For example, destination 5 and current stop 2 leave 3 stops to go.
            val remaining = destinationIdx - currentIndex


            // A fix that maps to an earlier stop raises the count, for instance from 3 to 4, and
            // sends no progress, so the rider never appears to move back.
            if (remaining <= lastRemaining || lastRemaining == -1) {

                Log.d(
                    "TripStationController",
                    "currentIndex : $currentIndex, station: ${route[currentIndex].code}"
                )
                Log.d(
                    "TripStationController",
                    "destinationIndex : $destinationIdx, station: ${route[destinationIdx].code}\""
                )
                Log.d(
                    "TripStationController",
                    "to go : $remaining"
                )


                // Distance to the destination stop
                var metersToNext = 0f
                // Measured straight to the destination stop, not to the next stop on the route,
                // and left at zero once the destination is reached.
                if (remaining != 0) {
                    metersToNext = metersToNext + location.distanceTo(
                        LocationPoint(
                            route[destinationIdx].latitude,
                            route[destinationIdx].longitude
                        )
                    )
                }

                // Once arrival, a remaining count of 0, has been reported, nothing more is sent.
                if (lastRemaining != 0) {
                    lastRemaining = remaining

                    listener?.onProgress(
                        remaining = remaining,
                        targetStop = targetStopVal,
                        metersToNext = metersToNext
                    )
                }
            }
        }

    }

    private fun findNearestStopOrNone(
        stops: List<Stop>,
        loc: Location
    ): Int {

        var bestIdx = 0
        var bestDist = Float.MAX_VALUE

        stops.forEachIndexed { idx, stop ->

            val stopLoc = LocationPoint(stop.latitude, stop.longitude)
            val d = loc.distanceTo(stopLoc)

            if(d < bestDist){
                val destinationIndexVal = destinationIndex ?: 0
                // Stops beyond the destination are skipped; with no destination, only index 0
                // qualifies.
                if(destinationIndexVal >= idx) {
                    bestDist = d
                    bestIdx = idx
                }
            }
        }

        // distanceTo gives metres, so a fix farther than 50 m from every allowed stop keeps the
        // current index.
        if (bestDist < 50) {
            return bestIdx
        }

        return currentIndex

    }


    private fun findNearestStop(
        stops: List<Stop>,
        loc: Location
    ): Int {

        var bestIdx = 0
        var bestDist = Float.MAX_VALUE

        stops.forEachIndexed { idx, stop ->

            val stopLoc = LocationPoint(stop.latitude, stop.longitude)
            val d = loc.distanceTo(stopLoc)


            if(d < bestDist){

                val destinationIndexVal = destinationIndex ?: 0
                if(destinationIndexVal >= idx) {
                    bestDist = d
                    bestIdx = idx
                }
            }
        }

        return bestIdx
    }

    /**
     * Matches codes ignoring case and returns the first match, mapping indexOfFirst's -1 to null.
     */
    private fun indexOfStation(route: List<Stop>, target: String): Int? {
        return route
            .indexOfFirst {
                it.code.equals(target, ignoreCase = true)
            }
            .takeIf { it != -1 }
    }

    interface ProgressListener {
        fun onProgress(
            remaining: Int,
            targetStop: Stop,
            metersToNext: Float
        )

    }
}
