package cl.solrotec.isci.transportinspector.reports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.EventGridAdapter
import cl.solrotec.isci.transportinspector.api.event.BusEventBuilder
import cl.solrotec.isci.transportinspector.api.event.EventBuilder
import cl.solrotec.isci.transportinspector.api.event.StopEventBuilder
import cl.solrotec.isci.transportinspector.api.trip.ReportService
import cl.solrotec.isci.transportinspector.avatar.ReportCatalog
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.report.CustomReportFragment
import cl.solrotec.isci.transportinspector.servicesheet.stops.Stop as ReportType

/**
 * The main screen's report panel. It reports on the stop whose buses are shown or on the bus the
 * user rides; setting one drops the other. The report button opens a grid of the catalog's report
 * types for it, whose last cell leads to a free-text report.
 * A chosen type is sent as a confirming vote while the progress bar shows; the events the server
 * returns go to the listener with the stop code or bus plate they belong to.
 */
class ReportManager(
    private val activity: FragmentActivity,
    private val progressBar: ProgressBar,
    private val listener: EventsListener
) : EventGridAdapter.ReportEventListener<ReportType>,
    EventBuilder.Listener {

    // The panel is laid over the screen that holds the progress bar.
    private val screen = progressBar.parent as ViewGroup
    /**
     * Inflated without attaching, so that init can add it to the screen.
     */
    private val root: View = LayoutInflater.from(activity).inflate(R.layout.view_report_panel, screen, false)
    private val reportButton: View = root.findViewById(R.id.report_button)
    private val panel: View = root.findViewById(R.id.report_panel)
    private val title: TextView = root.findViewById(R.id.report_panel_title)
    private val grid: RecyclerView = root.findViewById(R.id.report_grid)
    private val backButton: View = root.findViewById(R.id.back_button)

    private var builder: EventBuilder? = null
    private var adapter: EventGridAdapter? = null
    private var customReport: CustomReportFragment? = null
    // The stop code or bus plate the pending vote was made on.
    private var reporterId = ""

    init {
        screen.addView(root)
        // Three report types per grid row.
        grid.layoutManager = GridLayoutManager(activity, 3)
        reportButton.setOnClickListener { open() }
        // CustomReportFragment clicks the host's back button once its report is sent.
        backButton.setOnClickListener { closeCustomReport() }
    }

    fun setBusStop(stop: Stop) {
        setTarget(StopEventBuilder(activity, stop), stop.displayName, ReportCatalog.allBusStopReports, "${stop.displayName}|")
    }

    fun setBus(bus: Bus) {
        // A bus with no plate gets an empty title.
        setTarget(BusEventBuilder(bus), bus.licensePlate ?: "", ReportCatalog.allReports, "${bus.machineId}|${bus.route}")
    }

    // The cooldown suffix matches the keys ReportService saves for this stop or bus.
    private fun setTarget(builder: EventBuilder, name: String, types: Array<ReportType>, suffix: String) {
        // The old target's grid stops tracking and any free-text report is removed before the
        // builder is swapped.
        close()
        this.builder = builder
        title.text = name
        // The adapter is only attached to the grid when the panel opens.
        adapter = EventGridAdapter(types, this, true, false, suffix)
        reportButton.visibility = View.VISIBLE
    }

    fun clear() {
        close()
        builder = null
        adapter = null
        // The button stays hidden until setBusStop or setBus is called again.
        reportButton.visibility = View.GONE
    }

    /**
     * Open means the panel is showing, whether or not a free-text report covers the grid.
     */
    fun isOpen() = panel.visibility == View.VISIBLE

    private fun open() {
        grid.adapter = adapter
        panel.visibility = View.VISIBLE
        reportButton.visibility = View.GONE
    }

    fun close() {
        // The free-text report goes first, so the grid is visible again the next time the panel
        // opens. Tracking stops before the adapter is detached.
        closeCustomReport()
        adapter?.stopTracking()
        grid.adapter = null
        panel.visibility = View.GONE
        // After clear() the builder is null, so the button stays hidden.
        if (builder != null) reportButton.visibility = View.VISIBLE
    }

    // Cooldown shading runs only while the screen shows; binding the grid again resumes it.
    fun onPause() {
        if (isOpen()) adapter?.stopTracking()
    }

    fun onResume() {
        // Rebinding every cell restarts the shading stopped in onPause.
        if (isOpen()) adapter?.notifyDataSetChanged()
    }

    override fun onEventClicked(panelType: ReportType) {
        builder?.attach(panelType, this)
    }

    override fun onOtherReportClicked() {
        val fragment = CustomReportFragment()
        // The fragment gets the current target's source, or null when no target is set.
        fragment.setUser(builder?.source)
        customReport = fragment
        grid.visibility = View.GONE
        backButton.visibility = View.VISIBLE
        // commitNow puts the fragment in its container before this returns.
        activity.supportFragmentManager.beginTransaction().replace(R.id.report_custom_container, fragment).commitNow()
    }

    private fun closeCustomReport() {
        // Clearing the field first makes a second call do nothing.
        val fragment = customReport ?: return
        customReport = null
        // Allowing state loss lets close() run after the activity has saved its state without
        // throwing.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        backButton.visibility = View.GONE
        grid.visibility = View.VISIBLE
    }

    override fun onResult(vote: ReportService.EventVote, name: String) {
        // Kept so that onResponse can tell the listener which stop or bus the events belong to.
        reporterId = name
        // The cell stays marked until a reply unmarks it.
        adapter?.selectEvent(vote.event.eventCode)
        progressBar.visibility = View.VISIBLE
        vote.sendVote()
    }

    override fun onResponse(response: ReportService.TripEventResult) {
        // The toast and the unmarking come before the listener. close() then stops tracking and
        // hides the panel.
        done(response.eventCode, response.message)
        listener.onEventsUpdated(response.events, reporterId)
        close()
    }

    // The vote was not sent: this event is still on cooldown here.
    override fun onMessage(message: String) {
        // Unlike onResponse, this leaves the panel open.
        done(message, activity.getString(R.string.report_already_sent))
    }

    override fun onFailure() {
        progressBar.visibility = View.GONE
        // The failed vote's code is not known here, so every marked cell is cleared. The panel
        // stays open for another try.
        adapter?.clearAllSelections()
        Toast.makeText(activity, R.string.report_send_error, Toast.LENGTH_SHORT).show()
    }

    private fun done(eventCode: String, message: String) {
        progressBar.visibility = View.GONE
        adapter?.unselectEvent(eventCode)
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    interface EventsListener {
        /**
         * status receives the stop code or bus plate the vote was made on.
         */
        fun onEventsUpdated(reportEvents: ArrayList<Event>, status: String)
    }
}
