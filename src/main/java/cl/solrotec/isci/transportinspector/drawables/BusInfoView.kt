/*
 * Shows one bus's arrival data as a card with two sub-layouts, a full one and a compact one,
 * inflated from a single layout resource. The start mode is read from the view's styled attributes
 * before the child views are looked up, so the first visibility pass already uses it. setBusData
 * writes the bus into both sub-layouts. This lets setMin later swap which one shows and resize the
 * card inside its LinearLayout parent without filling in the data again.
 */
package cl.solrotec.isci.transportinspector.drawables

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.Styleables
import cl.solrotec.isci.transportinspector.model.Bus

class BusInfoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs, android.R.attr.textViewStyle) {

    private var maxViewLayout: View? = null
    private var minViewLayout: View? = null

    private var plate: TextView? = null
    private var distance: TextView? = null
    private var time: TextView? = null
    private var busImage: IncomingBusView? = null
    private var busImageMin: IncomingBusView? = null
    private var realTimeIcon: ImageView? = null
    private var plateLayout: View? = null
    /**
     * Picks the visible sub-layout. It comes from attribute index 0 (default false) in init, and
     * later from setMin or setMinimized.
     */
    private var isMinimized = false
    init {
        // This must run before initViews, which reads isMinimized to decide which sub-layout
        // starts visible.
        val attributes = context.obtainStyledAttributes(attrs, Styleables.BusInfoView)
        isMinimized = attributes.getBoolean(0, false)
        attributes.recycle()
        initViews()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_bus_info, this, true)

        maxViewLayout = findViewById(R.id.max_view_layout)
        minViewLayout = findViewById(R.id.min_view_layout)

        plate = findViewById(R.id.plate)
        distance = findViewById(R.id.distance)
        time = findViewById(R.id.time)
        busImage = findViewById(R.id.bus_image)
        busImageMin = findViewById(R.id.bus_image_min)
        realTimeIcon = findViewById(R.id.real_time_icon)
        plateLayout = findViewById(R.id.plate_layout)

        minViewLayout?.visibility = View.GONE
        maxViewLayout?.visibility = View.GONE

        // After this branch exactly one of the two sub-layouts is visible and the other is GONE.
        if (isMinimized) {
            minViewLayout?.visibility = View.VISIBLE
            maxViewLayout?.visibility = View.GONE
        } else {
            minViewLayout?.visibility = View.GONE
            maxViewLayout?.visibility = View.VISIBLE
        }
    }

    fun isMinimized(): Boolean{
        return this.isMinimized
    }

    /**
     * Only the full-mode bus image gets the listener, so taps on the compact image are not routed
     * through here.
     */
    fun setBusClickListener(listener: (View) -> Unit) {
        busImage?.setOnClickListener(ClickListenerAdapter(listener))
    }

    /**
     * For realtime buses the plate is shown, the distance is drawn in green and the time label
     * goes in the time field. For scheduled buses the plate is hidden, the distance field shows
     * the time label instead, and the time field gets a fixed literal.
     */
    fun setBusData(bus: Bus) {
        val showRealtime = bus.realtime
        if (showRealtime) {
            realTimeIcon?.setImageResource(R.drawable.ic_rss_feed_black_24dp)
            realTimeIcon?.setColorFilter(ContextCompat.getColor(context, R.color.green_button))
            plate?.text = bus.formattedLicensePlate
            plateLayout?.visibility = View.VISIBLE
            distance?.text = bus.distanceLabel
            time?.text = bus.timeLabel
            distance?.setTextColor(ContextCompat.getColor(context, R.color.green_button))

        } else {
            realTimeIcon?.setImageResource(R.drawable.ic_access_time_black_24dp)
            realTimeIcon?.setColorFilter(ContextCompat.getColor(context, R.color.report_grey_x))
            plateLayout?.visibility = View.GONE
            distance?.text = bus.timeLabel
            time?.text = "Programado"
            distance?.setTextColor(ContextCompat.getColor(context, R.color.font_black))
        }
        // Both images are filled whatever the current mode, so a later setMin toggle shows
        // up-to-date data. Only an electric value of exactly 1 counts as electric; 0 or 2, for
        // example, both give false.
        busImage?.setEvents(bus.getEventCount())
        busImage?.setBusIcon(ContextCompat.getDrawable(context, bus.routeColor))
        busImage?.setElectric(bus.electric == 1)
        busImageMin?.setEvents(bus.getEventCount())
        busImageMin?.setBusIcon(ContextCompat.getDrawable(context, bus.routeColor))
        busImageMin?.setElectric(bus.electric == 1)
    }

    /**
     * Replaces the layout params instead of editing them. Compact mode gets a fixed width of
     * bus_info_width pixels with weight 0. Full mode gets width 0 with weight 1, so the parent
     * LinearLayout hands it the spare space by weight. The old height is carried over in both
     * cases.
     */
    fun setMin(minimized: Boolean) {

        val currentParams = this.layoutParams
        var marginStart : Int? = null
        var marginEnd : Int? = null
        // Margins are kept only when the old params are LinearLayout params. Otherwise the new
        // params keep their default zero margins.
        if (currentParams is LayoutParams) {
            marginStart = currentParams.marginStart
            marginEnd = currentParams.marginEnd
        }
        val distanceInPixels : Int = resources.getDimensionPixelSize (R.dimen.bus_info_width)
        var newLayoutParams : LayoutParams? = null
        this.isMinimized = minimized
        if (minimized){
            newLayoutParams = LayoutParams(distanceInPixels, currentParams.height, 0f)
            minViewLayout?.visibility = View.VISIBLE
            maxViewLayout?.visibility = View.GONE
        }
        else{
            newLayoutParams = LayoutParams(0, currentParams.height, 1f)
            minViewLayout?.visibility = View.GONE
            maxViewLayout?.visibility = View.VISIBLE
        }
        if (marginStart != null)
        {
            newLayoutParams?.marginStart = marginStart
        }
        if (marginEnd != null)
        {
            newLayoutParams?.marginEnd = marginEnd
        }

        this.layoutParams = newLayoutParams
        this.invalidate()
    }

    /**
     * Changes only the flag that isMinimized() reports. Visibility and layout params stay as they
     * are until setMin runs.
     */
    fun setMinimized(minimized: Boolean) {
        this.isMinimized = minimized
    }

}
