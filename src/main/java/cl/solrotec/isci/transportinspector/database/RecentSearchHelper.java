/*
 * Keeps recent search picks, buses and bus stops, in the recent_v2 table through SuggestionStore,
 * and tags each row with a type string. When rows are read back, fromCursor splits the stored
 * codes by type and loads full records from RouteRepository and StopRepository. It then hands the
 * merged results and the stored code order to sortByOrder.
 */
package cl.solrotec.isci.transportinspector.database;

import android.content.Context;
import android.database.Cursor;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.avatar.SearchItem;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;
import cl.solrotec.isci.transportinspector.search.SearchResult;

import java.util.ArrayList;

public class RecentSearchHelper extends SuggestionStore<SearchResult> {

    public RecentSearchHelper(Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "recent_v2";
    }

    @Override
    protected ArrayList<SearchResult> fromCursor(Cursor cursor) {
        ArrayList<SearchResult> entries = new ArrayList<>();
        ArrayList<String> busCodes = new ArrayList<>();
        ArrayList<String> stopCodes = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();
        // Column 1 holds the code and column 3 the type tag written by addBus or addBusStop; any
        // tag other than type_bus is treated as a stop.
        while (cursor.moveToNext()) {
            String code = cursor.getString(1);
            String longCodeAndDescription = cursor.getString(2);
            String type = cursor.getString(3);

            if (type.equals("type_bus")) {
                busCodes.add(code);
            } else {
                stopCodes.add(code);
            }
            codes.add(code);
        }

        RouteRepository routeRepository = new RouteRepository(TranSappApplication.getAppContext());
        StopRepository stopRepository = new StopRepository(TranSappApplication.getAppContext());

        if (!busCodes.isEmpty()) {
            // blockingFirst and blockingGet wait on the calling thread, so this method does not
            // return until both repository lookups finish.
            entries.addAll(routeRepository.getSummariesByCodes(busCodes).blockingFirst());
        }

        if (!stopCodes.isEmpty()) {
            entries.addAll(stopRepository.findByTitles(stopCodes).blockingGet());
        }

        // codes keeps every code in cursor order with buses and stops mixed, and is passed to
        // sortByOrder with entries, which otherwise holds all buses before all stops.
        return sortByOrder(entries, codes);
    }

    public void addBus(SearchItem busCodeAndName) {
        addSuggestion(busCodeAndName, "type_bus");
    }

    public void addBusStop(Stop busStop) {
        addSuggestion(busStop, "type_bus_stop");
    }
}
