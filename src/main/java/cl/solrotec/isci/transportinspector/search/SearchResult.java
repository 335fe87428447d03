/*
 * A search hit that can be shown in a list, with an icon, title and subtitle, and that can also be
 * stored as a suggestion. When the user picks a result, onSelected lets the result decide which
 * listener method to call. SearchTask puts route summaries and room Stop objects into one
 * SearchResult list, so both kinds implement it.
 */
package cl.solrotec.isci.transportinspector.search;

import android.graphics.drawable.Drawable;

import cl.solrotec.isci.transportinspector.database.SuggestionStore;

public interface SearchResult extends SuggestionStore.Suggestion {

    Drawable getIcon();

    @Override
    String getTitle();

    String getSubtitle();

    void onSelected(SearchSelectionListener listener);
}
