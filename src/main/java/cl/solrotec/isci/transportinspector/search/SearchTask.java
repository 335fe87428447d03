/*
 * Runs one search query off the main thread. Route summaries come first, then stops whose pid
 * starts with the query, then stops matching the pid pattern that are not already listed. The
 * combined list goes back to the SearchCallback on the UI thread.
 */
package cl.solrotec.isci.transportinspector.search;

import android.content.Context;
import android.os.AsyncTask;

import cl.solrotec.isci.transportinspector.database.RouteRepository;
import cl.solrotec.isci.transportinspector.database.StopRepository;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;

import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<Void, Void, List<SearchResult>> {

    private String query;
    private Context context;
    private SearchCallback callback;

    public SearchTask(String query, Context context, SearchCallback callback) {
        this.query = query;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List<SearchResult> doInBackground(Void... voids) {

        StopRepository stopRepository = new StopRepository(context);
        RouteRepository routeRepository = new RouteRepository(context);

        List<SearchResult> items = new ArrayList<>();

        // blockingFirst waits on this background thread for the first emission, which is why the
        // work sits in doInBackground. Routes are matched on the lower-cased query, and a null
        // query throws here.
        items.addAll(routeRepository.getSummaries(query.toLowerCase()).blockingFirst());
        // Stops are matched on the upper-cased query, so "ab" and "AB" find the same stops. Prefix
        // matches are added after all routes, in the order the repository returns them.
        items.addAll(stopRepository.findByPidPrefix(query.toUpperCase()).blockingGet());
        // A stop found by both the prefix and the pattern search is listed once.
        for (Stop stop : stopRepository.findByPidPattern(query.toUpperCase()).blockingGet()) {
            if (!items.contains(stop)) items.add(stop);
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<SearchResult> stopDetails) {
        // Runs on the UI thread, so the callback may touch views. The list may be empty but is
        // never null.
        callback.onResults(stopDetails);
    }
}
