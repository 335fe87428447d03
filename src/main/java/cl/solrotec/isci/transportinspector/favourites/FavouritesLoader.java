/*
 * Builds the list of favourite stops by reading the stored favourite codes from the SQLite helper
 * singleton, then resolving them to Stop records through StopRepository.
 */
package cl.solrotec.isci.transportinspector.favourites;

import android.content.Context;

import cl.solrotec.isci.transportinspector.database.room.model.Stop;
import cl.solrotec.isci.transportinspector.database.FavoriteStopHelper;
import cl.solrotec.isci.transportinspector.database.StopRepository;
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper;

import java.util.ArrayList;
import java.util.List;

public class FavouritesLoader {

    static List<Stop> loadFavourites(Context context) {
        FavoriteStopHelper favoriteStopHelper = AppSqliteHelper.SingletonProvider.getDatabaseInstance();
        StopRepository stopRepository = new StopRepository(context);
        List<String> favorites = favoriteStopHelper.getFavorites();
        List<Stop> favoriteList = new ArrayList<>();

        // With no favourites the repository is never queried, and an empty list is returned.
        if(!favorites.isEmpty()) {
            // blockingGet waits on the calling thread until the lookup completes.
            List<Stop> stops = stopRepository.findByCodes(favorites).blockingGet();
            favoriteList.addAll(stops);
        }
        return favoriteList;
    }
}
