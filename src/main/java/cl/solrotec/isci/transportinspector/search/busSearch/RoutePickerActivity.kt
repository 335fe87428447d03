/*
 * Lets the user pick one schedule variant from the ServiceDetails list passed under "routes" and
 * returns it under "selected" with RESULT_OK. The variant passed under "selected" seeds
 * selectedDirection from its name. populateRoutes lists the variants with that name, grouped by
 * origin into day-type sections. The list is rebuilt whenever onRouteSelected changes
 * selectedDirection from the collapsible direction list. Leaving by the home button after
 * selectedDirection changed goes through a confirmation dialog; otherwise the picker returns
 * RESULT_CANCELED at once.
 */
package cl.solrotec.isci.transportinspector.search.busSearch

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.RouteListAdapter
import cl.solrotec.isci.transportinspector.adapter.RouteSelectionAdapter
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails

class RoutePickerActivity : AppCompatActivity(), RouteListAdapter.OnRouteSelectedListener {

  private var selectedRoute: ServiceDetails? = null
  /**
   * Holds a variant name, not a destination, and populateRoutes filters rows against it.
   * initialDirection keeps the starting value so the home button can tell whether it changed.
   */
  private var selectedDirection: String = ""
  private var initialDirection: String = ""
  private var routes: List<ServiceDetails> = listOf()
  private var serviceView: TextView? = null
  private var directionView: TextView? = null
  private var directionList: RecyclerView? = null
  private var routeList: RecyclerView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search_route_picker)

    selectedRoute = intent.getParcelableExtra("selected")
    // Required: the non-null assertion throws if the intent has no list under "routes".
    routes = intent.getParcelableArrayListExtra("routes")!!
    selectedDirection = selectedRoute?.name?: ""
    initialDirection = selectedDirection

    serviceView = findViewById(R.id.service)
    directionView = findViewById(R.id.direction)

    serviceView?.text = selectedRoute?.headsign
    // summary is parsed as a color string, with black used when there is no selected route or no
    // summary.
    serviceView?.setBackgroundColor(Color.parseColor(selectedRoute?.summary?: "#000000"))
    directionList = findViewById(R.id.direction_list)
    val directions = ArrayList<RouteListAdapter.SelectableRoute>()
    // Adds one entry per distinct destination, using the first variant of each group. Only the
    // entry whose destination equals the selected route's destination is flagged.
    for (entry in routes.groupBy { it.destination }) {
      val variant = entry.value.first()
      directions.add(RouteListAdapter.SelectableRoute(variant, variant.destination == selectedRoute?.destination))
    }
    val adapter = RouteListAdapter(directions, this)
    directionList?.adapter = adapter
    directionList?.layoutManager = LinearLayoutManager(this)
    // Starts hidden; the orientation button toggles it, and onRouteSelected hides it again after a
    // pick.
    directionList?.visibility = RecyclerView.GONE

    val changeOrientationButton = findViewById<ImageView>(R.id.change_orientation_button)
    changeOrientationButton?.setOnClickListener {
      directionList?.visibility = if (directionList?.visibility == View.GONE) View.VISIBLE else View.GONE
    }

    routeList = findViewById(R.id.route_list)
    routeList?.layoutManager = LinearLayoutManager(this)
    populateRoutes()
  }

  /**
   * Builds a fresh adapter on each call instead of updating rows, so it can simply run again after
   * selectedDirection changes.
   */
  private fun populateRoutes() {
    val items = ArrayList<RouteSelectionAdapter.RowItem>()
    directionView?.text = String.format("%s %s", getString(R.string.direction_to), selectedDirection)

    // Example: matching variants with origins S, D, L, S give sections in the order L, S, D. Keys
    // other than L and S rank equal and keep groupBy's first-seen order, because sortedWith is
    // stable.
    for (dayTypeRoutes in routes.filter { it.name == selectedDirection }
                                .groupBy { it.origin }
                                .toList()
                                .sortedWith(DayTypeComparator())) {
      // Any origin other than L or S gets the third label.
      val dayTypeName = when(dayTypeRoutes.first) {
        "L" -> "Luneas a Viernes"
        "S" -> "Sábado"
        else -> "Domingo y festivos"
      }
      items.add(RouteSelectionAdapter.DayTypeRow(dayTypeName))
      items.addAll(
          dayTypeRoutes.second
              .map {
                // A row is flagged only when all five fields equal those of the selected route.
                val isSelected = it.headsign == selectedRoute?.headsign
                        && it.segments == selectedRoute?.segments
                        && it.origin == selectedRoute?.origin
                        && it.name == selectedRoute?.name
                        && it.destination == selectedRoute?.destination
                RouteSelectionAdapter.RouteRow(it, isSelected)
              })
    }

    val adapter = RouteSelectionAdapter(items, object:
            RouteSelectionAdapter.OnRouteClickListener {
      // Hands the clicked variant back under the key BusSearchResultActivity reads in
      // onActivityResult. The event is logged after finish, which only schedules the close, so the
      // log still runs.
      override fun onRouteClick(data: ServiceDetails) {
        val returnIntent = Intent()
        returnIntent.putExtra("selected", data)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        TranSappApplication.logDebug(AnalyticsEvents().eventScheduleSelected())
      }

    })
    routeList?.adapter = adapter
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    val view = TextView(applicationContext)
    view.layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
    )
    view.text = String.format("Selecciona el recorrido")
    view.setTextColor(ContextCompat.getColor(this, R.color.onyx))
    view.textSize = 20f
    supportActionBar?.customView = view
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowCustomEnabled(true)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // Only a changed selectedDirection asks for confirmation; otherwise the picker closes as
        // cancelled at once.
        if (initialDirection != selectedDirection) {
          showExitDialog()
        } else {
          setResult(Activity.RESULT_CANCELED, Intent())
          finish()
        }
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onRouteSelected(data: ServiceDetails) {
    // The comparison runs before the assignment, so the route-changed event is logged only when
    // the name actually differs.
    if (selectedDirection != data.name) TranSappApplication.logDebug(AnalyticsEvents().eventRouteChanged())
    selectedDirection = data.name
    directionList?.visibility = RecyclerView.GONE
    populateRoutes()
  }

  /**
   * Orders day-type groups by origin key: L first, S second, any other key last.
   */
  private class DayTypeComparator : Comparator<Pair<String, List<ServiceDetails>>> {
    override fun compare(a: Pair<String, List<ServiceDetails>>, b: Pair<String, List<ServiceDetails>>): Int {
      fun rank(key: String): Int = when (key) {
        "L" -> 0
        "S" -> 1
        else -> 2
      }

      return compareValues(rank(a.first), rank(b.first))
    }
  }

  /**
   * The positive button only dismisses the dialog and keeps the picker open. The negative button
   * returns RESULT_CANCELED with an empty intent and finishes.
   */
  private fun showExitDialog() {

    val builder = AlertDialog.Builder(this)

    builder.setTitle("No has seleccionado una opción")
    builder.setMessage("¿Estás seguro de salir sin seleccionar un horario?")

    builder.setPositiveButton("Seleccionar", DismissListener)

    builder.setNegativeButton("Salir", object : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
        val returnIntent = Intent()
        setResult(Activity.RESULT_CANCELED, returnIntent)
        TranSappApplication.logDebug(AnalyticsEvents().eventScheduleExit())
        finish()
      }
    })

    val dialog: AlertDialog = builder.create()

    dialog.show()

  }

  /**
   * Holds no state, so one shared object serves every dialog; it logs the dismissal before closing
   * the dialog.
   */
  object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
      TranSappApplication.logDebug(AnalyticsEvents().eventDialogDismissed())
      dialog.dismiss()
    }
  }
}
