/*
 * Turns one station's MetroStationData into the three marker bitmaps UndergroundController stores:
 * a small dot, a name label and a full line marker with express and alert state. Each method
 * inflates its own layout with no parent, sets colours, text or visibility on child views, and
 * returns the rendered result. The line colour always comes from the second value of the first
 * lineData entry, read by Color.parseColor. An empty lineData therefore throws
 * NoSuchElementException, and an unparsable colour string throws IllegalArgumentException. The
 * methods share no state beyond the context, so they can be called in any order.
 */
package cl.solrotec.isci.transportinspector.metro.underground

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.avatar.MetroStationData
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps
import cl.solrotec.isci.transportinspector.model.Alert

/**
 * Renders metro station markers as bitmaps by inflating a layout, tinting it and rasterising it
 * with BubbleBitmaps.toBitmap.
 */
class StationIconFactory(private val context: Context) {

    /**
     * Only the background image is tinted, with the first line's colour. Every other view keeps
     * what the layout gives it.
     */
    fun createSmallIcon(data: MetroStationData): Bitmap {
        val view = LayoutInflater.from(context).inflate(R.layout.metro_small_station_icon, null)
        view.findViewById<ImageView>(R.id.background_image)
            .setColorFilter(Color.parseColor(data.lineData.first().second))
        return BubbleBitmaps.toBitmap(view)
    }

    fun createNameIcon(data: MetroStationData): Bitmap {
        val view = LayoutInflater.from(context).inflate(R.layout.metro_name_view, null)
        // Both TextViews get the same name. This one draws only the glyph outlines with a 5-pixel
        // stroke, so it forms an outline around the text of the plain view.
        view.findViewById<TextView>(R.id.textViewShadowId).apply {
            text = data.parsedName
            paint.strokeWidth = 5F
            paint.style = Paint.Style.STROKE
        }
        view.findViewById<TextView>(R.id.textViewId).text = data.parsedName
        return BubbleBitmaps.toBitmap(view)
    }

    /**
     * Only the presence of the station's code as a key in alerts matters here, not how many alerts
     * it maps to.
     */
    fun createLineIcon(data: MetroStationData, alerts: Map<String, List<Alert>>): Bitmap {
        val view = LayoutInflater.from(context).inflate(R.layout.metro_station_icon, null)

        val backgroundImage = view.findViewById<ImageView>(R.id.background_image)
        val rightHalf = view.findViewById<ImageView>(R.id.right_half)
        val leftHalf = view.findViewById<ImageView>(R.id.left_half)
        val expressLayout = view.findViewById<View>(R.id.espresso_layout)
        val expressImage = view.findViewById<ImageView>(R.id.line_image)
        val alertsIcon = view.findViewById<View>(R.id.alerts_icon)

        val color = data.lineData.first().second

        backgroundImage.setColorFilter(Color.parseColor(color))
        // Default state: the line image is hidden and the express layout shown. Only the expressId
        // 0 branch below swaps them.
        expressImage.visibility = View.GONE
        expressImage.setColorFilter(Color.parseColor(color))

        expressLayout.visibility = View.VISIBLE

        // A key mapped to an empty list still shows the icon. A missing key leaves the visibility
        // the layout declares.
        if (alerts[data.station.code] != null) {
            alertsIcon.visibility = View.VISIBLE
        }

        // Picks the half colours from expressId: 1 makes both halves red, 2 both green, 3 left red
        // and right green. 0 makes both halves white and shows the line image instead of the
        // express layout. Any other value leaves the halves untinted and the express layout
        // visible.
        when (data.expressId) {
            0 -> {
                rightHalf.setColorFilter(ContextCompat.getColor(context, R.color.background_white))
                leftHalf.setColorFilter(ContextCompat.getColor(context, R.color.background_white))
                expressImage.visibility = View.VISIBLE
                expressLayout.visibility = View.GONE
            }
            1 -> {
                rightHalf.setColorFilter(ContextCompat.getColor(context, R.color.metro_red))
                leftHalf.setColorFilter(ContextCompat.getColor(context, R.color.metro_red))
            }
            2 -> {
                rightHalf.setColorFilter(ContextCompat.getColor(context, R.color.metro_green))
                leftHalf.setColorFilter(ContextCompat.getColor(context, R.color.metro_green))
            }
            3 -> {
                rightHalf.setColorFilter(ContextCompat.getColor(context, R.color.metro_green))
                leftHalf.setColorFilter(ContextCompat.getColor(context, R.color.metro_red))
            }
        }

        return BubbleBitmaps.toBitmap(view)
    }
}
