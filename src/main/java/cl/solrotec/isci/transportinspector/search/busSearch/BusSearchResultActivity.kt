/*
 * Shows a bus search result as a map fragment plus a service sheet, both fed the same
 * ServiceDetails variants derived from the SearchItem in the intent. onCreate builds both from
 * that list, asks RouteRepository to pick a variant for today, and pushes that choice through
 * selectRoute to the map and the sheet together. Later choices arrive in one of two ways. A Stop
 * from the sheet recenters the map and collapses the sheet. A ServiceDetails returned under
 * "selected" in an activity result is shown the same way as the first choice.
 */
package cl.solrotec.isci.transportinspector.search.busSearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.routemap.MapFragment
import cl.solrotec.isci.transportinspector.servicesheet.ServiceSheet

class BusSearchResultActivity : AppCompatActivity(), ServiceSheet.BusStopListener {

  /**
   * Kept so selectRoute and onItemSelected can drive the map after onCreate; it stays null until
   * onCreate adds the fragment.
   */
  private var routeFragment: MapFragment? = null
  private var controller: ServiceSheet? = null
  /**
   * Kept for the action bar title, which onCreateOptionsMenu builds from its label.
   */
  private var selectedBus: SearchItem? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d(TAG, "onCreate")
    // The extra is required: the non-null assertion throws if the intent carries no SearchItem
    // under this key.
    val selectedBus = intent.getParcelableExtra<SearchItem>(EXTRA_SELECTED_BUS)!!
    // Cast to ArrayList because putParcelableArrayList below takes an ArrayList, and the same list
    // instance is also handed to ServiceSheet.
    val nodes = ServiceDetails.from(selectedBus).routes as ArrayList<ServiceDetails>

    setContentView(R.layout.activity_bus_search_result)

    controller = ServiceSheet(this, selectedBus, this, nodes)
    this.selectedBus = selectedBus
    val routeMapFragment = MapFragment()
    val manager = supportFragmentManager
    val mapArgs = Bundle()
    mapArgs.putParcelableArrayList("routes", nodes)
    
    routeMapFragment.arguments = mapArgs
    val transaction = manager.beginTransaction()
    transaction.add(R.id.container, routeMapFragment)
    transaction.commit()
    // Runs the add at once rather than later, so the fragment is already added when selectRoute
    // reaches routeFragment at the end of onCreate.
    manager.executePendingTransactions()
    routeFragment = routeMapFragment

    val routeRepository = RouteRepository(this)
    // Only the first destination group is offered to the repository, and groupBy keeps first-seen
    // order. For example, with variants for destinations A, B, A the candidates are the two A
    // variants. An empty node list gives an empty list through orEmpty.
    val routes = nodes.groupBy { r -> r.destination }
      .toList().firstOrNull()?.second?.map {
        // Fields are mapped crosswise: destination goes to direction, direction to variantCode,
        // and origin to gtfsId. The match below reverses exactly this mapping to find the variant
        // a Route was built from.
        Route(
          headSign = it.headsign,
          dayType = 3,
          direction = it.destination,
          variantCode = it.direction,
          gtfsId = it.origin,
          routePath = "",
          segments = it.segments,
          summary = it.summary,
          name = it.name,
          availableServices = listOf(),
          gtfsSequence = it.sequence
        )
      }.orEmpty()
    // A null pick leaves selectRoute uncalled during onCreate.
    val selectedRouteVariant = routeRepository.pickRouteForToday(routes)
    selectedRouteVariant?.let { route ->
      val selectedRoute = nodes.first {
        it.origin == route.gtfsId &&
        it.name == route.name &&
        it.direction == route.variantCode &&
        it.destination == route.direction
      }
      selectRoute(selectedRoute)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_stop, menu)

    val view = TextView(applicationContext)
    view.layoutParams = RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.WRAP_CONTENT
    )
    view.text = String.format("Recorrido %s", selectedBus?.label)
    view.setTextColor(ContextCompat.getColor(this, R.color.onyx))
    view.textSize = 20f
    supportActionBar?.customView = view
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowCustomEnabled(true)
    Log.d(TAG, "onCreateOptionsMenu")
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.stop -> {
        // Starts MainActivity and finishes this activity, so the stop item leaves the search
        // result instead of stacking a new screen on top of it.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Keeps the map and the sheet showing the same variant; both onCreate and onActivityResult
   * select routes through here.
   */
  fun selectRoute(route: ServiceDetails) {
    routeFragment?.showRoute(route)
    controller?.showRoute(route)
  }

  /**
   * Called by the service sheet when a stop is chosen: it centers the map on the stop's
   * coordinates and collapses the sheet.
   */
  override fun onItemSelected(stop: Stop) {
    routeFragment?.focusOn(stop.latitude, stop.longitude)
    controller?.collapse()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Non-OK results, and OK results without a "selected" ServiceDetails, are ignored. The key
    // matches the one RoutePickerActivity sets when a route row is clicked.
    if (resultCode == Activity.RESULT_OK) {
      val route = data?.getParcelableExtra<ServiceDetails>("selected")
      if (route == null) return
      TranSappApplication.logDebug(AnalyticsEvents().eventBusSearchSelected())
      selectRoute(route)
    }
  }

  companion object {
    private const val TAG = "BusSearchResultActivity"

    private const val EXTRA_SELECTED_BUS = "SelectedBus"
  }
}
