/*
 * Lets the user type a query and shows two lists: live results from a SearchTask and recent
 * searches from RecentSearchHelper, filtered by the same text. Edits go through SearchTextWatcher
 * to search() or showRecentQueries(), and results arrive through the SearchCallback method
 * onResults. Choosing a stop or a service saves it to the recent-search store on a background task
 * and opens the matching screen. The search field is built in code and placed in the action bar by
 * onCreateOptionsMenu, so onCreate must call setupSearchField first.
 */
package cl.solrotec.isci.transportinspector.search

import cl.solrotec.isci.transportinspector.MainActivity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter
import cl.solrotec.isci.transportinspector.adapter.SuggestionAdapter
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.sinoptico.SinopticoActivity
import cl.solrotec.isci.transportinspector.database.RecentSearchHelper
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import cl.solrotec.isci.transportinspector.utils.AdUtils

import com.google.android.gms.ads.AdView

import java.util.Locale

class SearchActivity : AppCompatActivity(), SearchCallback, NonNullArrayAdapter.ItemSelectListener<SearchResult>, SearchSelectionListener {

    private var searchField: EditText? = null

    private var suggestionsAdapter: SuggestionAdapter? = null
    private var recentQueriesAdapter: SuggestionAdapter? = null

    private var repository: RecentSearchHelper? = null

    /**
     * Recent searches, reloaded from repository on each onStart; while this is null the filtered
     * recent section stays empty.
     */
    private var suggestions: ArrayList<SearchResult>? = null

    private var recentQueriesList: ListView? = null
    private var suggestionsList: ListView? = null

    private var recentQueriesText: TextView? = null
    private var suggestionsText: TextView? = null

    /**
     * Current search text: empty at start, reset after a service is chosen, and set to a result's
     * title when one is tapped.
     */
    private var query: String? = null

    /**
     * Only the latest task is kept; search() and showRecentQueries() cancel it before doing
     * anything else.
     */
    private var searchTask: SearchTask? = null

    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        Log.d("SearchActivity", "onCreate")

        repository = AppSqliteHelper.getFavoritesInstance()

        suggestionsAdapter = SuggestionAdapter(this, this)
        recentQueriesAdapter = SuggestionAdapter(this, this)

        suggestionsList = findViewById(R.id.list_view)
        suggestionsList?.adapter = suggestionsAdapter

        recentQueriesList = findViewById(R.id.list_view_recent_queries)
        recentQueriesList?.adapter = recentQueriesAdapter
        recentQueriesText = findViewById(R.id.recent_queries_text)

        suggestionsText = findViewById(R.id.suggestions_text)
        // Live results stay hidden until the first non-empty edit calls search().
        suggestionsText?.visibility = View.GONE

        query = ""

        setupSearchField()

        adView = findViewById(R.id.adView)
        // Ads load only when AdUtils allows them for the "Search" screen; otherwise the banner is
        // removed from the layout.
        if(AdUtils.instance.shouldShowAd("Search")){
            val adRequest = AdUtils.instance.buildAdRequest()
            adView?.loadAd(adRequest)
        }else{
            adView?.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // DISPLAY_SHOW_CUSTOM shows searchField, the EditText made in setupSearchField, in place
        // of the title.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(searchField)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Log.d("SearchActivity", "onCreateOptionsMenu")
        return true
    }

