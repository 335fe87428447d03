/*
 * Region describes a selectable zone decoded from JSON: a centre point, a bounding box from
 * lower-left and upper-right corners, an id and a name. Image and status fields keep defaults when
 * absent.
 */
package cl.solrotec.isci.transportinspector.model

import com.google.gson.annotations.SerializedName

class Region {


    @SerializedName("latitude")
    var latitude: Double = 0.toDouble()
        private set
    @SerializedName("longitude")
    var longitude: Double = 0.toDouble()
        private set

    @SerializedName("lower_left_latitude")
    var lowerLeftLatitude: Double = 0.toDouble()
        private set
    @SerializedName("lower_left_longitude")
    var lowerLeftLongitude: Double = 0.toDouble()
        private set

    @SerializedName("upper_right_latitude")
    var upperRightLatitude: Double = 0.toDouble()
        private set
    @SerializedName("upper_right_longitude")
    var upperRightLongitude: Double = 0.toDouble()
        private set
    @SerializedName("id")
    var id: String  = ""

    @SerializedName("name")
    var name : String = ""

    @SerializedName("region")
    val isRegion : String = ""


    @SerializedName("imageUrl")
    val imageUrl : String = "https://images.example/profile_images/region_default_400x400.jpg"



    @SerializedName("status")
    val status : Int = 200

    companion object Factory {

        /**
         * Sets only id and name, so coordinates stay 0.0 and imageUrl and status keep their
         * defaults.
         */
        fun create(id: String, name: String): Region {
            val region = Region();
            region.id = id
            region.name = name;
            return region
        }
    }
}
