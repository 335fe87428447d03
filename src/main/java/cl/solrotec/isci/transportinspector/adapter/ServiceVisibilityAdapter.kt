/*
 * Shows each service as a toggleable tag. A visible service is filled with its own colour and has
 * white text, while a hidden one is greyed out. checkedCount tracks how many services are visible
 * and drives what a tap does. After each tap every row is redrawn, and the listener receives the
 * whole list with its updated flags.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication

class ServiceVisibilityAdapter
(data: List<ServiceVisibility>, private val listener: OnVisibilityChangedListener)
    : RecyclerView.Adapter<ServiceVisibilityAdapter.VisibilityViewHolder>() {

    val items = data
    // This count is taken from the initial flags and is later compared with items.size. If the
    // flags are changed from outside the adapter, the count goes stale until the next tap recounts
    // it.
    var checkedCount = items.count { it.visible }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VisibilityViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_service_visibility, parent, false)
        return VisibilityViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: VisibilityViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    interface OnVisibilityChangedListener {
        fun onVisibilityChanged(services: List<ServiceVisibility>)
    }

    inner class VisibilityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val serviceText: TextView? = view.findViewById(R.id.bus_service)

        fun bind(item: ServiceVisibility, listener: OnVisibilityChangedListener) {
            serviceText?.text = item.name
            // Styling and the click handler are attached only when the TextView exists in the
            // layout.
            serviceText?.let {
                if (item.visible) {
                    ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(item.color))
                    it.setTextColor(ContextCompat.getColor(TranSappApplication.getAppContext(), R.color.background_white))
                } else {
                    ViewCompat.setBackgroundTintList(it, ContextCompat.getColorStateList(TranSappApplication.getAppContext(), R.color.visibility_off))
                    it.setTextColor(ContextCompat.getColor(TranSappApplication.getAppContext(), R.color.visibility_off_text))
                }
                it.setOnClickListener {
                    // With every service shown, a tap isolates the tapped one;
                    // hiding the last visible one shows all of them again.
                    if (checkedCount == items.size) {
                        items.forEach { item -> item.visible = false }
                        // For example, with 3 services all visible, tapping B clears all three
                        // flags and then toggles B back on, leaving only B visible and a count of
                        // 1.
                        item.visible = !item.visible
                    } else {
                        // For example, with A and B visible out of 3, tapping C turns it on and
                        // the count becomes 3. Tapping B when only B is visible turns it off and
                        // the count becomes 0, which the reset below handles.
                        item.visible = !item.visible
                    }
                    // Recounting instead of adding or subtracting 1 keeps the value correct after
                    // the bulk changes above.
                    checkedCount = items.count { it.visible }
                    if (checkedCount == 0) {
                        items.forEach { item -> item.visible = true }
                        checkedCount = items.count { it.visible }
                    }
                    // Any tap can change every row's colours, so the whole list is redrawn.
                    this@ServiceVisibilityAdapter.notifyDataSetChanged()
                    // The listener gets the adapter's own list, whose objects the next tap will
                    // mutate again.
                    listener.onVisibilityChanged(items)
                }
            }
        }
    }

    class ServiceVisibility(val name: String, val color: Int, var visible: Boolean)
}
