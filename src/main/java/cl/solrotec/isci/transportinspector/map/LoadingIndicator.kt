/*
 * Draws a translucent green circle that pulses at a map point. show adds the source and a circle
 * layer whose radius comes from each feature's "size" property; it puts the layer below
 * "bus-user-marker" when that layer exists. pulseAt writes one point into the source and changes
 * its size on a timer. hide stops the timer and empties the source.
 */
package cl.solrotec.isci.transportinspector.map

import android.content.Context
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class LoadingIndicator(
    private val context: Context,
    private val style: Style,
    private val id: String
) {
    private var disposable: Disposable? = null
    /**
     * Source and layer ids include id, so several indicators can share one style.
     */
    val source = GeoJsonSource("loading-source-$id")

    fun show() {
        style.addSource(source)
        val layer = CircleLayer("loading-layer-$id", source.id)
        layer.setProperties(
            PropertyFactory.circleOpacity(0.6f),
            PropertyFactory.circleColor(ContextCompat.getColor(context, R.color.green_button)),
            PropertyFactory.circleRadius(Expression.get("size"))
        )

        if (style.getLayer("bus-user-marker") != null) {
            style.addLayerBelow(layer, "bus-user-marker")
        } else {
            style.addLayer(layer)
        }
    }

    fun hide() {
        // When no pulse is running, hide leaves the source as it is.
        disposable?.let {
            it.dispose()
            disposable = null
            source.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        }
    }

    /**
     * The pulse starts at size 15 and then changes every 100 ms on the main thread. A second call
     * stops the earlier pulse first.
     */
    fun pulseAt(center: LatLng) {
        val feature = Feature.fromGeometry(Point.fromLngLat(center.longitude, center.latitude))
        feature.addNumberProperty("size", 15)
        source.setGeoJson(feature)

        // Each tick rewrites the source, so updates are observed on the main thread. The first
        // tick comes after 100 ms, so size 15 shows until then.
        val randomCircles = Observable.interval(100, TimeUnit.MILLISECONDS)
            .map(PulseFrameMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable?.dispose()
        disposable = randomCircles.subscribeBy(
            onNext = {
                feature.addNumberProperty("size", it)
                source.setGeoJson(feature)
            }
        )
    }

    // Size oscillates between 18 and 33 over every ten ticks
    private object PulseFrameMapper : Function<Long, Int> {
        override fun apply(it: Long): Int {
            // Worked through: ticks 0 to 5 give 18, 21, 24, 27, 30, 33, and ticks 6 to 9 give 30,
            // 27, 24, 21.
            val tick = (it % 10).toInt()
            return abs(tick - tick % 5 * 2) * 3 + 18
        }
    }
}
