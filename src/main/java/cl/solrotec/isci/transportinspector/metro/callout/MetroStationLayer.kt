/*
 * Loads metro stations as map point features and shows a live callout for the station the user
 * selects. subscribeToFeatures fetches metro alerts for the current zone, falling back to no
 * alerts on failure. It then reads stops, metro schedules and routes from the local database on an
 * IO thread and builds one MetroStationData and one Feature per station, keyed by station code. On
 * the main thread it pushes icons, features and line images into the style. onFeatureSelected
 * looks up the stop and starts PeriodicRequester, which feeds the callout once; onFeatureMoved
 * hit-tests that callout to open details or the bus action.
 */
package cl.solrotec.isci.transportinspector.metro.callout

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.Toast
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.service.AlertApi
import cl.solrotec.isci.transportinspector.avatar.MetroStationData
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.model.Alert
import cl.solrotec.isci.transportinspector.model.MainData
import cl.solrotec.isci.transportinspector.database.room.AppDatabase
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.database.StopRepository
import cl.solrotec.isci.transportinspector.infoDetail.stop.metroStation.MetroDetailsActivity
import cl.solrotec.isci.transportinspector.map.FeatureSelector
import cl.solrotec.isci.transportinspector.map.LoadingIndicator
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.metro.underground.StationIconFactory
import cl.solrotec.isci.transportinspector.polling.PeriodicRequester
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

