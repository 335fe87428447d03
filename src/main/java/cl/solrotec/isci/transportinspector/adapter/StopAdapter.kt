/*
 * Shows stops as rows, styling each one as a bus stop or a metro station and passing taps to an
 * optional StopListener. Mode 3 stops get a black banner and their own code. Other stops take the
 * colour of their first matching line in metroLines and show one of their services as the code.
 * With a null listener, taps do nothing.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.database.room.model.Route
import cl.solrotec.isci.transportinspector.database.room.model.Stop

class StopAdapter(private val stops: List<Stop>, private val metroLines: List<Route>,
                  private val listener: StopListener?) : RecyclerView.Adapter<StopAdapter.StopViewHolder>() {

    override fun getItemCount(): Int {
        return stops.size
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        holder.bind(stops[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_destination, parent, false)
        return StopViewHolder(view)
    }

    inner class StopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val banner = itemView.findViewById<View>(R.id.banner_layout)
        private val stopCode = itemView.findViewById<TextView>(R.id.stop_code)
        private val stopName = itemView.findViewById<TextView>(R.id.stop_name)
        private val iconView = itemView.findViewById<ImageView>(R.id.image_view)

        fun bind(stop: Stop) {
            // Mode 3 rows use fixed styling and need no lookup in metroLines.
            if (stop.mode == 3) {
                banner.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.banner_black))
                stopCode.text = stop.code
                stopName.text = stop.name
                iconView.setImageResource(R.drawable.ic_etiqueta_paradero)
                itemView.setOnClickListener {
                    listener?.onStopSelected(stop)
                }

            } else {
                // "[VR]" is a character class, so any route code containing V or R is dropped. For
                // example, services ["L1","L1V"] keep only the route L1 and its colour.
                val lines = metroLines.filter {
                    stop.services.contains(it.code) &&
                            !it.code.contains("[VR]".toRegex())
                }.map { Pair(it.code, it.color) }

                // With no matching line, a white entry with an empty code is used, so the banner
                // still gets a colour.
                val usableLines = if (lines.isNotEmpty()) {
                    lines
                } else {
                    listOf(Pair("", "#FFFFFF"))
                }.distinctBy { it.first }

                usableLines.firstOrNull()?.let {
                    // Color.parseColor throws IllegalArgumentException for a colour string it
                    // cannot parse.
                    banner.setBackgroundColor(Color.parseColor(it.second))
                }

                // first throws NoSuchElementException when services is empty or every entry
                // contains R or V.
                val line = stop.services.first {
                    !it.contains("[RV]".toRegex())
                }
                stopCode.text = line
                stopName.text = stop.name
                iconView.setImageResource(R.drawable.ic_etiqueta_metro)
                itemView.setOnClickListener {
                    listener?.onStopSelected(stop)
                }
            }
        }
    }

    interface StopListener {
        fun onStopSelected(stop: Stop)
    }
}
