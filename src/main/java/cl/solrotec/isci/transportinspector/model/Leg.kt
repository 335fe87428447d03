/*
 * Leg is one step of an Itinerary as Gson decodes it: time span, shape, endpoint stops, travel
 * mode and route.
 */
package cl.solrotec.isci.transportinspector.model

import com.google.gson.annotations.SerializedName

class Leg {
    @SerializedName("duration")
    var duration: Int = 0
        private set
    @SerializedName("startTime")
    val startTime: Long = 0

    @SerializedName("endTime")
    val endTime: Long = 0

    @SerializedName("realTime")
    val realTime: Boolean = false

    @SerializedName("legGeometry")
    var legGeometry: LegGeometry? = null
        private set

    @SerializedName("from")
    var from: Stop? = null
        private set
    @SerializedName("to")
    var to: Stop? = null
        private set
    /**
     * Walking is assumed when the JSON omits a mode.
     */
    @SerializedName("mode")
    var mode: String = "WALK"

    @SerializedName("route")
    var route: String = ""

    /**
     * Colour defaults are six hex digits without a leading '#', used when the JSON omits them.
     */
    @SerializedName("routeColor")
    var routeColor: String = "898a8d"

    @SerializedName("routeTextColor")
    var routeTextColor: String = "ffffff"

}
