/*
 * Shows place search results as rows with a name and an icon, and reports the tapped Place2 to an
 * optional listener. setItems replaces the whole list and redraws every row.
 */
package cl.solrotec.isci.transportinspector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.router.Place2

/**
 * listener may be null, in which case rows still render but taps do nothing.
 */
class SearchResultsAdapter(private var predictions: List<Place2>, private val listener: SearchResultListener?) :
    RecyclerView.Adapter<SearchResultsAdapter.PlaceViewHolder>() {
    override fun getItemCount(): Int {
        return predictions.size
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        holder.bind(predictions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_place_search, parent, false)

        return PlaceViewHolder(view)
    }

    interface SearchResultListener {
        fun onSearchPointSelected(searchPoint: Place2)
    }

    fun setItems(result: List<Place2>) {
        predictions = result
        notifyDataSetChanged()
    }

    inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.title)
        private val image: ImageView = itemView.findViewById(R.id.image)
        fun bind(prediction: Place2) {
            title.text = prediction.name
            image.setImageResource(prediction.iconRes)
            // Set again on each bind so a recycled row reports the place it now shows, not the one
            // it held before.
            itemView.setOnClickListener {
                listener?.onSearchPointSelected(prediction)
            }
        }
    }
}
