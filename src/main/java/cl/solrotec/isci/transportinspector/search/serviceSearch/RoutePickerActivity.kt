/*
 * Activity that lets the user pick a route, starting from the selected route and the candidate
 * routes passed as intent extras. Routes are grouped by routeId into a toggleable direction list.
 * The main list shows the routes of the current routeId, grouped under day-schedule headers.
 * Choosing a direction changes selectedRouteId and rebuilds the main list. Tapping a route returns
 * it as RESULT_OK under "selected". Leaving through the up button after changing direction first
 * asks for confirmation; otherwise it cancels.
 */
package cl.solrotec.isci.transportinspector.search.serviceSearch

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapters.DirectionAdapter
import cl.solrotec.isci.transportinspector.adapters.RouteDirectionAdapter
import cl.solrotec.isci.transportinspector.models.RouteInfo
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvent
import cl.solrotec.isci.transportinspector.utils.BaseActivity
import cl.solrotec.isci.transportinspector.utils.TimeUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

/**
 * Activity to select specific route from list
 */
class RoutePickerActivity : BaseActivity(), RouteDirectionAdapter.RouteDirectionListener {
    /**
     * Route received from the caller; it sets the header text and colour and decides which rows
     * are highlighted, and it is never replaced by user choices.
     */
    private var selectedRoute: RouteInfo? = null
    private var routes: List<RouteInfo> = listOf()
    private var directionName: String = ""
    private var selectedRouteId: String = ""
    /**
     * Snapshot of the starting routeId; the up button compares it with selectedRouteId to decide
     * whether to show the exit dialog.
     */
    private var originalRouteId: String = ""
    private var serviceNameView: TextView? = null
    private var directionView: TextView? = null
    private var directionList: RecyclerView? = null
    private var routeList: RecyclerView? = null

    override fun getActivityTitle(): String {
        return getString(R.string.activity_route_pick_title)
    }

    /**
     * The change is tracked only when the routeId really differs; the direction list then
     * collapses and the route list is rebuilt for the new direction.
     */
    override fun onRouteSelected(route: RouteInfo) {
        if (selectedRouteId != route.routeId) {
            TranSappApplication.track(AnalyticsEvent().routeChanged())
        }
        directionName = route.directionName
        selectedRouteId = route.routeId
        directionList?.visibility = View.GONE
        updateRoutes()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_route_picker)


        selectedRoute = intent.getParcelableExtra("selected")
        // If the extra is absent the list stays empty, so the direction picker and the route list
        // both come out empty.
        routes = intent.getParcelableArrayListExtra<RouteInfo>("routes") ?: listOf()

        directionName = selectedRoute?.directionName ?: ""
        selectedRouteId = selectedRoute?.routeId ?: ""
        originalRouteId = selectedRouteId

        serviceNameView = findViewById(R.id.service)
        directionView = findViewById(R.id.direction)
        serviceNameView?.text = selectedRoute?.serviceName
        // Black is used when no selected route was passed; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        serviceNameView?.setBackgroundColor(Color.parseColor(selectedRoute?.color ?: "#000000"))
        directionList = findViewById(R.id.direction_list)
        val items = mutableListOf<RouteDirectionAdapter.RouteDirectionItem>()
        // groupBy keeps the order in which routeIds first appear, and each direction is
        // represented by its first route. For example, routes with ids A, B, A give two items, A
        // then B, and A is flagged when it matches the incoming route's id.
        routes.groupBy { it.routeId }.forEach {
            items.add(RouteDirectionAdapter.RouteDirectionItem(it.value.first(), it.value.first().routeId == selectedRoute?.routeId))
        }
        val adapter = RouteDirectionAdapter(items, this)
        directionList?.adapter = adapter
        directionList?.layoutManager = LinearLayoutManager(this)
        // The direction picker starts hidden and is shown and hidden only by the orientation
        // button or by choosing a direction.
        directionList?.visibility = View.GONE

        val button = findViewById<ImageView>(R.id.change_orientation_button)
        button?.setOnClickListener {
            directionList?.let {
                it.visibility = if (it.visibility == View.GONE) View.VISIBLE else View.GONE
            }
        }

