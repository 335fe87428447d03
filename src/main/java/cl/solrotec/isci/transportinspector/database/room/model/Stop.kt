/*
 * Stop is a Room row keyed by code that can also be passed between Android components as a
 * Parcelable, serialized to JSON, and shown as a search result. Its mode decides how it is named:
 * with mode 1 the name is shown, otherwise the code. displayName carries that choice into both the
 * JSON id and the search title. Distances are measured from the stored coordinates with
 * Location.distanceBetween.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.ContextCompat
import androidx.room.Entity
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.avatar.JsonProvider
import cl.solrotec.isci.transportinspector.search.SearchResult
import cl.solrotec.isci.transportinspector.search.SearchSelectionListener
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "stop", primaryKeys = ["code"])
class Stop(
    val code: String,
    val name: String,
    val mode: Int,
    val latitude: Double,
    val longitude: Double,
    val services: List<String>,
    val resourceId: Int
) : Parcelable, JsonProvider, SearchResult {

    /**
     * Nests the stop under the key bus_stop, e.g.
     * {"bus_stop":{"id":…,"latitude":…,"longitude":…}}, and the id is displayName, so for mode 1
     * it is the name rather than the code.
     */
    override fun toJson(): JSONObject {
        val stop = JSONObject()
        val result = JSONObject()
        try {
            stop.put("id", displayName)
            stop.put("latitude", latitude)
            stop.put("longitude", longitude)
            result.put("bus_stop", stop)
        } catch (ex: JSONException) {
            // A JSONException is only logged, so the caller can receive a partly filled or empty
            // object instead of an error.
            ex.printStackTrace()
        }
        return result
    }

    override fun getIcon(): Drawable {
        // The icon depends on both mode and resourceId, and the !! throws if no drawable is
        // returned for the resolved resource.
        return ContextCompat.getDrawable(TranSappApplication.getAppContext(), BusIcons.getBusStopIcon(mode, resourceId))!!
    }

    override val title: String
        get() {
            return displayName
        }

    /**
     * Complements title: with mode 1 the title already shows the name, so the subtitle is empty;
     * otherwise the title is the code and the name appears here.
     */
    override fun getSubtitle(): String {
        return if (mode == 1) "" else name
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other would assign values to the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.createStringArrayList()!!,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeInt(mode)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        // Paired with createStringArrayList in the parcel constructor.
        parcel.writeStringList(services)
        parcel.writeInt(resourceId)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun distanceTo(loc: Location): Float {
        return distanceTo(loc.latitude, loc.longitude)
    }

    /**
     * Location.distanceBetween stores the distance in meters in results[0]; the array has room for
     * the two bearings it may also write.
     */
    fun distanceTo(lat: Double, lon: Double): Float {
        val results = FloatArray(3)
        Location.distanceBetween(lat, lon, latitude, longitude, results)
        return results[0]
    }

    override fun onSelected(listener: SearchSelectionListener?) {
        listener?.onStopSelected(this)
    }

    /**
     * Mode 1 stops are identified by name and all others by code; toJson and title both rely on
     * this.
     */
    val displayName: String
        get() = if (mode == 1) name else code

    /**
     * Two stops are equal when their codes match, whatever their other fields hold; for non-Stop
     * objects this falls back to identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Stop) {
            return other.code == this.code
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + mode
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + services.hashCode()
        result = 31 * result + resourceId
        return result
    }

    override fun toString(): String {
        return "Stop(code=$code, name=$name, mode=$mode, latitude=$latitude, longitude=$longitude, services=$services, resourceId=$resourceId)"
    }


    /**
     * The companion is named CREATOR so the platform finds it as the Parcelable creator; newArray
     * returns null slots for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<Stop> {
        override fun createFromParcel(parcel: Parcel): Stop {
            return Stop(parcel)
        }

        override fun newArray(size: Int): Array<Stop?> {
            return arrayOfNulls(size)
        }
    }
}
