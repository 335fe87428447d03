/*
 * Fills a service's detail views in the hosting activity: a header with the service code and
 * color, a stop list, direction, schedule, day-type and variant labels, and a bottom sheet. The
 * constructor looks up every view with findViewById, so the activity's layout must already be set,
 * and it ends by showing the first of routes. showRoute then replaces all route-dependent text and
 * the stop list, and can be called again to show another route. The orientation button sends all
 * routes and the current one to RoutePickerActivity.
 */
package cl.solrotec.isci.transportinspector.servicesheet

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter
import cl.solrotec.isci.transportinspector.adapter.RouteListAdapter.SelectableRoute
import cl.solrotec.isci.transportinspector.adapter.StopSearchAdapter
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.search.busSearch.RoutePickerActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior

class ServiceSheet(private val activity: AppCompatActivity, service: SearchItem, private val listener: BusStopListener, routes: ArrayList<ServiceDetails>) {

    /**
     * Set by showRoute; the orientation button does nothing while this is null.
     */
    private var selectedRoute: ServiceDetails? = null

    /**
     * The service's color is passed to the stop adapter and also parsed as a color below, so
     * it must be a valid color string.
     */
    private val adapter: StopSearchAdapter = StopSearchAdapter(activity, listener, service.color)

    private val directionText: TextView?

    private var scheduleText: TextView? = null

    private var dayTypeText: TextView? = null

    private var variantText: TextView? = null

    private var variantImage: ImageView? = null

    private var bottomSheet: LinearLayout? = null

    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    interface BusStopListener : NonNullArrayAdapter.ItemSelectListener<Stop>

    init {
        val serviceTitle = activity.findViewById<TextView>(R.id.service_name)
        directionText = activity.findViewById(R.id.service_direction)
        val listView = activity.findViewById<ListView>(R.id.list_view)
        scheduleText = activity.findViewById(R.id.schedule)
        dayTypeText = activity.findViewById(R.id.day_type)
        variantText = activity.findViewById(R.id.variant_text)
        variantImage = activity.findViewById(R.id.variant_image)
        serviceTitle?.text = service.code
        /**
         * Color.parseColor throws IllegalArgumentException on a malformed color string.
         */
        serviceTitle?.setBackgroundColor(Color.parseColor(service.color))
        listView?.adapter = adapter


        val changeOrientationButton = activity.findViewById<ImageView>(R.id.change_orientation_button)
        /**
         * The !! makes construction fail if the layout lacks this button.
         */
        changeOrientationButton!!.setOnClickListener {
            if (selectedRoute != null) {
                val intent = Intent(activity, RoutePickerActivity::class.java)
                intent.putParcelableArrayListExtra("routes", routes)
                intent.putExtra("selected", selectedRoute)
                // The picked route comes back through the activity's onActivityResult with request
                // code 1.
                activity.startActivityForResult(intent, 1)
            }
        }

        bottomSheet = activity.findViewById(R.id.bottom_sheet)
        /**
         * BottomSheetBehavior.from throws unless the view is a child of a CoordinatorLayout with a
         * BottomSheetBehavior attached.
         */
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)

        bottomSheetBehavior?.d(false)

        /**
         * Each tap passes STATE_COLLAPSED to e when c returns STATE_EXPANDED, and STATE_EXPANDED
         * otherwise.
         */
        bottomSheet?.setOnClickListener {
            if (bottomSheetBehavior?.c() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior?.e(BottomSheetBehavior.STATE_COLLAPSED)
            } else {
                bottomSheetBehavior?.e(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
        val selectableRoutes = ArrayList<SelectableRoute>()
        routes.forEach { selectableRoutes.add(SelectableRoute(it, false)) }
        /**
         * routes must not be empty: index 0 is read here and again on the next call.
         */
        selectableRoutes[0].isSelected = true

        showRoute(routes.get(0))
    }

    fun showRoute(route: ServiceDetails) {
        selectedRoute = route
        scheduleText?.text = route.buildDescription()
        // The direction line is the direction_to string, a space, then the route name.
        directionText?.text = String.format("%s %s", activity.getString(R.string.direction_to), route.name)
        adapter.setItems(route.stops)

        // A direction of "-" selects the grey regular-schedule label and hides the variant icon;
        // any other value shows the orange variant label and the icon.
        if(route.direction == "-") {
            variantText?.text = "Horario habitual"
            variantText?.setTextColor(ContextCompat.getColor(activity, R.color.variant_grey))
            variantImage?.visibility = View.GONE
        }else{
            variantText?.text = "Variante"
            variantText?.setTextColor(ContextCompat.getColor(activity, R.color.variant_orange))
            variantImage?.visibility = View.VISIBLE
        }

        // Origin "L" and "S" get their own day-type labels; every other value, including an empty
        // string, falls through to the Sunday and holidays label.
        dayTypeText?.text = when(route.origin){
            "L" -> "Luneas a Viernes"
            "S" -> "Sábado"
            else -> "Domingo y festivos"
        }
    }

    fun collapse(){
        bottomSheetBehavior?.e(BottomSheetBehavior.STATE_COLLAPSED)
    }
}
