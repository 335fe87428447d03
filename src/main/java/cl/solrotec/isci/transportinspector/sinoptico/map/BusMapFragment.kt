/*
 * Hosts a Mapbox map that shows a route, its buses and the user's location, and opens a bus's
 * event report when a bus is tapped. Once the view exists, getMapAsync and then setStyle build the
 * route, location and bus layers. Each layer registers its layer ids in featuresById, so map taps
 * can be sent to the right click handler. A route requested before the style has loaded is kept in
 * pendingRoute and applied once it loads. The cameraLocked flag lets the camera-move callback tell
 * a follow-driven move from a user pan, which releases the location toggle.
 */
package cl.solrotec.isci.transportinspector.sinoptico.map

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.routemap.BusStopDialog
import cl.solrotec.isci.transportinspector.routemap.fab.OnboardingToggleButton
import cl.solrotec.isci.transportinspector.map.FeatureClickListener
import cl.solrotec.isci.transportinspector.bubbles.SinopticBusLayer
import cl.solrotec.isci.transportinspector.map.callout.bus.UserLocationCallout
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.route.RouteStopLayer
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.VehicleStatus
import cl.solrotec.isci.transportinspector.sinoptico.model.StopBuses
import cl.solrotec.isci.transportinspector.utils.AdUtils

