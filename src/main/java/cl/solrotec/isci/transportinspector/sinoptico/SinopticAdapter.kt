/*
 * Turns a list of StopBuses into rows of a vertical route diagram. Each row has a stop header
 * (code, name, service-coloured line, selection pin, alert icon, event count and up to two
 * predictions) and a road area where bus groups are placed by distance. Rows are recycled: getView
 * keeps a ViewHolder in the view tag and calls bindView with the current selectedStop.
 * updateAndFindPosition sets the selected stop before replacing the items, so rows bound
 * afterwards show the new pin. Clicks on a stop or a bus group go to the optional
 * SinopticListener.
 */
package cl.solrotec.isci.transportinspector.sinoptico

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.sinoptico.view.BusRowView
import cl.solrotec.isci.transportinspector.sinoptico.model.BusGroup
import cl.solrotec.isci.transportinspector.sinoptico.model.StopBuses

class SinopticAdapter(context: Context,
                      private val service: SearchItem,
                      private val listener: SinopticAdapter.SinopticListener?) :
        NonNullArrayAdapter<StopBuses>(context, R.layout.row_sinoptico, null) {

    /**
     * Set only by updateAndFindPosition; each bound row compares its stop code with this stop's
     * code to decide whether to show the pin.
     */
    private var selectedStop: Stop? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewAux: View
        val holder: ViewHolder
        // A new row is inflated once and its holder is stored in the tag, so the findViewById
        // lookups run once per inflated view, not on every bind.
        if (convertView == null) {
            viewAux = inflater.inflate(R.layout.row_sinoptico, parent, false)

            holder = ViewHolder(viewAux, service, listener)
            viewAux.tag = holder
        } else {
            viewAux = convertView
            holder = viewAux.tag as ViewHolder
        }
        val data = items[position]

        bindView(data, holder)

        return viewAux
    }

    fun bindView(data : StopBuses, holder: ViewHolder) {
        holder.bind(data, selectedStop)
    }

    /**
     * Caches a row's child views. Because rows are reused, bind must set every visibility and text
     * again, or values from the previously bound stop would stay on screen.
     */
    class ViewHolder(private val view: View, private val service: SearchItem, val listener: SinopticListener?) {

        private val titleText: TextView = view.findViewById(R.id.title)
        private val subtitleText: TextView = view.findViewById(R.id.subtitle)
        private val topLine: View = view.findViewById(R.id.top_line)
        private val pinImage: ImageView = view.findViewById(R.id.pin_image)
        private val roadLayout: RelativeLayout = view.findViewById(R.id.road_layout)
        private val alertsIcon: ImageView = view.findViewById(R.id.alerts_icon)
        private val reportLayout: View = view.findViewById(R.id.report_layout)
        private val reportText: TextView = view.findViewById(R.id.report_text)
        private val stopLayout: View = view.findViewById(R.id.stop_layout)
        private val stopInfoLayout: View = view.findViewById(R.id.stop_info_layout)
        private val dataLayout: View = view.findViewById(R.id.data_layout)
        private val predictionLayout: View = view.findViewById(R.id.prediction_layout)
        private val emptyPredictionLayout: View = view.findViewById(R.id.empty_prediction_layout)
        private val secondPredictionLayout: View = view.findViewById(R.id.second_prediction_layout)
        private val firstPredictionText: TextView = view.findViewById(R.id.first_prediction_text)
        private val secondPredictionText: TextView = view.findViewById(R.id.second_prediction_text)

        fun bind(data: StopBuses, selected: Stop?) {
            // An empty stop code hides the stop header and data, but the buses below are still
            // drawn on the road.
            if(data.stop.code == "") {
                stopLayout.visibility = View.GONE
                dataLayout.visibility = View.GONE
            } else {
                stopLayout.visibility = View.VISIBLE
                dataLayout.visibility = View.VISIBLE
                titleText.text = data.stop.code
                subtitleText.text = data.stop.name
                // service.color must be a colour string that Color.parseColor accepts,
                // otherwise this throws IllegalArgumentException.
                topLine.setBackgroundColor(Color.parseColor(service.color))
                // The pin is shown only on the row whose stop code equals the selected stop's
                // code.
                if(data.stop.code == selected?.code) {
                    pinImage.visibility = View.VISIBLE
                } else {
                    pinImage.visibility = View.GONE
                }
                if(data.stop.alertNumber > 0) {
                    alertsIcon.visibility = View.VISIBLE
                } else {
                    alertsIcon.visibility = View.GONE
                }
                if(data.stop.eventNumber > 0) {
                    reportLayout.visibility = View.VISIBLE
                    // For example, eventNumber 3 shows "!3".
                    reportText.text = "!${data.stop.eventNumber}"
                } else {
                    reportLayout.visibility = View.GONE
                }
                val predictions = data.stop.predictions
                // There are three states. Null hides both prediction layouts. An empty list shows
                // only the empty layout. Otherwise the first one or two entries are shown and any
                // further entries are ignored.
                if (predictions != null) {
                    if (predictions.isEmpty()) {
                        predictionLayout.visibility = View.GONE
                        emptyPredictionLayout.visibility = View.VISIBLE
                    } else {
                        predictionLayout.visibility = View.VISIBLE
                        emptyPredictionLayout.visibility = View.GONE
                        firstPredictionText.text = predictions.first()
                        if(predictions.size == 1) {
                            secondPredictionLayout.visibility = View.GONE
                        } else {
                            secondPredictionLayout.visibility = View.VISIBLE
                            secondPredictionText.text = predictions[1]
                        }
                    }
                } else {
                    predictionLayout.visibility = View.GONE
                    emptyPredictionLayout.visibility = View.GONE
                }
                // The listener is set again on each bind so that a recycled row reports its
                // current stop. With a null listener, clicks do nothing.
                stopInfoLayout.setOnClickListener {
                    listener?.onStopSelected(data.stop.dbStop)
                }
            }

            // The road area is cleared first, because a reused row still holds the bus views of
            // the stop it showed before.
            roadLayout.removeAllViews()

            for(busGroup in data.buses) {
                // A group of several buses is drawn as a count. A single bus is drawn with its
                // electric flag, level and event count. Every group needs at least one bus,
                // because first() throws on an empty list.
                val busRow = if(busGroup.buses.size > 1) {
                    BusRowView(view.context, busGroup.buses.size)
                } else {
                    var level = busGroup.buses.first().serviceValue
                    // A serviceValue of -1 falls back to the level of the whole service.
                    if(level == -1) {
                        level = service.level
                    }
                    BusRowView(view.context, busGroup.buses.first().isElectric,
                            level, busGroup.buses.first().eventNumber)
                }
                // -2 is WRAP_CONTENT in both directions. Rows sit 14dp from the left. A group at
                // distance 0.5 gets a top margin of 60dp, and one at 1.0 gets 120dp.
                val params = RelativeLayout.LayoutParams(-2, -2)
                // vertical offset along the road is proportional to the group's distance
                params.setMargins(dpToPx(14),
                        dpToPx((busGroup.distance * 120).toInt()), 0, 0)
                busRow.layoutParams = params
                busRow.setOnClickListener {
                    listener?.onBusGroupSelected(busGroup)
                }

                roadLayout.addView(busRow)
            }
        }

        /**
         * Multiplies by the screen density and adds 0.5 before truncating, which rounds positive
         * values to the nearest pixel. For example, 14dp at density 3.0 gives 42.5, which becomes
         * 42.
         */
        private fun dpToPx(i: Int): Int {
            val density = view.context.resources.displayMetrics.density
            return (i * density + 0.5f).toInt()
        }
    }

    /**
     * Stores the selection, replaces the items, then optionally scans for the first row whose stop
     * code matches. It returns that index, or -1 when the search is off or no row matches.
     */
    fun updateAndFindPosition(arrayData: List<StopBuses>, findPosition: Boolean, stop: Stop? ): Int {
        selectedStop = stop
        setItems(arrayData)
        if(findPosition) {
            for ((index, d) in items.withIndex()) {
                if (d.stop.code == stop?.code) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * The host receives the database Stop of a tapped stop header, or the BusGroup of a tapped bus
     * row.
     */
    interface SinopticListener {
        fun onStopSelected(stop : Stop)
        fun onBusGroupSelected(busGroup : BusGroup)
    }
}
