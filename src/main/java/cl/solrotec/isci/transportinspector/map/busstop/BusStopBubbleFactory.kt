/*
 * Builds the map bubbles shown for a bus stop: a minimized bubble with the stop label, and a full
 * bubble that shows the next bus, the number of reports and an unread-alert badge. Each bubble is
 * inflated from a layout, filled in, then drawn into a bitmap by BubbleBitmaps, and the bitmap is
 * returned together with the view it came from. createBubble shows an error state instead of the
 * data sections when no MainData is given. Favorite status and hidden services for the stop are
 * read from the AppSqliteHelper instances at build time.
 */
package cl.solrotec.isci.transportinspector.map.busstop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.count.AlertPreferences
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.drawables.icon.UpIconDrawable
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import cl.solrotec.isci.transportinspector.utils.AdUtils
import java.util.Locale

class BusStopBubbleFactory(private val context: Context) {
    /**
     * Only createBubble uses this shared inflater; createMinimizedBubble and createStationIcon get
     * their own from the same context.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun createMinimizedBubble(point: Stop): Pair<Bitmap, View> {
        val label = point.displayName
        // Inflating with a null parent means the root's layout attributes are not applied against
        // any parent.
        val layout = LayoutInflater.from(context)
                .inflate(R.layout.bus_stop_minimize_bubble, null)

        val nameMin = layout.findViewById<TextView>(R.id.bubble_bus_stop_code)
        nameMin.text = label

        val maximize = layout.findViewById<View>(R.id.maximize)
        (maximize as ImageView).setImageDrawable(UpIconDrawable(context))

        // The bitmap is taken only after the label and icon are set, so it shows them.
        return BubbleBitmaps.toBitmap(layout) to layout
    }

    /**
     * Passing null info yields the error layout; the code and name labels and the favorite tint
     * are filled in either way.
     */
    fun createBubble(busStop: Stop, info: MainData?): Pair<Bitmap, View> {
        val label = busStop.displayName
        val bubble = inflater.inflate(R.layout.bus_stop_route_bubble, null)

        val codeLabel = bubble.findViewById<TextView>(R.id.bubble_bus_stop_code)
        val nameLabel = bubble.findViewById<TextView>(R.id.bubble_bus_stop_name)

        codeLabel.text = label
        nameLabel.text = busStop.name

        val favView = bubble.findViewById<AppCompatImageView>(R.id.fav_icon)
        val favHelper = AppSqliteHelper.getDatabaseInstance()
        // A non-favorite stop keeps the icon's default tint from the layout.
        if (favHelper.isFavorite(busStop.code)) {
            favView.setColorFilter(ContextCompat.getColor(context, R.color.yellow_fav))
        }
        // With data, the error message is hidden and both the report and bus holders are shown;
        // the else branch reverses exactly these three.
        if (info != null) {
            val errorMessageLayout = bubble.findViewById<View>(R.id.error_message_layout)
            errorMessageLayout.visibility = View.GONE

            val reportLayoutHolder = bubble.findViewById<View>(R.id.report_layout_holder)
            reportLayoutHolder.visibility = View.VISIBLE

            val busLayoutHolder = bubble.findViewById<View>(R.id.bus_layout_holder)
            busLayoutHolder.visibility = View.VISIBLE

            // Predictions pass through two filters, and only what survives both decides between
            // the bus row and the empty row.
            val cleanedBuses = AdUtils.removeDummyBuses(info.predictions)
            val upcoming = AdUtils.instance.filterValidBuses(cleanedBuses)

            if (upcoming.isNotEmpty()) {
                bubble.findViewById<View>(R.id.bus_layout).visibility = View.VISIBLE
                bubble.findViewById<View>(R.id.bus_empty_layout).visibility = View.GONE

                // upcoming is non-empty here, which pickNearbyBus needs for its upcoming[0]
                // default.
                val firstBus = pickNearbyBus(upcoming, busStop)

                bindNearBus(bubble, firstBus)
            } else {
                bubble.findViewById<View>(R.id.bus_layout).visibility = View.GONE
                bubble.findViewById<View>(R.id.bus_empty_layout).visibility = View.VISIBLE
            }

            // Reports are bound whether or not any bus is shown.
            bindReports(bubble, info.events)

            // The alert holder is hidden when there are no alerts at all; with alerts, only the
            // badge is hidden if none are unread.
            if (info.alerts.isEmpty()) {
                bubble.findViewById<View>(R.id.alerts_holder).visibility = View.GONE
            } else {
                val alertPrefs = AlertPreferences()
                val unreadCount = alertPrefs.countUnread(info.alerts, busStop)
                if (unreadCount == 0) {
                    bubble.findViewById<View>(R.id.alert_badge_holder).visibility = View.GONE
                } else {
                    val alertCount = bubble.findViewById<TextView>(R.id.badge_count)
                    // Formatting with the default locale writes the count in that locale's digits,
                    // for example 3 becomes "3".
                    alertCount.text = String.format(Locale.getDefault(), "%d", unreadCount)
                }
            }
        } else {
            val errorMessageLayout = bubble.findViewById<View>(R.id.error_message_layout)
            errorMessageLayout.visibility = View.VISIBLE

            val reportLayoutHolder = bubble.findViewById<View>(R.id.report_layout_holder)
            reportLayoutHolder.visibility = View.GONE

            val busLayoutHolder = bubble.findViewById<View>(R.id.bus_layout_holder)
            busLayoutHolder.visibility = View.GONE

            // With no data, alerts are hidden too, so only the error message and the stop labels
            // remain.
            bubble.findViewById<View>(R.id.alerts_holder).visibility = View.GONE
        }

        return BubbleBitmaps.toBitmap(bubble) to bubble
    }

