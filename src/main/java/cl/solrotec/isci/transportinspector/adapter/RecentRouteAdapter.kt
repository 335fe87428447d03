/*
 * Shows origin and destination pairs as RecyclerView rows that read "Desde …" and "A …", and
 * passes the tapped pair to an optional listener. onCreateViewHolder inflates row_recent_route,
 * and onBindViewHolder hands the pair at that position to the holder's bind, which fills both
 * texts and sets the click handler. The list is set once in the constructor, and nothing here
 * replaces it.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.router.Place2

class RecentRouteAdapter(private var prediction: List<Pair<Place2, Place2>>, private val listener : OnRecentRouteClickListener?) : RecyclerView.Adapter<RecentRouteAdapter.RecentRouteViewHolder>() {

    override fun getItemCount(): Int {
        return prediction.size
    }

    override fun onBindViewHolder(holder: RecentRouteViewHolder, position: Int) {
        val query = prediction[position]
        holder.bind(query)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentRouteViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val viewHolder = layoutInflater.inflate(R.layout.row_recent_route, parent, false)
        return RecentRouteViewHolder(viewHolder)
    }

    inner class RecentRouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val fromText: TextView = itemView.findViewById(R.id.from_text)
        private val toText: TextView = itemView.findViewById(R.id.to_text)

        fun bind(query: Pair<Place2, Place2>) {

            // The address wins whenever it is not null, even if it is empty; only a null address
            // falls back to the place name.
            if (query.first.address != null) {
                fromText.text = "Desde ${query.first.address}"
            } else {
                fromText.text = "Desde ${query.first.name}"
            }

            if (query.second.address != null) {
                toText.text = "A ${query.second.address}"

            } else {
                toText.text = "A ${query.second.name}"
            }


            // The handler is set again on every bind, so a recycled row reports the pair it
            // currently shows; with a null listener, taps do nothing.
            itemView.setOnClickListener {
                listener?.onPredictionClick(query)
            }
        }
    }

    interface OnRecentRouteClickListener {
        fun onPredictionClick(prediction: Pair<Place2, Place2>)
    }
}
