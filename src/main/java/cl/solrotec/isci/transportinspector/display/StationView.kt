/*
 * Binds a station prediction to one view, showing the predicted station's name on that station's
 * background colour, or a searching placeholder on grey while no station is known.
 */
package cl.solrotec.isci.transportinspector.display

import android.graphics.Color
import android.view.View
import android.widget.TextView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.tracking.metro.prediction.StationPredictor

class StationView (private val view: View) {

    private val stationTextView = view.findViewById<TextView>(R.id.station_name)

    fun setVisibility(visibility: Int) {
        view.visibility = visibility
    }

    fun bind(data: StationPredictor.Prediction) {
        val routeV = data.stationData

        if(routeV != null){
            stationTextView.text = routeV.stationName
            // Color.parseColor throws IllegalArgumentException unless the station colour is in a
            // format it accepts, such as "#RRGGBB".
            view.setBackgroundColor(
                Color.parseColor(routeV.color)
            )
        }else{
            stationTextView.text = "Buscando ..."
            view.setBackgroundColor(
                Color.parseColor("#969696")
            )


        }
    }
}
