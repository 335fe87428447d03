/*
 * Keeps up to five recently chosen places and five recent origin–destination pairs in the default
 * shared preferences, each list stored as one delimited string under its own key. The add methods
 * rebuild the list with the new entry at the front and write it back. The get methods split the
 * stored string and rebuild Place2 objects, each with a clock icon.
 */
package cl.solrotec.isci.transportinspector.database

import android.content.Context
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.router.Place2

class RecentSearchStore(context: Context) {

    fun addRecentPoint(suggestion: Place2) {
        // An absent key reads as "", which splits into a single empty element.
        val recentPlaces =
            (TranSappApplication.loadDefaultPreferences().getString(RECENT_SEARCH_POINTS_KEY, "")
                ?: "").split(
                    "&|&"
                ).toMutableList()
        // A null address is written as the text "null", which getRecentPoints turns back into
        // null.
        val entry = "${suggestion.name}|${suggestion.address}|${suggestion.latitude}|${suggestion.longitude}"
        // Removing an identical entry before inserting at index 0 moves a repeated place to the
        // front instead of storing it twice.
        recentPlaces.remove(entry)
        recentPlaces.add(0, entry)

        // take(5) keeps only the five newest entries, so the oldest one falls off when a sixth is
        // added.
        TranSappApplication.loadDefaultPreferences().edit()
            .putString(RECENT_SEARCH_POINTS_KEY, recentPlaces.take(5).joinToString("&|&")).apply()
    }

    fun getRecentPoints(): List<Place2> {
        val list = arrayOf("&|&")

        // Empty pieces are dropped, so an unset key yields an empty list.
        val filter = (TranSappApplication.loadDefaultPreferences().getString(RECENT_SEARCH_POINTS_KEY, "") ?: "").split(*list).filter { it.isNotEmpty() }

        return filter.map{
            val splitPlace = it.split("|")
            // Fields are read by position: "Home|null|1.0|2.0" becomes name Home, address null,
            // latitude 1.0 and longitude 2.0.
            Place2(splitPlace[0], if (splitPlace[1].replace("null", "").isEmpty()) null else splitPlace[1], R.drawable.ic_access_time_black_24dp, splitPlace[2].toDouble(), splitPlace[3].toDouble())
        }.toList()
    }

    fun addRecentRoute(from: Place2, to: Place2) {
        val recentRoutesEntries =
            (TranSappApplication.loadDefaultPreferences().getString(RECENT_ROUTES_SEARCH_POINTS_KEY, "")
                ?: "").split(
                    "%|%"
                ).toMutableList()
        // "%" separates the origin from the destination, and a null address is stored as an empty
        // field.
        val entry =
            "${from.name}|${from.address ?: ""}|${from.latitude}|${from.longitude}%${to.name}|${to.address ?: ""}|${to.latitude}|${to.longitude}"
        recentRoutesEntries.remove(entry)
        recentRoutesEntries.add(0, entry)
        TranSappApplication.loadDefaultPreferences().edit().putString(RECENT_ROUTES_SEARCH_POINTS_KEY,
            recentRoutesEntries.take(5).joinToString("%|%")).apply()
    }

    fun getRecentRoutes(): List<Pair<Place2, Place2>> {
        val list = arrayOf("%|%")

        val filter = (TranSappApplication.loadDefaultPreferences().getString(RECENT_ROUTES_SEARCH_POINTS_KEY, "") ?: "").split(*list).filter { it.isNotEmpty() }

        return filter.map{
            // Index 0 holds the origin and index 1 the destination, matching the order
            // addRecentRoute writes them in.
            val splitFromToRoutes = it.split("%")
            val splitFrom = splitFromToRoutes[0].split("|")
            val splitTo = splitFromToRoutes[1].split("|")

            Pair(Place2(splitFrom[0],
                if (splitFrom[1].replace("null", "").isEmpty()) null else splitFrom[1],
                R.drawable.ic_access_time_black_24dp,
                splitFrom[2].toDouble(),
                splitFrom[3].toDouble()),
                Place2(splitTo[0],
                    if (splitTo[1].replace("null", "").isEmpty()) null else splitTo[1],
                    R.drawable.ic_access_time_black_24dp,
                    splitTo[2].toDouble(),
                    splitTo[3].toDouble()))
        }.toList()
    }

    companion object {
        private const val RECENT_SEARCH_POINTS_KEY = "RECENT_SEARCH_POINTS_KEY_1"
        private const val RECENT_ROUTES_SEARCH_POINTS_KEY =
            "RECENT_ROUTES_SEARCH_POINTS_KEY_1"
    }
}