import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.SupportMapFragment

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class BusMapFragment : SupportMapFragment(), UserLocationCallout.Controller,
        SinopticBusLayer.SelectionListener {


    /**
     * Set in onMapReady; until then it is null, so the public camera methods do nothing.
     */
    private var mapboxMap: MapboxMap? = null
    private var mapView: MapView? = null
    private var busTracker: UserLocationCallout? = null
    private var stopLayer: SinopticBusLayer? = null
    private var routeOverlay: RouteStopLayer? = null
    private var locationListener: OnboardingToggleButton? = null
    /**
     * True while the next camera move is expected to come from location following; the
     * move-started listener reads it and then clears it.
     */
    private var cameraLocked: Boolean = false
    /**
     * Search item whose label and code fill the Bus passed to the details screen; when it is null,
     * empty strings are used instead.
     */
    private var routeInfo: SearchItem? = null

    /**
     * Pending bus-events request; it is replaced on each bus tap and disposed in onStop.
     */
    private var subscription: Disposable? = null
    private var mapHelper : BusStopDialog? =  null

    /**
     * Holds a route passed in while routeOverlay does not exist yet, so it can be drawn when the
     * style loads.
     */
    var pendingRoute: ServiceDetails? = null
        private set

    /** Stores linking between Feature and their click handlers. */
    private val featuresById: HashMap<String, FeatureClickListener> = HashMap()

    override fun onCreateView(
            inflater: LayoutInflater,
            group: ViewGroup?,
            bundle: Bundle?
    ): View? {
        // The superclass creates the MapView; it is kept so the lifecycle overrides below can
        // forward their events to it.
        mapView = super.onCreateView(inflater, group, bundle) as MapView?
        mapHelper = BusStopDialog(activity, 2)
        return mapView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        busTracker?.onAttached()
        mapView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        busTracker?.onDetached()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
        busTracker?.resume()
    }

    override fun onStop() {
        super.onStop()
        // Disposing here drops any in-flight bus request, so its result cannot start an activity
        // after the fragment has stopped.
        subscription?.dispose()
        mapView?.onStop()
        busTracker?.dispose()
    }

    @SuppressLint("ApplySharedPref")
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Defaults to false, so the warning stays visible until the user dismisses it once.
        val hiddenSinopticWarning = TranSappApplication.loadDefaultPreferences().getBoolean("SINOPTICO_WARNING_MESSAGE", false)
        val warningView = activity?.findViewById<View>(R.id.warning_view)
        val warningHolder =  activity?.findViewById<View>(R.id.warning_holder)

        if (hiddenSinopticWarning) {
            warningHolder?.visibility = View.GONE
        } else warningView?.setOnClickListener {
            // Slides the banner up by 48dp and stores the flag; commit() writes synchronously,
            // which is why ApplySharedPref is suppressed.
            it.animate()?.setDuration(300)?.translationY(AdUtils.dpToPixels(-48f, requireContext()))
            TranSappApplication.loadDefaultPreferences().edit().putBoolean("SINOPTICO_WARNING_MESSAGE", true).commit()
        }

            // Init mapbox
            getMapAsync(object: OnMapReadyCallback {
                override fun onMapReady(resMapboxMap: MapboxMap) {
                    mapboxMap = resMapboxMap
                    // Map style
                    resMapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", object: Style.OnStyleLoaded {
                        override fun onStyleLoaded(style: Style) {
                            // context is null if the fragment detached while the style was
                            // loading; in that case no layers are built.
                            context?.let {
                                // Bus trip stick route
                                routeOverlay = RouteStopLayer(it, resMapboxMap, style, mapHelper)
                                // Each layer adds entries to featuresById keyed by its layer id,
                                // and the click listener looks them up there.
                                routeOverlay?.registerTypes(featuresById)

                                // Bus tracker
                                busTracker = UserLocationCallout(requireActivity(), resMapboxMap, style,
                                        this@BusMapFragment, false)
                                busTracker?.registerTypes(featuresById)

                                // Bus info layer
                                stopLayer = SinopticBusLayer(it, resMapboxMap, style)
                                stopLayer?.registerTypes(featuresById)
                                stopLayer?.setSelectionListener(this@BusMapFragment)

                                // A route passed to showRoute before this point is drawn now, and
                                // the camera is fitted to its points.
                                pendingRoute?.let {
                                    routeOverlay?.setRoute(it)
                                    val bounds = LatLngBounds.Builder()
                                    bounds.includes(it.points)
                                    mapboxMap?.animateCamera(
                                            CameraUpdateFactory.newLatLngBounds(bounds.build(),
                                                    100, 100, 100, 500), 500)
                                }
                            }
                        }
                    })

                    // Map settings
                    val settings = mapboxMap?.uiSettings
                    settings?.setCompassImage(ContextCompat.getDrawable(requireContext(), R.drawable.mapbox_compass_icon)!!)
                    settings?.setCompassEnabled(true)
                    // Pushes the compass 90dp down from the top and 16dp in from the right edge.
                    settings?.setCompassMargins(0, AdUtils.dpToPixels(90f, requireContext()).toInt(),
                            AdUtils.dpToPixels(16f, requireContext()).toInt(), 0)

                    // Click listener handles feature click events
                    resMapboxMap.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
                        override fun onMapClick(it: LatLng): Boolean {
                            // Convert LatLng coordinates to screen pixel and only query the rendered features.
                            val pixel = resMapboxMap.projection.toScreenLocation(it)
                            // Layers are queried in reverse of getLayerIds order. The first layer
                            // with rendered features at the tap pixel gets the click and the loop
                            // stops, so overlapping features in layers checked later are ignored.
                            for (id in MarkerLayer.getLayerIds().reversed()) {
                                val features = resMapboxMap.queryRenderedFeatures(pixel, id)
                                if (!features.isEmpty()) {
                                    // If no handler is registered for that id, the tap is still
                                    // consumed and nothing is done.
                                    featuresById[id]?.onFeaturesClicked(features, pixel)
                                    break
                                }
                            }
                            // Returning true marks every tap as handled.
                            return true
                        }
                    })

                    // Keeps the bus layer bearing in sync with the camera
                    resMapboxMap.addOnCameraMoveListener(object : MapboxMap.OnCameraMoveListener {
                        override fun onCameraMove() {
                            if (resMapboxMap.cameraPosition.target !== null) {
                                // stopLayer is null until the style has loaded, so camera moves
                                // before that have no effect on it.
                                stopLayer?.setBearing(resMapboxMap.cameraPosition.bearing)
                            }
                        }
                    })

                    // Releases the location button unless the camera move came from following
                    mapboxMap?.addOnCameraMoveStartedListener(object : MapboxMap.OnCameraMoveStartedListener {
                        override fun onCameraMoveStarted(reason: Int) {
                            // A move that starts while cameraLocked is set is taken as following's
                            // own move; any other move, such as a user pan, deselects the location
                            // button. The flag is cleared after each start, so only one move is
                            // exempt each time it is set.
                            if (!cameraLocked) {
                                locationListener?.deselect()
                            }
                            cameraLocked = false
                        }
                    })

                    // Location settings
                    val button = activity?.findViewById<ImageButton>(R.id.location_button) as ImageButton
                    val toggleListener = object : OnboardingToggleButton.ToggleListener {
                        override fun onDeselected() {
                            busTracker?.setFollowing(false)
                        }

                        override fun onSelected() {
                            // Set before following begins, so the camera move that following
                            // triggers does not deselect the button at once.
                            cameraLocked = true
                            busTracker?.setFollowing(true)
                            TranSappApplication.logEvent(AnalyticsEvents().locationFollowEvent())
                        }
                    }
                    locationListener = OnboardingToggleButton(button, toggleListener, false)
                }
            })

    }

    /** Displays bus info. */
    override fun onBusSelected(bus: VehicleStatus) {
        TranSappApplication.logEvent(AnalyticsEvents().busDetailsEvent())

        // Only the latest tap's request can deliver a result; an earlier request still in flight
        // is dropped.
        subscription?.dispose()
        // The request runs on the io scheduler and its result is handled on the main thread;
        // failures, including a response with no body, are swallowed.
        subscription = Single.create(BusResponseSource(bus))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(IgnoreErrorHandler) { record ->
                context?.let {
                    it.startActivity(BusReportDetailsActivity.createIntent(it, Bus(
                            routeInfo?.label.orEmpty(), bus.machineId, bus.licensePlate,
                            record.events, routeInfo?.code.orEmpty()
                    ), true))
                }
            }

    }

    override fun onFollowChanged() {
        // Called by the tracker; marks the coming camera move as follow-driven so it does not
        // release the location button.
        cameraLocked = true
    }

    fun showRoute(route: ServiceDetails, item: SearchItem?) {
        routeInfo = item
        // routeOverlay exists only after the style has loaded.
        if (routeOverlay == null) {
            pendingRoute = route
        } else {
            routeOverlay?.setRoute(route)
            val bounds = LatLngBounds.Builder()
            bounds.includes(route.points)
            // Fits the route with 100px padding on the left, top and right and 500px at the
            // bottom, animated over 500 ms.
            mapboxMap?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds.build(),
                            100, 100, 100, 500), 500)
        }
    }

    /**
     * Buses go to stopLayer, which is null before the style loads; the route is still kept in
     * pendingRoute so it is drawn then.
     */
    fun showRouteBuses(route: ServiceDetails, arrayData: List<StopBuses>) {
        if (routeOverlay == null) {
            pendingRoute = route
        }
        stopLayer?.updateBuses(arrayData, route)
    }

    fun focusStop(stop: Stop) {
        // Centres the camera on the stop at zoom level 16.
        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(stop.latitude, stop.longitude), 16.0))
    }

    fun focusLocation(lat: Double, lon: Double) {
        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(lat, lon), 16.0))
    }
}
