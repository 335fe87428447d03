/*
 * Compound view that inflates a layout holding three circle images and three tap areas, and shows
 * only the circle for the selected position. Tapping a tap area first updates the visible circle
 * and then tells the listener which position was chosen. Calling setSelectedPosition directly
 * changes only the visuals and never notifies the listener. The view starts at position 0.
 */
package cl.solrotec.isci.transportinspector.drawables

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import cl.solrotec.isci.transportinspector.R

class CircleIndicator(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    /**
     * Fired only for user taps on the three tap areas, never for programmatic calls to
     * setSelectedPosition.
     */
    interface OnPositionSelectedListener {
        fun onPositionSelected(position: Int)
    }

    private lateinit var circle1: ImageView
    private lateinit var circle2: ImageView
    private lateinit var circle3: ImageView
    private lateinit var view1: View
    private lateinit var view2: View
    private lateinit var view3: View
    var listener: OnPositionSelectedListener? = null

    init {
        initViews()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root with attach set to true makes the inflated children children of
        // this layout, so the findViewById calls below can find them.
        inflater.inflate(R.layout.view_indicator, this, true)

        circle1 = findViewById(R.id.circle1) as ImageView
        circle2 = findViewById(R.id.circle2) as ImageView
        circle3 = findViewById(R.id.circle3) as ImageView

        view1 = findViewById(R.id.view1)
        view2 = findViewById(R.id.view2)
        view3 = findViewById(R.id.view3)

        // The visible circle is updated before the listener runs, so the listener already sees the
        // new state.
        view1.setOnClickListener {
            setSelectedPosition(0)
            listener?.onPositionSelected(0)
        }

        view2.setOnClickListener {
            setSelectedPosition(1)
            listener?.onPositionSelected(1)
        }

        view3.setOnClickListener {
            setSelectedPosition(2)
            listener?.onPositionSelected(2)
        }

        // The initial selection happens during construction, before any listener can be set, so
        // nobody is notified.
        setSelectedPosition(0)
    }

    /**
     * Only 0 and 1 are matched exactly, so any other value, such as 2, 5 or -1, falls through to
     * showing the third circle.
     */
    fun setSelectedPosition(position: Int) {
        if (position == 0) {
            circle1.visibility = View.VISIBLE
            circle2.visibility = View.GONE
            circle3.visibility = View.GONE
        } else if (position == 1) {
            circle1.visibility = View.GONE
            circle2.visibility = View.VISIBLE
            circle3.visibility = View.GONE
        } else {
            circle1.visibility = View.GONE
            circle2.visibility = View.GONE
            circle3.visibility = View.VISIBLE
        }
    }
}
