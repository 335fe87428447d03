/*
 * Builds the information bubble for a bus: it inflates a layout and fills in the route, the plate
 * label, the passengers label, the events section, the up/down buttons and the current account's
 * frame and avatar. It then renders the view to a bitmap. Both the bitmap and the live view are
 * returned, so a caller can draw the image on the map and still measure the view's children later.
 * The inflater and showEvents come from the base factory.
 */
package cl.solrotec.isci.transportinspector.map.callout.bus

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.bubbles.BusBubbleFactory as BubbleFactory
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps

class BusBubbleFactory(context: Context) : BubbleFactory(context) {
    override fun createBusBubble(bus: Bus): Pair<Bitmap, View> {
        val view = inflater.inflate(R.layout.bus_bubble_with_events, null)
        val busCode = view.findViewById<TextView>(R.id.bubble_bus_code)
        val busLicense = view.findViewById<TextView>(R.id.bubble_bus_license)
        val busTime = view.findViewById<TextView>(R.id.bubble_bus_text)

        busTime.text = bus.passengersLabel
        // A label beginning with "DUMMYLPT" shows the no_license_plate string instead, and a null
        // label falls to the else branch and sets null text.
        if (bus.label?.startsWith("DUMMYLPT") == true) {
            busLicense.text = view.context.getText(R.string.no_license_plate)
        } else {
            busLicense.text = bus.label
        }
        busCode.text = bus.route
        val events = bus.events
        // Only a non-null empty list shows the no-events placeholder; a null list takes the else
        // branch, which shows the events section and passes an empty list to showEvents.
        if (events!=null && events.isEmpty()) {
            val busEvents: View = view.findViewById(R.id.bubble_bus_events)
            busEvents.visibility = View.GONE
            val noEvents: View = view.findViewById(R.id.no_events)
            noEvents.visibility = View.VISIBLE
        } else {
            val busEvents: View = view.findViewById(R.id.bubble_bus_events)
            busEvents.visibility = View.VISIBLE
            val noEvents: View = view.findViewById(R.id.no_events)
            noEvents.visibility = View.GONE
            showEvents(bus.events ?: ArrayList(), view)
        }


        val upButton = view.findViewById<View>(R.id.take_bus_button_up)
        val downButton = view.findViewById<View>(R.id.take_bus_button_down)
        // INVISIBLE keeps the view's layout space, unlike GONE, so the bubble's measured size does
        // not depend on it.
        upButton.visibility = View.INVISIBLE
        downButton.visibility = View.VISIBLE
        val currentAccount = AccountManager.getCurrentAccount()
        if (currentAccount != null) {
            val userImage = view.findViewById<View>(R.id.bus_user_layout)
            userImage.visibility = View.VISIBLE
            val frame = view.findViewById<ImageView>(R.id.user_frame)

            frame.setImageResource(currentAccount.levelDrawable)

            val userImageView: ImageView = view.findViewById(R.id.user_avatar_view)

            userImageView.setImageDrawable(currentAccount.user.loadAvatarDrawable(view.context))
        } else {
            val userImage = view.findViewById<View>(R.id.bus_user_layout)
            // With no account, the user area is hidden but still takes up space in the layout.
            userImage.visibility = View.INVISIBLE
        }

        // BusCallout keeps this view under "user-max" and measures its children to decide which
        // part of the rendered image a tap hit.
        return Pair(BubbleBitmaps.toBitmap(view), view)
    }
}
