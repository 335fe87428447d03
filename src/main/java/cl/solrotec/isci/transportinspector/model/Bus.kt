/*
 * Bus models one vehicle, decoded by Gson from server JSON and passed between Android components
 * as a Parcelable. Route data comes from RouteRepository on demand, partly through blocking calls.
 * refreshService() fills color, resourceId, ready and textColor once subscribed. The companion's
 * fetchBus asks TripApi for the machine uuid behind a plate, builds a Bus, refreshes it, and only
 * then hands it to the Listener.
 */
package cl.solrotec.isci.transportinspector.model

import android.os.Parcel
import android.os.Parcelable
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.api.RequestTimer
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.TripApi
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.avatar.JsonProvider
import cl.solrotec.isci.transportinspector.avatar.Named
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.RouteRepository as RouteHelper
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.Locale

class Bus : Parcelable, Named, JsonProvider {

    /**
     * The Named label is the raw licence plate, which toString also prints.
     */
    override fun getLabel(): String? {
        return licensePlate
    }

    /**
     * fetchBus calls this only after the new bus has been refreshed from the route repository.
     */
    interface Listener {
        fun onLoaded(bus: Bus)
    }

    @SerializedName("route")
    var route: String? = ""

    @SerializedName("routeId")
    var routeId: String? = ""

    @SerializedName("timeLabel")
    var timeLabel: String? = ""
        private set

    @SerializedName("machineId")
    var machineId: String? = ""

    @SerializedName("distanceLabel")
    var distanceLabel: String? = ""
        private set

    @SerializedName("licensePlate")
    var licensePlate: String? = ""
    @SerializedName("resourceId")
    private var resourceId: Int = -1


    /**
     * Returns the stored id, or, while it is -1, looks it up by route (empty if route is null) and
     * blocks the caller until the repository emits. The result is not stored, so each call repeats
     * the query until refreshService or a parcel sets the field.
     */
    fun resolveResourceId() : Int
    {
        if (resourceId == -1) {
            val routeHelper = RouteHelper(TranSappApplication.getAppContext())
            return routeHelper.getResourceId(route ?: "").blockingFirst()
        }
        return resourceId;

    }

    @SerializedName("longitude")
    private var rawLongitude: Double? = 500.0

    /**
     * Starts at 500.0 because property initialisers run in declaration order, so rawLongitude is
     * already set here.
     */
    @SerializedName("latitude")
    private var rawLatitude: Double? = rawLongitude

    // Both coordinates fall back to 500.0 when no value is set
    val longitude: Double
        get() = rawLongitude ?: 500.0

    val latitude: Double
        get() = rawLatitude ?: 500.0

    @SerializedName("direction")
    var direction: String? = ""

    @SerializedName("events")
    var events: ArrayList<Event>? = ArrayList()

    /**
     * A null list, which Gson can leave for "events": null, counts as zero events.
     */
    fun getEventCount() : Int {return events?.size ?: 0}

    var color: String = ""
        private set

    var textColor: String = ""
        private set
    @SerializedName("epochTime")
    var epochTime: Long = 0

    @SerializedName("realtime")
    var realtime = false

    @SerializedName("avatarId")
    var avatarId = 0

    @SerializedName("bearing")
    var bearing: Double = 0.toDouble()

    @SerializedName("distance")
    var distance: Double = 0.toDouble()

    @SerializedName("isElectric")
    var electric: Int = 0

    var passengers: Int = 0

    var ready: Boolean = false

    var displayName: String? = null

    /** Trip id the server gives on boarding; not parcelled. */
    var token: String? = null

    fun reset() {
        token = null
    }

    var pattern : UserProfile? = null

    fun addPassenger() {
        passengers++
    }

