/*
 * Holds a vehicle's live status as mapped by Gson: plate, machine id, position, bearing, avatar,
 * event number, electric flag and resource id. It implements Parcelable so a status can be passed
 * between Android components. resolveService looks up a service summary in RouteRepository and
 * stores the derived value in serviceValue, which is neither annotated for Gson nor written to the
 * parcel.
 */
package cl.solrotec.isci.transportinspector.model

import android.os.Parcel
import android.os.Parcelable
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.RouteRepository
import com.google.gson.annotations.SerializedName
import io.reactivex.Completable

class VehicleStatus : Parcelable {

    @SerializedName("resourceId")
    var resourceId: Int? = -1
        private set

    @SerializedName("licensePlate")
    var licensePlate: String = ""
        private set

    @SerializedName("machineId")
    var machineId: String = ""
        private set

    /**
     * Raw integer flag from JSON; isElectric treats only 1 as true, and null or any other value as
     * false.
     */
    @SerializedName("isElectric")
    private var electric: Int? = 0

    /**
     * Not written to the parcel, so a restored instance holds -1 until resolveService sets it.
     */
    var serviceValue: Int = -1

    @SerializedName("avatarId")
    val avatarId: Int

    @SerializedName("latitude")
    val latitude: Double

    @SerializedName("longitude")
    val longitude: Double

    @SerializedName("eventNumber")
    val eventNumber: Int

    @SerializedName("bearing")
    val bearing: Int

    val isElectric: Boolean
        get() = electric != null && electric == 1

    /**
     * The read order must match writeToParcel exactly: plate, machine id, avatar, latitude,
     * longitude, event number, electric, bearing, resource id.
     */
    protected constructor(parcel: Parcel) {
        licensePlate = parcel.readString()!!
        machineId = parcel.readString()!!
        avatarId = parcel.readInt()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        eventNumber = parcel.readInt()
        electric = parcel.readInt()
        bearing = parcel.readInt()
        resourceId = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(licensePlate)
        dest.writeString(machineId)
        dest.writeInt(avatarId)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeInt(eventNumber)
        dest.writeInt(electric!!)
        dest.writeInt(bearing)
        // A null resource id is written as -1, so it comes back as -1 after a parcel round trip.
        dest.writeInt(resourceId ?: -1)
    }

    /**
     * Uses only the first summary emitted and sets serviceValue as a side effect before
     * completing. With no summary the value is -1.
     */
    fun resolveService(service: String): Completable {
        return RouteRepository(TranSappApplication.getAppContext())
                .getSummary(service)
                .take(1)
                .flatMapCompletable { it ->
                    val searchItem = it.summary
                    // An explicit resource id other than -1 wins over the service's level
                    serviceValue =
                            if (searchItem != null) {
                                // A null resourceId also falls back to the level. For example,
                                // resourceId 7 with level 3 gives 7, while null or -1 with level 3
                                // gives 3.
                                if (resourceId == null || resourceId != -1)
                                    resourceId ?: searchItem.level
                                else
                                    searchItem.level
                            } else {
                                -1
                            }
                    Completable.complete()

                }
    }

    // No-op
    fun setDistance(distance: Double) {
    }

    /**
     * Returns 0 because none of the fields written are file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VehicleStatus> = object : Parcelable.Creator<VehicleStatus> {
            override fun createFromParcel(parcel: Parcel): VehicleStatus {
                return VehicleStatus(parcel)
            }

            override fun newArray(size: Int): Array<VehicleStatus?> {
                return arrayOfNulls(size)
            }
        }
    }
}
