package cl.solrotec.isci.transportinspector.map

import android.content.Context
import android.os.Bundle
import android.view.View
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.dialog.BusSelectionAdapter.BusSelectionListener
import cl.solrotec.isci.transportinspector.bubbles.BusLayer
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.fareload.callout.FareLoadLayer
import cl.solrotec.isci.transportinspector.destination.DestinationPanel
import cl.solrotec.isci.transportinspector.map.bubble.BusStopLayer
import cl.solrotec.isci.transportinspector.map.callout.bus.BusCallout
import cl.solrotec.isci.transportinspector.map.busstop.BusStopLayer as RouteStopsLayer
import cl.solrotec.isci.transportinspector.map.marker.ReportMarker
import cl.solrotec.isci.transportinspector.metro.callout.plugin.MetroMapPlugin
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.Region
import cl.solrotec.isci.transportinspector.presenter.MainPresenter
import cl.solrotec.isci.transportinspector.tracking.TripEventBus
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.SupportMapFragment
import com.mapbox.mapboxsdk.utils.MapFragmentUtils

/**
 * The main screen's map: hosts the nearby-stop layer, the buses arriving at the open stop and the
 * user's marker (the bus while riding one), and routes map taps to the layer that owns
 * the tapped feature. The host activity implements MapListener.
 */
class MapFragment : SupportMapFragment() {

    private var listener: MapListener? = null
    private var mapboxMap: MapboxMap? = null
    private var busStopLayer: BusStopLayer? = null
    private var fareLoadLayer: FareLoadLayer? = null
    private var metroLayer: MetroMapPlugin? = null
    private var busLayer: BusLayer? = null
    private var busCallout: BusCallout? = null
    private val layerListeners = HashMap<String, FeatureClickListener>()

    // A stop asked for before the style loaded is opened once the layer exists.
    private var pendingStop: Pair<String, LatLng>? = null
    private var publicId: String? = null
    private var selectedBus: Bus? = null

    // The ridden bus's stops, whose callout sets the trip's destination in the panel.
    private var routeStopsLayer: RouteStopsLayer? = null
    private var destinationPanel: DestinationPanel? = null
    // The trip notification's "set destination" came before the ridden bus or metro trip was known.
    private var destinationRequested = false
    // A metro trip runs: the panel's destination is the metro trip's.
    private var metroTrip = false

    /**
     * Only bus arrivals and the clearing of the stop matter here; the other callbacks do nothing.
     */
    private val stopCallback = object : BusStopLayer.Callback {
        override fun onDeselected() {}
        override fun onBusStopLoaded(stop: Stop, buses: ArrayList<Bus>) {}
        override fun onFeatureSelected(name: String) {}
        override fun onBusesUpdated(buses: ArrayList<Bus>) {
            busLayer?.updateBuses(buses)
        }
        override fun onMinimized() {}

        override fun onBusesLoaded(buses: ArrayList<Bus>, stop: Stop) {
            listener?.onBusStopSelected(stop, buses)
            busLayer?.updateBusesAt(buses, stop)
        }

        override fun onCleared() {
            busLayer?.reset()
            listener?.onWalking()
        }
    }

    // A metro station's callout: selecting one closes the stop callout; its button boards the metro.
    private val metroCallback = object : MetroMapPlugin.MetroPluginListener {
        override fun reset() {
            busStopLayer?.clearSelection()
        }

        override fun onMetroStationsChanged() {
            listener?.onMetroSelected()
        }
    }

    // The buses arriving at the open stop: a tap on one asks whether the user takes it.
    private val busCallback = object : BusLayer.BusLayerListener {
        override fun onTakeBus(bus: Bus) {
            listener?.onGetOnBus(bus)
        }

        override fun onSelectionCleared() {}
    }

    // The user's marker, which becomes the bus while riding one.
    private val userCallback = object : BusCallout.Listener {
        override fun onBusSelected(bus: Bus) {
            (activity as? BusSelectionListener)?.onBusSelected(bus)
        }

        override fun onBusIconClicked() {
            listener?.onBackToMainActivityPressed()
        }

        override fun onBusCalloutDismissed() {}

        override fun onFollowChanged() {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a MapListener leaves listener null, and every call to it is skipped.
        listener = context as? MapListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The panel lives in the host's travel views (the main screen's).
        destinationPanel = requireActivity().takeIf { it.findViewById<View>(R.id.travel_layout_full) != null }
            ?.let { DestinationPanel(it, MainPresenter(listener)) }
        getMapAsync { map ->
            mapboxMap = map
            map.addOnMapClickListener { point ->
                val screenPoint = map.projection.toScreenLocation(point)
                // The topmost layer with a feature under the tap gets the click.
                for (layerId in MarkerLayer.getLayerIds().reversed()) {
                    val features = map.queryRenderedFeatures(screenPoint, layerId)
                    if (features.isNotEmpty()) {
                        layerListeners[layerId]?.onFeaturesClicked(features, screenPoint)
                        break
                    }
                }
                // Returning true consumes every tap, even one on which no layer found a feature.
                true
            }
            map.addOnCameraMoveListener {
                busStopLayer?.onCenterChanged(map.cameraPosition.target)
                fareLoadLayer?.onCenterChanged(map.cameraPosition.target)
            }
            loadStyle(map)
        }
    }

