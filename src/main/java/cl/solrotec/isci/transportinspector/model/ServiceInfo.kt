package cl.solrotec.isci.transportinspector.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A service the user waits for at a stop: its name as the stop's predictions carry it (route),
 * its code (routeId) and its colour.
 */
class ServiceInfo(val name: String, val code: String, val color: String) : Parcelable {

    /**
     * Reads the three strings in the order writeToParcel writes them. A null string in the parcel
     * throws here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(code)
        parcel.writeString(color)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ServiceInfo> {
        override fun createFromParcel(parcel: Parcel): ServiceInfo = ServiceInfo(parcel)
        override fun newArray(size: Int): Array<ServiceInfo?> = arrayOfNulls(size)
    }
}
