/*
 * Builds a metro station callout by inflating a layout and filling it in. It sets the station
 * name, the route type label, the line badge and color strips, the event icons or an empty state,
 * and an unread-alert badge. It then renders the view to a bitmap. Only buildCallout is public;
 * the private helpers show or hide icon slots inside the inflated view. The bitmap and the bound
 * view are returned together, and the bitmap is taken only after every visibility change is done.
 */
package cl.solrotec.isci.transportinspector.metro.callout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.MetroStationData
import cl.solrotec.isci.transportinspector.count.AlertPreferences
import cl.solrotec.isci.transportinspector.model.Alert
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import java.util.Locale

class MetroCalloutFactory(private val context: Context) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun buildCallout(metroStationData: MetroStationData, events: List<Event>, alerts: List<Alert>, simpleCallout: Boolean): Pair<Bitmap, View> {
        // Inflated with a null parent, so the root gets no layout params from a container; a fresh
        // view is built on every call.
        val view = inflater.inflate(R.layout.callout_metro_max, null)
        val lineCodeText = view.findViewById<TextView>(R.id.line_code)
        val stationNameText = view.findViewById<TextView>(R.id.station_name)
        val stationTypeText = view.findViewById<TextView>(R.id.station_type)
        val lineCodeLayout = view.findViewById<RelativeLayout>(R.id.line_code_layout)
        val lineColorTopView = view.findViewById<ImageView>(R.id.top_view)
        val lineColorBottomView = view.findViewById<ImageView>(R.id.bottom_view)

        // Only one of the two buttons is hidden: button_up in simple mode, button_off otherwise.
        if (simpleCallout) {
            view.findViewById<View>(R.id.button_up).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.button_off).visibility = View.GONE
        }

        stationNameText.text = metroStationData.station.name

        // Only expressId 0 hides the label. Values other than 0 to 3 leave whatever text the
        // layout already holds.
        when (metroStationData.expressId) {
            0 -> stationTypeText.visibility = View.GONE
            1 -> stationTypeText.text = "Estación ruta roja"
            2 -> stationTypeText.text = "Estación ruta verde"
            3 -> stationTypeText.text = "Estación común"
        }

        // Each lineData pair holds a code and a color string, and the first pair fills the badge.
        // first() throws on an empty list, and Color.parseColor throws IllegalArgumentException on
        // text it cannot parse.
        val line = metroStationData.lineData
        lineCodeText.text = line.first().first
        lineCodeLayout.setBackgroundColor(Color.parseColor(line.first().second))
        // With two or more lines the strips take the colors of entries 0 and 1, and any later
        // entries are ignored. With a single line both strips are hidden.
        if (line.size != 1) {
            lineColorTopView.setColorFilter(Color.parseColor(line[0].second))
            lineColorBottomView.setColorFilter(Color.parseColor(line[1].second))
        } else {
            lineColorTopView.visibility = View.GONE
            lineColorBottomView.visibility = View.GONE
        }
        if (events.isEmpty()) {
            view.findViewById<View>(R.id.bubble_bus_events).visibility = View.GONE
            view.findViewById<View>(R.id.no_events).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.bubble_bus_events).visibility = View.VISIBLE
            view.findViewById<View>(R.id.no_events).visibility = View.GONE
            bindEvents(events, view)
        }

        if (alerts.isEmpty()) {
            view.findViewById<View>(R.id.alerts_holder).visibility = View.GONE
        } else {
            // Only the unread alerts for this station drive the badge, so the holder can stay
            // visible with the badge hidden when all alerts have been read.
            val alertPreferences = AlertPreferences()
            val unreadAlertCount = alertPreferences.countUnread(alerts, metroStationData.station)

            if (unreadAlertCount == 0) {
                view.findViewById<View>(R.id.alert_badge_holder).visibility = View.GONE
            } else {
                val alertsText = view.findViewById<TextView>(R.id.badge_count)
                alertsText.text = String.format(Locale.getDefault(), "%d", unreadAlertCount)
            }
        }

        // The bitmap is rendered last, so it shows the final state of every view set above.
        return Pair(BubbleBitmaps.toBitmap(view), view)
    }

    /**
     * Called only with a non-empty list. Example: 5 events bind list[0] and list[1] as icons, and
     * the marker shows 5 - 2 = "3+". With 3 events, the third icon is shown instead of the marker.
     */
    private fun bindEvents(list: List<Event>, view: View) {
        hideBubbleIcons(view)

        // First event
        if (list.isNotEmpty()) {
            bindEventIcon(view, R.id.bubble_first_icon, list[0])
        }

        // There is a second event
        if (list.size >= 2) {
            bindEventIcon(view, R.id.bubble_second_icon, list[1])
        }

        if (list.size == 3) {
            // Exactly three events: show the third one too
            bindEventIcon(view, R.id.bubble_third_icon, list[2])
        } else if (list.size >= 3) {
            // More than three: show a marker with the number of events beyond the first two
            bindMoreReports(view, list.size - 2)
        }

    }

    /**
     * The first slot is not reset here because bindEvents always binds it. The other slots start
     * hidden and are shown only when an event or the marker needs them.
     */
    private fun hideBubbleIcons(view: View) {
        view.findViewById<View>(R.id.bubble_second_icon).visibility = View.GONE
        view.findViewById<View>(R.id.bubble_third_icon).visibility = View.GONE
        view.findViewById<View>(R.id.bubble_more_reports_icon).visibility = View.GONE
    }

    /**
     * The image and number are looked up inside the slot. The child ids repeat across slots, so a
     * lookup from the root could hit another slot.
     */
    private fun bindEventIcon(view: View, eventLayoutResId: Int, event: Event) {
        val eventSlot = view.findViewById<RelativeLayout>(eventLayoutResId)
        eventSlot.visibility = View.VISIBLE
        val iconImage = eventSlot.findViewById<ImageView>(R.id.report_image)
        iconImage.setImageDrawable(ContextCompat.getDrawable(view.context, event.iconResource))
        val reportNumber = eventSlot.findViewById<TextView>(R.id.report_number)
        // Shows the event's confirmation count, formatted with the default locale's digits.
        reportNumber.text = String.format(Locale.getDefault(), "%d", event.eventConfirm)
    }

    private fun bindMoreReports(view: View, count: Int) {
        val bubbleMoreReportsIcon = view.findViewById<View>(R.id.bubble_more_reports_icon)
        bubbleMoreReportsIcon.visibility = View.VISIBLE
        val reportNumber = bubbleMoreReportsIcon.findViewById<TextView>(R.id.report_number)
        // The "+" suffix marks the count as events beyond the two icons shown.
        reportNumber.text = String.format(Locale.getDefault(), "%d+", count)
    }
}