    /**
     * Delegates to the no-arg constructor first, so property defaults are in place; direction is
     * then forced to null and passengers to 0.
     */
    protected constructor(
        iconOrientation: String,
        service: String,
        time: String,
        machineUUID: String,
        formattedDistanceToBusStop: String,
        licensePlate: String,
        avatarId: Int,
        longitude: Double,
        latitude: Double,
        color: String,
        distance: Double,
        events: ArrayList<Event>
    ) : this() {
        this.route = service
        this.timeLabel = time
        this.machineId = machineUUID
        this.distanceLabel = formattedDistanceToBusStop
        this.licensePlate = licensePlate
        this.avatarId = avatarId
        this.rawLongitude = longitude
        this.rawLatitude = latitude
        this.distance = distance
        this.direction = null
        this.events = events
        this.passengers = 0
    }

    /**
     * Direction is assigned after delegation because the delegated constructor sets it to null.
     */
    constructor(
        service: String,
        machineUUID: String,
        licensePlate: String,
        events: ArrayList<Event>,
        direction: String
    ) : this("", service, "", machineUUID, "", licensePlate, 0, 0.0, 0.0, "", 0.0, events) {
        this.direction = direction
    }


    /**
     * Lazy: nothing is queried until the Completable is subscribed. With a summary for the route,
     * it copies its colour, keeps any set resourceId or else takes the summary's level, marks the
     * bus ready, and stores the emitted route name for route and direction in textColor. Without
     * one, resourceId becomes 0 and textColor empty. An empty stream makes firstOrError fail, so
     * no field changes.
     */
    fun refreshService(): Completable {
        val helper = RouteHelper(TranSappApplication.getAppContext())
        return helper.getSummary(route ?: "").firstOrError().flatMap { serviceHolder ->

            val dbService = serviceHolder.summary
            if (dbService != null) {
                color = dbService.color
                // Example: 7 read from a parcel stays 7, while -1 becomes the summary's level.
                resourceId = if (resourceId != -1) resourceId else dbService.level
                ready = true
                helper.getRouteName(route ?: "", direction ?: "").firstOrError()
            } else {
                resourceId = 0
                Single.just("")
            }
        }.flatMapCompletable {
            textColor = it
            Completable.complete()
        }
    }


    /**
     * Maps the resolved resource id to an icon from BusIcons, so reading it can block on the
     * repository.
     */
    val routeColor: Int
        get() {
            return BusIcons.getBusActiveIcon(resolveResourceId())
        }

    /**
     * Looked up on every read, blocking until the repository emits; a RuntimeException, including
     * errors rethrown by blockingFirst, yields black.
     */
    val colorHex: String
        get() =   try {
            val routeHelper = RouteHelper(TranSappApplication.getAppContext())
            routeHelper.getColor(route ?: "").blockingFirst()
        } catch (e: RuntimeException) {
            "#000000"
        }

    /**
     * Splits the plate into three two-character groups joined by a middle dot, e.g. ABCD12 becomes
     * AB·CD·12, and needs at least six characters.
     */
    val formattedLicensePlate: String
        get() {
            return licensePlate?.substring(0, 2) + "·" + licensePlate?.substring(
                2,
                4
            ) + "·" + licensePlate?.substring(4, 6)
        }

    /**
     * The count picks the plural form and is also inserted into the text.
     */
    val passengersLabel: String
        get() {
            val res = TranSappApplication.getAppContext().resources
            return res.getQuantityString(
                R.plurals.numberOfPassengers,
                this.passengers,
                this.passengers
            )
        }

    override fun toString(): String {
        return String.format(Locale.getDefault(), "%s : %s ", route, getLabel())
    }

