/*
 * Extends the user-location marker with an "on bus" mode. selectBus records the bus, shortens the
 * update interval to 5000 ms, sets the avatar, flags the feature onBus, loads route segments when
 * the direction is known, renders images and restarts location updates; clearBus reverses this.
 * While on a bus, each location goes to a DirectionEngine to infer a missing direction, and a
 * HeadingTracker picks the left or right image. refreshBusImages builds bitmaps on the io
 * scheduler and stores the callout view, which onFeatureMoved uses to hit-test taps.
 */
package cl.solrotec.isci.transportinspector.map.callout.bus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.location.Location
import android.os.Bundle
import android.view.View
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.infoDetail.bus.BusReportDetailsActivity
import cl.solrotec.isci.transportinspector.map.MarkerLayer
import cl.solrotec.isci.transportinspector.map.usermarkers.BusCalloutMarkerLayer
import cl.solrotec.isci.transportinspector.map.usermarkers.BusSegmentsLayer
import cl.solrotec.isci.transportinspector.map.usermarkers.BusUserMarkerLayer
import cl.solrotec.isci.transportinspector.heading.DirectionEngine
import cl.solrotec.isci.transportinspector.heading.HeadingTracker
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.LinkedHashMap

class BusCallout(activity: Activity, mapboxMap: MapboxMap, style: Style, private val mapController: Listener, manualStart: Boolean) : UserLocationCallout(activity, mapboxMap, style, mapController, manualStart) {
    /**
     * Created in createLayers and null before that, which is why it is always used with ?.
     */
    private var segmentsLayer: BusSegmentsLayer? = null
    /**
     * Holds "user-max", the view behind the callout bitmap; it is written by the image task and
     * read in onFeatureMoved.
     */
    private val viewsByName: HashMap<String, View> = HashMap()
    /**
     * Created lazily on the first location, at that point and with Left as the starting turn
     * direction.
     */
    private var orientationTracker: HeadingTracker?=null
    // Associated bus
    var bus: Bus? = null
        private set
    /**
     * True from selectBus until clearBus; isOnBus reads it.
     */
    private var busSelected: Boolean = false
    /**
     * A new engine is built for each selection from 7 and the bus route, and clearBus drops it, so
     * inference never carries over between buses.
     */
    private var busLocator: DirectionEngine? = null
    // Interface for interaction
    interface Listener : UserLocationCallout.Controller {
        fun onBusSelected(bus: Bus)
        fun onBusIconClicked()
        fun onBusCalloutDismissed()
    }

    /**
     * User is following a bus route
     * @return True if user is on bus false otherwise
     */
    val isOnBus: Boolean
        get	() = busSelected;

    /**
     * The 20000 ms interval is only read when a subscription starts, so an existing subscription
     * is disposed and restarted; with none, nothing is started.
     */
    fun clearBus() {
        busSelected = false
        bus = null
        super.setUpdateInterval(20000);
        busLocator = null
        val feature = features.firstOrNull()
        feature?.addBooleanProperty("onBus", false)
        segmentsLayer?.clearSegments()
        refreshSource()
        locationSubscription?.let {
            it.dispose()
            startLocationUpdates()
        }
    }

    /**
     * Focusing the camera while on a bus asks the listener to dismiss the callout; otherwise it
     * does nothing.
     */
    override fun onCameraFocused() {
        if (busSelected)
            mapController.onBusCalloutDismissed()
    }

    /**
     * The bus overlay and callout layers are appended after the base user layer, while the
     * segments layer adds its own layers to the style instead of being returned.
     */
    override fun createLayers(mapboxMap: MapboxMap, source: GeoJsonSource): List<MarkerLayer> {
        val mutableLayers = super.createLayers(mapboxMap,source).toMutableList()
        // Add bus overlay over user location
        val busOverlayLayer = BusUserMarkerLayer(context, style, source)
        mutableLayers.add(busOverlayLayer)

        val callout = BusCalloutMarkerLayer(context, style, source)
        mutableLayers.add(callout)

        segmentsLayer = BusSegmentsLayer(context, style)
        segmentsLayer!!.addLayers()

        return mutableLayers
    }

    /**
     * Stores the load as the avatar id and re-renders; with no bus, refreshBusImages does nothing.
     */
    fun updateBusLoad(load: Int) {
        if (bus != null)
            bus!!.avatarId = load

        refreshBusImages()
    }


    /**
     * The listener hears now only if the bus already has a non-empty direction; otherwise
     * onLocationChanged notifies it once the engine infers one.
     */
    fun selectBus(bus: Bus) {
        busSelected = true
        this.bus = bus;
        busLocator = DirectionEngine(7, bus.route)
        super.setUpdateInterval(5000);
        if (AccountManager.isLoggedIn())
            // Logged-in users get their account's bus avatar; everyone else gets 1.
            bus.avatarId = AccountManager.getCurrentAccount()!!.busAvatarId
        else
            bus.avatarId = 1

        features.firstOrNull()?.addBooleanProperty("onBus", true)
        if ( bus.direction != null)
            segmentsLayer?.loadSegments(bus.route!!, bus.direction!!)

        refreshBusImages()
        refreshSource()
        val direction = bus.direction
        if (direction != null && direction.isNotEmpty())
            mapController.onBusSelected(bus)

        // Restarting makes the 5000 ms interval take effect.
        locationSubscription?.let {
            it.dispose()
            startLocationUpdates();
        }
    }

