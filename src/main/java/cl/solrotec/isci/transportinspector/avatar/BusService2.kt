/*
 * Represents one service (route) at a stop, with its buses and whether it is shown there.
 * groupByService is the entry point: it filters the buses and sorts them by distance, splits them
 * per route, and builds one instance per route. Each instance reads the route repository
 * synchronously in init to pick the direction that serves the stop and its destination.
 * setSelected writes selection changes to a per-stop not-shown list in the settings database, and
 * groupByService reads that list back to set each service's initial selection.
 */
package cl.solrotec.isci.transportinspector.avatar

import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.utils.AdUtils
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import java.util.Locale

/**
 * The full constructor is private, so outside code can only build a selected service through the
 * secondary constructor. Only groupByService can create an unselected one.
 */
class BusService2 private constructor(serviceName: String, pBuses: ArrayList<Bus>, private var selected: Boolean, private val stopCode: String) {
    val number: String = serviceName
    val buses: ArrayList<Bus> = pBuses
    var status: SearchItem? = null
    var main_destination = ""
        private set

    // Creates a selected service.
    constructor(serviceName: String, buses: ArrayList<Bus>, stopCode: String) : this(serviceName, buses, true, stopCode) {}

    fun isSelected(): Boolean {
        return selected
    }

    /**
     * Unlike setSelected, this changes only the in-memory flag and writes nothing to the settings
     * store.
     */
    fun deactivate() {
        selected = false
    }


    private val hasNoBuses: Boolean
        private get() = buses.size == 0

    /**
     * A change is persisted only when the value really changes and a stop code exists. Selecting
     * removes (stopCode, number) from the not-shown list and deselecting adds it, so repeated
     * calls with the same value never touch the database.
     */
    fun setSelected(value: Boolean) {
        if (selected != value) {
            selected = value
            if (stopCode.isEmpty()) {
                return
            }
            val hidden = AppSqliteHelper.getSettingsInstance()
            if (value) hidden.deleteServiceNotShown(stopCode, number) else hidden.insertServiceNotShown(stopCode, number)
        }
    }

    /**
     * Two services are equal when their numbers match, whatever their buses or selection.
     */
    override fun equals(other: Any?): Boolean {
        return (other is BusService2 && this.number.equals(other.number))
    }

    /**
     * With more than two buses, only the first two are printed.
     */
    override fun toString(): String {
        return if (hasNoBuses) {
            String.format(Locale.getDefault(), "[Service: %s]\n", number)
        } else if (buses.size == 1) {
            String.format(Locale.getDefault(), "[Service: %s]\n", buses[0].toString())
        } else {
            String.format(Locale.getDefault(), "[Service:%s, %s]\n", buses[0].toString(), buses[1].toString())
        }
    }

    companion object ServiceFactory {
        // Groups the buses by service, nearest buses first.
        fun groupByService(pBuses: List<Bus>, busStop: String): ArrayList<BusService2> {
            // This list is sorted, then cleared and refilled in place on every pass of the loop
            // below.
            var buses = AdUtils.instance.filterValidBuses(pBuses)
            val servicesVisibility = AppSqliteHelper.getSettingsInstance().getServicesNotShown(busStop)
            if (buses.size > 1) {
                buses.sortWith(BusOrderComparator())
            }
            val ret = ArrayList<BusService2>()
            var currentServiceCode: String?
            val busesToSort = ArrayList<Bus>()
            var currentServiceBuses: ArrayList<Bus>
            // For all the buses.
            while (buses.size > 0) {
                // Get the first bus available.
                val curBus = buses[0]

                // Take all the buses from the same service.
                currentServiceBuses = java.util.ArrayList<Bus>()
                for (bus in buses) {
                    // Routes are compared with ==, so buses whose route is null are grouped
                    // together as well.
                    if (bus.route == curBus.route) {
                        currentServiceBuses!!.add(bus)
                    }
                    else {
                        busesToSort.add(bus)
                    }
                }

                currentServiceCode = curBus.route
                try {
                    if (currentServiceCode == null) {
                        // The finally block still runs after continue, and it is what advances the
                        // list. Without it, a null-route group would loop forever.
                        continue
                    }
                    // Services hidden at this stop start unselected; the constructor's
                    // init reads the route repository for every service.
                    val servicio = BusService2(currentServiceCode!!, currentServiceBuses, !servicesVisibility.contains(curBus.route), busStop)
                    ret.add(servicio)
                } catch (e: Exception) {
                    val properties = HashMap<String, String>()
                    properties["service"] = currentServiceCode!!
                    properties["stopCode"] = busStop
                } finally {
                    // Add buses from other services to the list.
                    buses.clear()
                    // The remaining buses keep their distance order because they are copied in
                    // iteration order.
                    buses.addAll(busesToSort)
                    busesToSort.clear()
                }
            }
            return ret
        }

        /**
         * Sorts by distance in ascending order. The casts assume every element passed in is a Bus.
         */
        private class BusOrderComparator<T> : java.util.Comparator<T> {
            override fun compare(o1: T, o2: T): Int {
                val bus1 = o1 as Bus
                val bus2 = o2 as Bus
                val d1 = bus1.distance
                val d2 = bus2.distance
                return compareValues(d1, d2)
            }
        }
    }

    /**
     * Runs on every construction, after the property initializers above. blockingFirst blocks the
     * calling thread until each of the two repository queries emits its first value.
     */
    init {
        val ctx = TranSappApplication.getAppContext()
        val routes: List<Route> = RouteRepository(ctx).getRoutes(serviceName).blockingFirst()
        this.status = RouteRepository(ctx).getSummary(serviceName).blockingFirst().summary

        val hasStopInIRoute = routes.filter {it.direction == "I"}
                .any {route -> route.sequence.contains(stopCode)}
        val mainDirection = if (hasStopInIRoute) "I" else "R"
        val secondaryDirection = if (hasStopInIRoute) "R" else "I"

        // If the summary gives no status, the direction code is simply not recorded.
        this.status?.code = mainDirection
        routes.firstOrNull {route ->
            route.direction == secondaryDirection}?.headSign
        // This falls back to an empty string when no route runs in the main direction.
        this.main_destination = routes.firstOrNull {route ->
            route.direction == mainDirection}?.headSign
                ?: ""
    }
}
