/*
 * Manages the trip destination UI with two panels: a compact one that offers picking a destination
 * and a full one that shows the chosen stop and live counts. showRequest and showBus fill `stops`
 * through DestinationStore, and showDestinationDialog opens the empty or the full dialog depending
 * on whether that list is empty. A stop picked in the dialog returns through onStopSelected to
 * selectPoint and addDestination. addDestination saves the stop, swaps the panels and subscribes
 * to trip times. The close button, hideTravelPanel and clear post an empty destination on
 * TripEventBus and leave the destination-active state.
 */
package cl.solrotec.isci.transportinspector.destination

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.StopAdapter
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.presenter.MainPresenter
import cl.solrotec.isci.transportinspector.tracking.TripEventBus
import cl.solrotec.isci.transportinspector.tracking.TripEventBus.DestinationData
import cl.solrotec.isci.transportinspector.tracking.TripEventBus.TimeData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Acts as the StopListener of the full destination dialog, so a stop chosen there comes back
 * through onStopSelected.
 */
class DestinationPanel(
        val context: FragmentActivity,
        val presenter: MainPresenter?,
) : StopAdapter.StopListener {
    /**
     * The compact panel is accessed with safe calls throughout, so a layout without it only
     * disables those steps.
     */
    private val travelLayout = context.findViewById<View>(R.id.travel_layout)
    private val travelLayoutFull = context.findViewById<View>(R.id.travel_layout_full)
    private val picker = DestinationStore(context)
    private var stops: List<Stop> = emptyList()
    private var selectedBus: Bus? = null
    private var route: List<Stop> = emptyList()
    /**
     * True from addDestination until hideTravelPanel or clear; while true, tapping the compact
     * panel does not open the dialog.
     */
    private var travelActive: Boolean = false
    private var timeSubscription: Disposable? = null
    private val stationsQuantity = travelLayoutFull.findViewById<TextView>(R.id.stations_quantity)
    private val alarmText = travelLayoutFull.findViewById<TextView>(R.id.alarm_text)
    private val stopsSuffix = travelLayoutFull.findViewById<TextView>(R.id.stops_suffix)
    private val closeButton = travelLayoutFull.findViewById<View>(R.id.close)

    /**
     * Every Route emitted by the Room observable; it stays empty until the first emission, so
     * colours and dialog routes are missing before then.
     */
    private var stopsStore: List<Route> = emptyList()

    init {
        travelLayout?.setOnClickListener {
            if (!travelActive) {
                showDestinationDialog()
            }
        }
        travelLayoutFull?.setOnClickListener { showDestinationDialog() }
        (context.supportFragmentManager.findFragmentByTag("DestinationDialog") as? DestinationFullDialogFragment)?.listener = this

        // Removal asks for confirmation first; cancelling only dismisses the dialog and keeps the
        // destination.
        closeButton?.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setMessage("\u00bfQui\u00e9res borrar este lugar como tu destino?")
            builder.setPositiveButton(R.string.accept) { dialog, _ ->
                dialog.dismiss()

                // With no presenter the panel is still hidden and the empty destination still
                // posted.
                presenter?.removeDestination()

                hideTravelPanel()
            }
            builder.setNegativeButton(R.string.dialog_cancel) { dialog, _ -> dialog.dismiss() }

            val dialog = builder.create()
            dialog.show()
        }

        // Routes are read on the io scheduler and delivered on the main thread, so stopsStore is
        // only written on the UI thread.
        val routes = AppDatabase.getInstance(context)
                .routeDao()
                .observableRoutes
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        routes.subscribeBy {
            stopsStore = it
        }
    }

    override fun onStopSelected(stop: Stop) {
        selectPoint(stop)
    }

    /**
     * Unlike hideTravelPanel this hides both panels and forgets the bus, then posts an empty
     * destination before calling TripEventBus.reset.
     */
    fun clear() {
        travelLayout?.visibility = View.GONE
        travelLayoutFull?.visibility = View.GONE
        travelActive = false
        selectedBus = null

        TripEventBus.getInstance()
                .postDestination(DestinationData(null, emptyList()))

        TripEventBus.reset()
    }

    fun openDestinationDialog() = showDestinationDialog()

    /**
     * Posts the destination together with the route last given to setRoute, which is an empty list
     * if setRoute was never called.
     */
    fun selectPoint(point: Stop) {
        addDestination(point)

        TripEventBus.getInstance()
                .postDestination(DestinationData(point, route))
    }

    /**
     * A request that already carries a stop restores it directly; otherwise the compact panel is
     * shown and the dialog, if animated, waits until the main-line stops have loaded.
     */
    fun showRequest(data: DestinationData?, animate: Boolean) {
        if (data?.stop != null) {
            selectPoint(data.stop)
            if (animate) showDestinationDialog()
        } else {
            travelLayout?.visibility = View.VISIBLE

            picker.loadMainLineStops()
                    .subscribeBy {
                        stops = it
                        if (animate) showDestinationDialog()
                    }
        }
    }

    fun showBus(bus: Bus, data: DestinationData?, animate: Boolean) {
        // Returns early while the compact panel is visible, so a second bus shown meanwhile does
        // not replace selectedBus.
        if (travelLayout?.visibility == View.VISIBLE) return

        travelLayout?.visibility = View.VISIBLE
        selectedBus = bus

        if (data?.stop != null) {
            addDestination(data.stop)
            if (animate) showDestinationDialog()
        } else {
            // Cleared first so the empty dialog appears until loading finishes, and stays if the
            // bus lacks a route or direction.
            stops = emptyList()

            val busRoute = bus.route
            if (busRoute != null) {
                val busDirection = bus.direction
                if (busDirection != null) {
                    picker.loadRouteStops(busRoute, busDirection)
                            .subscribeBy {
                                stops = it

                                if (animate) showDestinationDialog()
                            }
                }
            }
        }
    }

    /**
     * Stores the route for the next selectPoint and reloads the selected bus's stops; with no bus,
     * route or direction only the route is stored.
     */
    fun setRoute(route: List<Stop>) {
        this.route = route

        val busRoute = selectedBus?.route
        if (busRoute != null) {
            val busDirection = selectedBus?.direction
            if (busDirection != null) {
                picker.loadRouteStops(busRoute, busDirection)
                        .subscribeBy {
                            stops = it
                        }
            }
        }
    }

    private fun updateSummary(timeData: TimeData) {
        val countLabel = context.resources.getQuantityString(timeData.countLabelRes, timeData.count)
        // A count of -1 marks an unknown count; placeholders are shown instead of numbers, and the
        // amount is truncated toward zero in the other branch.
        if (timeData.count == -1) {
            stationsQuantity?.text = "*"
            alarmText?.text = "* ${timeData.measureUnit}"
            stopsSuffix?.text = " $countLabel hasta:"
        } else {
            stationsQuantity?.text = "${timeData.count}"
            alarmText?.text = "${timeData.amount.toInt()} ${timeData.measureUnit}"

            stopsSuffix?.text = if (timeData.count == 1) " $countLabel hasta:" else " $countLabel hasta:"
        }
    }

    /**
     * Both dialogs use the tag that init looks up to reattach the listener.
     */
    private fun showDestinationDialog() {
        if (stops.isEmpty()) {
            DestinationEmptyDialogFragment().show(context.supportFragmentManager, "DestinationDialog")
        } else {
            // The full dialog receives the current stops, all known routes and this panel as
            // listener before it is shown.
            DestinationFullDialogFragment()
                    .apply {
                        stops = this@DestinationPanel.stops
                        routes = stopsStore
                        listener = this@DestinationPanel
                    }
                    .show(context.supportFragmentManager, "DestinationDialog")
        }
    }

    private fun showStopInfo(stop: Stop) {
        // Mode 3 shows the stop's own code; other stops show the first matching line and its colour.
        if (stop.mode == 3) {
            travelLayout?.visibility = View.VISIBLE
            travelLayoutFull.findViewById<TextView>(R.id.stop_code).text = stop.code
            travelLayoutFull.findViewById<TextView>(R.id.stop_name).text = stop.name
            travelLayoutFull.findViewById<ImageView>(R.id.stop_image).setImageResource(R.drawable.ic_etiqueta_paradero)
            travelLayoutFull.findViewById<View>(R.id.stop_background).setBackgroundColor(Color.parseColor("#222222"))
        } else {
            // Example: services ["201","R2","506"] with routes 201, R2 and 506 known keeps 201 and
            // 506 (R2 contains R), and the pair for 201 is shown; if nothing matches, a blank code
            // on white is used.
            val routeColors =
                    stopsStore.filter { stop.services.contains(it.code) && !it.code.contains("[VR]".toRegex()) }
                            .map { it.code to it.color }
                            .ifEmpty { listOf("" to "#FFFFFF") }
                            .distinctBy { it.first }
                            .firstOrNull()

            travelLayout?.visibility = View.VISIBLE

            routeColors?.let {
                travelLayoutFull.findViewById<TextView>(R.id.stop_code).text = it.first

                travelLayoutFull.findViewById<View>(R.id.stop_background)
                        .setBackgroundColor(Color.parseColor(it.second))
            }
            travelLayoutFull.findViewById<TextView>(R.id.stop_name).text = stop.name
            travelLayoutFull.findViewById<ImageView>(R.id.stop_image).setImageResource(R.drawable.ic_etiqueta_metro)
        }
    }

    /**
     * Saving through the picker comes first, then the panel is filled before it is made visible.
     */
    private fun addDestination(stop: Stop) {
        picker.addDestination(stop)
        // The dialog lists it among the saved stops from now on, as the store does.
        stops = listOf(stop) + stops.filterNot { it.code == stop.code }
        showStopInfo(stop)
        Toast.makeText(context, "Destino agregado exitosamente", Toast.LENGTH_SHORT).show()

        travelLayoutFull.visibility = View.VISIBLE
        travelLayout.visibility = View.GONE
        travelActive = true

        // The previous destination's subscription is dropped, so one updateSummary runs per time.
        timeSubscription?.dispose()
        timeSubscription = TripEventBus.getInstance()
                .timeStream()
                .subscribeBy { updateSummary(it) }
    }

    /**
     * Unlike clear, this shows the compact panel again and keeps selectedBus and stops, so the
     * dialog can be reopened with the same list.
     */
    private fun hideTravelPanel() {
        travelLayout?.visibility = View.VISIBLE
        travelLayoutFull?.visibility = View.GONE
        travelActive = false

        TripEventBus.getInstance().postDestination(DestinationData(null, emptyList()))
    }
}
