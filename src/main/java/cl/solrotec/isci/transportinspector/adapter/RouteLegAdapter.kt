/*
 * Builds the timeline of one planned route as list rows, one per RoutePosition, through the
 * getView path of NonNullArrayAdapter rather than a RecyclerView adapter. getView reuses rows by
 * keeping a RecyclerView.ViewHolder in the view's tag, then calls bind with the current item and
 * the one before it. bind picks the marker icon and texts from the point type and from the travel
 * mode of this leg or the previous one. When the position carries a route, it also draws the
 * coloured connecting line and a mode badge. Taps report the row index to an optional
 * OnRouteLegClickListener.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.router.model.RouteInfo
import cl.solrotec.isci.transportinspector.router.model.RoutePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RouteLegAdapter(context: Context , private val legClickListener: OnRouteLegClickListener?) : NonNullArrayAdapter<RoutePosition>(context,
    R.layout.row_route_leg, null) {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val view : View
            val holder : RouteLegViewHolder

            // A recycled view is assumed to come from this method, so its tag always holds a
            // RouteLegViewHolder; the cast fails for any other view.
            if (convertView == null) {
                view = inflater.inflate(R.layout.row_route_leg, parent, false)
                holder = RouteLegViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as RouteLegViewHolder
            }

        val item = items[position]
        // getOrNull gives null for the first row (index -1), so the first point never inherits bus
        // styling from a predecessor.
        val previous = items.getOrNull(position-1)

        holder.bind(item, previous, position)

        return view
    }

    inner class RouteLegViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon: ImageView = itemView.findViewById(R.id.leg_point_icon)
        private val time: TextView = itemView.findViewById(R.id.leg_time)
        private val line: View = itemView.findViewById(R.id.bottom_line)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        private val modeIcon: ImageView = itemView.findViewById(R.id.mode_icon)
        private val modeRoute: TextView = itemView.findViewById(R.id.mode_route)
        private val modeOnlineIcon: ImageView = itemView.findViewById(R.id.mode_online_icon)
        private val modeTime: TextView = itemView.findViewById(R.id.mode_time)
        private val modeLayout: View = itemView.findViewById(R.id.layout_mode)

        /**
         * Clock icon with the connectivity_off tint on both the icon and the duration text.
         */
        private fun showOffline() {
            modeOnlineIcon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_access_time_black_24dp))
            modeOnlineIcon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.connectivity_off))
            modeTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.connectivity_off))
        }

        /**
         * Feed icon with the green_button tint on both the icon and the duration text.
         */
        private fun showOnline() {
            modeOnlineIcon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_rss_feed_black_24dp))
            modeOnlineIcon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.green_button))
            modeTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.green_button))
        }

        /**
         * Shows the route code and picks the online styling when roundTrip is true, otherwise the
         * offline styling.
         */
        private fun showModeDetails(it: RouteInfo) {
            modeRoute.visibility = View.VISIBLE
            modeRoute.text = it.routeCode

            if (it.roundTrip) {
                showOnline()
            } else {
                showOffline()
            }
        }

        /**
         * Integer division truncates at each level: 45 gives "45 segs", 150 gives 150/60 = 2 and
         * "2 min", and 3720 gives 62 minutes, shown as "1 h 2 min".
         */
        private fun getText(duration: Int): String {
            return if (duration < 60) {
                "$duration segs"
            } else if ((duration/60) < 60) {
                "${(duration/60)} min"
            } else {
                "${ (duration / 60) / 60 } h ${(duration/60) % 60} min"
            }
        }

        fun bind(leg: RoutePosition, previous: RoutePosition?, position: Int) {

            // Set on every bind so a recycled row reports its current position.
            itemView.setOnClickListener {
                legClickListener?.onLegClick(position)
            }

            // Marks an origin or destination row, so the intermediate-stop styling below is
            // skipped for it.
            var clear = false
            // The ends show the searched place and their time (epoch milliseconds).
            if (leg.point.pointType == "Destination") {
                icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.circulo_fin))
                time.visibility = View.VISIBLE
                title.text = "DESTINO"
                subtitle.text = leg.point.code
                // Formats the timestamp as a 24-hour clock in the device's default locale and time
                // zone.
                time.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(leg.timestamp))
                clear = true
            } else if (leg.point.pointType == "Origin") {
                icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.circulo_inicio))
                time.visibility = View.VISIBLE
                title.text = "ORIGEN"
                subtitle.text = leg.point.code
                time.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(leg.timestamp))
                clear = true
            }

            if (!clear) {

                // The time must be hidden explicitly, because a recycled row may last have shown
                // an origin or destination with its time visible.
                time.visibility = View.GONE

                // The bus branch below runs when this leg or the previous one rides a bus, so the
                // stop where a bus ride ends is still drawn as a bus stop. Any other point is
                // labelled as a metro station.
                val iconDrawable = leg.point.iconRes

                // An icon of -1 is replaced by the mode's default; a missing icon is passed as -1
                if (leg.route?.modeType == "BUS" || previous?.route?.modeType == "BUS") {
                    // Traced: an iconRes of -1 becomes 0, null becomes -1, and any other value
                    // passes through unchanged to the lookup with style 3.
                    val icon = if (iconDrawable == -1) 0 else iconDrawable ?: -1
                    title.text = leg.point.name
                    subtitle.text = leg.point.pointType
                    this.icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, BusIcons.BusIconLookup.getBusStopIcon(3, icon)))

                } else {
                    // Same mapping as the bus branch, except that -1 becomes 1 and the lookup uses
                    // style 1.
                    val icon = if (iconDrawable == -1) 1 else iconDrawable ?: -1
                    title.text = leg.point.pointType
                    subtitle.text = "Estación de metro"
                    this.icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, BusIcons.BusIconLookup.getBusStopIcon(1, icon)))
                }
            }

            // Only points that start a leg carry a route, so the connecting line and the mode
            // badge appear just on those rows.
            if (leg.route != null) {
                line.visibility = View.VISIBLE
                modeLayout.visibility = View.VISIBLE
                // routeColor must be bare hex digits; Color.parseColor throws
                // IllegalArgumentException if the prefixed string is not a valid colour.
                line.setBackgroundColor(Color.parseColor("#${leg.route.routeColor}"))

                when (leg.route.modeType) {
                    "WALK" -> {
                        modeIcon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_directions_walk_24dp))
                        // Walking legs have no route code, so the code is hidden and the badge
                        // always uses the offline styling.
                        modeRoute.visibility = View.GONE
                        showOffline()
                    }
                    "BUS" -> {
                        modeIcon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_bus_transantiago))
                        showModeDetails(leg.route)

                    }
                    "SUBWAY" -> {
                        modeIcon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_metro_transantiago))
                        showModeDetails(leg.route)
                    }
                }

                // The route's sequence value is formatted by getText as a count of seconds.
                modeTime.text = getText(leg.route.sequence)
            } else {
                // Hiding both views clears the line and badge that a recycled row may still show.
                line.visibility = View.GONE
                modeLayout.visibility = View.GONE
            }
        }
    }

    interface OnRouteLegClickListener {
        fun onLegClick(position: Int)
    }
}
