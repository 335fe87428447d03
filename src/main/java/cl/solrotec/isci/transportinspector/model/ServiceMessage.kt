/*
 * ServiceMessage pairs a service with a text message, read by Gson from the fields servicio and
 * msg. It can travel between Android components as a Parcelable; its setters are private, so only
 * Gson or a parcel fill it.
 */
package cl.solrotec.isci.transportinspector.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ServiceMessage : Parcelable {
    @SerializedName("servicio")
    var service: String? = null
        private set
    @SerializedName("msg")
    var message: String? = null
        private set

    constructor() {}

    /**
     * Reads the two strings in the same order writeToParcel writes them; null values survive the
     * round trip.
     */
    constructor(parcel: Parcel) : this() {
        service = parcel.readString()
        message = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(service)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceMessage> {
        override fun createFromParcel(parcel: Parcel): ServiceMessage {
            return ServiceMessage(parcel)
        }

        override fun newArray(size: Int): Array<ServiceMessage?> {
            return arrayOfNulls(size)
        }
    }
}