        routeList = findViewById(R.id.route_list)
        routeList?.layoutManager = LinearLayoutManager(this)
        updateRoutes()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = true
        when (item.itemId) {
            android.R.id.home -> {
                // The confirmation is shown only when the direction changed; otherwise the
                // activity finishes at once with RESULT_CANCELED and an empty Intent.
                if (originalRouteId != selectedRouteId) {
                    showExitDialog()
                } else {
                    setResult(Activity.RESULT_CANCELED, Intent())
                    finish()
                }

            }
            else -> ret = super.onOptionsItemSelected(item)
        }

        return ret
    }

    /**
     * The positive "select" option only dismisses the dialog and keeps the user here. The negative
     * "exit" option finishes with RESULT_CANCELED, discarding the changed direction.
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_route_picker_title))
                .setMessage(getString(R.string.dialog_route_picker_message))
                .setPositiveButton(getString(R.string.dialog_option_select), DismissClickListener())
                .setNegativeButton(getString(R.string.dialog_option_exit)) {
                    _: DialogInterface, _: Int ->
                        val resultIntent = Intent()
                        setResult(Activity.RESULT_CANCELED, resultIntent)
                        TranSappApplication.track(AnalyticsEvent().exitSelected())
                        finish()
                }
                .show()
    }

    /**
     * Update the routes list
     */
    private fun updateRoutes() {
        // A fresh list is built on every call, but it is filled only inside the asynchronous
        // callback below.
        val items = mutableListOf<DirectionAdapter.Item>()

        // A non-empty direction name gives "direction_to + name"; otherwise the title is derived
        // from the routeId alone.
        if (directionName.isNotEmpty()) {
            directionView?.text = String.format("%s %s", getString(R.string.direction_to), directionName)
        } else {
            directionView?.text = TimeUtils.TimeFormatter.formatDirectionTitle(this, selectedRouteId)
        }

        val filtered = routes.filter { it.routeId == selectedRouteId }

        // The linked map keeps day keys in first-appearance order, and that order becomes the
        // order of headers in the list.
        val daysMap = linkedMapOf<String, MutableList<RouteInfo>>()
        filtered.forEach { route ->
            daysMap.getOrPut(route.dayKey, { mutableListOf() })
                    .add(route)
        }

        // getDaySchedule resolves the day keys to schedule text; results are delivered on the main
        // thread because the views are touched there.
        daysMap.keys.toList().let {
            TimeUtils.TimeFormatter.getDaySchedule(this, it)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy { scheduleMap: Map<String, String> ->
                    // Group day keys by their schedule text
                    val dateSchedule = linkedMapOf<String, MutableList<String>>()
                    // This inverts the map into schedule text and the day keys sharing it. For
                    // example, if k1 and k2 both map to "T", then dateSchedule["T"] = [k1, k2].
                    scheduleMap.keys.forEach { key ->
                        dateSchedule.getOrPut(scheduleMap[key] ?: "", { mutableListOf() })
                                .add(key)
                    }
                    daysMap.forEach { entry ->
                        var title = scheduleMap[entry.key]?:""
                        // A day key is appended only when its schedule text is shared. With the
                        // example above, the headers become "T (k1)" and "T (k2)", while a unique
                        // text stays as is.
                        if(dateSchedule[title]!!.size > 1){
                            title = "$title (${entry.key})"
                        }
                        items.add(DirectionAdapter.HeaderItem(title))
                        // A row is highlighted only when all five fields match the incoming route,
                        // so after switching to another direction no row is highlighted.
                        entry.value.forEach { route ->
                            items.add(DirectionAdapter.RouteItem(route, route.serviceName == selectedRoute?.serviceName
                                        && route.variantId == selectedRoute?.variantId
                                        && route.dayKey == selectedRoute?.dayKey
                                        && route.directionName == selectedRoute?.directionName
                                        && route.routeId == selectedRoute?.routeId
                            ))
                        }
                    }
                    // Each emission replaces the whole adapter. A tap returns that route to the
                    // caller and closes the activity.
                    routeList?.adapter = DirectionAdapter(items, object : DirectionAdapter.OnRouteClickListener{
                        override fun onRouteSelected(route: RouteInfo) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("selected", route)
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                            TranSappApplication.track(AnalyticsEvent().routeSelected())
                        }

                    })
                }
        }
    }

    /**
     * Used for the dialog's positive button: it records the choice and dismisses the dialog,
     * leaving the activity open.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            TranSappApplication.track(AnalyticsEvent().selectDialogOption())
            dialogInterface.dismiss()
        }
    }

}
