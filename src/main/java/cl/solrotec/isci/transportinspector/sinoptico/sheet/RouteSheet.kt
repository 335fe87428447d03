/*
 * Shows one transit service in a bottom sheet: the constructor finds the sheet in the activity's
 * layout, makes it non-hideable, toggles it between expanded and collapsed on tap, and binds the
 * header, the stop list adapter and the buttons through bindService. After that, the owner calls
 * showLoading and hideLoading around a refresh, showArrivals to pass new stop data to the adapter
 * and scroll the list, showRoute to fill the schedule and direction text, and collapseSheet.
 * Refresh and orientation taps go out through SheetController, and stop interactions go through
 * the SinopticListener given to the adapter.
 */
package cl.solrotec.isci.transportinspector.sinoptico.sheet

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.sinoptico.SinopticAdapter
import cl.solrotec.isci.transportinspector.sinoptico.model.StopBuses
import cl.solrotec.isci.transportinspector.utils.AdUtils

import com.google.android.material.bottomsheet.BottomSheetBehavior

class RouteSheet(
    private val activity: AppCompatActivity,
    service: SearchItem,
    private val routeListener: SinopticAdapter.SinopticListener,
    private val controller: SheetController
) {
    /**
     * The activity's layout must contain this view, because the init block dereferences it with !!
     * and throws at construction if it is missing.
     */
    private val bottomSheet: LinearLayout? =
        activity.findViewById(R.id.bottom_sheet) as LinearLayout?
    private var sheetSettled: Boolean = false
    private var listView: ListView? = null

    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    init {
        // BottomSheetBehavior.from throws unless the view's layout params carry a
        // BottomSheetBehavior, so the sheet must be a direct child of a CoordinatorLayout with
        // that behavior set.
        this.bottomSheetBehavior = BottomSheetBehavior.from(this.bottomSheet!!)
        // Not hideable, so a swipe can only collapse the sheet down to its peek height and cannot
        // remove it.
        this.bottomSheetBehavior?.setHideable(false)
        this.bottomSheet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Tapping the sheet toggles it: any state other than expanded expands it, and
                // expanded collapses it, the same state collapseSheet uses.
                if (this@RouteSheet.bottomSheetBehavior == null
                    || this@RouteSheet.bottomSheetBehavior!!.getState() != BottomSheetBehavior.STATE_EXPANDED
                ) {
                    this@RouteSheet.bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
                } else {
                    this@RouteSheet.bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            }
        })
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: kotlin.Int) {
                // The peek height is applied only once, on the first state change
                if (!this@RouteSheet.sheetSettled) {
                    this@RouteSheet.sheetSettled = true
                    // The peek height is 152 dp turned into pixels, so the collapsed sheet keeps
                    // the same physical height on screens of different density.
                    val peekDp = AdUtils.dpToPixels(152f, activity)
                    this@RouteSheet.bottomSheetBehavior?.setPeekHeight(peekDp.toInt())
                }
            }

            public override fun onSlide(view: View, slideOffset: kotlin.Float) {}
        }
        this.bottomSheetBehavior?.setBottomSheetCallback(callback)

        bindService(service)
    }

    /**
     * Implemented by the owner: onRefresh is triggered by the refresh listener built in
     * bindService, and onChangeOrientation by the orientation button.
     */
    interface SheetController {
        fun onRefresh()
        fun onChangeOrientation()
    }

    private var timeLayout: View? = null
    private var refreshImage: View? = null
    private var refreshLayout: View? = null
    private var progressBar: ProgressBar? = null
    private var directionView: TextView? = null
    private var scheduleView: TextView? = null
    private var refreshClickListener: View.OnClickListener? = null
    private var adapter: SinopticAdapter? = null

    /**
     * While loading, the refresh icon is swapped for the spinner and the refresh area gets a
     * do-nothing listener, so repeated taps during a load cannot start another onRefresh.
     */
    fun showLoading() {
        progressBar?.visibility = View.VISIBLE
        refreshImage?.visibility = View.GONE
        refreshLayout?.setOnClickListener(NoOpClickListener)
    }

    /**
     * A single stateless listener, shared by every showLoading call.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
        }
    }

    /**
     * Reverses showLoading by hiding the spinner, showing the icon again and restoring the refresh
     * listener.
     */
    fun hideLoading() {
        progressBar?.visibility = View.GONE
        refreshImage?.visibility = View.VISIBLE
        refreshLayout?.setOnClickListener(refreshClickListener)
    }

    /**
     * Every view is looked up on the activity and may be null; the ?. calls then skip a missing
     * view quietly. Only the colour parse below can throw.
     */
    private fun bindService(service: SearchItem) {
        val serviceName = activity.findViewById(R.id.service_name) as TextView?
        directionView = activity.findViewById(R.id.service_direction) as TextView?
        val changeOrientationImage = activity.findViewById(R.id.change_orientation_button) as ImageView?
        listView = activity.findViewById(R.id.list_view) as ListView?
        scheduleView = activity.findViewById(R.id.schedule) as TextView?
        timeLayout = activity.findViewById(R.id.time_layout)

        serviceName?.text = service.label
        // The colour must be a string that Color.parseColor accepts; anything else throws.
        serviceName?.setBackgroundColor(Color.parseColor(service.color))

        adapter = SinopticAdapter(activity,  service, routeListener)
        listView?.adapter = adapter
        changeOrientationImage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                controller.onChangeOrientation()
            }
        })
        // The indeterminate spinner is tinted with the background_white colour. SRC_IN keeps the
        // drawable's shape and replaces its colour.
        progressBar = activity.findViewById(R.id.progress_bar) as ProgressBar?
        progressBar?.indeterminateDrawable?.setColorFilter(
            ContextCompat.getColor(
                activity,
                R.color.background_white
            ), PorterDuff.Mode.SRC_IN
        )
        refreshImage = activity.findViewById(R.id.refresh_image)
        refreshLayout = activity.findViewById(R.id.refresh_layout)
        // Each tap logs the refresh analytics event before asking the controller to refresh.
        refreshClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                TranSappApplication.logDebug(AnalyticsEvents().sinopticRefreshEvent())
                controller.onRefresh()
            }
        }
    }

    /**
     * The adapter takes the new data and returns the row to focus on. The list is then scrolled so
     * that one row above it is at the top. For example, position 5 selects row 4. A position of 0
     * or less leaves the scroll where it is.
     */
    fun showArrivals(
        route: ServiceDetails,
        arrayData: List<StopBuses>,
        beforeCurrentStop: Boolean,
        departureStop: Stop?
    ) {
        if (adapter != null) {
            val position = adapter!!.updateAndFindPosition(arrayData, beforeCurrentStop, departureStop)
            if (position > 0) {
                listView?.setSelection(position - 1)
            }
        }
    }

    fun collapseSheet() {
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    /**
     * Wraps the single ServiceDetails in a one-element list of Route so the repository can choose
     * today's schedule. Only whether a schedule comes back is used: the time layout is shown if
     * one does and hidden if not. The description and direction texts are set in either case.
     */
    fun showRoute(route: ServiceDetails) {
        val routeRepository = RouteRepository(activity)
        val routes = listOf<ServiceDetails>(route)
        val schedules = ArrayList<Route>(routes.size)
        for (item in routes) {
            schedules.add(
                Route(
                    item.headsign,
                    3,
                    item.destination,
                    item.direction,
                    item.origin,
                    "",
                    item.segments,
                    item.summary,
                    item.name,
                    emptyList(),
                    item.sequence
                )
            )
        }
        val currentRoute = routeRepository.pickRouteForToday(schedules)
        if (currentRoute != null) {
            timeLayout?.visibility = View.VISIBLE
        } else {
            timeLayout?.visibility = View.GONE
        }

        scheduleView?.text = route.buildDescription()
        // The label is the fixed word "Hacia" followed by the route name; a name of "Centro", for
        // example, gives "Hacia Centro".
        directionView?.text = String.format("%s %s", "Hacia", route.name)
    }
}
