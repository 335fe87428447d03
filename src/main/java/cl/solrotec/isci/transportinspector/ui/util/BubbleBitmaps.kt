package cl.solrotec.isci.transportinspector.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Renders a view that is not attached to a window into a bitmap for a map symbol. The view is
 * measured and laid out at its wrapped size first, so callers can hit-test its children after.
 */
object BubbleBitmaps {

    @JvmStatic
    fun toBitmap(view: View): Bitmap {
        // A zero size with UNSPECIFIED lets the view take its wrapped size in both directions.
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // A view measuring 0 still gets a 1×1 bitmap, since createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth.coerceAtLeast(1),
            view.measuredHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
