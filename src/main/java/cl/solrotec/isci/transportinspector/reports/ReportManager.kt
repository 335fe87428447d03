package cl.solrotec.isci.transportinspector.reports

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event

/**
 * Keeps what the main screen can report on: the stop whose buses are shown, or the bus the user
 * rides. Setting one drops the other. The progress bar shows while a report is being sent; the
 * listener gets the events of the reported stop or bus.
 */
class ReportManager(
    activity: Activity,
    private val progressBar: ProgressBar,
    private val listener: EventsListener
) {
    var busStop: Stop? = null
        private set
    var bus: Bus? = null
        private set
    private var open = false

    fun setBusStop(stop: Stop) {
        busStop = stop
        bus = null
    }

    fun setBus(bus: Bus) {
        this.bus = bus
        busStop = null
    }

    fun clear() {
        busStop = null
        bus = null
        close()
    }

    fun isOpen() = open

    fun close() {
        open = false
        progressBar.visibility = View.GONE
    }

    // Nothing is sent or polled while the screen is away, so there is nothing to hold or resume.
    fun onPause() {}

    fun onResume() {}

    interface EventsListener {
        fun onEventsUpdated(reportEvents: ArrayList<Event>, status: String)
    }
}
