/*
 * Stores search suggestions in an SQLite table whose name each subclass supplies, with rows keyed
 * by suggestion title and the current zone id from ZoneManager ("" when there is none).
 * addSuggestion refreshes the timestamp of a known title, inserts a new one, or overwrites the
 * zone's oldest row once the zone has five. The suggestions property reads the current zone's
 * rows, newest first, and hands the cursor to the subclass's fromCursor. Each query reads the zone
 * again, so after a zone change the same calls work on a different set of rows.
 */
package cl.solrotec.isci.transportinspector.database

import android.content.Context
import android.database.Cursor
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.search.SearchResult
import timber.log.Timber

/**
 * A null context throws at construction because of the !! operator.
 */
abstract class SuggestionStore<T : SuggestionStore.Suggestion>(context: Context?) : AppSqliteHelper(context!!) {
    public abstract val tableName: String

    protected abstract fun fromCursor(cursor: Cursor): ArrayList<T>

    interface Suggestion {
        val title: String
    }

    companion object

    /**
     * A count above zero means the title is already stored for the current zone.
     */
    private fun hasSuggestion(t: T): Boolean {
        val cursor = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM " + tableName + " WHERE suggestion_code = ? AND suggestion_zone = ?",
            arrayOf(t.title, ZoneManager.getInstance().currentZoneId ?: "")
        )
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count != 0
    }

    /**
     * datetime() stores the current time as sortable text, and this ordering drives both the
     * newest-first listing and the choice of row to overwrite.
     */
    private fun refreshDate(t: T) {
        writableDatabase.execSQL(
            "UPDATE " + tableName + " SET suggestion_date=datetime() WHERE suggestion_code = ? AND suggestion_zone = ?",
            arrayOf(t.title, ZoneManager.getInstance().currentZoneId ?: "")
        )
    }

    /**
     * Overwrites the row of the current zone with the oldest timestamp; rows of other zones stay.
     */
    private fun replaceOldest(t: T, str: String) {
        val zoneId = ZoneManager.getInstance().currentZoneId ?: ""
        var oldestDate = ""
        // MIN over the datetime() text finds the earliest time, because that format sorts the same
        // way as the times it holds. If several rows share that time, all of them are rewritten.
        val cursor = readableDatabase.rawQuery(
            "SELECT MIN(suggestion_date) FROM " + tableName + " WHERE suggestion_zone = ?",
            arrayOf(zoneId)
        )
        if (cursor.moveToFirst()) {
            oldestDate = cursor.getString(0)
        }
        cursor.close()
        writableDatabase.execSQL(
            "UPDATE " + tableName + " SET suggestion_code=?, suggestion_type=?, suggestion_date=datetime() WHERE suggestion_date = ? AND suggestion_zone = ?",
            arrayOf(t.title, str, oldestDate, zoneId)
        )
    }

    private fun countInZone(): Int {
        val zoneId = ZoneManager.getInstance().currentZoneId ?: ""
        val cursor = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM " + tableName + " WHERE suggestion_zone = ?",
            arrayOf(zoneId)
        )
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count
    }

    /**
     * The query runs again on every read. The cursor is closed right after fromCursor, so
     * fromCursor must copy the values it needs.
     */
    val suggestions: ArrayList<T>
        get() {
            val zoneId = ZoneManager.getInstance().currentZoneId ?: ""
            val query =
                "SELECT * FROM $tableName WHERE suggestion_zone = ? ORDER BY suggestion_date DESC"
            Timber.e(query)
            val rawQuery = readableDatabase.rawQuery(
                query,
                arrayOf(zoneId)
            )
            val fromCursor = fromCursor(rawQuery)
            rawQuery.close()
            return fromCursor
        }

    private fun insertSuggestion(t: T, str: String) {
        writableDatabase.execSQL(
            "INSERT INTO $tableName (suggestion_zone, suggestion_code, suggestion_type) VALUES (?, ?, ?)",
            arrayOf(ZoneManager.getInstance().currentZoneId ?: "", t.title, str)
        )
    }

    // Keeps at most 5 suggestions per zone; when full, the oldest one is overwritten.
    fun addSuggestion(suggestion: T, type: String) {
        if (!hasSuggestion(suggestion)) {
            // Example: when a zone already holds five titles, adding a sixth new title overwrites
            // the oldest row, so the count stays at 5.
            if (countInZone() >= 5) {
                replaceOldest(suggestion, type)
            } else {
                insertSuggestion(suggestion, type)
            }
        } else {
            refreshDate(suggestion)
        }
    }

    /**
     * Orders the results by the titles in originalOrder, taking the first match for each title.
     * Each match is removed from the caller's list. Titles with no match are skipped, and results
     * not named in originalOrder are left out. Example: order [B, A] with suggestions [A, B, C]
     * returns [B, A] and leaves [C] in the list.
     */
    fun sortByOrder(
        suggestions: ArrayList<SearchResult>,
        originalOrder: ArrayList<String>
    ): ArrayList<SearchResult> {
        val sorted = ArrayList<SearchResult>()
        for (next in originalOrder) {
            var result: SearchResult? = null
            for (suggestion in suggestions) {
                if (suggestion.title == next) {
                    sorted.add(suggestion)
                    result = suggestion
                    break
                }
            }
            if (result != null) {
                suggestions.remove(result)
            }
        }
        return sorted
    }
}
