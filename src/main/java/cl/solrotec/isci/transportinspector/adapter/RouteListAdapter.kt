/*
 * Shows routes as a single-choice list, with a check image on the one selected row. Selection is
 * kept in the mutable selected flag of each SelectableRoute in the list passed in. Because routes
 * holds that same list, the caller's objects change too. A tap clears every flag, sets the tapped
 * one, reports its ServiceDetails to the listener and redraws all rows.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails

class RouteListAdapter(data: List<SelectableRoute>, private val listener: OnRouteSelectedListener) :
        RecyclerView.Adapter<RouteListAdapter.RouteItemViewHolder>() {

    val routes = data

    override fun getItemCount(): Int {
        return routes.size
    }

    override fun onBindViewHolder(holder: RouteItemViewHolder, position: Int) {
        holder.bind(routes[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_search_service_route, parent, false)
        return RouteItemViewHolder(itemView)
    }

    interface OnRouteSelectedListener {
        fun onRouteSelected(route: ServiceDetails)
    }

    inner class RouteItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both lookups may be null if the layout lacks the id, and bind then skips that view.
         */
        private val nameText: TextView? = view.findViewById(R.id.name_text)
        private val checkImage: ImageView? = view.findViewById(R.id.check_image)

        fun bind(item: SelectableRoute, listener: OnRouteSelectedListener) {
            nameText?.text = item.route.name
            this.itemView.setOnClickListener {
                // Clearing all flags first keeps at most one route selected. The full redraw below
                // is needed because other rows were bound from their old flags.
                routes.forEach { it.selected = false }
                item.selected = true
                listener.onRouteSelected(item.route)
                this@RouteListAdapter.notifyDataSetChanged()
            }
            if (item.selected) {
                checkImage?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the image's space, so unselected rows keep the
                // same layout.
                checkImage?.visibility = View.INVISIBLE
            }
        }
    }

    class SelectableRoute(val route: ServiceDetails, var selected: Boolean)
}
