/*
 * Adapts a fixed list of ZoneSelection to RecyclerView rows. Each row shows the upper-cased name,
 * the region text, a circular image loaded by Glide, the distance from the last stored location
 * and a check mark for the current zone. Taps go through a per-row click listener to the
 * CityClickListener passed in at construction. The adapter never changes the list.
 */
package cl.solrotec.isci.transportinspector.cityChange

import android.annotation.SuppressLint
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.map.LocationPoint
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.util.Locale

class CityListAdapter(
  private val data: List<ZoneSelection>,
  private val listener: CityClickListener
) : RecyclerView.Adapter<CityListAdapter.CityViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
    val layoutIdForListItem = R.layout.row_city_zone
    val inflater = LayoutInflater.from(parent.context)
    // RecyclerView adds the returned view to the parent itself, so attaching it during inflation
    // would add it twice.
    val shouldAttachToParentImmediately = false
    val view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately)
    return CityViewHolder(view)
  }

  override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
    val item = data[position]
    holder.bind(listener, item)
  }

  override fun getItemCount(): Int {
    return data.size
  }

  interface CityClickListener {
    fun onCityClicked(city: ZoneSelection)
  }

  /**
   * Captures the item at bind time. Each bind installs a new instance, so a recycled row reports
   * the item it currently shows.
   */
  private class CityViewHolderClickListener(
    private val listener: CityClickListener,
    private val data: ZoneSelection
  ) : View.OnClickListener {
    override fun onClick(v: View) {
      listener.onCityClicked(data)
    }
  }

  @SuppressLint("SetTextI18n")
  inner class CityViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val nameView: TextView = itemView.findViewById(R.id.name)
    private val regionView: TextView = itemView.findViewById(R.id.region)
    private val imageView: ImageView = itemView.findViewById(R.id.city_image)
    private val distanceView: TextView = itemView.findViewById(R.id.distance)
    private val checkView: ImageView = itemView.findViewById(R.id.checkbox)

    fun bind(listener: CityClickListener, data: ZoneSelection) {
      // The colour starts from the default on every bind because holders are reused; otherwise a
      // row that once showed the current zone would stay green.
      var textColor = R.color.banner_black

      val zone = data.zone

      nameView.text = zone.name.uppercase(Locale.getDefault())
      if (data.isCurrent) {
        textColor = R.color.green_unchecked
      }
      nameView.setTextColor(
        ContextCompat.getColor(
          itemView.context,
          textColor
        )
      )
      // The default city drawable is shown while the image loads and again if loading fails.
      Glide.with(itemView.context)
        .load(zone.imageUrl)
        .apply(RequestOptions().circleCrop())
        .placeholder(R.drawable.ic_default_city)
        .error(R.drawable.ic_default_city)
        .into(imageView)
      regionView.text = zone.isRegion
      distanceView.text = formatDistance(
        LocationPoint(zone.latitude, zone.longitude)
      )
      // GONE removes the check mark's space. The view is set on every bind for the same reuse
      // reason as the text colour.
      checkView.visibility = if (data.isCurrent) View.VISIBLE else View.GONE
      itemView.setOnClickListener(CityViewHolderClickListener(listener, data))
    }

    /**
     * distanceTo gives metres. For example, 850 m reads "A menos de 1 Km", and 2750 m becomes
     * 2750/1000 = 2.75, truncated by toInt to "2 Km".
     */
    private fun formatDistance(location: Location): String {
      val distance = LocationProvider.getInstance().getLocation().distanceTo(location)
      return if (distance < 1000)
        "A menos de 1 Km"
      else
        "${(distance/1000).toInt()} Km"
    }
  }
}
