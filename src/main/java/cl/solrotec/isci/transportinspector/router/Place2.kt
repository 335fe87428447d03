/*
 * A named map point with an optional address, a drawable icon and coordinates, passed between
 * screens as a Parcelable and listed as a suggestion through title. The parcel constructor reads
 * the fields in the same order writeToParcel writes them: name, address, icon, latitude,
 * longitude.
 */
package cl.solrotec.isci.transportinspector.router

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import cl.solrotec.isci.transportinspector.database.SuggestionStore

class Place2(val name: String,
        val address: String?,
        @DrawableRes val iconRes: Int,
        val latitude: Double,
        val longitude: Double): Parcelable, SuggestionStore.Suggestion {

    /**
     * The first string read must be non-null or the constructor throws; only address may come back
     * null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt(),
            parcel.readDouble(),
            parcel.readDouble()
    )

    override val title: String
        get() = name

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeInt(iconRes)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR: Parcelable.Creator<Place2> {
        override fun createFromParcel(parcel: Parcel): Place2 {
            return Place2(parcel)
        }

        override fun newArray(size: Int): Array<Place2?> {
            return arrayOfNulls<Place2>(size)
        }
    }

}
