/*
 * Shows one row per bus service in a RecyclerView, each row holding up to two incoming buses in
 * BusInfoView widgets, an electric marker, and an empty-state message when no buses are listed.
 * The adapter keeps the current service list and a list of service messages, and onBindViewHolder
 * hands each service to its holder's bind, which reads the messages straight from the adapter
 * because the holder is an inner class. updateData swaps both lists while setServices swaps only
 * the services, and both redraw every row. Taps on the service area or on a bus go to the
 * BusEventsListener given at construction.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.BusService2
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.drawables.BusInfoView
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.ServiceMessage

class BusAdapter(buses: List<BusService2>, info: ArrayList<ServiceMessage>,
                 private val eventsListener: BusEventsListener): RecyclerView.Adapter<BusAdapter.BusViewHolder>() {
    /**
     * Replaced by updateData or setServices; getItemCount and onBindViewHolder both read it, so
     * positions always index the latest list.
     */
    private var services: List<BusService2> = buses
    /**
     * Searched by service number only when a service has no buses; setServices leaves it
     * unchanged.
     */
    private var info: ArrayList<ServiceMessage> = info
    override fun getItemCount(): Int {
        return services.size
    }

    fun updateData(services: List<BusService2>, info: ArrayList<ServiceMessage>) {
        this.services = services
        this.info = info
        notifyDataSetChanged()
    }

    inner class BusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every lookup is nullable and each use goes through ?., so a row layout lacking one of
         * these ids just skips that part.
         */
        private val bus1: BusInfoView? = itemView.findViewById(R.id.bus1)
        private val bus2: BusInfoView? = itemView.findViewById(R.id.bus2)
        private val busService: TextView? = itemView.findViewById(R.id.bus_service)
        private val route: TextView? = itemView.findViewById(R.id.route)
        private val electricLayout: View? = itemView.findViewById(R.id.electric_service_layout)
        private val emptyLayout: View? = itemView.findViewById(R.id.empty_layout)
        private val busesLayout: View? = itemView.findViewById(R.id.buses_layout)
        private val emptyText: TextView? = itemView.findViewById(R.id.empty_text)
        private val serviceLayout: View? = itemView.findViewById(R.id.service_layout)

        init {
            // Tapping the minimized widget expands it and minimizes the other, so one of the pair
            // stays expanded; tapping the expanded one does nothing here.
            bus1?.setOnClickListener {
                if(bus1?.isMinimized() == true) {
                    bus1.setMin(false)
                    bus2?.setMin(true)
                }
            }
            bus2?.setOnClickListener {
                if(bus2?.isMinimized() == true) {
                    bus2.setMin(false)
                    bus1?.setMin(true)
                }
            }
        }

        fun bind(busesInService: BusService2, eventsListener: BusEventsListener) {
            busService?.text = busesInService.number
            // Resets the pair to first expanded, second minimized, because a recycled holder may
            // still carry the state left by an earlier tap.
            bus1?.setMin(false)
            bus2?.setMin(true)
            // Becomes true when any bus has electric == 1; for electric values [0, 1] the marker
            // is shown, for [0, 0] it is hidden.
            var isElectric = false
            busesInService.buses.forEach {
                if(!isElectric && it.electric == 1) {
                    isElectric = true
                }
            }
            serviceLayout?.setOnClickListener {
                // A service with a null status makes this tap a no-op.
                busesInService.status?.let { eventsListener.onServiceClick(it) }
            }

            electricLayout?.visibility = if(isElectric) View.VISIBLE else View.GONE

            // Only the first two buses are bound; any third or later entry is never shown.
            busesInService.buses.getOrNull(0)?.let { bus ->
                bus1?.setBusData(bus)
                bus1?.setBusClickListener {
                    eventsListener.onBusClick(bus)
                }
            }
            busesInService.buses.getOrNull(1)?.let { bus ->
                bus2?.setBusData(bus)
                bus2?.setBusClickListener {
                    eventsListener.onBusClick(bus)
                }
            }
            // With no buses the bus widgets are hidden and the text falls back to a matching
            // service message, or to the fixed notice when none matches.
            if(busesInService.buses.isEmpty()) {
                emptyLayout?.visibility = View.VISIBLE
                busesLayout?.visibility = View.GONE
                // First message whose service matches this one, ignoring case
                val value = info.firstOrNull {
                    it.service?.uppercase() == busesInService.number.uppercase()
                }
                if(value != null) {
                    emptyText?.text = value.message
                } else {
                    emptyText?.text = "No se registran buses en camino"
                }
            } else {
                busesLayout?.visibility = View.VISIBLE
                emptyLayout?.visibility = View.GONE
            }
            // Exactly one bus hides the second widget with INVISIBLE, which keeps its space in the
            // layout; zero or two or more buses leave it VISIBLE.
            if(busesInService.buses.size == 1) bus2?.visibility = View.INVISIBLE else bus2?.visibility = View.VISIBLE
            route?.text = "Hacia ${busesInService.main_destination}"
        }
    }

    interface BusEventsListener {
        fun onServiceClick(item: SearchItem)
        fun onBusClick(bus: Bus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_incoming_bus, parent, false)

        return BusViewHolder(view)
    }

    /**
     * Keeps the current info list, so empty-state messages still come from the constructor or the
     * last updateData.
     */
    fun setServices(services: List<BusService2>) {
        this.services = services
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BusViewHolder, position: Int) {
        holder.bind(services[position], eventsListener)
    }
}
