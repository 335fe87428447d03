/*
 * Lists the stops returned by FavouritesLoader and, when one is picked, opens MainActivity on that
 * stop and closes itself. onCreate loads the favourites once into the favourites field, fills a
 * SuggestionAdapter with them, and shows either the list or the empty-state layout. The adapter
 * reports picks back through onItemSelected, which maps the chosen SearchResult to a Stop by
 * comparing its title with each stop's displayName.
 */
package cl.solrotec.isci.transportinspector.favourites

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter
import cl.solrotec.isci.transportinspector.adapter.SuggestionAdapter
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.search.SearchResult
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

class FavouriteActivity : BaseTitleActivity(), NonNullArrayAdapter.ItemSelectListener<SearchResult> {

    private var favourites: List<Stop> = emptyList()

    /**
     * Linear scan where the first stop whose displayName equals the title wins, so with duplicate
     * names the earliest one is chosen. A null searchResult gives a null title, which could only
     * match a stop with a null displayName.
     */
    private fun findFavourite(searchResult: SearchResult?): Stop? {
        for (stop in favourites) {
            if (stop.displayName == searchResult?.title) {
                return stop
            }
        }

        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favourite)

        favourites = FavouritesLoader.loadFavourites(this)

        // The adapter is attached only when there are favourites; with none, the list is hidden
        // below anyway.
        if (!favourites.isEmpty()) {
            val adapter = SuggestionAdapter(this, this)
            adapter.setItems(favourites)

            val listView: ListView = this.findViewById(R.id.list_view)
            listView.adapter = adapter
        }

        val listViewVisibility = if (favourites.isEmpty()) View.GONE else View.VISIBLE
        val noFavoritesVisibility = if (favourites.isEmpty()) View.VISIBLE else View.GONE

        findViewById<View>(R.id.list_view).visibility = listViewVisibility
        findViewById<View>(R.id.no_fav_layout).visibility = noFavoritesVisibility
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // When an action bar exists, enables its custom view and the up arrow.
        if(supportActionBar != null) supportActionBar!!.setDisplayShowCustomEnabled(true)
        if(supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        return true
    }

    override fun onItemSelected(searchResult: SearchResult?) {
        val favouriteStop: Stop? = findFavourite(searchResult)

        // A pick that matches no favourite is silently ignored.
        if (favouriteStop != null) {
            // Call to analytics service
            TranSappApplication.logEvent(AnalyticsEvents().favouriteCallEvent())

            // The stop is passed as separate extras: latitude, longitude, displayName under the id
            // key, and mode.
            val mainActivity= Intent(this, MainActivity::class.java)
            mainActivity.putExtra("busStopParamLat", favouriteStop.latitude)
            mainActivity.putExtra("busStopParamLon", favouriteStop.longitude)
            mainActivity.putExtra("busStopParamId", favouriteStop.displayName)
            mainActivity.putExtra("busStopParamMode", favouriteStop.mode)
            startActivity(mainActivity)
            // Finishing here means Back from MainActivity does not return to this list.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu item with id stop closes the screen; every other item goes to the base class.
        return if (item.itemId == R.id.stop) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun getTitleText(): String {
        return "Mis Favoritos"
    }
}
