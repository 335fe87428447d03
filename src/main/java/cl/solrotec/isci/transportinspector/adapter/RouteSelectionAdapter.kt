/*
 * Shows a mixed list of day-type header rows and route rows. Each RowItem reports its own view
 * type: 0 for RouteRow and 1 for DayTypeRow. onCreateViewHolder uses that type to pick a layout
 * and holder, and onBindViewHolder uses it to pick which bind to call. Route rows show a schedule
 * description, a regular-or-variant label and a check mark. Tapping a route row only hands its
 * ServiceDetails to the listener, so the check marks never change here.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails

class RouteSelectionAdapter(data: List<RowItem>, private val listener: OnRouteClickListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = data

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * This value drives both when blocks below. Any RowItem returning a code other than 0 is drawn
     * as a header.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].getViewType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The safe casts mean a holder whose type does not match the item binds nothing instead of
        // throwing.
        when (holder.itemViewType) {
            RouteRow.ROW_TYPE -> {
                val routeHolder = holder as? RouteViewHolder
                routeHolder?.bind(items[position], listener)
            }
            else -> {
                val headerHolder = holder as? HeaderViewHolder
                headerHolder?.bind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Layout and holder are chosen by two separate when blocks with the same branches. They
        // must stay in step, or a holder would look up ids in the wrong layout and all its views
        // would be null.
        val itemView: View = when (viewType) {
            RouteRow.ROW_TYPE -> LayoutInflater.from(parent.context).inflate(R.layout.row_route_selection_view, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.row_route_selection_header, parent, false)
        }
        return when (viewType) {
            RouteRow.ROW_TYPE -> RouteViewHolder(itemView)
            else -> HeaderViewHolder(itemView)
        }
    }

    interface OnRouteClickListener {
        fun onRouteClick(route: ServiceDetails)
    }

    class DayTypeRow(val dayType: String) : RowItem {
        override fun getViewType(): Int = ROW_TYPE
        companion object {
            const val ROW_TYPE = 1
        }
    }

    /**
     * checked is read-only and the adapter never changes it. A click reports the route but does
     * not move the check mark.
     */
    class RouteRow(val route: ServiceDetails, val checked: Boolean) : RowItem {
        override fun getViewType(): Int = ROW_TYPE
        companion object {
            const val ROW_TYPE = 0
        }
    }

    interface RowItem {
        fun getViewType(): Int
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headerView: TextView? = view.findViewById(R.id.header)

        fun bind(item: RowItem) {
            // A non-header item leaves the text of a recycled header holder unchanged.
            val dayRow = item as? DayTypeRow
            if (dayRow != null) {
                headerView?.text = dayRow.dayType
            }
        }
    }

    inner class RouteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val scheduleText: TextView? = view.findViewById(R.id.schedule)
        private val variantText: TextView? = view.findViewById(R.id.variant_text)
        private val checkImage: ImageView? = view.findViewById(R.id.check_image)
        private val variantImage: ImageView? = view.findViewById(R.id.variant_image)

        fun bind(item: RowItem, listener: OnRouteClickListener) {
            val row = item as? RouteRow
            if (row != null) {
                scheduleText?.text = row.route.buildDescription()
                this.itemView.setOnClickListener { listener.onRouteClick(row.route) }
                // A direction of exactly "-" is labelled "Horario habitual" in grey with the
                // variant icon hidden. Any other value gets "Variante" in orange with the icon
                // shown. Both branches set text, colour and visibility, so a recycled holder keeps
                // none of its old state.
                if (row.route.direction == "-") {
                    variantText?.text = "Horario habitual"
                    variantText?.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.variant_grey))
                    variantImage?.visibility = View.GONE
                } else {
                    variantText?.text = "Variante"
                    variantText?.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.variant_orange))
                    variantImage?.visibility = View.VISIBLE
                }
                if (row.checked) {
                    checkImage?.visibility = View.VISIBLE
                } else {
                    // INVISIBLE keeps the check image's space, so rows stay aligned whether
                    // checked or not.
                    checkImage?.visibility = View.INVISIBLE
                }
            }
        }
    }
}