abstract class MetroStationLayer(
    context: Context,
    mapboxMap: MapboxMap,
    style: Style,
    private val controller: Controller
) : FeatureSelector(context, mapboxMap, style) {

    /**
     * Set when a callout is shown and reset by clearSelection; onFeatureMoved only handles taps
     * inside the callout while this is non-null.
     */
    protected var selectedStop: Stop? = null

    /**
     * Disposed before every new load and by cancelUpdates, so at most one feature load is in
     * flight.
     */
    private var updateSubscription: Disposable? = null

    /**
     * Subscription to PeriodicRequester events for the current selection; disposed on clear, on
     * dispose and right after the first event is handled.
     */
    private var alertsSubscription: Disposable? = null

    /**
     * Latest info drawn in the callout, sent as the "INFO" extra to the details screen; null after
     * clearSelection.
     */
    private var lastInfo: MainData? = null

    /**
     * Only cancelUpdates sets this, and nothing here sets it back to false, so every later load
     * result is dropped in onSuccess.
     */
    private var cleared = false

    /**
     * True from each new selection until the first callout is drawn; that first draw expands the
     * feature, and later draws show a toast instead.
     */
    private var firstUpdate = true

    /**
     * Holds the rendered callout view under "max" so onFeatureMoved can hit-test its regions.
     */
    private val views = hashMapOf<String, View>()

    /**
     * Station code to station data, filled while features are built and read by the callout and
     * the details screen.
     */
    protected val stopMarkers = hashMapOf<String, MetroStationData>()

    /**
     * Replaced on each load; empty when the alerts request fails, so every station then counts
     * zero alerts.
     */
    var alerts: Map<String, List<Alert>> = mapOf()

    /**
     * Assigned in createLayers; hidden once a callout is drawn or the selection is cleared.
     */
    private lateinit var layer: LoadingIndicator

    /**
     * Added to the style in one batch when a load succeeds.
     */
    val icons = hashMapOf<String, Bitmap>()

    /**
     * Empty on purpose: the real features arrive asynchronously through setFeatures in
     * subscribeToFeatures.
     */
    override fun getFeatureSource(): Single<List<Feature>> = Single.just(listOf())

    /**
     * Besides the base cleanup, stops listening for events of the selected station.
     */
    override fun dispose() {
        super.dispose()

        alertsSubscription?.dispose()
        alertsSubscription = null
    }

    /**
     * Also blocks results of later loads, since the cleared flag is never reset.
     */
    fun cancelUpdates() {
        cleared = true
        Timber.d("clear")
        updateSubscription?.dispose()
    }

    /**
     * Undoes a selection in order: hide the indicator, stop the periodic requests, collapse the
     * feature, then run the base cleanup and drop the stop and its info.
     */
    override fun clearSelection() {
        if (selectedFeature == null) return

        layer?.hide()

        alertsSubscription?.dispose()
        alertsSubscription = null

        PeriodicRequester.instance.stop()

        // Collapsing lets the next tap on this feature expand it again, because onFeatureMoved
        // sets "max" when it is not set.
        selectedFeature?.addBooleanProperty("max", false)

        super.clearSelection()
        selectedStop = null
        lastInfo = null
    }

    /**
     * Rebuilds all station features: alerts from the network, then stations from the database, and
     * finally style images and the source on the main thread.
     */
    override fun subscribeToFeatures() {
        Timber.d("forceFeatureRefresh")
        val stopRepository = StopRepository(context)

        updateSubscription?.dispose()
        val request = Single.create(
            SingleOnSubscribe<Map<String, List<Alert>>> { emitter ->
                val response = RetrofitClient.getInstance()
                    .create(AlertApi::class.java)
                    .getMetroAlerts(ZoneManager.instance.currentZoneId).execute()
                // execute() blocks, which is fine only because the chain is subscribed on the IO
                // scheduler.
                val map = response.body()

                // A failed response or empty body becomes an error that onErrorReturn turns into
                // an empty map, so stations still load, just without alert counts.
                if (!response.isSuccessful || map == null) emitter.onError(Throwable())
                else emitter.onSuccess(map)
            }
        )
            .onErrorReturn { hashMapOf() }
            .flatMap { alerts ->
                this.alerts = alerts

                // Stops, metro schedules and routes are read in sequence. The pair holds the
                // station data plus one color per line code for line images. Of the stop table
                // only the metro stations (mode 1) are kept.
                stopRepository.findAll().map { stops -> stops.filter { it.mode == 1 } }.flatMap { metroStops ->
                    AppDatabase.getInstance(context).metroScheduleDao().getAll()
                        .flatMap { schedules ->
                            AppDatabase.getInstance(context).routeDao().getAll()
                                .map { lines ->
                                    Pair(
                                        metroStops.map { stop ->
                                            val schedule =
                                                schedules.find { it.code == stop.code }
                                            // The first matching schedule supplies name and
                                            // express id, while every matching schedule is kept
                                            // for the station data.
                                            val stopSchedules = schedules.filter { it.code == stop.code }

                                            // Without a schedule the station keeps its stop name,
                                            // express id 0 and a single placeholder line with
                                            // empty code and white color.
                                            if (schedule == null) MetroStationData(
                                                station = stop,
                                                expressId = 0,
                                                parsedName = stop.name,
                                                lineData = listOf("" to "#FFFFFF"),
                                                schedules = stopSchedules
                                            )
                                            else MetroStationData(
                                                station = stop,
                                                expressId = schedule.expressData,
                                                parsedName = schedule.name,
                                                lineData = run {
                                                    // Keeps routes whose code is among the stop's
                                                    // services and contains neither V nor R; if none
                                                    // remain, the white placeholder is used, and
                                                    // duplicate codes keep their first color. The first
                                                    // entry's color decides the marker image.
                                                    lines
                                                        .filter {
                                                            stop.services.contains(
                                                                it.code
                                                            ) && !it.code.contains(
                                                                Regex("[VR]")
                                                            )
                                                        }
                                                        .map { it.code to it.color }.ifEmpty { listOf("" to "#FFFFFF") }
                                                        .distinctBy { it.first }
                                                },
                                                schedules = stopSchedules
                                            )
                                        },
                                        // one color per line code, skipping codes with V or R
                                        lines
                                            .filter { !it.code.contains(Regex("[VR]")) }
                                            .groupBy { it.code }.map { entry ->
                                                entry.value.last()
                                            }.map { route ->
                                                route.code to route.color
                                            })
                                }
                        }.map {
                            // One icon factory is shared by all stations of this load.
                            val iconFactory = StationIconFactory(context)
                            // The pair carries the built features plus the line code to color list
                            // for addImage.
                            return@map Pair(
                                it.first.map { stationData ->
                                    Feature.fromGeometry(
                                        Point.fromLngLat(
                                            stationData.station.longitude,
                                            stationData.station.latitude
                                        ), JsonObject(),
                                        stationData.station.code
                                    ).apply {
                                        // The station code is the lookup key for onFeatureSelected
                                        // and selectStop.
                                        addStringProperty("name", stationData.station.code)
                                        addBooleanProperty("selected", false)
                                        addStringProperty(
                                            "type",
                                            featureType
                                        )
                                        // Image name joins first line color, express id and alert
                                        // count; a station with no schedule and no alerts gets
                                        // "#FFFFFF-0-0".
                                        addStringProperty(
                                            "image",
                                            "${stationData.lineData.first().second}-" +
                                                    "${stationData.expressId}-${alerts[stationData.station.code]?.size ?: 0}"
                                        )
                                        addStringProperty(
                                            "name-image",
                                            stationData.station.code
                                        )
                                        // Small variant keyed by line color only, so stations on
                                        // the same line share it.
                                        addStringProperty(
                                            "small-image",
                                            "${stationData.lineData.first().second}-small"
                                        )

                                        // Filled as a side effect on the IO thread; a station code
                                        // seen again overwrites its earlier entry.
                                        stopMarkers[stationData.station.code] = stationData
                                        addStopIcon(stationData, iconFactory)
                                    }
                                }, it.second
                            )
                        }
                }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // On error only the source is refreshed; results are dropped when updates were cancelled
        // or the style is not fully loaded yet.
        updateSubscription = request.subscribeBy(
            onError = { refreshSource() },
            onSuccess = {
                if (cleared || !style.isFullyLoaded) return@subscribeBy

                style.addImages(icons)

                setFeatures(it.first)
                it.second.forEach { (key, value) ->
                    addImage(key, value)
                }
                refreshSource()
            })
    }

    /**
     * Shows the loading indicator as soon as layers are created and returns no marker layers of
     * its own.
     */
    override fun createLayers(
        mapboxMap: MapboxMap,
        source: GeoJsonSource
    ): List<MarkerLayer> {
        layer = LoadingIndicator(context, style, "metro").also {
            it.show()
        }
        return listOf()
    }

    /**
     * Draws the callout bitmap for the stop; nothing happens if the station is not in stopMarkers.
     */
    private fun showStopCallout(
        stop: Stop,
        info: MainData,
        feature: Feature
    ) {
        selectedStop = stop

        stopMarkers[stop.code]?.let { stopData ->
            val factory = MetroCalloutFactory(context)
            val callout =
                factory.buildCallout(stopData, info.events, info.alerts, shouldShowDetails())

            // The first draw after a selection expands the feature; later draws are refreshes and
            // only get a toast.
            if (firstUpdate) {
                firstUpdate = false
                feature.addBooleanProperty("max", true)
            } else {
                Toast.makeText(
                    context, "Información de estación actualizada",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // The view is kept for hit tests, while its bitmap is rendered as the map image.
            views["max"] = callout.second

            // Every callout reuses this one image name, so a new one replaces the previous
            // callout.
            style.addImage("metro-callout-image", callout.first)
            layer?.hide()
            refreshSource()
        }
    }

    /**
     * Info is stored after the callout so openStopDetails sends what is on screen.
     */
    private fun showStopInfo(
        info: MainData,
        stop: Stop,
        feature: Feature
    ) {
        showStopCallout(stop, info, feature)
        lastInfo = info
    }

    /**
     * A tap on a collapsed feature expands it; on an expanded one the tap is hit-tested against
     * the stored callout view, and a miss clears the selection.
     */
    override fun onFeatureMoved(
        feature: Feature,
        pointF: PointF,
        pointT: PointF
    ) {
        if (feature.hasNonNullValueForProperty("max") && feature.getBooleanProperty("max")) {
            selectedStop?.let { busStop ->
                val calloutOffset = getCalloutOffset()

                views["max"]?.let {
                    val alertsHolder = it.findViewById<View>(R.id.alerts_holder)
                    // The alerts holder is hit-tested raised by its own measured height (the
                    // extra vertical offset), and every region is shifted 143 dp to the left.
                    val width = alertsHolder.measuredHeight

                    // Regions are tested in order info, buttons, alerts, and the first hit wins.
                    if (hitTest(it, R.id.info_layout, pointT, pointF, 0, -143F, calloutOffset)) {
                        Timber.d("info_layout click")
                        openStopDetails("Info", busStop)
                    } else if (hitTest(
                            it, R.id.button_container, pointT, pointF,
                            0, -143F, calloutOffset
                        )
                    ) {
                        Timber.d("bus_icon_container click")

                        onBusIconClicked()
                    } else if (hitTest(
                            it, R.id.alerts_holder, pointT, pointF, -width,
                            -143F,
                            calloutOffset
                        )
                    ) {
                        Timber.d("alerts_holder click")

                        openStopDetails("Alerts", busStop)
                    } else clearSelection()
                }
            }
        } else feature.addBooleanProperty("max", true)

        refreshSource()
    }

    /**
     * The details screen opens only when station data exists for the stop; the page string picks
     * the tab.
     */
    private fun openStopDetails(
        page: String,
        stop: Stop
    ) {
        val intent = Intent(context, MetroDetailsActivity::class.java)
        val extras = Bundle()

        extras.putParcelable("INFO", lastInfo)

        stopMarkers[stop.code]?.let {
            extras.putParcelable("BUS_STOP", it)
            extras.putString("SELECTED_PAGE", page)

            intent.putExtras(extras)

            context.startActivity(intent)
        }
    }

    /**
     * Looks up the stop by the feature's code, then starts periodic requests and handles just the
     * first event they emit.
     */
    override fun onFeatureSelected(
        feature: Feature,
        spot: PointF
    ) {
        // The controller is reset before the stop lookup starts.
        controller.reset()
        val stringProperty = feature.getStringProperty("name")
        val stopRepository = StopRepository(context)
        val stopRequest = stopRepository.findByPid(stringProperty).observeOn(AndroidSchedulers.mainThread())

        stopRequest.subscribeBy(onSuccess = { stop ->
            TranSappApplication.logDebug(AnalyticsEvents().metroStationSelected())
            layer?.pulseAt(LatLng(stop.latitude, stop.longitude))
            firstUpdate = true

            PeriodicRequester.instance.start(stop)
            val events = PeriodicRequester.instance.events
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

            // handles a single response, then stops the requester
            alertsSubscription?.dispose()
            alertsSubscription = events.subscribeBy(onNext = {
                if (it.payload != null) {
                    // A payload is shown whenever present, even after the first draw.
                    showStopInfo(it.payload ?: return@subscribeBy, stop, feature)
                } else if (firstUpdate) {
                    // With no payload on the first event, an empty info is drawn when offline is
                    // allowed; otherwise the selection is undone and a connection error toast is
                    // shown.
                    if (isOfflineAllowed()) {
                        showStopInfo(MainData(), stop, feature)
                    } else {
                        alertsSubscription?.dispose()
                        firstUpdate = false
                        layer?.hide()
                        clearSelection()
                        Toast.makeText(
                            context, "Error de conexión, intente " +
                                    "mas tarde",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                alertsSubscription?.dispose()
                PeriodicRequester.instance.stop()
            })
        })
    }

    /**
     * Programmatic selection: moves the camera to zoom 16 on the point, then selects the feature
     * with a matching code, if any.
     */
    fun selectStop(
        id: String,
        latLng: LatLng
    ) {
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0))

        selectedFeature = features.find { it.getStringProperty("name") == id }

        selectedFeature?.let {
            onFeatureSelected(it, PointF())
            // This is set before the stop lookup started by onFeatureSelected has returned.
            selectedFeature?.addBooleanProperty("selected", true)
            refreshSource()
        }
    }

    /**
     * Implemented by the owner; reset is called before every feature selection.
     */
    interface Controller {
        fun reset()
    }

    /**
     * Vertical callout offset passed to every hit test.
     */
    abstract fun getCalloutOffset(): Float

    /**
     * Passed to the callout factory to choose whether details are shown.
     */
    abstract fun shouldShowDetails(): Boolean

    /**
     * Run when the callout's button container is tapped.
     */
    abstract fun onBusIconClicked()

    /**
     * Decides whether a first event without payload still shows an empty callout.
     */
    abstract fun isOfflineAllowed(): Boolean

    /**
     * Called for each station while features are built, on the IO thread.
     */
    abstract fun addStopIcon(
        stop: MetroStationData,
        factory: StationIconFactory
    )

    /**
     * Called on the main thread once per line code, with that line's color.
     */
    abstract fun addImage(
        name: String,
        color: String
    )
}
