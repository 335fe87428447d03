/*
 * Stop is a leg endpoint decoded by Gson: coordinates, name, ids and an optional code.
 */
package cl.solrotec.isci.transportinspector.model

import com.google.gson.annotations.SerializedName

class Stop {
    @SerializedName("lat")
    var lat: Double = 0.toDouble()
        private set
    @SerializedName("lon")
    var lon: Double = 0.toDouble()
        private set
    @SerializedName("name")
    var name: String = ""
        private set
    @SerializedName("resourceId")
    var resourceId: Int? = -1
        private set
    @SerializedName("stopId")
    var stopId: String = ""
        private set

    @SerializedName("stopCode")
    var stopCode: String? = ""
}
