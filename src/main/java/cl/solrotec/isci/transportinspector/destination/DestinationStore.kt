/*
 * Keeps the user's destination stops in memory, ordered as saved in shared preferences, and hands
 * subsets of them to callers as Singles observed on the main thread. The constructor starts an
 * asynchronous lookup of the saved codes, and the list stays empty until that lookup delivers.
 * addDestination updates the list and the preference together, keeping the same order in both.
 */
package cl.solrotec.isci.transportinspector.destination

import android.content.Context
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.database.RouteRepository as RouteHelper
import cl.solrotec.isci.transportinspector.database.StopRepository as StopHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class DestinationStore(private val context: Context) {

    private var stops: List<Stop> = emptyList()

    init {
        // Saved codes are joined by hyphens with the most recently added first, so splitting
        // restores that order.
        val destinationsString = TranSappApplication.loadDefaultPreferences().getString("busStopDestinations", "")?.split("-") ?: emptyList()

        // The result is sorted by each code's position in the saved string; e.g. saved A-B-C gives
        // A, B, C whatever order the query returns.
        StopHelper(context)
            .findByCodeSet(destinationsString)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { stops ->
                this.stops = stops
                    .sortedWith(
                        DestinationOrderComparator(
                            destinationsString.withIndex().associateBy({ it.value }, { it.index }))
                    )
            }
    }

    /**
     * The filter reads the list when a caller subscribes, and keeps at most MAX_STOPS stops whose
     * services contain any listed line.
     */
    fun loadMainLineStops(): Single<List<Stop>> =
        Single.create<List<Stop>> { emitter ->
            emitter.onSuccess(
                stops.filter {
                    it.services.contains("L1") ||
                            it.services.contains("L2") ||
                            it.services.contains("L3") ||
                            it.services.contains("L4") ||
                            it.services.contains("L4A") ||
                            it.services.contains("L5") ||
                            it.services.contains("L6")
                }.take(MAX_STOPS)
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())


    fun loadRouteStops(service: String, direction: String): Single<List<Stop>> =
        RouteHelper(context).getRoute(service, direction).firstOrError()
            .map { route -> stops.filter { route.sequence.contains(it.code) }.take(MAX_STOPS) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun addDestination(stop: Stop) {
        // Moves the stop to the front and drops any earlier entry with its code; e.g. B, C plus C
        // gives C, B, saved as C-B.
        stops = listOf(stop) + stops.filterNot { it.code == stop.code }
        TranSappApplication.loadDefaultPreferences()
            .edit()
            .putString("busStopDestinations", stops.joinToString("-", transform = Stop::code))
            .apply()
    }

    private class DestinationOrderComparator(private val map: Map<String, Int>) : Comparator<Stop> {

        override fun compare(o1: Stop, o2: Stop) = compareValues(map[o1.code], map[o2.code])
    }

    companion object {
        private const val MAX_STOPS = 5
    }
}