    // Prefers the first bus whose route is not in the stop's service list, else the first one
    private fun pickNearbyBus(upcoming: List<Bus>, busStop: Stop): Bus {
        // Example: routes [A, B, C] with {A} not shown gives B; with {A, B, C} not shown the loop
        // finds nothing and A stays.
        var firstBus = upcoming[0]

        // The hidden list is looked up for this stop on every bubble build.
        val streetArray = AppSqliteHelper.getSettingsInstance().getServicesNotShown(busStop.code)
        for (bus in upcoming) {
            if (!streetArray.contains(bus.route)) {
                firstBus = bus
                break
            }
        }

        return firstBus
    }

    /**
     * Shows the chosen bus's route and time and tints the bus icon with its color string.
     */
    private fun bindNearBus(bubble: View, firstBus: Bus) {
        val busLabel = bubble.findViewById<TextView>(R.id.bubble_bus_stop_code_near)
        busLabel.text = firstBus.route

        val scheduleLabel = bubble.findViewById<TextView>(R.id.bubble_bus_stop_time_near)
        scheduleLabel.text = firstBus.timeLabel

        val bubbleBus = bubble.findViewById<AppCompatImageView>(R.id.bubble_bus)
        // Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException for a
        // string it cannot parse.
        bubbleBus.setColorFilter(Color.parseColor(firstBus.color))
    }

    /**
     * Only the first report's icon is shown, while the number is the total, so four events show
     * events[0]'s icon and "4".
     */
    private fun bindReports(bubble: View, reports: List<Event>) {
        if (reports.isEmpty()) {
            bubble.findViewById<View>(R.id.report_layout).visibility = View.GONE
            bubble.findViewById<View>(R.id.report_empty_layout).visibility = View.VISIBLE
        } else {
            bubble.findViewById<View>(R.id.report_layout).visibility = View.VISIBLE
            bubble.findViewById<View>(R.id.report_empty_layout).visibility = View.GONE

            val report = reports[0]
            val resourceId = report.iconResource

            val reportImage = bubble.findViewById<ImageView>(R.id.report_image)
            // The icon resource id is resolved through the bubble's own context.
            reportImage.setImageDrawable(ContextCompat.getDrawable(bubble.context, resourceId))

            val reportNumber = bubble.findViewById<TextView>(R.id.report_number)
            reportNumber.text = String.format(Locale.getDefault(), "%d", reports.size)
        }
    }

    /**
     * Returns only the bitmap of a station icon whose background is tinted with the given color
     * string; the view is not kept.
     */
    fun createStationIcon(color: String): Bitmap {
        val inflater = LayoutInflater.from(context)
        val stationView = inflater.inflate(R.layout.metro_small_station_icon, null)
        val backgroundImage = stationView.findViewById<ImageView>(R.id.background_image)
        backgroundImage.setColorFilter(Color.parseColor(color))

        val bitmap = BubbleBitmaps.toBitmap(stationView)
        return bitmap
    }
}
