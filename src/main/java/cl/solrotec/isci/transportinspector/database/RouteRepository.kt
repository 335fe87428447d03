/*
 * Wraps the Room route DAO in RxJava observables that query routes by service, code list or
 * pattern, reshape the rows through small mapper functions and subscribe on a new thread.
 * Summaries group routes by code and fold each group into one SearchItem that carries both
 * direction head signs. Picking today's route filters by direction, then by weekday type, and when
 * several remain uses the parsed "HH:mm-HH:mm" windows to find the one running now.
 */
package cl.solrotec.isci.transportinspector.database

import android.content.Context
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.ContextHolder
import cl.solrotec.isci.transportinspector.database.room.model.Route
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

class RouteRepository(context: Context) : ContextHolder(context) {

    inner class Summary(
        val summary: SearchItem?
    )

    object StopsMapper : Function<Route, List<String>> {
        override fun apply(route: Route): List<String> {
            return route.sequence
        }
    }

    /**
     * Rows arriving as an empty list give the colour "#000000".
     */
    object ColorMapper : Function<List<Route>, String> {
        override fun apply(routes: List<Route>): String {
            return routes.firstOrNull()?.color ?: "#000000"
        }
    }

    object OrderMapper : Function<List<Route>, Int> {
        override fun apply(routes: List<Route>): Int {
            // Gives -1 when the service has no routes.
            return routes.firstOrNull()?.resourceId ?: -1
        }
    }

    class DirectionFilter(val direction: String) : Function<List<Route>, List<Route>> {

        override fun apply(routes: List<Route>): List<Route> {
            // Keeps only rows of the requested direction whose variantCode is exactly "-".
            return routes.filter { it.direction == direction && it.variantCode == "-" }
        }
    }

    fun getResourceId(serviceName: String): Observable<Int> {
        return AppDatabase.getInstance(context).routeDao().getRoutesByService(serviceName)
            .map(RouteRepository.OrderMapper::apply)
            .subscribeOn(Schedulers.newThread())
    }

    fun getRoutesByDirection(service:String, direction: String): Observable<List<Route>> {
        val routes = AppDatabase.getInstance(context).routeDao().getRoutesByService(service)
        return routes
            .map(RouteRepository.DirectionFilter(direction)::apply)
            .subscribeOn(Schedulers.newThread())
    }

    fun getSummaries(service: String): Observable<List<SearchItem>> {
        val routes = AppDatabase.getInstance(context).routeDao().getRoutesLike(service + "%")
        return routes.map {
                    // Only mode 3 rows are kept; grouping by code yields one summary per code, and
                    // at most the first 10 groups are emitted.
                    it.filter { route -> route.mode == 3 }
                        .groupBy { route -> route.code }
                        .values
                        .map { list -> toSummary(list) }
                        .take(10)
        }.subscribeOn(Schedulers.newThread())
    }

    /**
     * The list must not be empty, because first() throws on an empty list; groupBy never produces
     * empty groups. A missing "R" or "I" direction gives an empty head sign.
     */
    private fun toSummary(list: List<Route>): SearchItem {
        return SearchItem(
            list.first().code,
            list.first().color,
            list.firstOrNull { it.direction == "R" }?.headSign ?: "",
            list.firstOrNull { it.direction == "I" }?.headSign ?: "",
            list.first().resourceId
        )
    }

    fun getColor(serviceName: String): Observable<String> {
        return AppDatabase.getInstance(context).routeDao().getRoutesByService(serviceName)
            .map(RouteRepository.ColorMapper::apply)
            .subscribeOn(Schedulers.newThread())
    }

    fun getRoute(service: String, direction: String) : Observable<Route> {
        val routes = AppDatabase.getInstance(context).routeDao().getRoutesByService(service)
        return routes.map{
            val filteredRoutes = it.filter { route -> route.direction == direction }
            // When no route is picked, the RuntimeException reaches subscribers as an onError.
            pickRouteForToday(filteredRoutes)?: throw RuntimeException()
        }.subscribeOn(Schedulers.newThread())
    }

