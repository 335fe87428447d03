/*
 * Holds a routed trip: its legs and a total duration in seconds.
 */
package cl.solrotec.isci.transportinspector.model

import com.google.gson.annotations.SerializedName

class Itinerary {
    @SerializedName("legs")
    var legs: List<Leg> = emptyList()
        private set

    @SerializedName("duration")
    private var duration = 0

    /**
     * Chooses the unit by size and truncates: 45 gives "45 segs", 125 gives "2 min", 3725 gives "1
     * h 2 min".
     */
    fun getDurationText(): String {
        if (duration < 60) {
            return "$duration segs"
        } else if (duration / 60 < 60) {
            return "${duration / 60} min"
        } else {
            val minutes = duration / 60
            return "${minutes / 60} h ${minutes % 60} min"
        }

    }
}
