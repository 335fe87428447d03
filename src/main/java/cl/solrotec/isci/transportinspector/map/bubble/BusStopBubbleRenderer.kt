/*
 * Turns a bus stop and its loaded data into a bubble: it inflates a layout, binds it, and returns
 * both the bound View and a Bitmap made from it by BubbleBitmaps.toBitmap. The minimized bubble
 * shows only the stop's displayName with an up icon. The full bubble binds the name, a favorite
 * tint, one chosen bus prediction, the first report with a count of all reports, and an
 * unread-alert badge. Favorites are read from AppSqliteHelper.favoritesService, and visible routes
 * come from ServiceVisibility using the application context rather than the context passed in.
 */
package cl.solrotec.isci.transportinspector.map.bubble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.count.AlertPreferences
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.drawables.icon.UpIconDrawable
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.settings.ServiceVisibility
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import java.util.Locale

class BusStopBubbleRenderer(private val context: Context) {
  private val inflater: LayoutInflater = LayoutInflater.from(context)

  /**
   * Inflated with no parent, so the root takes no layout params from a container; the returned
   * view is the same one the bitmap was drawn from.
   */
  fun renderMinimizedBubble(point: Stop): Pair<Bitmap, View> {
    val text = point.displayName

    val view = LayoutInflater.from(context).inflate(R.layout.bus_stop_minimize_bubble, null)

    val busStopCode = view.findViewById<TextView>(R.id.bubble_bus_stop_code)

    busStopCode.text = text
    val imageView = view.findViewById<ImageView>(R.id.maximize)
    imageView.setImageDrawable(UpIconDrawable(context))
    return BubbleBitmaps.toBitmap(view) to view
  }

  fun renderBubble(busStop: Stop, info: MainData): Pair<Bitmap, View> {
    val text = busStop.displayName
    val renderView = inflater.inflate(R.layout.bus_stop_bubble, null)
    val busStopCode = renderView.findViewById<TextView>(R.id.bubble_bus_stop_code)
    val busStopName = renderView.findViewById<TextView>(R.id.bubble_bus_stop_name)
    busStopCode.text = text
    busStopName.text = busStop.name
    // With no name, the name row collapses and the code text is aligned to the start and centered
    // vertically to fill the freed space.
    if (busStop.name.isEmpty()) {
      busStopName.visibility = View.GONE
      busStopCode.gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }
    val favIcon = renderView.findViewById<AppCompatImageView>(R.id.fav_icon)
    // The lookup is keyed by displayName, not name; stops that are not favorites keep the layout's
    // own tint.
    if (AppSqliteHelper.favoritesService.isFavorite(busStop.displayName)) {
      favIcon.setColorFilter(ContextCompat.getColor(context, R.color.yellow_fav))
    }
    // Exactly one of bus_layout and bus_empty_layout ends up visible, and this branch keeps the
    // empty list out of chooseBus.
    if (info.predictions.isNotEmpty()) {
      val busLayout = renderView.findViewById<View>(R.id.bus_layout)
      busLayout.visibility = View.VISIBLE
      val emptyLayout = renderView.findViewById<View>(R.id.bus_empty_layout)
      emptyLayout.visibility = View.GONE
      val busEta = chooseBus(info.predictions, busStop)
      bindBusTimes(renderView, busEta)
    } else {
      val busLayout = renderView.findViewById<View>(R.id.bus_layout)
      busLayout.visibility = View.GONE
      val emptyLayout = renderView.findViewById<View>(R.id.bus_empty_layout)
      emptyLayout.visibility = View.VISIBLE
    }
    bindReports(renderView, info.events)
    // No alerts hides the whole alerts_holder; alerts with zero unread hide only the badge holder;
    // otherwise the badge shows the unread count as digits in the default locale.
    if (info.alerts.isEmpty()) {
      val alertsHolder = renderView.findViewById<View>(R.id.alerts_holder)
      alertsHolder.visibility = View.GONE
    } else {
      val alerts = AlertPreferences()
      val unreadAmount = alerts.countUnread(info.alerts, busStop)
      if (unreadAmount == 0) {
        val alertsHolder = renderView.findViewById<View>(R.id.alert_badge_holder)
        alertsHolder.visibility = View.GONE
      } else {
        val badgeCount = renderView.findViewById<TextView>(R.id.badge_count)
        badgeCount.text = String.format(Locale.getDefault(), "%d", unreadAmount)
      }
    }
    // The bitmap is taken only after every binding step, so it matches the final text, tints and
    // visibility.
    return BubbleBitmaps.toBitmap(renderView) to renderView
  }

