/*
 * Lets the user pick a destination by typing. Each text change goes into querySubject, is
 * debounced and deduplicated, becomes a Places autocomplete request limited to country "cl", and
 * the predictions replace the suggestion list on the main thread. A second list holds a pinned
 * my-location entry plus stored recent points and is filtered against the same query. Choosing an
 * entry either returns it at once or first fetches coordinates for a prediction's place id and
 * saves the result in RecentSearchStore. The activity then finishes with RESULT_OK and the point
 * under "result"; each exit path it handles disposes the search subscription first.
 */
package cl.solrotec.isci.transportinspector.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.SearchResultsAdapter
import cl.solrotec.isci.transportinspector.database.RecentSearchStore
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit

class PlacesSearchActivity : AppCompatActivity(), SearchResultsAdapter.SearchResultListener {
    /**
     * Fed by the TextWatcher and subscribed once in onCreate; being a PublishSubject, it keeps no
     * value, so emissions with no subscriber are lost.
     */
    val querySubject: PublishSubject<String> = PublishSubject.create()
    /**
     * Disposed on back, on the back icon and on return, so no pending lookup updates views after
     * finish.
     */
    private var searchDisposable: Disposable? = null
    private var placesClient: PlacesClient? = null
    private var searchAdapter: SearchResultsAdapter? = null
    private var recentSearchAdapter: SearchResultsAdapter? = null
    /**
     * Index 0 is always the my-location entry, followed by stored points; updateResultLists
     * filters this full list on every query.
     */
    private val recentSearches = mutableListOf<Place2>()
    private var suggestionsLayout: View? = null
    private var recentQueriesText: View? = null

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        searchDisposable?.dispose()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_places_search)

        val editText = findViewById<EditText>(R.id.edit_text)
        // Only afterTextChanged matters: it emits the whole current text, not the changed span.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                querySubject.onNext(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        val key = getString(R.string.places_api_key)
        // Places is initialized once per process, so a recreated activity skips initialization and
        // only builds a new client.
        if (!Places.isInitialized()) {
            Places.initialize(this, key)
        }
        placesClient = Places.createClient(this)

        // One token is shared by every autocomplete request from this activity instance, so they
        // count as a single session.
        val sessionToken = AutocompleteSessionToken.newInstance()
        // Typing "sta" quickly emits only "sta", 300 ms after the last key. Retyping the same text
        // is dropped, and switchMap discards the in-flight request when new text arrives, so only
        // the latest query's results reach the lists. Errors are swallowed per query, so the outer
        // stream never terminates.
        searchDisposable = querySubject
                .debounce(300L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap {
                    val request = createPredictionRequest(it, sessionToken)
                    createPredictionsSingle(placesClient, request, it).toObservable()
                            .doOnError { e -> Timber.e(e, "Failed to get search results") }
                            .onErrorResumeNext(Observable.empty<Pair<List<AutocompletePrediction>, String>>())
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resultsPair ->
                    updateResultLists(resultsPair)
                }, {
                    // A failed lookup is logged and skipped inside switchMap, so later typing
                    // still produces suggestions.
                    Timber.e(it, "Failed to get search results")
                })

        val listView = findViewById<RecyclerView>(R.id.list_view)
        searchAdapter = SearchResultsAdapter(listOf(), this)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = searchAdapter

        // The my-location entry carries real coordinates from the last known location, so
        // selecting it skips the place fetch.
        val lastLocation = LocationProvider.getInstance().getLastLocation()
        val locationString = getString(R.string.my_location)
        recentSearches.add(Place2(locationString, null, R.drawable.ic_location_on_28dp, lastLocation.latitude, lastLocation.longitude))
        val recentSearchStore = RecentSearchStore(this)
        recentSearches += recentSearchStore.getRecentPoints()
        val recentListView = findViewById<RecyclerView>(R.id.list_view_recent_queries)
        // Starts with every recent entry; setItems later swaps in the filtered subset.
        recentSearchAdapter = SearchResultsAdapter(recentSearches, this)
        recentListView.layoutManager = LinearLayoutManager(this)
        recentListView.adapter = recentSearchAdapter

        val backButton = findViewById<View>(R.id.back_icon)
        backButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            searchDisposable?.dispose()
            finish()
        }

        recentQueriesText = findViewById(R.id.recent_queries_text)
        suggestionsLayout = findViewById<View>(R.id.suggestions_layout)
        // Suggestions stay hidden until a query returns at least one prediction.
        suggestionsLayout?.visibility = View.GONE
        editText.requestFocus()
    }

    /**
     * Hides the soft keyboard if a view has focus, then returns the point as a Parcelable under
     * "result".
     */
    fun returnSearchPoint(searchPoint: Place2) {
        val result = Intent()
        val bundle = Bundle()
        bundle.putParcelable("result", searchPoint)
        result.putExtra("result", searchPoint)
        currentFocus?.let {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return@let
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
        setResult(Activity.RESULT_OK, result)
        searchDisposable?.dispose()
        finish()
    }

    override fun onSearchPointSelected(searchPoint: Place2) {
        // Predictions are built with latitude 0.0 and their place id in address. The my-location
        // entry, or any point with a non-zero latitude, such as a stored recent point, is returned
        // directly; everything else needs a fetch.
        if (searchPoint.name == getString(R.string.my_location) || searchPoint.latitude != 0.0) {
            returnSearchPoint(searchPoint)
        } else {
            // Predictions carry only a place id, so the coordinates are fetched first
            val placeId = searchPoint.address ?: return
            // LAT_LNG is requested here, which is what the !! below relies on.
            val placeFields = listOf<Place.Field>(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG)
            val placeRequest = FetchPlaceRequest.newInstance(placeId, placeFields)
            placesClient?.fetchPlace(placeRequest)
                    ?.addOnSuccessListener { placeResponse ->
                        val place = placeResponse.place
                        // Keeps the prediction's display name and icon but takes the address and
                        // coordinates from the fetched place.
                        val newPoint =
                                Place2(searchPoint.name, place.address, searchPoint.iconRes, place.latLng!!.latitude, place.latLng!!.longitude)
                        // Saved before returning so it appears among recent points next time.
                        RecentSearchStore(this).addRecentPoint(newPoint)
                        returnSearchPoint(newPoint)
                    }
                    ?.addOnFailureListener { _ -> }
        }
    }

    private fun updateResultLists(results: Pair<List<AutocompletePrediction>, String>) {
        searchAdapter?.let {
            val predictions = results.first
            // The place id is placed in the address slot with zero coordinates;
            // onSearchPointSelected reads this as the marker for an unresolved prediction.
            val places = predictions.map { prediction ->
                Place2(prediction.getFullText(null).toString(), prediction.placeId, R.drawable.ic_location_on_28dp, 0.0, 0.0)
            }
            it.setItems(places)
        }

        suggestionsLayout?.visibility = if (results.first.isEmpty()) View.GONE else View.VISIBLE

        val query = results.second
        // Exact, case-insensitive name match: the query "home" keeps "Home" but not "Home 2".
        val recentResults = recentSearches.filter { it.name.equals(query, ignoreCase = true) }
        recentSearchAdapter?.setItems(recentResults)
        recentQueriesText?.visibility = if (recentResults.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Wraps the Task callbacks in a Single and pairs the predictions with their query, so
     * updateResultLists filters recents with the same text that produced the predictions. With a
     * null client the Single never emits.
     */
    private fun createPredictionsSingle(client: PlacesClient?,
                                           request: FindAutocompletePredictionsRequest,
                                           query: String): Single<Pair<List<AutocompletePrediction>, String>> {
        return Single.create<Pair<List<AutocompletePrediction>, String>> { singleOnSubscribe ->
            client?.findAutocompletePredictions(request)
                    ?.addOnSuccessListener { response -> singleOnSubscribe.onSuccess(response.autocompletePredictions to query) }
                    ?.addOnFailureListener { e -> singleOnSubscribe.tryOnError(e) }
        }
    }

    /**
     * Limits results to country "cl" and attaches the shared session token.
     */
    private fun createPredictionRequest(newText: String, sessionToken: AutocompleteSessionToken): FindAutocompletePredictionsRequest {
        return FindAutocompletePredictionsRequest.builder()
                .setCountry("cl")
                .setSessionToken(sessionToken)
                .setQuery(newText)
                .build()
    }
}
