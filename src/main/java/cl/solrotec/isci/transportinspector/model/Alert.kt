/*
 * Carries one alert between Android components as a Parcelable. The secondary constructor reads
 * the five fields in the same order that writeToParcel writes them, and CREATOR rebuilds an Alert
 * from that parcel.
 */
package cl.solrotec.isci.transportinspector.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A notice published for a stop or a metro line; externalId is the key the server takes the
 * user's answer under.
 */
class Alert : Parcelable {
    /**
     * The setters are private, so outside this class the fields are filled only from a parcel. The
     * no-argument constructor leaves id at 0 and every string null.
     */
    var id: Int = 0
        private set
    var externalId: String? = null
        private set
    var name: String? = null
        private set
    var message: String? = null
        private set
    var imageUrl: String? = null
        private set

    constructor()

    /**
     * The read order must match writeToParcel exactly; reordering one side alone shifts every
     * later field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        externalId = parcel.readString()
        name = parcel.readString()
        message = parcel.readString()
        imageUrl = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(externalId)
        parcel.writeString(name)
        parcel.writeString(message)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Alert> {
        override fun createFromParcel(parcel: Parcel): Alert = Alert(parcel)

        override fun newArray(size: Int): Array<Alert?> = arrayOfNulls(size)
    }
}
