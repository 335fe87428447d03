/*
 * Keeps a single "user-location" map feature that follows the device. Updates come from
 * LastLocationStore at updateIntervalMs; moves of 5 m or less are ignored, and each accepted move
 * rebuilds the feature at the new point while keeping its properties. The camera is also animated
 * when following. Unless manualStart is set, updates start on construction and on detach, and stop
 * on attach. Without permission, it requests it and starts after a grant, which needs the host to
 * forward onRequestPermissionsResult.
 */
package cl.solrotec.isci.transportinspector.map.callout.bus

import android.annotation.SuppressLint
import android.app.Activity
import android.location.Location
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import cl.solrotec.isci.transportinspector.map.FeatureSelector
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.usermarkers.UserMarkerLayer
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import timber.log.Timber

open class UserLocationCallout(activity: Activity, mapboxMap: MapboxMap, style: Style, private val controller: Controller, private val manualStart: Boolean) : PermissionsListener, FeatureSelector(activity, mapboxMap, style) {

    /**
     * Kept because the permission request needs an Activity.
     */
    private val activity: Activity =activity;

    // Attributes
    private var lastLocation: Location? = null
    /**
     * When true, each accepted location animates the camera and calls controller.onFollowChanged.
     */
    private var following = false
    private var permissionsHelper: PermissionsManager? = null
    /**
     * Milliseconds passed to observeLocation, read only when a subscription starts, so a change
     * needs startLocationUpdates to take effect.
     */
    private var updateIntervalMs = 20000

    /**
     * Subclasses can dispose the subscription but cannot replace it.
     */
    protected var locationSubscription: Disposable? = null
        private set

    override val featureType: String
        get() = "user-plugin"

    override val minLayerId: String
        get() = "null"

    override val maxLayerId: String
        get() = "null"

    /**
     * No features come from a source; the single feature is built from locations in
     * onLocationChanged.
     */
    public override fun getFeatureSource(): Single<List<Feature>> {
        return Single.just<List<Feature>>(listOf())
    }

    /**
     * With manualStart, nothing starts here and a subclass must call startLocationUpdates.
     */
    init {
        if (!manualStart) {
            this.setFollowing(LocationProvider.getInstance().shouldFollow)
            this.startLocationUpdates()
        }
    }


    @SuppressLint("MissingPermission")
    protected fun startLocationUpdates() {
        if (PermissionsManager.areLocationPermissionsGranted(context)) {
            // Disposing first keeps only one location stream active when this is called again.
            locationSubscription?.dispose()
            locationSubscription = LocationProvider.getInstance().observeLocation(context, updateIntervalMs).subscribe { location ->
                Timber.d("onLocation")
                onLocationUpdate(location)
            }
        } else {
            // The request's answer comes back through onRequestPermissionsResult into
            // onPermissionResult.
            permissionsHelper = PermissionsManager(this);
            permissionsHelper?.requestLocationPermissions(activity)
        }
    }


    override fun onExplanationNeeded(permissionsList: MutableList<String>) {

    }
    /**
     * A denial leaves updates off until startLocationUpdates is called again.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            startLocationUpdates()
        }
    }

    /**
     * Turning following on moves the camera at once to the last location at zoom 16; with no
     * location yet, the camera first moves on the next accepted location.
     */
    fun setFollowing(follow: Boolean) {
        following = follow;
        if (following) {
            lastLocation?.let { location -> mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 16.0)); }
        }
    }

    /**
     * Attaching stops location updates.
     */
    override fun onAttached() {
        super.onAttached()
        locationSubscription?.dispose()
        locationSubscription = null
    }

    /**
     * Detaching restarts updates unless manualStart is set.
     */
    override fun onDetached() {
        super.onDetached()
        if (!manualStart) {
            startLocationUpdates()
        }
    }

    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        val layer = UserMarkerLayer(context, style, source)
        return listOf(layer)
    }

    /**
     * The new interval applies only to a subscription started after this call.
     */
    protected fun setUpdateInterval(interval: Int) {
        updateIntervalMs = interval;
    }

    /**
     * Reusing the old properties object keeps flags such as onBus and orientation. The first
     * location instead builds the feature with default properties. lastLocation is set last, so
     * the next distance check measures from this point.
     */
    open fun onLocationChanged(location:Location) {
        // Update feature
        var userFeature:Feature? =  features.firstOrNull()
        userFeature?.let{
            setFeatures(listOf(Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude), it.properties(), "user-location")))
        }
        if (features.isEmpty()) {
            val properties:JsonObject = JsonObject()
            val user = Feature.fromGeometry(Point.fromLngLat(location.longitude,location.latitude),properties, "user-location")
            user.addStringProperty("name", "user-location")
            user.addStringProperty("image", "user-image")
            user.addBooleanProperty("selected", false)
            user.addBooleanProperty("onBus",false)
            user.addStringProperty("orientation", "user-image-left")
            user.addStringProperty("type", featureType)
            setFeatures(listOf(user))
        }

        if (following) {
            controller.onFollowChanged()
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude,location.longitude)))
        }
        refreshSource()
        // Update last location
        lastLocation = location
    }

    open fun onLocationUpdate(location: Location?) {
        if (location == null) {
            return
        }
        val lastLocation = this.lastLocation
        // For example, a fix 4 m from the last accepted point is dropped and lastLocation stays
        // put, so slow drift is accepted only once it is more than 5 m from that point.
        if (lastLocation == null || lastLocation.distanceTo(location) > 5) {
            onLocationChanged(location)
        }
    }

    /**
     * The host Activity must forward its permission results here, or onPermissionResult is never
     * called.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    interface Controller {
        fun onFollowChanged()
    }

    companion object

}
