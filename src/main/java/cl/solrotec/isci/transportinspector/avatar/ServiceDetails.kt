/*
 * Holds the display data for one route variant (name, stops in route order, shape points and a
 * schedule text) and carries it between Android components as a Parcelable. fetchServices builds
 * the list: it takes the routes for a search label, then for each route loads its shape points by
 * shape_id and its stops by code, and sorts those stops into sequence order. The Parcel
 * constructor and writeToParcel must read and write the fields in the same order.
 */
package cl.solrotec.isci.transportinspector.avatar

import android.os.Parcel
import android.os.Parcelable
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.RouteRepository2
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import com.mapbox.mapboxsdk.geometry.LatLng
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function

class ServiceDetails() : Parcelable {
    var name = ""
    var stops: List<Stop> = listOf()
    var points: List<LatLng> = listOf()
    var segments = ""
    var origin = ""
    var destination = ""
    var direction = ""
    var headsign = ""
    var summary = ""
    var sequence = 0

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field change must be
     * made in both places; a null string or list read here ends in a NullPointerException.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()!!
        stops = parcel.createTypedArrayList(Stop.CREATOR)!!
        points = parcel.createTypedArrayList(LatLng.CREATOR)!!
        segments = parcel.readString()!!
        origin = parcel.readString()!!
        destination = parcel.readString()!!
        direction = parcel.readString()!!
        headsign = parcel.readString()!!
        summary = parcel.readString()!!
        sequence = parcel.readInt()
    }

    /**
     * Builds a descriptive String out of the segments
     */
    fun buildDescription(): String {
        // Example: segments "Mon:06-Fri:23" parses to (("mon","06"),("fri","23")), which becomes
        // "de mon:06 a fri:23" and is capitalized to "De mon:06 a fri:23". Several "|"-separated
        // items are joined with ", ".
        val stringedSegments = parseSegments(segments)
                .map { "de ${it.first.first}:${it.first.second} a ${it.second.first}:${it.second.second}" }
        val stringed = stringedSegments.joinToString(", ")
        return capitalizeFirst(stringed)
    }

    /**
     * Upper-cases the first character, leaving the rest untouched
     */
    private fun capitalizeFirst(s: String): String {
        // Throws NoSuchElementException on an empty string.
        return s.first().uppercaseChar().toString() + s.drop(1)
    }

    /**
     * Each "|"-separated item is lower-cased and split on "-", and its first and last parts are
     * each split on ":". An item without "-" uses the same text for both ends, and a part without
     * ":" makes index 1 throw IndexOutOfBoundsException, which is what happens for empty segments.
     */
    private fun parseSegments(s: String): List<Pair<Pair<String, String>, Pair<String, String>>> {
        return s.split("|").map {
            val first = it.lowercase().split("-").first().split(":")
            val last = it.lowercase().split("-").last().split(":")
            Pair(
                    Pair(first[0], first[1]),
                    Pair(last[0], last[1])
            )
        }
    }

    /**
     * Write order must mirror the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeTypedList(stops)
        parcel.writeTypedList(points)
        parcel.writeString(segments)
        parcel.writeString(origin)
        parcel.writeString(destination)
        parcel.writeString(direction)
        parcel.writeString(headsign)
        parcel.writeString(summary)
        parcel.writeInt(sequence)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceDetails> {

        /**
         * Fetches all available services for the given [SearchItem]
         *
         * @param service The target service
         */
        fun fetchServices(service: SearchItem): Single<ArrayList<ServiceDetails>> {
            val serviceHelper = RouteRepository(TranSappApplication.getAppContext())
            // firstOrError uses only the first list emitted and errors if none arrives. concatMap
            // handles the routes one at a time, so the result keeps the repository's route order.
            return serviceHelper.getRoutes(service.label)
                    .firstOrError()
                    .flattenAsObservable(ListPassthrough)
                    .concatMap(RouteDetailsMapper)
                    .toList()
                    .map(ArrayListMapper)
        }

        override fun createFromParcel(parcel: Parcel): ServiceDetails {
            return ServiceDetails(parcel)
        }

        override fun newArray(size: Int): Array<ServiceDetails?> {
            return arrayOfNulls(size)
        }

        /**
         * Identity mapping so that flattenAsObservable emits each Route of the list separately.
         */
        object ListPassthrough : Function<List<Route>, List<Route>> {
            override fun apply(t: List<Route>): List<Route> {
                return t
            }
        }

        /**
         * Receives the shape points for its route and combines them with that route's stops.
         */
        private class DetailsLoader(private val route: Route) : Function<List<LatLng>, Single<ServiceDetails>> {

            override fun apply(points: List<LatLng>): Single<ServiceDetails> {
                val db = StopRepository(TranSappApplication.getAppContext())
                return db.findByCodes(route.sequence).map { unorderedStops ->
                    val order = route.sequence.withIndex().associate { it.value to it.index }
                    val orderedStops = unorderedStops.sortedWith(StopOrder(order))

                    // Fields are filled from differently named route properties, e.g. origin from
                    // dayType, direction from variantCode and summary from color.
                    ServiceDetails().apply {
                        name = route.headSign
                        headsign = route.code
                        segments = route.schedule
                        this.points = points
                        stops = orderedStops
                        origin = route.dayType
                        destination = route.direction
                        direction = route.variantCode
                        summary = route.color
                        sequence = route.resourceId
                    }
                }
            }

            private class StopOrder(private val map: Map<String, Int>) : Comparator<Stop> {
                override fun compare(o1: Stop, o2: Stop): Int {
                    // A stop whose code is not in the map yields null, and compareValues
                    // orders null before any index, so unknown stops sort to the front.
                    return compareValues(map[o1.code], map[o2.code])
                }
            }
        }

        object RouteDetailsMapper : Function<Route, Observable<ServiceDetails>> {
            override fun apply(route: Route): Observable<ServiceDetails> {
                val db = RouteRepository2(TranSappApplication.getAppContext())
                // Loads the shape points by shape_id, then flatMaps them into DetailsLoader;
                // toObservable lets concatMap accept the result.
                return db.getStopLocations(route.shape_id)
                        .flatMap(DetailsLoader(route))
                        .toObservable()
            }
        }

        object ArrayListMapper : Function<List<ServiceDetails>, ArrayList<ServiceDetails>> {
            override fun apply(t: List<ServiceDetails>): ArrayList<ServiceDetails> {
                // Copies the collected list so that the caller gets the declared ArrayList type.
                return ArrayList(t)
            }
        }
    }
}
