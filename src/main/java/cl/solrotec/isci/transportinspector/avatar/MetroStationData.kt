/*
 * A parcelable bundle of a metro stop with its express id, display name, line pairs and schedules,
 * so it can be passed between Android components. writeToParcel and the Parcel constructor must
 * handle the fields in the same order. lineData is written last, so the constructor first passes
 * an empty list and fills it in after schedules have been read. CREATOR is the hook Android uses
 * to rebuild instances.
 */
package cl.solrotec.isci.transportinspector.avatar

import android.os.Parcel
import android.os.Parcelable
import cl.solrotec.isci.transportinspector.database.room.model.MetroSchedule
import cl.solrotec.isci.transportinspector.database.room.model.Stop

data class MetroStationData(
        val station: Stop,
        val expressId: Int,
        val parsedName: String,
        var lineData: List<Pair<String, String>>,
        var schedules: List<MetroSchedule>) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(Stop::class.java.classLoader)!!,
            parcel.readInt(),
            parcel.readString()!!,
            emptyList(),
            parcel.createTypedArrayList(MetroSchedule.CREATOR)!!) {
        // Line data is written as "first:second" strings.
        lineData = ArrayList<String>().also {
            // This reads the string list written last by writeToParcel.
            parcel.readStringList(it)
        }.map {
            // For example, "L1:Red" becomes Pair("L1", "Red"). An entry with no colon makes
            // parts[1] throw.
            val parts = it.split(":")
            Pair(parts[0], parts[1])
        }

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(station, flags)
        parcel.writeInt(expressId)
        parcel.writeString(parsedName)
        parcel.writeTypedList(schedules)
        // Each pair is joined with a colon, the reverse of the split done in the constructor.
        parcel.writeStringList(lineData.map { "${it.first}:${it.second}" })
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetroStationData> {
        override fun createFromParcel(parcel: Parcel): MetroStationData {
            return MetroStationData(parcel)
        }

        override fun newArray(size: Int): Array<MetroStationData?> {
            return arrayOfNulls(size)
        }
    }
}
