/*
 * Finds what lies near a coordinate by mapping it to a cell of a rectangular grid whose origin and
 * cell size are stored as configuration keys, then reading the grid elements of that cell and its
 * eight neighbours. Each public method starts from getCellId, takes the 3x3 block of grid elements
 * and turns their contents into fare points, bus stops, route segments or a distance. Grid
 * elements hold parallel lists: the index of a route code in services selects its entry in
 * segments, and that entry holds sequence numbers joined by "-". All work is done as RxJava
 * Singles on new threads.
 */
package cl.solrotec.isci.transportinspector.database

import android.content.Context
import android.location.Location
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.ContextHolder
import cl.solrotec.isci.transportinspector.database.room.model.Configuration2
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.map.LocationPoint
import cl.solrotec.isci.transportinspector.map.Segment
import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import kotlin.math.min

class GridShapeHelper(context: Context) : ContextHolder(context) {

    // Grid cell of the given coordinates; (-10, -10) when the grid configuration is missing
    private fun getCellId(lat: Double, lon: Double): Single<Pair<Int, Int>> =
        AppDatabase.getInstance(context).keyDao()
            .get()
            .map {
                val minLat = findValue("GridMinLatitude", it).toDouble()
                val minLon = findValue("GridMinLongitude", it).toDouble()
                val distLat = findValue("GridDistLatitude", it).toDouble()
                val distLon = findValue("GridDistLongitude", it).toDouble()

                // Any of the four values equal to zero, including a key that findValue did not
                // find, yields the (-10, -10) cell.
                if (minLat == 0.0 ||
                    minLon == 0.0 ||
                    distLat == 0.0 ||
                    distLon == 0.0
                ) return@map -10 to -10

                val i = ((lat - minLat) / distLat).toInt()
                val j = ((lon - minLon) / distLon).toInt()
                i to j
            }
            .subscribeOn(Schedulers.newThread())

    fun getNearbyGrids(lat: Double, lon: Double): Single<List<Farepoint>> =
        getCellId(lat, lon)
            .flatMap {
                AppDatabase.getInstance(context).gridElementDao()
                    .findInRange(
                        it.first - 1,
                        it.first + 1,
                        it.second - 1,
                        it.second + 1
                    )
            }
            .flatMap {
                // Ids from all nine cells are joined without removing duplicates before the
                // lookup.
                val data = it.map { it.farepoints }.flatten()

                AppDatabase.getInstance(context).farepointDao()
                    .findByIds(data)
            }
            .subscribeOn(Schedulers.newThread())

