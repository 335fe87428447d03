/*
 * Receives the combined search results when a SearchTask finishes, on the UI thread.
 */
package cl.solrotec.isci.transportinspector.search;

import java.util.List;

public interface SearchCallback {
    void onResults(List<SearchResult> results);
}
