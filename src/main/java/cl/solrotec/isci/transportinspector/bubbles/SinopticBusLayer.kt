/*
 * Shows the buses of a stop-by-stop service view as map markers whose picture faces left or right,
 * depending on the bus heading relative to the camera. updateBuses turns the nested StopBuses data
 * into point features and hands them to the base selector. It also starts a background job that
 * renders a left and a right bitmap per bus; on the main thread these replace the previous run's
 * style images. setBearing re-picks each feature's image when the camera turns, and a tap reports
 * the matching bus to the SelectionListener.
 */
package cl.solrotec.isci.transportinspector.bubbles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.buslayer.style.BusMarkerLayer
import cl.solrotec.isci.transportinspector.map.FeatureSelector
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.model.VehicleStatus
import cl.solrotec.isci.transportinspector.sinoptico.model.StopBuses
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.math.abs

class SinopticBusLayer(context: Context, mapboxMap: MapboxMap, style: Style) : FeatureSelector(context, mapboxMap, style) {

	private var selectionListener: SelectionListener? = null
	private var imageLoadDisposable: Disposable? = null
	/**
	 * Style image names added by the last completed image load, kept so the next load can remove
	 * them before adding its own.
	 */
	private var imageNames: List<String> = emptyList()
	/**
	 * Every bus from the last updateBuses call, flattened; used to map a tapped feature back to
	 * its VehicleStatus.
	 */
	private var buses: List<VehicleStatus> = emptyList()
	/**
	 * Camera bearing that the current left/right image choices were computed against.
	 */
	private var bearing: Double = mapboxMap.cameraPosition.bearing

	override fun getFeatureSource(): Single<List<Feature>> {
		return Single.just(emptyList())
	}

	override val maxLayerId: String
		get() = ""

	override val minLayerId: String
		get() = ""

	override val featureType: String
		get() = "sinoptic-bus-plugin"

	private fun cancelImageLoad() {
		imageLoadDisposable?.dispose()
		imageLoadDisposable = null
	}

	fun setSelectionListener(listener: SelectionListener?) {
		this.selectionListener = listener
	}

	override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
		return listOf(BusMarkerLayer(context, style, source))
	}

	fun updateBuses(data: List<StopBuses>, route: ServiceDetails) {
		val features = mutableListOf<Feature>()
		// Disposes any load still running from a previous call so its older bitmaps cannot arrive
		// after this call's set.
		cancelImageLoad()

		for ((index, stopBuses) in data.withIndex()) {
			// Each stop is paired with the entry after it, so the last entry is skipped and its
			// buses get no feature here.
			if (index >= data.size-1)
				continue

			// fails when the next stop is not part of the route
			val nextStop = data[index+1].stop
			val routeStop = route.stops.first { it.code == nextStop.code }

			for (busesForDest in stopBuses.buses) {
				for (bus in busesForDest.buses) {
					val lat = bus.latitude
					val lon = bus.longitude
					if (!(lat > -90 && lat < 90 && lon > -90 && lon < 90))
						continue

					val properties = JsonObject()
					val busBearing = bus.bearing
					val point = Point.fromLngLat(lon, lat)
					val feature = Feature.fromGeometry(point, properties, bus.licensePlate)
					feature.addStringProperty("name", bus.licensePlate)
					// Plate plus side, matching the keys getImageLoaderTask builds, so the marker
					// layer finds the bitmap.
					feature.addStringProperty(
						"image",
						"${bus.licensePlate}-${getSideForBearing(bearing, busBearing.toDouble())}"
					)
					feature.addBooleanProperty("selected", false)
					feature.addStringProperty("type", featureType)
					feature.addNumberProperty("bearing", busBearing)

					features.add(feature)

					// Keeps the selection across refreshes: the matching new feature gets the flag
					// and becomes selectedFeature; it is already in the list, and this mutates
					// that same object.
					if (selectedFeature != null && selectedFeature?.id() == bus.licensePlate) {
						feature.addBooleanProperty("selected", true)
						selectedFeature = feature
					}
				}
			}
		}

		setFeatures(features)

		buses = data.flatMap { it.buses }.flatMap { it.buses }
		// Bitmaps are built on a new thread and applied on the main thread, where the style is
		// changed.
		imageLoadDisposable = getImageLoaderTask(buses, route)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.newThread())
			.subscribeBy(
				onSuccess = {
					if (style.isFullyLoaded) {
						// Runs only when the style is fully loaded, otherwise the result is
						// dropped. Old images go first, then each non-null bitmap is added and
						// recorded, and refreshSource redraws features against the new images.
						for (name in imageNames)
							style.removeImage(name)
						imageNames = mutableListOf()
						for (imageName in it.keys) {
							val image = it[imageName]
							if (image != null) {
								style.addImage(imageName, image)
								imageNames += imageName
							}
						}
						refreshSource()
					}
				}
			)
	}

	/**
	 * On subscription, renders two bitmaps per bus, keyed "plate-left" and "plate-right"; a null
	 * plate uses an empty name, and a repeated plate overwrites earlier entries.
	 */
	private fun getImageLoaderTask(buses: List<VehicleStatus>, route: ServiceDetails): Single<Map<String, Bitmap>> {
		return Single.create {
			val factory = BusBubbleFactory(context)
			val dict = mutableMapOf<String, Bitmap>()

			for (bus in buses) {
				val bitmaps = factory.createRouteBitmaps(bus, route)
				val name = bus.licensePlate ?: ""
				dict["$name-left"] = bitmaps.first
				dict["$name-right"] = bitmaps.second
			}

			it.onSuccess(dict)
		}
	}

	override fun onFeatureSelected(feature: Feature, spot: PointF) {
		// The bus is looked up by the feature's "name" property (its plate); clearSelection runs
		// whether or not a bus matched.
		buses.firstOrNull { it.licensePlate == feature.getStringProperty("name") }?.let {
			selectionListener?.onBusSelected(it)
		}
		clearSelection()
	}

	override fun onFeatureMoved(feature: Feature, start: PointF, end: PointF) {}

	fun setBearing(newBearing: Double) {
		// Turns of 5 degrees or less are ignored. Example: stored 30, new 33 does nothing; new 40
		// stores 40 and rebuilds each image name from the saved "bearing" property. The difference
		// does not wrap, so 358 to 2 counts as 356.
		if (abs(newBearing-bearing) > 5) {
			bearing = newBearing
			for (feature in features) {
				feature.addStringProperty("image", "${feature.getStringProperty("name")}-${getSideForBearing(newBearing, feature.getNumberProperty("bearing").toDouble())}")
			}
			refreshSource()
		}
	}

	/**
	 * Gives "right" when the bus heading is less than 180 degrees clockwise of the camera bearing,
	 * otherwise "left".
	 */
	private fun getSideForBearing(bearing: Double, busBearing: Double): String {
		// Adding 360 keeps the difference non-negative before rem. Example: busBearing 100 with camera 30
		// gives 70, so "right"; busBearing 250 with camera 30 gives 220, so "left".
		return if ((busBearing - bearing + 360.0).rem(360) < 180)
			"right"
		else
			"left"
	}

	interface SelectionListener {
		fun onBusSelected(bus: VehicleStatus)
	}
}
