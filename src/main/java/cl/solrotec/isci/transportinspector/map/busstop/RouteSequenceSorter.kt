/*
 * Reorders stop records to follow a route's stop-code sequence; it is used as an Rx mapping
 * function on database results.
 */
package cl.solrotec.isci.transportinspector.map.busstop

import cl.solrotec.isci.transportinspector.database.room.model.Stop

internal class RouteSequenceSorter(private val sequence: List<String>): io.reactivex.functions.Function<List<Stop>, List<Stop>> {
    override fun apply(stops: List<Stop>): List<Stop> {
        // Maps each code to its position; a repeated code keeps its last index.
        val map = sequence.withIndex().associate { Pair(it.value, it.index) }
        val sorted = stops.sortedWith(SequenceOrderComparator(map))
        return sorted
    }

    class SequenceOrderComparator(private val map: Map<String, Int>) : Comparator<Stop> {
        override fun compare(o1: Stop, o2: Stop): Int {
            // A code missing from the sequence yields null, which compareValues sorts first. For
            // sequence [B, A], B gets 0 and A gets 1, so the stops come out B, A.
            return compareValues(map[o1.code], map[o2.code])
        }
    }
}
