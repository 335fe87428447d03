/*
 * Lists schedule rows in a RecyclerView, each showing a label, three schedule strings and an icon
 * chosen from the row's ScheduleRowType. The item list is fixed at construction and the adapter
 * has no method to replace it, so getItemCount always reports the same size.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R

class ScheduleRowAdapter(private val items: List<ScheduleRow>) :
    RecyclerView.Adapter<ScheduleRowAdapter.ScheduleViewHolder>() {

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_metro_schedule, parent, false)

        return ScheduleViewHolder(view)
    }

    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val schedule3: TextView = itemView.findViewById(R.id.schedule3)
        private val schedule2: TextView = itemView.findViewById(R.id.schedule2)
        private val schedule1: TextView = itemView.findViewById(R.id.schedule1)
        private val rowLabel: TextView = itemView.findViewById(R.id.row_label)
        private val rowImage: ImageView = itemView.findViewById(R.id.row_image)

        fun bind(data: ScheduleRow) {
            rowLabel.text = data.typeName
            schedule3.text = data.schedule3
            schedule2.text = data.schedule2
            schedule1.text = data.schedule1

            // Each type gets its own drawable; setting it on every bind replaces whatever icon a
            // recycled holder showed before.
            when (data.type) {
                ScheduleRowType.STATION -> rowImage.setImageResource(R.drawable.ic_store_black_24dp)
                ScheduleRowType.TICKET_POINT -> rowImage.setImageResource(R.drawable.ic_confirmation_number_black_24dp)
                ScheduleRowType.TRAIN -> rowImage.setImageResource(R.drawable.ic_subway_black_24dp)
            }
        }
    }

    enum class ScheduleRowType {
        STATION,
        TICKET_POINT,
        TRAIN
    }

    /**
     * The three schedule fields are var so callers can change them in place, but the shown text
     * changes only when the row is bound again.
     */
    class ScheduleRow(
        val type: ScheduleRowType,
        val typeName: String,
        var schedule1: String,
        var schedule2: String,
        var schedule3: String
    ) {
        /**
         * A fixed number per type, 0 to 2 in enum declaration order, so TICKET_POINT gives 1;
         * computed once when the row is built since type cannot change.
         */
        val typeIndex: Int = when (type) {
            ScheduleRowType.STATION -> 0
            ScheduleRowType.TICKET_POINT -> 1
            ScheduleRowType.TRAIN -> 2
        }
    }

}
