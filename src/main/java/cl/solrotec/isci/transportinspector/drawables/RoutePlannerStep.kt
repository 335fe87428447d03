/*
 * Draws one route-planner row: one of four icon views, chosen by an integer kind, plus a label
 * with text and a tinted background. The kind first comes from styled attribute index 0 (default
 * 0). After that the type property sets it: its setter maps each StepType to a kind, sets the
 * label image for bus and subway steps, and refreshes visibility. initViews binds the views during
 * init, so the lateinit fields are ready before any setter can run.
 */
package cl.solrotec.isci.transportinspector.drawables

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.Styleables

class RoutePlannerStep(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs, android.R.attr.textViewStyle) {

    private lateinit var view1 : View
    private lateinit var view2 : View
    private lateinit var view3 : View
    private lateinit var view4 : View

    private lateinit var labelBackground : LinearLayout
    private lateinit var labelText : TextView
    private lateinit var labelImage : ImageView
    private var stepKind : Int = 0

    init {
        val attributes = context.obtainStyledAttributes(attrs, Styleables.RoutePlannerStep)
        stepKind = attributes.getInteger(0, 0)
        attributes.recycle()
        initViews()
    }

    /**
     * Hides all four icons, then shows one. Kind 0 shows view1, 1 shows view2, 2 shows view3, and
     * any other value, including negatives, shows view4.
     */
    private fun updateVisibility(){
        view1.visibility = GONE
        view2.visibility = GONE
        view3.visibility = GONE
        view4.visibility = GONE
        when (stepKind){
            0 -> view1.visibility = VISIBLE
            1 -> view2.visibility = VISIBLE
            2 -> view3.visibility = VISIBLE
            else -> view4.visibility = VISIBLE
        }
    }

    /**
     * color is hex digits without the leading '#', so "1E88E5" becomes "#1E88E5". Color.parseColor
     * throws IllegalArgumentException for text it cannot parse.
     */
    fun setLabel(text: String, color: String){
        labelText.text = text
        ViewCompat.setBackgroundTintList(labelBackground, ColorStateList.valueOf(Color.parseColor("#${color}")))
    }

    /**
     * The DESTINATION initial value does not run the setter, so until type is assigned the icon
     * follows the kind from the attribute. BUS and SUBWAY both map to kind 2 and differ only in
     * the label image. The other types leave whatever label image was set before.
     */
    var type = StepType.DESTINATION
        set(type) {
        field = type
        when (type){
            StepType.DESTINATION -> stepKind = 0
            StepType.BUS -> {
                labelImage.setImageResource(R.drawable.paradero_transantiago)
                stepKind = 2
            }
            StepType.ORIGIN -> stepKind = 1
            StepType.SUBWAY -> {
                labelImage.setImageResource(R.drawable.icono_metro_mapa)
                stepKind = 2
            }
            StepType.WALK -> stepKind = 3
        }
        updateVisibility()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_route_planner_step, this, true)

        view1 = findViewById(R.id.end_icon)
        view2 = findViewById(R.id.start_icon)
        view3 = findViewById(R.id.label_icon)
        view4 = findViewById(R.id.walking_icon)
        labelBackground = findViewById(R.id.label_background)
        labelText = findViewById(R.id.label_text)
        labelImage = findViewById(R.id.label_image)

        updateVisibility()
    }

    enum class StepType{
        BUS,
        WALK,
        SUBWAY,
        ORIGIN,
        DESTINATION
    }
}
