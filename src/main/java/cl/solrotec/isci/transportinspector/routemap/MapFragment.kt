/*
 * Shows a map inside a support fragment with the stops of one route, a user-location callout and a
 * follow toggle button. onCreateView reads the routes from the fragment arguments. When
 * getMapAsync delivers the map, the style load creates the route-stop layer and the callout, and
 * both register click listeners into layerListeners, keyed by layer id. Map clicks are sent
 * through that table. The followChanged flag, shared by the callout, the toggle button and the
 * camera-move listener, decides whether a camera move deselects the button.
 */
package cl.solrotec.isci.transportinspector.routemap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.avatar.ServiceDetails
import cl.solrotec.isci.transportinspector.routemap.fab.OnboardingToggleButton
import cl.solrotec.isci.transportinspector.map.FeatureClickListener
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.callout.bus.UserLocationCallout
import cl.solrotec.isci.transportinspector.map.route.RouteStopLayer
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.SupportMapFragment

class MapFragment : SupportMapFragment(), UserLocationCallout.Controller {

    /**
     * Set in onCreateView; every lifecycle forward below uses ?. so calls made before that do
     * nothing.
     */
    private var mapView: MapView? = null
    private var mapboxMap: MapboxMap? = null
    private var busStopDialog: BusStopDialog? = null
    private var routes: ArrayList<ServiceDetails>? = null
    private var routeStopLayer: RouteStopLayer? = null
    private var userLocationCallout : UserLocationCallout? = null
    private var onboardingButton : OnboardingToggleButton? = null
    /**
     * Camera target asked for by moveTo while mapboxMap was still null; applied at zoom 16 once
     * onMapReady runs.
     */
    private var pendingCenter : LatLng?  = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mapView = super.onCreateView(inflater, container, savedInstanceState) as MapView?
        val arguments = arguments
        if (arguments != null) {
            // Without arguments both routes and busStopDialog stay null, so no route is drawn at
            // start and RouteStopLayer is given a null dialog.
            routes = arguments.getParcelableArrayList("routes")
            busStopDialog = BusStopDialog(activity, 3)
        }