    fun getRoutes(service: String): Observable<List<Route>> {
        return AppDatabase.getInstance(context).routeDao().getRoutesByService(service)
            .subscribeOn(Schedulers.newThread())
    }

    fun getRouteStops(service: String, direction: String) : Observable<List<String>> {
        // Runs on getRoute's scheduler and inherits its error when no route matches.
        val routes = getRoute(service, direction)
        return routes.map(RouteRepository.StopsMapper::apply)
    }

    fun getSummariesByCodes(serviceCodes: List<String>): Observable<List<SearchItem>> {
        val routes = AppDatabase.getInstance(context).routeDao().getRoutesByCodes(serviceCodes)
        // Unlike getSummaries, there is no mode filter and no 10-item limit.
        return routes.map{
            it.groupBy { route -> route.code }
                .values
                .map { list -> toSummary(list) }
        }.subscribeOn(Schedulers.newThread())
    }

    // Picks the route for today's day type; with several candidates, the one whose schedule contains the current time
    fun pickRouteForToday(routes: List<Route>): Route? {
        val today = Calendar.getInstance()[Calendar.DAY_OF_WEEK]
        // Sunday maps to "D", Saturday to "S" and every other day to "L".
        val todayType = if (today == Calendar.SUNDAY) "D"
        else if (today == Calendar.SATURDAY) "S" else "L"
        var candidates = routes.filter { r -> r.dayType == todayType }
        val parsed = candidates.map {route ->
            val now = Calendar.getInstance()
            val schedule = parseSchedule(route.schedule)
            // Comparisons are strict, so a route counts as active only strictly inside a window;
            // for "06:00-10:00", 08:30 is true and 10:00 exactly is false.
            return@map route to schedule.map {e -> now.after(e.first) && now.before(e.second) }.any { value -> value  }
        }
        // With no route of today's type, null is returned.
        if (candidates.count() == 0) return null
        if (candidates.count() == 1){
            return candidates.first()
        }
        else{
            // With several candidates, the first one with an active window wins; if none is
            // active, the result is null.
            return parsed.find{pair -> pair.second}?.first
        }
    }

    // Parses "HH:mm-HH:mm|HH:mm-HH:mm..." into start/end calendars for today
    private fun parseSchedule(schedule: String): List<Pair<Calendar, Calendar>> {
        // Each "|" segment is split at "-": the start comes from the first piece and the end from
        // the last. Hours and minutes are set on today's date, while seconds and milliseconds keep
        // the current values. A malformed segment throws during parsing.
        val calendars = schedule.split("|").map{ s ->
            val start = s.split("-").first().split(":")
            val end = s.split("-").last().split(":")

            val startCalendar = Calendar.getInstance()
            startCalendar[Calendar.HOUR_OF_DAY] = Integer.parseInt(start[0])
            startCalendar[Calendar.MINUTE] = Integer.parseInt(start[1])
            val endCalendar = Calendar.getInstance()
            endCalendar[Calendar.HOUR_OF_DAY] = Integer.parseInt(end[0])
            endCalendar[Calendar.MINUTE] = Integer.parseInt(end[1])
            return@map startCalendar to endCalendar
        }
        return calendars
    }

    fun getSummary(service: String): Observable<Summary> {
        // The service text is passed unchanged and no mode filter applies; Summary holds the first
        // group's SearchItem, or null when nothing matches.
        return AppDatabase.getInstance(context).routeDao().getRoutesLike(service)
            .map{list -> Summary(list.groupBy { return@groupBy it.code }.values.map { toSummary(it) }.firstOrNull())}
            .subscribeOn(Schedulers.newThread())
    }

    /**
     * Returns the head sign of today's route for a given service,
     * according to its direction
     */
    fun getRouteName(service: String, direction: String) : Observable<String> {
        // Emits an empty string when no route is picked, instead of an error as getRoute does.
        return AppDatabase.getInstance(context).routeDao().getRoutesByService(service)
            .map{list -> pickRouteForToday(list.filter { it.direction == direction })?.headSign ?: "" }
            .subscribeOn(Schedulers.newThread())
    }

    companion object

}
