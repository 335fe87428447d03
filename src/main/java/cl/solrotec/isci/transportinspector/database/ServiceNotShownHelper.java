/*
 * Records, for each bus stop, which services are not to be shown, as stop and service pairs in the
 * service_not_shown table. insertServiceNotShown adds a pair, deleteServiceNotShown removes
 * matching pairs, and getServicesNotShown lists the services stored for one stop.
 */
package cl.solrotec.isci.transportinspector.database;

import android.content.Context;
import android.database.Cursor;

import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceNotShownHelper extends AppSqliteHelper {

    public ServiceNotShownHelper(Context context) {
        super(context);
    }

    /**
     * No existence check is made, so inserting the same pair twice leaves two rows unless the
     * table rejects them; a delete removes every copy.
     */
    public void insertServiceNotShown(String busStop, String service) {
        String query = "INSERT INTO service_not_shown (bus_stop, service) VALUES (?, ?)";

        getWritableDatabase().execSQL(query, new String[]{busStop, service});
    }

    public void deleteServiceNotShown(String busStop, String service) {
        String query = "DELETE FROM service_not_shown WHERE bus_stop = ? AND service = ? ";
        getWritableDatabase().execSQL(query, new String[]{busStop, service});
    }

    /**
     * Returns an empty list when the stop has no rows.
     */
    public List<String> getServicesNotShown(String busStop) {
        String query = "SELECT service FROM service_not_shown WHERE bus_stop = ?";
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{busStop});
        List<String> services = new ArrayList<>();

        while (cursor.moveToNext()) {
            services.add(cursor.getString(0));
        }

        cursor.close();

        return services;
    }
}
