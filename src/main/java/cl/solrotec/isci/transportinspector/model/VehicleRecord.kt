/*
 * Holds a vehicle's plate, machine id and list of events as mapped by Gson from the JSON keys in
 * the annotations. It implements Parcelable so a record can be passed between Android components.
 */
package cl.solrotec.isci.transportinspector.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class VehicleRecord : Parcelable {

    @SerializedName("registrationPlate")
    private var registrationPlate: String = ""

    /**
     * Only this class can replace the list, but callers can still change the list's contents.
     */
    @SerializedName("events")
    var events: ArrayList<Event> = ArrayList()
        private set

    @SerializedName("machineId")
    private var machineId: String? = null

    /**
     * Reads fields in the same order writeToParcel writes them: plate, machine id, then events. A
     * null plate becomes "" and a null list becomes an empty list.
     */
    protected constructor(parcel: Parcel) {
        registrationPlate = parcel.readString() ?: ""
        machineId = parcel.readString()
        events = parcel.createTypedArrayList(Event.CREATOR) ?: ArrayList()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(registrationPlate)
        dest.writeString(machineId)
        dest.writeTypedList(events)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it the factory that Parcelable unpacking looks up.
     */
    companion object CREATOR : Parcelable.Creator<VehicleRecord> {
        override fun createFromParcel(parcel: Parcel): VehicleRecord {
            return VehicleRecord(parcel)
        }

        override fun newArray(size: Int): Array<VehicleRecord?> {
            return arrayOfNulls(size)
        }
    }
}
