/*
 * Hosts a search fragment and a route map in one container and switches between them with
 * hide/show transactions, with viewMode recording which one is visible. The search fragment
 * supplies itineraries through onRoutesReceived and a chosen index through onSuggestionClicked,
 * which reveals the map with that route. The map's next/previous callbacks step selectedRouteIndex
 * within the list bounds. Back and the options item return from map to search, so the activity
 * only closes from the search view.
 */
package cl.solrotec.isci.transportinspector.router

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.model.Itinerary
import cl.solrotec.isci.transportinspector.routemap.RouteMapFragment
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

class RouterActivity : BaseTitleActivity(), RouterSearchFragment.OnSuggestionClickedListener, RouteMapFragment.RouteListener {
    /**
     * Decides whether back/up returns to search or leaves the activity.
     */
    private enum class ViewMode {
        MAP_VISIBLE, SEARCH_VISIBLE
    }

    private var searchFragment: RouterSearchFragment? = null
    private var mapFragment: RouteMapFragment? = null
    private var selectedRouteIndex = 0
    private var routes: List<Itinerary> = listOf()
    private var viewMode = ViewMode.SEARCH_VISIBLE

    override fun getTitleText(): String {
        return resources.getString(R.string.router_title)
    }

    /**
     * The index is stored even when out of range; with 3 routes, index 3 changes no view and the
     * search stays visible. Both fragments must already exist from onCreate for the !! calls.
     */
    override fun onSuggestionClicked(index: Int) {
        selectedRouteIndex = index
        if (routes.size <= index)
            return

        TranSappApplication.logDebug(AnalyticsEvents().debugMessage())
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .show(mapFragment!!)
                .hide(searchFragment!!)
                .commit()

        mapFragment?.showRoute(routes[selectedRouteIndex])

        viewMode = ViewMode.MAP_VISIBLE
    }

    override fun onNextRoute() {
        // With 3 routes and index 2 this does nothing, so the last route stays shown.
        if (selectedRouteIndex < (routes.size - 1)) {
            selectedRouteIndex++
            mapFragment?.showRoute(routes[selectedRouteIndex])
        }
    }

    override fun onPreviousRoute() {
        if (selectedRouteIndex > 0) {
            selectedRouteIndex--
            mapFragment?.showRoute(routes[selectedRouteIndex])
        }
    }

    /**
     * Replaces the list without resetting selectedRouteIndex.
     */
    override fun onRoutesReceived(routes: List<Itinerary>) {
        this.routes = routes
    }

    /**
     * Uses the mirror-image animations of onSuggestionClicked, so returning slides the opposite
     * way.
     */
    private fun showSearchFragment() {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                .hide(mapFragment!!)
                .show(searchFragment!!)
                .commit()

        viewMode = ViewMode.SEARCH_VISIBLE
    }

    override fun onBackPressed() {
        when (viewMode) {
            ViewMode.MAP_VISIBLE -> showSearchFragment()
            ViewMode.SEARCH_VISIBLE -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_router)

        val transaction = supportFragmentManager.beginTransaction()

        // The tags let a recreated activity reuse fragments the FragmentManager restored instead
        // of adding duplicates.
        mapFragment = supportFragmentManager.findFragmentByTag("MapFragment") as RouteMapFragment?
        searchFragment = supportFragmentManager.findFragmentByTag("SearchFragment") as RouterSearchFragment?
        if (mapFragment == null) {
            mapFragment = RouteMapFragment()
            transaction.add(R.id.map_container, mapFragment!!, "MapFragment")
            // The map starts hidden in both branches, matching viewMode's initial SEARCH_VISIBLE
            // after recreation.
            transaction.hide(mapFragment!!)
        } else {
            transaction.hide(mapFragment!!)
        }

        if (searchFragment == null) {
            searchFragment = RouterSearchFragment()
            transaction.add(R.id.map_container, searchFragment!!, "SearchFragment")
        } else {
            transaction.show(searchFragment!!)
        }

        transaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected.
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // In map view any item, including up, returns to search and is consumed; in search view
        // the base class handles it.
        when (viewMode) {
            ViewMode.MAP_VISIBLE -> showSearchFragment()
            ViewMode.SEARCH_VISIBLE -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
