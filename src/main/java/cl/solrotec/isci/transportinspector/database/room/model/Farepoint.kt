/*
 * Room entity for the farepoint table, keyed by the id column, that also implements Parcelable so
 * instances can be passed between Android components. The Parcel constructor and writeToParcel
 * must handle the eight fields in the same order, with longitude before latitude, or the values
 * read back land in the wrong properties.
 */
package cl.solrotec.isci.transportinspector.database.room.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "farepoint", primaryKeys = ["id"])
data class Farepoint(@ColumnInfo(name = "id") val privateId: String,
                     val entity: String,
                     val name: String,
                     val address: String,
                     val schedule: String,
                     val longitude: Double,
                     val latitude: Double,
                     val services: String) : Parcelable {

    /**
     * Rebuilds the object in writeToParcel's order, and each !! throws NullPointerException if a
     * string slot holds null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(privateId)
        parcel.writeString(entity)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(schedule)
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
        parcel.writeString(services)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform uses this Creator to rebuild Farepoint instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Farepoint> {
        override fun createFromParcel(parcel: Parcel): Farepoint {
            return Farepoint(parcel)
        }

        override fun newArray(size: Int): Array<Farepoint?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Joins name, latitude and longitude with no separator, so name "A", latitude -33.4 and
     * longitude -70.6 give "A-33.4-70.6".
     */
    val summary: String
        get() = "$name$latitude$longitude"

    override fun toString(): String {
        return "Farepoint(privateId=$privateId, entity=$entity, name=$name, address=$address, " +
                "schedule=$schedule, longitude=$longitude, latitude=$latitude, services=$services)"
    }

}
