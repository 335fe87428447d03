/*
 * Stores favorite bus stop codes in the favorite_stops table, each tied to the zone that
 * ZoneManager reports as current at the time of the call. addFavorite and removeFavorite write or
 * delete rows by code and zone. getFavorites reads every row and filters by zone in Java, and
 * isFavorite is built on it, so a stop added under one zone is not reported once another zone is
 * current.
 */
package cl.solrotec.isci.transportinspector.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cl.solrotec.isci.transportinspector.cityChange.ZoneManager;
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoriteStopHelper extends AppSqliteHelper {

    public FavoriteStopHelper(Context context) {
        super(context);
    }

    /**
     * Nothing checks for an existing row, so adding the same stop twice leaves two rows;
     * getFavorites drops the repeat when it builds its list.
     */
    public void addFavorite(String busStop) {
        String query = "INSERT INTO favorite_stops(service, zone) VALUES (?, ?)";
        String currentZoneId = ZoneManager.getInstance().getCurrentZoneId();
        getWritableDatabase().execSQL(query, new String[]{busStop, currentZoneId});
        Log.d("FavoriteHelper", "busStop " + busStop + " added to favorite list");
    }

    /**
     * Loads and filters the whole table on each call, so its cost grows with the number of stored
     * favorites in all zones.
     */
    public boolean isFavorite(String busStopCode) {
        return getFavorites().contains(busStopCode);
    }

    public void removeFavorite(String busStop) {
        // Deletes every row for this code in the current zone, including repeats left by adding
        // the same stop more than once.
        String query = "DELETE FROM favorite_stops WHERE service = ? AND zone = ?";
        String currentZoneId = ZoneManager.getInstance().getCurrentZoneId();
        getWritableDatabase().execSQL(query, new String[]{busStop, currentZoneId});
        Log.d("FavoriteHelper", "busStop " + busStop + " removed from favorite list");
    }

    public List<String> getFavorites() {
        String query = "SELECT * FROM favorite_stops";
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[0]);
        String currentZoneId = ZoneManager.getInstance().getCurrentZoneId();
        List<String> favoriteStops = new ArrayList<>();

        while (cursor.moveToNext()) {
            // Columns are read by position, index 1 as the stop code and index 2 as the zone, so
            // this depends on the table's column order.
            String code = cursor.getString(1);
            String zoneId = cursor.getString(2);

            if (zoneId.equals(currentZoneId) &&
                    !favoriteStops.contains(code)) {
                favoriteStops.add(code);
            }
        }
        cursor.close();
        return favoriteStops;
    }
}
