/*
 * Carries a leg's path as one points string plus its length, both filled by Gson.
 */
package cl.solrotec.isci.transportinspector.model

import com.google.gson.annotations.SerializedName

class LegGeometry {
    @SerializedName("points")
    var points: String = ""
        private set
    @SerializedName("length")
    private var length: Int = 0
}
