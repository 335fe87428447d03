/*
 * Shows the reports attached to one bus, lets the user approve or deny each one, and lists the
 * operating schedules of the bus's route. createIntent packs the bus and its events as extras;
 * onCreate reads them, hands them to ReportsAdapter together with two listeners, and loads
 * schedules from RouteRepository, updating the view on the main thread. Votes go through
 * ReportService, and a successful response replaces the adapter's reports and pushes the same
 * events to PeriodicRequester for this bus. The bus field is set in onCreate and is then read by
 * the title, the vote calls and the report detail screen.
 */
package cl.solrotec.isci.transportinspector.infoDetail.bus

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.adapter.ReportsAdapter
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.api.trip.ReportService
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.infoDetail.UserReportsDetailsActivity
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import java.util.Locale

class BusReportDetailsActivity : BaseTitleActivity() {

  private var bus: Bus? = null
  private var adapter: ReportsAdapter? = null

  /**
   * Opens the per-user detail screen for one event, passing the bus's machineId and marking the
   * event as not coming from a bus stop.
   */
  private val reportListener = object : ReportsAdapter.ValidationListener {
    override fun onValidate(isConfirmedSelected: Boolean, event: Event) {
      val intent = Intent(this@BusReportDetailsActivity, UserReportsDetailsActivity::class.java).apply {
        val bundle = Bundle().also {
          it.putParcelable("EVENTS", event)
          it.putBoolean("IS_CONFIRMED_SELECTED", isConfirmedSelected)
          it.putBoolean("IS_BUS_STOP_EVENT", false)
          it.putString("MACHINE_ID", bus?.machineId)
        }
        putExtras(bundle)
      }
      startActivity(intent)
    }
  }

  /**
   * Adds an inset_margin gap above every row and nothing on the other sides.
   */
  private inner class ItemSpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val inset = context.resources.getDimensionPixelOffset(R.dimen.inset_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      outRect.set(0, inset, 0, 0)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.detail_fragment_reports_layout)
    val intent = intent
    val bundle = intent.extras
    val events = bundle?.getParcelableArrayList<Event>("EVENTS")
    val recyclerView = findViewById<RecyclerView>(R.id.reports_recycler_view)
    val schedule = findViewById<TextView>(R.id.schedule)

    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addItemDecoration(ItemSpacingDecoration(this))
    // A missing extras bundle and a missing key both give false.
    val userBusWasSelected = bundle?.getBoolean(isUserBusKey, false) ?: false

    // This local listener shadows the field of the same name, so the adapter call below uses
    // this.reportListener to reach the validation listener.
    val reportListener = object : ReportsAdapter.ReportActionListener {
      override fun onApprove(event: Event) {
        val vote = buildReportWrapper(event, true)
        vote.confirmVote()
        vote.sendVote()
      }

      override fun onDeny(event: Event) {
        val vote = buildReportWrapper(event, false)
        vote.declineVote()
        vote.sendVote()
      }
    }
    // Votes and the schedule lookup read the bus field, so it must be set here before either can
    // run.
    bus = bundle?.getParcelable("BUSES")
    adapter = ReportsAdapter(events, bus, reportListener, this.reportListener, userBusWasSelected)
    recyclerView.adapter = adapter

    bus?.let {
      // A null route or direction is queried as an empty string.
      val routeService = it.route ?: ""
      val direction = it.direction ?: ""
      RouteRepository(this).getRoutesByDirection(routeService, direction)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeBy(
              onNext = {
                // Each schedule bound is shown with hours and minutes only
                val schedules = it.map {
                  // Keeps the hours and minutes of the part before the first dash; for example,
                  // "06:30:00-23:15:00" gives start "06:30" and end "23:15". Without a dash, both
                  // bounds come from the whole string.
                  val startSchedule = it.schedule.split("-").first().split(":").take(2).joinToString(":")
                  val endsSchedule = it.schedule.split("-").last().split(":").take(2).joinToString(":")
                  // "L" and "S" become weekday and Saturday text, and any other code is shown as
                  // Sunday and holidays.
                  when (it.dayType) {
                    "L" -> "Lunes a Viernes: de $startSchedule a $endsSchedule"
                    "S" -> "Sábado: de $startSchedule a $endsSchedule"
                    else -> "Domingo y Festivos: de $startSchedule a $endsSchedule"
                  }
                }
                schedules.firstOrNull()?.let {
                  // The first schedule replaces the view's text, and the rest are appended on new
                  // lines. An empty list leaves the view unchanged.
                  schedule.text = it
                  schedules.drop(1).forEach {
                    schedule.append(System.getProperty("line.separator"))
                    schedule.append("${it.trim()}")
                  }
                }
              })

    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    menuInflater.inflate(R.menu.menu_stop, menu)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    return when (item.itemId) {
      // The stop item closes this screen.
      R.id.stop -> {
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun getTitleText(): String {
    // Placeholder plates are shown without a label
    val name = if (bus?.label == "DUMMYLPT") "" else bus?.label
    // For example, route "506" with label "ABCD12" gives "506 ABCD12", while a DUMMYLPT label
    // gives "506 " with a trailing space.
    return String.format(Locale.getDefault(), "%s %s", bus?.route, name)

  }

  fun updateEvents(newEvents: ArrayList<Event>) {
    // Hands the latest events for the current bus to the shared PeriodicRequester instance.
    PeriodicRequester.instance.pushEventsToBus(bus, newEvents)
  }

  /**
   * The callback shows a cooldown toast on onMessage whatever reportId it receives, and does
   * nothing on failure.
   */
  private fun buildReportWrapper(event: Event, confirm: Boolean): ReportService.EventVote {
    return ReportService()
        .voteForBus(event, bus, object : ReportService.EventCallback<ReportService.TripEventResult> {
      override fun onFailure() {
      }

      override fun onMessage(reportId: String) {
        Toast.makeText(this@BusReportDetailsActivity, R.string.report_on_cooldown, Toast.LENGTH_SHORT)
            .show()
      }

      override fun onResponse(response: ReportService.TripEventResult) {
        TranSappApplication.logDebug(AnalyticsEvents().reportVotedEvent())
        // The adapter and the polling requester both receive the server's event list, so they stay
        // aligned. The non-null assertion relies on onCreate having already created the adapter.
        adapter!!.setReports(response.events)
        updateEvents(response.events)
        Toast.makeText(this@BusReportDetailsActivity, response.message, Toast.LENGTH_SHORT).show()
        val analyticsEvents = HashMap<String, String>()
        analyticsEvents["Event name"] = event.name
        analyticsEvents["Bus service"] = bus?.route ?: ""
      }

    })
  }

  companion object {
    /**
     * Shared by createIntent and onCreate so that the user-bus flag is written and read under the
     * same key.
     */
    private var isUserBusKey = "IS_USER_BUS"

    fun getUserBusKey(): String {
      return isUserBusKey
    }

    /**
     * Packs the bus, the flag and the bus's own events under the keys onCreate reads.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
     */
    fun createIntent(context: Context, selectedBus: Bus,
                     userBusWasSelected: Boolean): Intent {
      val intent = Intent(context, BusReportDetailsActivity::class.java).apply {
        val bundle = Bundle().also {
          it.putParcelable("BUSES", selectedBus)
          it.putBoolean(getUserBusKey(), userBusWasSelected)
          it.putParcelableArrayList("EVENTS", selectedBus.events)
        }
        putExtras(bundle)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

      return intent
    }
  }
}