        return mapView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView?.d()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.e()
    }

    override fun onPause() {
        super.onPause()
        userLocationCallout?.onAttached()
        mapView?.f()
    }

    override fun onResume() {
        super.onResume()
        mapView?.g()
        userLocationCallout?.onDetached()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.b(outState)
    }

    override fun onStart() {
        super.onStart()
        mapView?.h()
    }

    override fun onStop() {
        super.onStop()
        mapView?.i()
    }

    override fun onViewCreated(view: View, savedinstancestate: Bundle?) {
        super.onViewCreated(view, savedinstancestate)

        getMapAsync(object : OnMapReadyCallback {

            override fun onMapReady(resMapboxMap: MapboxMap) {
                this@MapFragment.mapboxMap = resMapboxMap
                resMapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", object: Style.OnStyleLoaded{
                    override fun onStyleLoaded(style: Style) {

                        // The style loads asynchronously, so the fragment may have lost its
                        // context by then; in that case no layer or callout is created and map
                        // clicks find no listeners.
                        val context = context
                        if (context != null) {
                            routeStopLayer = RouteStopLayer(context, resMapboxMap, style, busStopDialog)
                            // registerTypes fills layerListeners, which the click handler below
                            // reads by layer id.
                            routeStopLayer?.registerTypes(layerListeners)

                            userLocationCallout = UserLocationCallout(requireActivity(), resMapboxMap, style, this@MapFragment, false)
                            userLocationCallout?.registerTypes(layerListeners)

                            // Only the first route passed in is drawn at start; later routes
                            // arrive through showRoute.
                            routes?.firstOrNull()?.let {
                                routeStopLayer?.setRoute(it)
                            }
                        }
                    }
                })
                // Runs right after setStyle is requested, without waiting for the style, so a
                // moveTo made before the map was ready still takes effect.
                pendingCenter?.let {
                    mapboxMap?.a(CameraUpdateFactory.newLatLngZoom(it, 16.0))
                }

                mapboxMap?.let {
                    // The four values are integer percentages of the screen: on a 1080x2000 screen
                    // the call receives 0, 280, 54, 0, since 2000*14/100 = 280 and 1080*5/100 =
                    // 54.
                    val uiSettings = it.i()
                    uiSettings?.b(
                        0,
                        resources.displayMetrics.heightPixels * 14 / 100,
                        resources.displayMetrics.widthPixels * 5 / 100,
                        0
                    )
                }

                mapboxMap?.a(object: MapboxMap.OnCameraMoveStartedListener{
                    override fun onCameraMoveStarted(reason: Int) {
                        // A camera move not started by the follow button deselects it
                        if (!followChanged){
                            onboardingButton?.deselect()
                        }
                        // The flag is used up by the first camera move after it was set, so only
                        // that one move is exempt: pressing the button sets it, the follow move
                        // clears it, and a later drag by the user deselects the button.
                        followChanged = false
                    }

                })

                resMapboxMap.a(object: MapboxMap.OnMapClickListener{
                    override fun onMapClick(point: LatLng): Boolean {

                        val screenPoint = resMapboxMap.g().a(point)

                        // Ids are tried from last to first, and only the first layer with rendered
                        // features at the tapped point is handled, even when that layer has no
                        // registered listener.
                        for (layerId in MarkerLayer.getLayerIds().reversed()) {
                            val features = resMapboxMap.queryRenderedFeatures(screenPoint, layerId)
                            if (features.isNotEmpty()) {
                                layerListeners[layerId]?.onFeaturesClicked(features, screenPoint)
                                break
                            }
                        }
                        // Every click is reported as consumed, whether or not a feature was hit.
                        return true
                    }
                })

                val buttonCenter = activity?.findViewById<View>(R.id.floating_button_center) as ImageButton

                onboardingButton = OnboardingToggleButton(buttonCenter, object: OnboardingToggleButton.ToggleListener {
                    override fun onSelected() {
                        followChanged = true
                        userLocationCallout?.following = true
                        TranSappApplication.logEvent(AnalyticsEvents().centerOnUserEvent())
                    }

                    override fun onDeselected() {
                        userLocationCallout?.following = false
                    }
                }, false);
                // Runs after the pendingCenter move, so when a last location exists and the first
                // route has points, the route-fitting camera replaces the pending one.
                if (LocationProvider.getInstance().hasLocation()){
                    val l = LocationProvider.getInstance().getLastLocation()
                    fitToRoute(LatLng(l.latitude, l.longitude))
                }
            }
        })
    }

    /**
     * Set by onFollowChanged and by selecting the toggle button; cleared by the next camera-move
     * start.
     */
    private var followChanged: Boolean = false

    override fun onFollowChanged() {
        followChanged = true
    }

    /**
     * Filled by RouteStopLayer and UserLocationCallout through registerTypes, keyed by the layer
     * ids that the click handler queries.
     */
    private val layerListeners = HashMap<String, FeatureClickListener>()

    /**
     * Moves the camera at once at zoom 16 when the map is ready; otherwise the point is kept in
     * pendingCenter for onMapReady.
     */
    fun moveTo(latitude: Double, longitude: Double) {
        if (mapboxMap != null) {
            mapboxMap!!.a(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.0))
        } else {
            pendingCenter = LatLng(latitude, longitude)
        }
    }

    /**
     * Frames the first route's points together with position, with 100 px of padding on each side;
     * when the route has no points, or there are no routes, the camera is not moved.
     */
    private fun fitToRoute(position: LatLng){
        val bounds = LatLngBounds.Builder()

        val points = routes?.firstOrNull()?.points ?: listOf()
        routes?.firstOrNull()?.let { bounds.includes(it.points) }

        if (points.isEmpty()){
            routes?.firstOrNull()?.name

        } else {
            val currentLocation = position
            bounds.include(currentLocation)

            val newCameraPosition = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100, 100, 100, 100)
            // Set the camera to the position that shows the route and the current location
            mapboxMap?.let {
                // The bounds are turned into a concrete camera position for the current map, and
                // that position is then set directly rather than animated.
                newCameraPosition?.getCameraPosition(it)
            }
                ?.let { mapboxMap?.setCameraPosition(it) }


        }
    }

    /**
     * Does nothing until the style has loaded and routeStopLayer exists; unlike moveTo, the
     * request is not kept for later.
     */
    fun showRoute(route: ServiceDetails) {
        routeStopLayer?.setRoute(route)
    }
}
