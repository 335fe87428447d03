/*
 * Lists SearchItem results, one text row per item showing its label. A tap passes that item to the
 * listener. The listener may be null, and then taps do nothing.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.SearchItem

class ServiceListAdapter(
        private val services: List<SearchItem>,
        private val listener: OnServiceClickListener?
) : RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder>() {

    override fun getItemCount(): Int {
        return services.size
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        holder.bind(services[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_search_service, parent, false)
        return ServiceViewHolder(itemView)
    }

    interface OnServiceClickListener {
        fun onServiceClick(service: SearchItem)
    }

    inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Unlike the nullable lookups in the other adapters, this one is declared non-null, so
         * row_search_service must contain R.id.service.
         */
        private val nameText: TextView = itemView.findViewById(R.id.service)

        fun bind(service: SearchItem) {
            nameText.text = service.label
            // Each bind replaces the click listener, so a recycled row always reports the item it
            // currently shows.
            itemView.setOnClickListener {
                listener?.onServiceClick(service)
            }
        }
    }
}
