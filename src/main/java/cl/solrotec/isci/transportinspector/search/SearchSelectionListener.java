/*
 * Receives the user's pick from search results: a line as a SearchItem, or a stop.
 */
package cl.solrotec.isci.transportinspector.search;

import cl.solrotec.isci.transportinspector.avatar.SearchItem;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;

public interface SearchSelectionListener {
    void onLineSelected(SearchItem line);

    void onStopSelected(Stop stop);
}
