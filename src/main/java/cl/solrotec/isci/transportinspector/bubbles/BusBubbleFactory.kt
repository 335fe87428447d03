/*
 * Builds the bitmaps shown as bus bubbles on the map, each from an inflated layout or an
 * ActiveBusView filled with data from a Bus or VehicleStatus. createBusBubble fills the route,
 * plate, time label, user avatar and event area, and hands the event icons to showEvents.
 * showEvents first resets the extra icons through hideExtraIcons, then binds them with
 * bindEventIcon or showMoreReports. Views are turned into bitmaps by BubbleBitmaps, and the only
 * state shared between calls is the context and its inflater.
 */
package cl.solrotec.isci.transportinspector.bubbles

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.drawables.ActiveBusView
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.VehicleStatus
import java.util.Locale
import java.util.concurrent.ExecutionException

/**
 * The class and createBusBubble are open, and the event helpers are protected, so subclasses can
 * override the bubble while reusing the icon binding.
 */
open class BusBubbleFactory(private val context: Context) {
    protected val inflater: LayoutInflater = LayoutInflater.from(context)

    @Throws(InterruptedException::class, ExecutionException::class)
    open fun createBusBubble(bus: Bus): Pair<Bitmap, View> {
        // First we obtain the view of the bubble
        val view = inflater.inflate(R.layout.bus_bubble_with_events, null)
        val busCode: TextView = view.findViewById(R.id.bubble_bus_code)
        val busLicense: TextView = view.findViewById(R.id.bubble_bus_license)
        val busText: TextView = view.findViewById(R.id.bubble_bus_text)
        busText.text = bus.timeLabel
        // A label beginning with the DUMMYLPT prefix shows the no-license-plate string instead. A
        // null label falls through to the else branch and sets the text to null.
        if (bus.label?.startsWith("DUMMYLPT") == true){
            busLicense.text = view.context.getText(R.string.no_license_plate)
        }else{busLicense.text = bus.label}
        busCode.text = bus.route

        // A missing event list is treated like a non-empty one
        if (bus.events?.isEmpty() == true) {
            val events = view.findViewById<View>(R.id.bubble_bus_events)
            events.visibility = View.GONE
            val noEvents = view.findViewById<View>(R.id.no_events)
            noEvents.visibility = View.VISIBLE
        } else {
            val events = view.findViewById<View>(R.id.bubble_bus_events)
            events.visibility = View.VISIBLE
            val noEvents = view.findViewById<View>(R.id.no_events)
            noEvents.visibility = View.GONE
            showEvents(bus.events ?: ArrayList(), view)
        }

        // Hiding the down button with INVISIBLE rather than GONE keeps its space in the layout, so
        // the bubble keeps the same size.
        val upButton = view.findViewById<View>(R.id.take_bus_button_up)
        val downButton = view.findViewById<View>(R.id.take_bus_button_down)
        upButton.visibility = View.VISIBLE
        downButton.visibility = View.INVISIBLE


        // When a pattern is present, its level picks the frame drawable and its avatar is loaded
        // with the view's context. Without one, the user area stays INVISIBLE so it still takes up
        // space.
        val user = bus.pattern
        if (user != null) {
            val userLayout = view.findViewById<View>(R.id.bus_user_layout)
            userLayout.visibility = View.VISIBLE
            val userFrame = view.findViewById<ImageView>(R.id.user_frame)
            userFrame.setImageResource(user.level.levelDrawable)
            val userAvatar = view.findViewById<ImageView>(R.id.user_avatar_view)
            userAvatar.setImageDrawable(user.loadAvatarDrawable(view.context))

        }else{
            val userLayout = view.findViewById<View>(R.id.bus_user_layout)
            userLayout.visibility = View.INVISIBLE
        }

        // The inflated view is returned alongside its bitmap, so the caller can still reach the
        // views it contains.
        return Pair(view.toBitmap(), view)
    }

