/*
 * Builds the map callout for one fare point: it inflates the callout layout and fills in the
 * point's name and address. It returns a bitmap drawn from that view together with the view
 * itself, which callers keep so they can hit-test its parts.
 */
package cl.solrotec.isci.transportinspector.fareload.callout

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.database.room.model.Farepoint
import cl.solrotec.isci.transportinspector.ui.util.BubbleBitmaps

class CalloutFactory(private val context: Context) {

    private val inflater = LayoutInflater.from(context)

    fun createCallout(point: Farepoint): Pair<Bitmap, View> {
        // No parent is given, so the layout attributes on the root element in the XML are not
        // applied.
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.callout_fare_load_point, null)

        view.findViewById<TextView>(R.id.name).text = point.name
        view.findViewById<TextView>(R.id.address).text = point.address

        return Pair(BubbleBitmaps.toBitmap(view), view)
    }

}