    /**
     * Location.distanceBetween writes the distance in meters into element 0 of the array and
     * bearings into the rest.
     */
    private fun distanceMeters(a: Location, b: Location) = FloatArray(3).apply {
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, this)
    }[0]

    // Projects the point onto the line through start and end, using plain lat/lon coordinates
    private fun projectOnSegment(start: Location, end: Location, point: Location): Location {

        // dist is the squared length of the segment in degrees; when start equals end it is zero
        // and t becomes NaN or infinite. t is not clamped, so the result can lie beyond either
        // end.
        val dist = (end.latitude - start.latitude) * (end.latitude - start.latitude) + (end.longitude - start.longitude) * (end.longitude - start.longitude)
        val t = ((point.latitude - start.latitude) * (end.latitude - start.latitude) + (point.longitude - start.longitude) * (end.longitude - start.longitude)) / dist
        val lat = start.latitude + t * (end.latitude - start.latitude)
        val lon = start.longitude + t * (end.longitude - start.longitude)
        return Location("")
            .apply {
                longitude = lon
                latitude = lat
            }

    }

    // Distance to the projection, or to the nearest end when the projection falls outside the segment
    private fun distanceToSegment(start: Location, end: Location, point: Location): Double {
        val projected = projectOnSegment(start, end, point)
        val distToProjection = distanceMeters(projected, point).toDouble()
        val distToStart = distanceMeters(start, point).toDouble()
        val distToEnd = distanceMeters(end, point).toDouble()

        // The projection counts as outside when it lies beyond both ends on either axis. For start
        // (0,0), end (0,1) and point (0,2), the projection is (0,2), its longitude exceeds both
        // ends, and the distance to the nearer end (0,1) is returned.
        return if (
            projected.latitude > start.latitude && projected.latitude > end.latitude ||
            projected.latitude < start.latitude && projected.latitude < end.latitude ||
            projected.longitude > start.longitude && projected.longitude > end.longitude ||
            projected.longitude < start.longitude && projected.longitude < end.longitude
        ) min(distToStart, distToEnd) else distToProjection
    }

    /**
     * Emits the shortest distance in meters from the point to the stop-to-stop segments of the
     * route found for this service and direction in the nearby cells, or NaN when none can be
     * measured. The grid lookup, route code and route stops are combined with zipWith, so a
     * failure in any of them fails the result.
     */
    fun getDistanceToRoute(service: String, direction: String, point: Location) =
        RouteRepository2(context).let { repository ->
            getCellId(point.latitude, point.longitude)
                .flatMap {
                    AppDatabase.getInstance(context).gridElementDao()
                        .findInRange(
                            it.first - 1,
                            it.first + 1,
                            it.second - 1,
                            it.second + 1
                        )
                }
                .zipWith(repository.getRouteCode(service, direction))
                .map {
                    // Keeps only grid elements listing the route code and reads the segment entry
                    // at the same index. Each number i becomes the pairs (i-1, i) and (i, i+1);
                    // "3-4" gives (2,3), (3,4), (3,4), (4,5), and distinct leaves three pairs.
                    val data = it.first
                        .filter { grid ->
                            grid.services.contains(it.second)
                        }
                        .map { grid ->
                            grid.segments[grid.services.indexOf(it.second)]
                        }
                        .map {
                            // A part that is not an integer makes toInt throw and fails the
                            // Single.
                            it.split("-")
                        }
                        .flatten()
                        .map { it.toInt() }
                        .flatMap { i ->
                            listOf(
                                i - 1 to i,
                                i to i + 1
                            )
                        }
                        .distinct()

                    data
                }
                .zipWith(repository.getRouteStops(service, direction))
                .map {
                    val data = it.first
                    val sequence = it.second

                    // Each pair is matched to stops by sequence number; the first stop found for
                    // each number is used.
                    val joinedDistances = data
                        .map { pair ->
                            val start = sequence.firstOrNull {segment ->
                                segment.sequence == pair.first
                            }
                                ?.let { start ->
                                    LocationPoint(start.latitude, start.longitude)
                                }

                            val end = sequence.firstOrNull {segment ->
                                segment.sequence == pair.second
                            }
                                ?.let { end ->
                                    LocationPoint(end.latitude, end.longitude)
                                }

                            when {
                                // With neither stop found the pair gives NaN; with one found, the
                                // distance to that single stop is used instead of a segment
                                // distance.
                                start == null && end == null -> Double.NaN
                                start == null -> distanceMeters(end!!, point).toDouble()
                                end == null -> distanceMeters(start, point).toDouble()
                                else -> distanceToSegment(start, end, point)
                            }
                        }

                    // NaN entries are skipped. min() of an empty list is null, so no matching
                    // segments also gives NaN, the same as when no pair has an end found.
                    joinedDistances.filterNot { it.isNaN() }.minOrNull() ?: Double.NaN
                }
                .subscribeOn(Schedulers.newThread())

        }

    /**
     * Builds the segments of one route near the location from shapes instead of stops. Unlike the
     * stop version, a pair is dropped unless both sequence numbers have a shape, and each Segment
     * carries the start shape's sequence number.
     */
    private fun loadShapes(service: String, location: Location) =
        getCellId(location.latitude, location.longitude)
            .flatMap {
                AppDatabase.getInstance(context).gridElementDao()
                    .findInRange(
                        it.first - 1,
                        it.first + 1,
                        it.second - 1,
                        it.second + 1
                    )
            }
            .map {
                // Same index pairing and neighbour expansion as in getDistanceToRoute, here
                // matching the route code passed in.
                it
                    .filter { grid ->
                        grid.services.contains(service)
                    }
                    .map { grid ->
                        grid.segments[grid.services.indexOf(service)]
                    }
                    .map {
                        it.split("-")
                    }
                    .flatten()
                    .map { it.toInt() }
                    .flatMap { i ->
                        listOf(
                            i - 1 to i,
                            i to i + 1
                        )
                    }
                    .distinct()
            }
            .zipWith(AppDatabase.getInstance(context).shapeDao().findByRouteId(service))
            .map {
                val data = it.first
                val sequence = it.second

                data.map { pair ->
                    val start = sequence.firstOrNull { shape ->
                        shape.sequence == pair.first
                    }

                    val end = sequence.firstOrNull { shape ->
                        shape.sequence == pair.second
                    }

                    when {
                        // The Segment runs from the start shape to the end shape, so (i-1, i) and
                        // (i, i+1) give the two segments touching shape point i.
                        start != null && end != null -> Segment(
                            start.sequence,
                            LocationPoint(start.latitude, start.longitude),
                            LocationPoint(end.latitude, end.longitude)
                        )
                        else -> null
                    }
                }
            }
            .map { list ->
                list.filterNotNull().requireNoNulls()
            }

    /**
     * Resolves the route codes of the service for the directions "I" and "R", then loads the
     * nearby shape segments for each code and emits them as a pair of lists in that order. Both
     * lookups must succeed for a result.
     */
    fun getShapePairs(service: String, location: Location) =
        RouteRepository2(context).let {

            it.getRouteCode(service, "I")
                .zipWith(it.getRouteCode(service, "R"))
                .flatMap {
                    // loadShapes receives the resolved route code, not the service name.
                    loadShapes(it.first, location)
                        .zipWith(loadShapes (it.second, location))
                        .map {
                            it.first.toList() to it.second.toList()
                        }
                        .subscribeOn(Schedulers.newThread())
                }
        }

    /**
     * A missing key yields "0.0", which getCellId treats as "grid not configured".
     */
    private fun findValue(key: String, configurations: List<Configuration2>) =
        configurations.find { key == it.key }?.value ?: "0.0"

    /**
     * Collects the stop ids listed by the nine grid elements around the coordinate and loads those
     * stops; duplicate ids across cells are passed through unchanged.
     */
    fun getGridSequences(lat: Double, lon: Double): Single<List<Stop>> =
        getCellId(lat, lon)
            .flatMap {
                AppDatabase.getInstance(context).gridElementDao()
                    .findInRange(
                        it.first - 1,
                        it.first + 1,
                        it.second - 1,
                        it.second + 1
                    )
            }
            .flatMap {
                val data = it.map { g -> g.stops }.flatten()

                AppDatabase.getInstance(context).busStopDao()
                    .findByIds(data)
            }
            .subscribeOn(Schedulers.newThread())
}