    fun createMinimizedBubble(bus: Bus): Pair<Bitmap, View> {
        // First we obtain the view of the bubble
        val view = LayoutInflater.from(context).inflate(R.layout.bus_bubble_minimize, null)
        val bubbleQuantity: TextView = view.findViewById<TextView>(R.id.bus_bubble_quantity)
        // The event count is put into the string resource with format, and the result is parsed as
        // HTML so the resource's markup shows as styling.
        val text = view.resources.getString(R.string.events_amount_with_exclamation).format(bus.events?.size)
        bubbleQuantity.text = text.html2Spanned()

        return Pair(view.toBitmap(), view)
    }

    fun createActiveBusBitmaps(bus: Bus): Pair<Bitmap, Bitmap> {
        // Both facings are built at once so callers can swap between the left and right
        // bitmap without rebuilding.
        val activeBusView = ActiveBusView(inflater.context, bus, true)
        val inactiveBusView = ActiveBusView(inflater.context, bus, false)

        // The pair's order follows the flag: the first bitmap comes from the view built with true,
        // the second from the one built with false.
        return Pair(activeBusView.getBitmapDrawable().bitmap, inactiveBusView.getBitmapDrawable().bitmap)
    }

    fun createRouteBitmaps(
        bus: VehicleStatus,
        route: ServiceDetails
    ): Pair<Bitmap, Bitmap> {
        val activeBusView = ActiveBusView(inflater.context, bus, route, true)
        val inactiveBusView = ActiveBusView(inflater.context, bus, route, false)

        return Pair(activeBusView.getBitmapDrawable().bitmap, inactiveBusView.getBitmapDrawable().bitmap)
    }

    /**
     * Icons are filled in list order. With three events, all three get their own icon. With more
     * than three, the third slot becomes a counter: five events show icons for the first two and
     * then "3+".
     */
    protected fun showEvents(events: ArrayList<Event>, view: View) {
        //This is for reset all the bubble icons
        hideExtraIcons(view)
        if (events.size >= 1) {
            val event = events[0]
            bindEventIcon(view, R.id.bubble_first_icon, event)
        }
        if (events.size >= 2) {
            val event = events[1]
            bindEventIcon(view, R.id.bubble_second_icon, event)
        }
        if (events.size == 3) {
            //put the third bubble
            val event = events[2]
            bindEventIcon(view, R.id.bubble_third_icon, event)
        } else if (events.size >= 3) {
            val amountOfMoreReports = events.size - 2
            showMoreReports(view, amountOfMoreReports)
        }
    }

    /**
     * The first icon is not reset here. Only the optional slots are hidden before binding, so a
     * reused view does not keep icons from an earlier, longer list.
     */
    protected fun hideExtraIcons(view: View) {
        view.findViewById<View>(R.id.bubble_second_icon).visibility = View.GONE
        view.findViewById<View>(R.id.bubble_third_icon).visibility = View.GONE
        view.findViewById<View>(R.id.bubble_more_reports_icon).visibility = View.GONE
    }

    protected fun bindEventIcon(view: View, iconId: Int, event: Event) {
        val icon: RelativeLayout = view.findViewById(iconId)
        icon.visibility = View.VISIBLE
        val image = icon.findViewById<ImageView>(R.id.report_image)
        image.setImageDrawable(ContextCompat.getDrawable(view.context, event.iconResource))
        val quantity = icon.findViewById<TextView>(R.id.report_number)
        // The confirmation count is formatted with the default locale, so the digits follow the
        // device's number style.
        quantity.text = String.format(Locale.getDefault(), "%d", event.eventConfirm)
    }

    protected fun showMoreReports(view: View, amountOfMoreReports: Int) {
        val icon = view.findViewById<View>(R.id.bubble_more_reports_icon)
        icon.visibility = View.VISIBLE
        val quantity = icon.findViewById<View>(R.id.report_number) as TextView
        quantity.text = String.format(Locale.getDefault(), "%d+", amountOfMoreReports)
    }

    private fun View.toBitmap(): Bitmap = BubbleBitmaps.toBitmap(this)

    private fun String.html2Spanned(): Spanned {
        // From Android N onward, the one-argument fromHtml is deprecated, so the legacy mode flag
        // is passed to keep the same parsing on all versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(this)
    }
}