    constructor() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be mirrored
     * there. events, token, displayName and pattern are not parcelled and come back at their
     * defaults.
     */
    constructor(parcel: Parcel) : this() {
        epochTime = parcel.readLong()
        realtime = parcel.readByte() != 0.toByte()
        route = parcel.readString()
        routeId = parcel.readString()
        timeLabel = parcel.readString()
        machineId = parcel.readString()
        distanceLabel = parcel.readString()
        licensePlate = parcel.readString()
        resourceId = parcel.readInt()
        // readValue may yield null, which the longitude and latitude getters turn into 500.0.
        rawLongitude = parcel.readValue(Double::class.java.classLoader) as? Double
        rawLatitude = parcel.readValue(Double::class.java.classLoader) as? Double
        avatarId = parcel.readInt()
        bearing = parcel.readDouble()
        distance = parcel.readDouble()
        electric = parcel.readInt()
        passengers = parcel.readInt()
        color = parcel.readString() ?: ""
        ready = parcel.readByte() != 0.toByte()
        textColor = parcel.readString() ?: ""
        direction = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(epochTime)
        parcel.writeByte(if (realtime) 1 else 0)
        parcel.writeString(route)
        parcel.writeString(routeId)
        parcel.writeString(timeLabel)
        parcel.writeString(machineId)
        parcel.writeString(distanceLabel)
        parcel.writeString(licensePlate)
        parcel.writeInt(resourceId)
        // Writes the getter values, so a null raw coordinate travels as 500.0.
        parcel.writeValue(longitude)
        parcel.writeValue(latitude)
        parcel.writeInt(avatarId)
        parcel.writeDouble(bearing)
        parcel.writeDouble(distance)
        parcel.writeInt(electric)
        parcel.writeInt(passengers)
        parcel.writeString(color)
        parcel.writeByte(if (ready) 1 else 0)
        parcel.writeString(textColor)
        parcel.writeString(direction)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Builds a JSON object whose "bus" entry holds service, plate and machine id, with coordinates
     * from the last location store rather than this bus. On a JSONException the error is only
     * printed and root is returned, possibly without "bus".
     */
    override fun toJson(): JSONObject {
        val bus = JSONObject()
        val root = JSONObject()
        val currentLocation = LocationProvider.getInstance().currentLocation

        try {
            bus.put("service", route)
            bus.put("licensePlate", licensePlate)
            bus.put("machineId", machineId)
            bus.put("latitude", currentLocation.latitude)
            bus.put("longitude", currentLocation.longitude)
            root.put("bus", bus)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return root
    }

    companion object CREATOR : Parcelable.Creator<Bus> {

        override fun newArray(size: Int): Array<Bus?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): Bus {
            return Bus(parcel)
        }

        /**
         * Uses a fixed plate string in place of a real one.
         */
        fun fetchBusDefault(
            service: String,
            listener: Listener
        ) {

            fetchBus(
                "DUMMYLPT",
                service, listener
            )
        }

        /**
         * Sends getMachine for the plate in the current zone through RequestTimer, tagged with the
         * endpoint name. A failure is only logged, and a missing body or null listener ends
         * without a callback.
         */
        fun fetchBus(
            licensePlate: String,
            service: String,
            listener: Listener?
        ) {

            val call = RetrofitClient
                .getInstance()
                .create(TripApi::class.java)
                .getMachine(ZoneManager.getInstance().currentZoneId, licensePlate)


            RequestTimer().enqueueTimed(
                call, object : Callback<UuidResponse> {

                    override fun onResponse(
                        call: Call<UuidResponse>,
                        response: Response<UuidResponse>?
                    ) {
                        // The colour lookup runs even when the body is missing; its result is
                        // observed on the main thread before the bus is built.
                        RouteHelper(TranSappApplication.getAppContext()).getColor(service).firstOrError()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { color ->
                                if (response?.body() != null && listener != null) {
                                    val body = response.body()
                                    val uuid = body?.uuid ?: ""
                                    val events = ArrayList<Event>()
                                    val bus = Bus(
                                        "left",
                                        service,
                                        "",
                                        uuid,
                                        "",
                                        licensePlate,
                                        0,
                                        0.0,
                                        0.0,
                                        color,
                                        0.0,
                                        events
                                    )
                                    bus.refreshService().subscribe {
                                        listener.onLoaded(bus)
                                    }
                                }
                            }
                    }

                    override fun onFailure(call: Call<UuidResponse>, t: Throwable) {
                        Timber.d(t)
                    }
                }, "android/getUUID/"
            )
        }

        /**
         * Returns a new list by ascending distance; sortedWith is stable, so ties keep their input
         * order.
         */
        internal fun sortByDistance(buses: List<Bus>): List<Bus> {
            return buses.sortedWith(compareBy { it.distance })
        }
    }
}
