/*
 * Receives the map features found under a click, with the click's screen point.
 */
package cl.solrotec.isci.transportinspector.map

import android.graphics.PointF
import com.mapbox.geojson.Feature

interface FeatureClickListener {
    fun onFeaturesClicked(features: List<Feature>, spot: PointF)
}
