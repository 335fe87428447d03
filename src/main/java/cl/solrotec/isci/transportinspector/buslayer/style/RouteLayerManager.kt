/*
 * Draws one route at a time: a line colored by its feature's "color" property plus start and end
 * markers, each held in its own GeoJSON source. addLayers must run first to put both sources,
 * their layers and the two marker images into the style. After that, drawBusRoute and appendRoute
 * only replace the sources' data, and clearRoutes empties it. drawBusRoute loads the shape from
 * RouteRepository2 asynchronously and reports bad input or an empty shape to Crashlytics as
 * non-fatal errors.
 */
package cl.solrotec.isci.transportinspector.buslayer.style

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.RouteRepository2
import cl.solrotec.isci.transportinspector.model.Bus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class RouteLayerManager(private val context: Context, private val mapStyle: Style) {

	private val routeSource = GeoJsonSource("route-source", FeatureCollection.fromFeatures(emptyList()))

	private val markerSource = GeoJsonSource("route-source-marker", FeatureCollection.fromFeatures(emptyList()))

	/**
	 * Removes the drawn line and markers while leaving layers and images in the style.
	 */
	fun clearRoutes() {
		routeSource.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
		markerSource.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
	}

	@SuppressLint("CheckResult")
	fun addLayers() {
		mapStyle.addSource(routeSource)
		mapStyle.addSource(markerSource)

		val routeLayer = LineLayer("route-layer", "route-source")

		routeLayer.setProperties(
			PropertyFactory.lineWidth(4f)
			, PropertyFactory.lineColor(Expression.toColor(Expression.get("color")))
		)

		val routeLayerMarker = SymbolLayer("route-layer-marker", "route-source-marker")
		routeLayerMarker.setProperties(
			PropertyFactory.iconImage(Expression.get("image")),
			PropertyFactory.iconSize(0.8f),
			PropertyFactory.iconOffset(arrayOf(0f, 0f)),
			PropertyFactory.iconAllowOverlap(true)
		)

		// Inserting below "busstop-marker" keeps stop markers drawn above the route; without that
		// layer both go on top, the marker layer above the line.
		if (mapStyle.getLayer("busstop-marker") != null) {
			mapStyle.addLayerBelow(routeLayer, "busstop-marker")
			mapStyle.addLayerBelow(routeLayerMarker, "busstop-marker")
		} else {
			mapStyle.addLayer(routeLayer)
			mapStyle.addLayer(routeLayerMarker)
		}

		// Registered under the names setMarkerEndpoints writes into each marker's "image"
		// property.
		mapStyle.addImage(
			"start-point",
			BitmapFactory.decodeResource(context.resources, R.drawable.circulo_inicio)
		)
		mapStyle.addImage(
			"end-point",
			BitmapFactory.decodeResource(context.resources, R.drawable.circulo_fin)
		)
	}

	fun drawBusRoute(bus: Bus) {
		// Without both a route and a direction nothing is fetched or drawn; the bus data is
		// recorded as a non-fatal error instead.
		if (bus.route != null && bus.direction != null) {
			RouteRepository2(context)
				.getRouteShape(bus.route?: "", bus.direction?: "")
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeBy(
					onSuccess = { lineString ->

						if (lineString.isEmpty()) {
							// An empty shape is logged with the zone name but still set as an
							// empty line, which replaces the previous route. Endpoint markers are
							// skipped, since setMarkerEndpoints needs at least one point.
							FirebaseCrashlytics.getInstance().setCustomKey("GTFS Zone", ZoneManager.instance.zoneName ?: "NO_NAME")
							FirebaseCrashlytics.getInstance().setCustomKey("bus", "${bus.route}, ${bus.direction}")
							FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("NON FATAL:  Route Layer with empty bus route"))
						}

						val validFeatures = lineString.map { Point.fromLngLat(it.longitude, it.latitude) }
						val f = Feature.fromGeometry(LineString.fromLngLats(validFeatures))
						f.addStringProperty("color", bus.color)
						routeSource.setGeoJson(f)
						if (lineString.isNotEmpty())
							setMarkerEndpoints(lineString)
					}
				)

		} else {
			FirebaseCrashlytics.getInstance().setCustomKey("bus", "${bus.route}, ${bus.direction}")
			FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("NON FATAL: Set Route Layer with invalid bus data"))
		}
	}

	/**
	 * Needs a non-empty list, as first() and last() throw otherwise; a one-point list puts both
	 * markers on the same spot.
	 */
	private fun setMarkerEndpoints(lineString: List<LatLng>) {
		val startFeature = Feature.fromGeometry(
			Point.fromLngLat(lineString.first().longitude, lineString.first().latitude)
		)
		startFeature.addStringProperty("image", "start-point")

		val endFeature =
			Feature.fromGeometry(Point.fromLngLat(lineString.last().longitude, lineString.last().latitude))
		endFeature.addStringProperty("image", "end-point")

		markerSource.setGeoJson(FeatureCollection.fromFeatures(listOf(endFeature, startFeature)))
	}

	/**
	 * Replaces the route source's content with one line through waypoints in the given color and
	 * marks its ends; waypoints must not be empty.
	 */
	@SuppressLint("CheckResult")
	fun appendRoute(waypoints: List<LatLng>, color: String) {
		//plot route
		val f = Feature.fromGeometry(LineString.fromLngLats(waypoints.map { Point.fromLngLat(it.longitude, it.latitude) }))
		f.addStringProperty("color", color)

		routeSource.setGeoJson(f)
		setMarkerEndpoints(waypoints)
	}
}