    private fun loadStyle(map: MapboxMap) {
        map.setStyle(STYLE_URI) { style -> onStyleLoaded(map, style) }
    }

    private fun onStyleLoaded(map: MapboxMap, style: Style) {
        val context = context ?: return
        // Each style load builds new layers; the listeners of the old ones must not get clicks.
        layerListeners.clear()
        busStopLayer = BusStopLayer(context, map, style).also {
            it.listener = stopCallback
            it.registerTypes(layerListeners)
        }
        // Fare points: the layer itself follows the setting map_preference_load_fare_points.
        fareLoadLayer = FareLoadLayer(context, map, style).also { it.registerTypes(layerListeners) }
        // Without metro in the zone no metro layer is built, and after reloadMap metroLayer stays
        // null.
        if (ZoneManager.getInstance().isMetroAvailable()) {
            metroLayer = MetroMapPlugin(context, map, style, metroCallback).also { it.registerTypes(layerListeners) }
        }
        busLayer = BusLayer(context, map, style).also {
            it.listener = busCallback
            it.registerTypes(layerListeners)
        }
        busCallout = BusCallout(requireActivity(), map, style, userCallback, false).also {
            it.registerTypes(layerListeners)
            // Brings back the ridden bus after a reload.
            selectedBus?.let { bus -> it.selectBus(bus) }
            // After a change of city the map stays on the new city instead of following the user.
            cityCentre?.let { centre -> it.setFollowing(false); moveCamera(centre, false) }
            cityCentre = null
        }
        routeStopsLayer = RouteStopsLayer(context, map, style, destinationPanel).also {
            it.registerTypes(layerListeners)
            // Shows the ridden bus's stops again after a reload.
            selectedBus?.let { bus -> it.showRouteStops(bus) }
        }
        pendingStop?.let { (id, position) ->
            pendingStop = null
            busStopLayer?.moveToStop(id, position)
        }
        // Told last, when every layer exists.
        listener?.onMapLoaded()
    }

    override fun onStart() {
        super.onStart()
        // Layers pause while the fragment is stopped; the same objects resume here.
        busStopLayer?.resume()
        fareLoadLayer?.resume()
        metroLayer?.resume()
        busLayer?.resume()
        busCallout?.resume()
        routeStopsLayer?.resume()
    }

    override fun onStop() {
        super.onStop()
        busStopLayer?.dispose()
        fareLoadLayer?.dispose()
        metroLayer?.dispose()
        busLayer?.dispose()
        busCallout?.dispose()
        routeStopsLayer?.dispose()
    }

    /**
     * Opens the stop's callout, moving the camera to it. mode is the screen that asked for the
     * stop; the nearby-stop layer opens every stop the same way.
     */
    fun showStop(stopId: String?, mode: Int, latitude: Double, longitude: Double) {
        val id = stopId ?: return
        val position = LatLng(latitude, longitude)
        // Before the style has loaded busStopLayer is null, and only the latest request is kept.
        busStopLayer?.moveToStop(id, position) ?: run { pendingStop = id to position }
    }

    /**
     * Re-reads the hidden services of the open stop, redrawing its callout when they changed.
     */
    fun refresh() {
        busStopLayer?.refresh()
    }

    /**
     * Loads the style again, so every layer is rebuilt from the current data.
     */
    fun reloadMap() {
        // The layers are torn down before the style reloads; onStyleLoaded builds new ones.
        busStopLayer?.clearSelection()
        busStopLayer?.dispose()
        busStopLayer = null
        fareLoadLayer?.dispose()
        fareLoadLayer = null
        metroLayer?.clearSelection()
        metroLayer?.dispose()
        metroLayer = null
        busLayer?.dispose()
        busCallout?.dispose()
        // Stops the old user marker's location updates, so it no longer moves the camera.
        busCallout?.onAttached()
        routeStopsLayer?.clearSelection()
        routeStopsLayer?.dispose()
        mapboxMap?.let { loadStyle(it) }
    }