    override fun onStart() {
        super.onStart()
        // Reloaded on every start, so stops and services saved by the background tasks appear when
        // the user returns; filtering with the current query keeps the recent list in line with
        // the field.
        suggestions = repository?.suggestions
        filterSuggestions(query)
        // Keeps the field to one line with a Done action, so Enter does not add newlines.
        searchField?.maxLines = 1
        searchField?.setLines(1)
        searchField?.setSingleLine()
        searchField?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    override fun onResults(results: List<SearchResult>) {
        // Replaces the whole live result list instead of appending to it.
        suggestionsAdapter?.setItems(results)
    }

    override fun onStopSelected(busStop: Stop) {
        val eventParams = HashMap<String, String?>()
        eventParams.put("BusStop code", busStop.displayName)
        // The stop is stored on a background thread while navigation goes ahead without waiting
        // for it.
        BusStopSelectedTask().execute(busStop)
        val mainView = Intent(this, MainActivity::class.java)
        mainView.putExtra(
            "busStopParamLat",
            busStop.latitude
        )

        mainView.putExtra("busStopParamId", busStop.displayName)
        mainView.putExtra("busStopParamMode", busStop.mode)
        mainView.putExtra("busStopParamLon", busStop.longitude)
        val analyticsEvents = AnalyticsEvents()
        TranSappApplication.logDebug(analyticsEvents.busStopSelectedEvent())
        startActivity(mainView)
        // Finishing removes the search screen from the back stack, so Back from MainActivity does
        // not return here.
        finish()
    }

    override fun onItemSelected(searchResult: SearchResult?) {
        // The title is kept as the query so a later onStart filters recent searches by it; the
        // result then receives this activity through its own onSelected.
        query = searchResult?.title
        searchResult?.onSelected(this)
    }

    override fun onLineSelected(item: SearchItem) {
        val eventParams = HashMap<String, String>()
        eventParams.put("Service code", item.label)
        // Unlike a stop, choosing a service keeps this screen open: after launching
        // SinopticoActivity it returns to the unfiltered recent list.
        ServiceSelectedTask().execute(item)
        val intent = Intent(baseContext, SinopticoActivity::class.java)
        intent.putExtra("Service", item)

        val analyticsEvents = AnalyticsEvents()
        TranSappApplication.logDebug(analyticsEvents.serviceSelectedEvent())

        startActivity(intent)
        showRecentQueries()
        // Clearing the field also fires afterTextChanged with empty text, which calls
        // showRecentQueries a second time.
        searchField?.setText("")
        query = ""

    }

    private fun search(query: String) {
        this.query = query
        suggestionsList?.visibility = View.VISIBLE
        suggestionsText?.visibility = View.VISIBLE
        // cancel(false) does not interrupt a task that is already running doInBackground.
        searchTask?.cancel(false)
        // The query is uppercased with the default locale for both the task and the local filter;
        // typing "pa" searches "PA" and keeps recent entries whose title contains "PA".
        searchTask = SearchTask(query.uppercase(Locale.getDefault()), this, this)
        searchTask?.execute()
        filterSuggestions(query.uppercase(Locale.getDefault()))
    }

    private fun setupSearchField() {
        // The field gets focus at once so the user can start typing without tapping it.
        searchField = EditText(this)
        searchField?.setHint(R.string.search_hint)
        searchField?.addTextChangedListener(SearchTextWatcher())
        searchField?.requestFocus()
    }

    /**
     * Keeps recent searches whose title contains the query, case-sensitively; a null query becomes
     * "", which every title contains, so the whole list is shown.
     */
    private fun filterSuggestions(query: String?) {
        val recentQueries = ArrayList<SearchResult>()
        val filteredQuery = query ?: ""
        if (suggestions != null) {
            for (suggestion in suggestions!!) {
                if (suggestion.title.contains(filteredQuery)) {
                    recentQueries.add(suggestion)
                }
            }
        }
        // When nothing matches, the section is hidden and the adapter keeps its previous items.
        if (recentQueries.isEmpty()) {
            recentQueriesList?.visibility = View.GONE
            recentQueriesText?.visibility = View.GONE
        } else {
            recentQueriesList?.visibility = View.VISIBLE
            recentQueriesText?.visibility = View.VISIBLE
            recentQueriesAdapter?.setItems(recentQueries)
        }
    }

    /**
     * Shows every saved search unfiltered and empties the live results; unlike filterSuggestions,
     * the section is made visible even when suggestions is null or empty.
     */
    private fun showRecentQueries() {
        searchTask?.cancel(false)
        suggestionsAdapter?.setItems(ArrayList())
        suggestionsList?.visibility = View.GONE
        recentQueriesAdapter?.setItems(suggestions)
        suggestionsText?.visibility = View.GONE
        recentQueriesList?.visibility = View.VISIBLE
        recentQueriesText?.visibility = View.VISIBLE
    }

    private inner class SearchTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // Every edit with text starts a new search task in place of the running one; clearing
            // the field cancels it and shows recent searches.
            if (s.isNotEmpty()) {
                search(s.toString())
            } else {
                showRecentQueries()
            }
        }
    }

    /**
     * Stores the chosen service through the repository off the main thread; only the first
     * parameter is used.
     */
    private inner class ServiceSelectedTask : AsyncTask<SearchItem, Void, Void>() {
        protected override fun doInBackground(vararg params: SearchItem): Void? {
            repository?.addBus(params[0])
            return null
        }
    }

    /**
     * Same as ServiceSelectedTask, for a chosen stop.
     */
    private inner class BusStopSelectedTask : AsyncTask<Stop, Void, Void>() {
        protected override fun doInBackground(vararg params: Stop): Void? {
            repository?.addBusStop(params[0])
            return null
        }
    }

    companion object
}
