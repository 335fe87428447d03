/*
 * RecyclerView that caps its own height at 324dp. It replaces the parent's height spec with an
 * AT_MOST spec, so the list can shrink to its content but never grow past the cap.
 */
package cl.solrotec.isci.transportinspector.drawables

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cl.solrotec.isci.transportinspector.utils.AdUtils

class ConstraintRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The incoming height constraint is overwritten below, whatever mode or size the parent
        // asked for.
        var heightSpec = heightMeasureSpec
        // Limit the list height to at most 324dp
        heightSpec = View.MeasureSpec.makeMeasureSpec(AdUtils.dpToPixels(324f, context).toInt(),
                View.MeasureSpec.AT_MOST)

        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