    /**
     * Events just reported at a stop or on a bus; the open stop's callout takes them when they are
     * its own.
     */
    fun onNewEvents(events: ArrayList<Event>, reporterId: String) {
        busStopLayer?.onEventChange(events, reporterId)
        busCallout?.onEventsUpdated(events, reporterId)
    }

    // The new city's centre, kept from a change of city until the reloaded map has its user marker,
    // which turns following on: the camera goes there then.
    private var cityCentre: LatLng? = null

    /**
     * The zone changed: the camera goes to the new city's centre and every layer reloads there.
     */
    fun onCityChanged(city: Region?) {
        // A null city leaves no centre, so the map goes on following the user.
        cityCentre = city?.let { LatLng(it.latitude, it.longitude) }
        reloadMap()
    }

    fun onDrawerOpened() {}

    fun onDrawerClosed() {}

    fun updatePublicId(id: String?) {
        publicId = id
    }

    fun onSelectionDone() {
        // The trip is over: its destination and its stops go with it.
        if (selectedBus != null) {
            listener?.onWalking()
            destinationPanel?.clear()
            routeStopsLayer?.clearSelection()
            routeStopsLayer?.clearStops()
        }
        selectedBus = null
        busCallout?.clearBus()
    }

    /**
     * The bus the user rides: the stop's callout closes while the trip runs, and the screen reports
     * on the bus.
     */
    fun selectBus(bus: Bus, stopInfo: TripEventBus.DestinationData?, animate: Boolean) {
        // Kept before the layers are told, so a style reload shows the bus again.
        selectedBus = bus
        busStopLayer?.clearSelection()
        listener?.onBusPicked(bus)
        busCallout?.selectBus(bus)
        routeStopsLayer?.showRouteStops(bus)
        // A pending "set destination" opens the dialog with this bus, and is then consumed.
        destinationPanel?.showBus(bus, stopInfo, animate || destinationRequested)
        destinationRequested = false
    }

    /**
     * The trip notification's "set destination": the panel's dialog opens now, or once the ridden
     * bus or the metro trip is known.
     */
    fun openDestination() {
        // With neither trip known, the request waits for selectBus or showMetroTrip.
        if (selectedBus != null || metroTrip) destinationPanel?.openDestinationDialog() else destinationRequested = true
    }

    /**
     * A metro trip started (trip null) or was found running: the stop's callout closes, the panel
     * shows the trip's destination or asks for one, and the camera goes to the destination when
     * there is one.
     */
    fun showMetroTrip(trip: TripEventBus.DestinationData?, animate: Boolean) {
        busStopLayer?.clearSelection()
        metroTrip = true
        listener?.onMetroBoarded()
        destinationPanel?.showRequest(trip, animate || destinationRequested)
        destinationRequested = false
        // Without a destination stop the camera stays where it is.
        val stop = trip?.stop ?: return
        moveCamera(LatLng(stop.latitude, stop.longitude), animate)
    }

    /**
     * The station the metro trip is predicted at.
     */
    fun showRoute(marker: ReportMarker) {
        moveCamera(LatLng(marker.stop.latitude, marker.stop.longitude), true)
    }

    private fun moveCamera(target: LatLng, animate: Boolean) {
        val update = CameraUpdateFactory.newLatLng(target)
        if (animate) mapboxMap?.animateCamera(update) else mapboxMap?.moveCamera(update)
    }

    /**
     * The metro trip ended or is not running: the station callout it left open closes, and the
     * trip's destination goes with it.
     */
    fun onMetroStationsChanged() {
        metroLayer?.clearSelection()
        // Only a metro trip's destination is cleared here; a bus trip's stays in the panel.
        if (metroTrip) destinationPanel?.clear()
        metroTrip = false
    }

    interface MapListener {
        fun onBusPicked(bus: Bus)
        fun onGetOnBus(bus: Bus)
        fun onBusStopSelected(busStop: Stop, buses: ArrayList<Bus>)
        fun onMetroBoarded()
        fun onMetroSelected()
        fun onWalking()
        fun onOpenMenuRequested()
        fun onOpenProfileRequested()
        fun onOpenSettingsRequested()
        fun onMapLoaded()
        fun onRefreshRequested()
        fun onBackToMainActivityPressed()
        fun onRefreshTripRequested()
    }

    companion object {
        private const val STYLE_URI = "mapbox://styles/mapbox/streets-v11"

        /**
         * The options go in the fragment's arguments, so the map is built with them again when the
         * fragment is recreated.
         */
        fun newInstance(options: MapboxMapOptions): MapFragment {
            return MapFragment().apply { arguments = MapFragmentUtils.createFragmentArgs(options) }
        }
    }
}