  /**
   * Picks the first realtime bus whose route is in the set from getVisibleServices, then the
   * first bus of any kind whose route is in it, then the earliest bus overall. The caller must
   * pass a non-empty list, or sortedBuses[0] throws.
   */
  private fun chooseBus(responses: List<Bus>, busStop: Stop): Bus {
    // The visible-route set is looked up per stop, using displayName as the key.
    val visibleServices = ServiceVisibility.getVisibleServices(TranSappApplication.getAppContext(), busStop.displayName)

    // Sorting by ArrivalComparator makes "first" mean the earliest epochTime, and sortedWith is
    // stable, so ties keep input order. Example: A (route X, not realtime, 100), B (route Y,
    // realtime, 200), C (route X, realtime, 300) with visible set {X}: the realtime buses are B
    // and C, so C is chosen over the earlier A.
    val sortedBuses = responses.sortedWith(ArrivalComparator())

    // Estrategia: priorizar tiempo real
    val bestVisibleAndRealTime = sortedBuses.filter { it.isRealtime }
        .firstOrNull { visibleServices.contains(it.route) }
    if (bestVisibleAndRealTime != null) {
      return bestVisibleAndRealTime
    }

    val bestVisible = sortedBuses.firstOrNull { visibleServices.contains(it.route) }

    // If no route is in the set, the earliest arrival is still shown rather than nothing.
    return bestVisible ?: sortedBuses[0]
  }

  /**
   * Realtime buses get green time text and a feed icon, and others get grey text and a clock icon;
   * both tints are set each time. The route label is bound, and the bus icon is tinted from
   * colorHex, which Color.parseColor rejects with IllegalArgumentException if it cannot parse it.
   */
  private fun bindBusTimes(view: View, bus: Bus) {
    val busStopTimeNear = view.findViewById<TextView>(R.id.bubble_bus_stop_time_near)
    val busStopTimeRealTime = view.findViewById<ImageView>(R.id.bubble_bus_stop_real_time)
    busStopTimeNear.text = bus.timeLabel
    if (bus.isRealtime) {
      busStopTimeNear.setTextColor(ContextCompat.getColor(view.context, R.color.green_button))
      busStopTimeRealTime.setColorFilter(ContextCompat.getColor(view.context, R.color.green_button))
      busStopTimeRealTime.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_rss_feed_black_24dp))
    } else {
      busStopTimeNear.setTextColor(ContextCompat.getColor(view.context, R.color.report_grey_x))
      busStopTimeRealTime.setColorFilter(ContextCompat.getColor(view.context, R.color.report_grey_x))
      busStopTimeRealTime.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_access_time_black_24dp))
    }

    val busStopCodeNear = view.findViewById<TextView>(R.id.bubble_bus_stop_code_near)
    busStopCodeNear.text = bus.route
    val bubbleBus = view.findViewById<AppCompatImageView>(R.id.bubble_bus)
    bubbleBus.setColorFilter(Color.parseColor(bus.colorHex))
  }

  /**
   * Only the first event's icon and name are shown, and the number is the size of the whole list;
   * three events show the first one's name with "3".
   */
  private fun bindReports(view: View, reports: List<Event>) {
    if (reports.isEmpty()) {
      view.findViewById<View>(R.id.report_layout).visibility = View.GONE
      view.findViewById<View>(R.id.report_empty_layout).visibility = View.VISIBLE
    } else {
      view.findViewById<View>(R.id.report_layout).visibility = View.VISIBLE
      view.findViewById<View>(R.id.report_empty_layout).visibility = View.GONE

      val icon = reports[0].iconResource
      val name = reports[0].name

      val reportIcon = view.findViewById<ImageView>(R.id.report_image)
      reportIcon.setImageDrawable(ContextCompat.getDrawable(view.context, icon))
      val reportName = view.findViewById<TextView>(R.id.report_name)
      reportName.text = name
      val reportNumber = view.findViewById<TextView>(R.id.report_number)
      reportNumber.text = String.format(Locale.getDefault(), "%d", reports.size)
    }
  }

  /**
   * Orders buses by ascending epochTime, so the soonest arrival sorts first.
   */
  class ArrivalComparator : Comparator<Bus> {
    override fun compare(o1: Bus, o2: Bus): Int {
      return compareValues(o1.epochTime, o2.epochTime)
    }
  }
}
