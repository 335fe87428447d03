/*
 * Lists alternative itineraries in a RecyclerView. Each row shows the total duration and a strip
 * of ten fixed step slots: the origin, then the legs, then the destination. setRoutes swaps the
 * list and redraws every row. bind first drops short walks, then goes through the slots in order,
 * hiding each one and showing it again only if it maps to the origin, a remaining leg or the
 * destination. A tap reports the row's adapter position to the optional OnRouteClickListener.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.drawables.RoutePlannerStep
import cl.solrotec.isci.transportinspector.model.Itinerary
import cl.solrotec.isci.transportinspector.model.Leg

class RouteOptionAdapter(private var routes: List<Itinerary>, private val listener : OnRouteClickListener?) : RecyclerView.Adapter<RouteOptionAdapter.RouteOptionViewHolder>() {

    override fun onBindViewHolder(holder: RouteOptionViewHolder, position: Int) {
        val route = routes[position]
        holder.bind(route)
    }

    override fun getItemCount(): Int {
        return routes.size
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because no item-level change is computed.
     */
    fun setRoutes(result: List<Itinerary>) {
        this.routes = result
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteOptionViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val viewHolder = layoutInflater.inflate(R.layout.row_router_option, parent, false)
        return RouteOptionViewHolder(viewHolder, listener)
    }


    /**
     * A nested (not inner) class, so the listener reaches it through the constructor instead of
     * the outer adapter.
     */
    class RouteOptionViewHolder(itemView: View,
                                val listener: OnRouteClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val timeText: TextView = itemView.findViewById(R.id.time_text)

        private val stepsLayout: View = itemView.findViewById<View>(R.id.layout2)
        /**
         * The first and sixth slots have no arrow before them; StepViews tolerates the null.
         */
        private val step1 = StepViews(itemView.findViewById(R.id.step1), null)
        private val step2 = StepViews(itemView.findViewById(R.id.step2), itemView.findViewById(R.id.step2_arrow))
        private val step3 = StepViews(itemView.findViewById(R.id.step3), itemView.findViewById(R.id.step3_arrow))
        private val step4 = StepViews(itemView.findViewById(R.id.step4), itemView.findViewById(R.id.step4_arrow))
        private val step5 = StepViews(itemView.findViewById(R.id.step5), itemView.findViewById(R.id.step5_arrow))
        private val step6 = StepViews(itemView.findViewById(R.id.step6), null)
        private val step7 = StepViews(itemView.findViewById(R.id.step7), itemView.findViewById(R.id.step7_arrow))
        private val step8 = StepViews(itemView.findViewById(R.id.step8), itemView.findViewById(R.id.step8_arrow))
        private val step9 = StepViews(itemView.findViewById(R.id.step9), itemView.findViewById(R.id.step9_arrow))
        private val step10 = StepViews(itemView.findViewById(R.id.step10), itemView.findViewById(R.id.step10_arrow))

        fun bind(route: Itinerary
        ) {

            itemView.setOnClickListener{
                // position is read when the tap happens, not when the row is bound, so it reflects
                // the holder's position at click time.
                listener?.onRouteClick(position)
            }


            val steps = arrayListOf(step1, step2, step3, step4, step5, step6, step7, step8, step9, step10)

            timeText.text = route.getDurationText()

            // Keeps every non-walk leg and only walks with a duration over 120. For example, walk
            // 60, bus, walk 300, subway leaves bus, walk 300, subway.
            val legs = route.legs.filter { it.mode != "WALK" || it.duration > 120}

            // The strip is hidden when fewer than four legs remain; the three-leg example above
            // gives no strip.
            stepsLayout.visibility = if (legs.size < 4) View.GONE else View.VISIBLE

            // Slot 0 is the origin, slots 1..n show legs[index-1], and slot n+1 is the
            // destination. For n = 4, slots 1–4 are legs, slot 5 is the destination, and slots 6–9
            // stay hidden.
            var index = 0
            for(step in steps) {
                // Every slot is hidden first so that a recycled row drops steps left over from a
                // longer itinerary.
                step.hide()

                when {
                    index == 0 -> { // Origin
                        step.show()
                        step.step?.type = RoutePlannerStep.StepType.ORIGIN
                    }
                    index == (legs.size + 1) -> { // Destination
                        step.show()
                        step.step?.type = RoutePlannerStep.StepType.DESTINATION
                    }
                    (legs.size + 1) > index -> { // Step
                        step.show()
                        // This branch is reached only when 1 ≤ index ≤ n, so index-1 stays within
                        // legs.
                        bindStep(step, legs[index - 1])
                    }
                }

                index += 1
            }


        }

        private fun bindStep(stepViews: StepViews, leg: Leg) {
            // An unrecognised mode leaves the slot with whatever type it last had.
            when(leg.mode) {
                "WALK" -> {
                    stepViews.step?.type = (RoutePlannerStep.StepType.WALK)

                }
                "BUS" -> {
                    // The label is set from the leg's route name and colour before the type.
                    stepViews.step?.setLabel(leg.route, leg.routeColor)
                    stepViews.step?.type = (RoutePlannerStep.StepType.BUS)
                }
                "SUBWAY" -> {
                    stepViews.step?.setLabel(leg.route, leg.routeColor)
                    stepViews.step?.type = (RoutePlannerStep.StepType.SUBWAY)
                }
            }
        }
    }

    /**
     * Pairs one step view with its optional leading arrow. INVISIBLE keeps each slot's space, so
     * the strip keeps a fixed width when slots are unused.
     */
    private class StepViews(internal val step: RoutePlannerStep?, private val arrow: View?) {

        fun hide() {
            step?.visibility = View.INVISIBLE

            arrow?.visibility = View.INVISIBLE
        }

        fun show() {
            step?.visibility = View.VISIBLE

            arrow?.visibility = View.VISIBLE
        }
    }

    interface OnRouteClickListener {
        fun onRouteClick(position: Int)
    }
}