    /**
     * Nothing happens until a callout view has been rendered and a bus is selected. The reports
     * area opens details, the bus icon notifies the listener, and any other hit clears the
     * selection.
     */
    override fun onFeatureMoved(feature: Feature, pointF: PointF, pointT: PointF) {
        val view = viewsByName["user-max"]
        if (view != null) {
            val bus = this.bus
            if (bus != null) {
                // Hit areas are offset by the callout header height
                val measuredHeight = view.findViewById<View>(R.id.header_layout).measuredHeight
                if (hitTest(view, R.id.reports_layout_container, pointT, pointF, measuredHeight, -143.0f, -22.0f))
                    openReportDetails(bus)
                else if (hitTest(view, R.id.bus_icon_container, pointT, pointF, measuredHeight, -143.0f, -22.0f))
                    mapController.onBusIconClicked()
                else
                    clearSelection()
            }
        }
    }

    override fun onFeatureSelected(feature: Feature, spot: PointF) {
        onCameraFocused()
    }

    /**
     * The bus callout takes over the layer range from the base class.
     */
    override val minLayerId: String
        get() = "bus-user-callout-max"

    override val maxLayerId: String
        get() = "null"

    /**
     * Updates are dropped unless a bus is selected and reporterId equals its licensePlate;
     * accepted events replace the bus's list and the callout is re-rendered to show them.
     */
    fun onEventsUpdated(newEvents: ArrayList<Event>, reporterId: String) {
        if (!busSelected) {
            return
        }

        if (bus?.licensePlate != reporterId) {
            return
        }

        if (bus != null)
            bus!!.events = newEvents
        refreshBusImages()
        refreshSource()
    }


    /**
     * Runs super first so the user feature exists at the new point, with its properties carried
     * over, before onBus and orientation are set on it.
     */
    override fun onLocationChanged(location:Location) {
        super.onLocationChanged(location)
        if (orientationTracker == null)
            orientationTracker = HeadingTracker(mapboxMap, Point.fromLngLat(location.longitude, location.latitude), HeadingTracker.TurnDirection.Left)

        if (bus != null) {
            val svc = busLocator
            if (svc != null) {
                // Inference runs only while the direction is null or empty; once found, it is
                // stored, so segments load and the listener is notified once per selection.
                if (bus!!.direction.isNullOrEmpty()) {
                    val direction = svc.update(location)
                    if (direction != null) {
                        bus!!.direction = direction
                        segmentsLayer?.loadSegments(bus!!.route!!, direction)
                        mapController.onBusSelected(bus!!)
                    }
                }
            }

            features.firstOrNull()?.addBooleanProperty("onBus", true)
            orientationTracker?.let {
                val turnDirection = it.update(location)
                // The orientation names one of the two frame images registered by
                // getImageLoaderTask.
                features.firstOrNull()?.addStringProperty("orientation", if (turnDirection == HeadingTracker.TurnDirection.Left) "user-image-left" else "user-image-right")
            }
        }
        // Runs with or without a bus, so the plain user marker still moves.
        refreshSource()
    }

    private fun refreshBusImages() {
        bus?.let{
            // Bitmaps are built on the io scheduler, and the result is delivered on the main
            // thread, where the images are added to the style.
            getImageLoaderTask(it).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribeBy(onSuccess = { images ->
                        for (key in images.keys) {
                            val image = images[key]
                            if (image != null) {
                                style.addImage(key, image)
                            }
                        }

                        refreshSource()
                    })
        }
    }

    /**
     * Single.create defers the work until subscription, so the bitmaps are built on the io
     * scheduler. It yields the left and right frames and the callout image under the names the
     * layers use. As a side effect, it stores the callout view for hit-testing.
     */
    private fun getImageLoaderTask(bus: Bus): Single<Map<String, Bitmap>> {
        return Single.create<Map<String, Bitmap>> { emitter ->
            val bubbles = BusBubbleFactory(context)
            val dict = LinkedHashMap<String, Bitmap>()
            val activeBusBitmaps = bubbles.createActiveBusBitmaps(bus)
            // Add left and right frames
            dict["user-image-left"] = activeBusBitmaps.first
            dict["user-image-right"] = activeBusBitmaps.second
            // Add callout
            val callout = bubbles.createBusBubble(bus)
            dict["bus-user-max-callout-image"] = callout.first
            viewsByName["user-max"] = callout.second
            emitter.onSuccess(dict)
        }
    }

    /**
     * Sends the bus under "BUSES", the user-bus flag as true and its events under "EVENTS";
     * FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context.
     */
    private fun openReportDetails(bus: Bus) {
        val i = Intent(context, BusReportDetailsActivity::class.java)

        val mBundle = Bundle()
        mBundle.putParcelable("BUSES", bus)
        mBundle.putBoolean(BusReportDetailsActivity.getUserBusKey(), true)
        mBundle.putParcelableArrayList("EVENTS", bus.events)
        i.putExtras(mBundle)

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }

}
