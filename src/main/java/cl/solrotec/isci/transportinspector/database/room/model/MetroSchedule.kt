/*
 * Room entity for the metroSchedule table. For each station code, line and days value, it holds
 * the opening and closing times of the station and its ticket office, plus the first and last
 * train toward each of two destinations. It also implements Parcelable: writeToParcel writes the
 * fourteen strings and then the express Int, and the Parcel constructor reads them back in the
 * same order. Both methods must change together, or the fields read back shift into the wrong
 * properties.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A station code is unique only together with line and days, so one code can have several schedule
 * rows.
 */
@Entity(tableName = "metroSchedule", primaryKeys = ["code", "line", "days"])
data class MetroSchedule(val code: String,
                         val name: String,
                         val line: String,
                         val days: String,
                         val stationOpen: String,
                         val ticketOfficeOpen: String,
                         val ticketOfficeClose: String,
                         val stationClose: String,
                         val destination1: String,
                         val firstTrainD1: String,
                         val lastTrainD1: String,
                         val destination2: String,
                         val firstTrainD2: String,
                         val lastTrainD2: String,
                         @ColumnInfo(name = "express") val expressData: Int) : Parcelable {

    /**
     * Reads fourteen strings and then one Int in writeToParcel's order, and each !! throws
     * NullPointerException if a string slot holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(line)
        parcel.writeString(days)
        parcel.writeString(stationOpen)
        parcel.writeString(ticketOfficeOpen)
        parcel.writeString(ticketOfficeClose)
        parcel.writeString(stationClose)
        parcel.writeString(destination1)
        parcel.writeString(firstTrainD1)
        parcel.writeString(lastTrainD1)
        parcel.writeString(destination2)
        parcel.writeString(firstTrainD2)
        parcel.writeString(lastTrainD2)
        // expressData is written last as an Int, which matches the final readInt in the Parcel
        // constructor and the express column.
        parcel.writeInt(expressData)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform uses this Creator to rebuild MetroSchedule instances from a Parcel and to
     * allocate typed arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<MetroSchedule> {
        override fun createFromParcel(parcel: Parcel): MetroSchedule {
            return MetroSchedule(parcel)
        }

        override fun newArray(size: Int): Array<MetroSchedule?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "MetroSchedule(code=$code, name=$name, line=$line, days=$days, " +
                "stationOpen=$stationOpen, ticketOfficeOpen=$ticketOfficeOpen, " +
                "ticketOfficeClose=$ticketOfficeClose, stationClose=$stationClose, " +
                "destination1=$destination1, firstTrainD1=$firstTrainD1, lastTrainD1=$lastTrainD1, " +
                "destination2=$destination2, firstTrainD2=$firstTrainD2, lastTrainD2=$lastTrainD2, " +
                "expressData=$expressData)"
    }

}
