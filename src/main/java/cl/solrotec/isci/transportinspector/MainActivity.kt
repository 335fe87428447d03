/*
 * Drives the main map screen, keeping the map, the title, the report panel, the floating buttons
 * and the ad in step with whether the user is walking, at a stop, on a bus or on a metro trip.
 * While the activity is started it binds to BusService and MetroService. Their connection
 * callbacks and TripListener callbacks feed refreshTransitState and updateMapControls. The metro
 * binder's streams drive the prediction panel and the map route. Trip ends go through startTrip,
 * which either forwards to the bound service or opens EvaluationDialog. Intent extras and stored
 * preferences leave pending work that onStart, onResume or a service connection picks up later.
 */
package cl.solrotec.isci.transportinspector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.adapter.dialog.BusSelectionAdapter.BusSelectionListener
import cl.solrotec.isci.transportinspector.cityChange.ChangeCityActivity
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.dialogs.BusSelectionDialog2
import cl.solrotec.isci.transportinspector.dialogs.TributoDialog
import cl.solrotec.isci.transportinspector.dialogs.EvaluationDialog
import cl.solrotec.isci.transportinspector.drawables.UserMapLevel
import cl.solrotec.isci.transportinspector.drawer.BaseDrawerActivity
import cl.solrotec.isci.transportinspector.favourites.FavouriteActivity
import cl.solrotec.isci.transportinspector.gamification.ui.AccountActivity
import cl.solrotec.isci.transportinspector.gamification.ui.listeners.AccountListener
import cl.solrotec.isci.transportinspector.location.LastLocationStore as LocationProvider
import cl.solrotec.isci.transportinspector.map.MapFragment
import cl.solrotec.isci.transportinspector.map.marker.ReportMarker
import cl.solrotec.isci.transportinspector.routemap.fab.FloatingButtons
import cl.solrotec.isci.transportinspector.display.StationView
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.network.NetworkMonitor
import cl.solrotec.isci.transportinspector.pushNotifications.InboxActivity
import cl.solrotec.isci.transportinspector.reports.ReportManager
import cl.solrotec.isci.transportinspector.search.SearchActivity
import cl.solrotec.isci.transportinspector.trip.bus.service.BusService
import cl.solrotec.isci.transportinspector.trip.metro.service.MetroService
import cl.solrotec.isci.transportinspector.utils.AdUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import timber.log.Timber
import java.util.ArrayList
import java.util.Stack

class MainActivity : BaseDrawerActivity(), BusService.TripListener, BusSelectionListener,
    NetworkMonitor.NetworkListener, MapFragment.MapListener, AccountListener, MetroService.TripEndListener {

    /**
     * Filled by onBusStopSelected, reset to an empty list by onWalking, and handed to
     * BusSelectionDialog2 as its choices.
     */
    private var busesAtStop: ArrayList<Bus> = ArrayList()
    private var mapFragment: MapFragment? = null
    private var adView: AdView? = null
    private var predictionPanel: StationView? = null
    private var metroDisposable: Disposable? = null
    private var metroStoppedDisposable: Disposable? = null

    private var userMapLevelSeparator: View? = null
    private var offlineBanner: TextView? = null
    private var userMapLevel: UserMapLevel? = null
    private var reportManager: ReportManager? = null
    /**
     * True from onSaveInstanceState until the next onResume. startTrip reads it to choose between
     * calling a bound service and showing EvaluationDialog.
     */
    private var isInstanceStateSaved = false
    /**
     * Set when an intent carries Metadata 1. It is consumed by whichever service connection first
     * finds a trip in progress, so the exit dialog opens at most once per flag.
     */
    private var hasPendingBusCheck = false
    /**
     * Set when an intent carries Metadata 2 and consumed in the next onStart.
     */
    private var hasPendingMapReload = false
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or by onStop after unbinding.
     * Every call into busService is guarded by this flag.
     */
    private var isBusBound = false
    private var isMetroBound = false
    /**
     * Tracks whether the screen is in metro mode, apart from whether the service runs.
     * endMetroTrip returns at once when it is false, so teardown happens once per trip.
     */
    private var isMetroTripActive = false
    private var busService: BusService? = null
    private var metroService: MetroService? = null
    private var mapUiHelper: FloatingButtons? = null
    private var titleText: TextView? = null
    private var titleImage: ImageView? = null
    private var connectivityReceiver: BroadcastReceiver? = null
    /**
     * The sentinel marks the first onStart, when no city change can have happened yet.
     */
    private var lastCityId = "NO_ID"

    /**
     * The first connection, and every reconnection after onStop unbinds, re-attaches the trip
     * listener and redraws map and buttons from the service's current state.
     */
    private val busConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d("OnBusService", "MainActivity: onServiceConnected")
            // The cast holds only while BusService hands back its in-process LocalBinder.
            val binder = service as BusService.LocalBinder
            busService = binder.service
            busService?.setListener(this@MainActivity)
            isBusBound = true

            // The pending exit check from a Metadata 1 intent runs only if a bus is actually on
            // board. Otherwise the flag stays set for a later connection.
            busService?.let {
                if (it.hasBus() && hasPendingBusCheck) {
                    hasPendingBusCheck = false
                    showBusExitDialog()
                }
            }
            // The map is redrawn first, then the buttons, so both match the service's state at
            // connection time.
            refreshTransitState()
            updateMapControls()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.d("OnBusService", "MainActivity: onServiceDisconnected")
            isBusBound = false
        }
    }

    private val metroConnection = object : ServiceConnection {
        // Brings the screen and the service back into agreement. A running service with an
        // inactive screen puts the screen into metro mode without starting a trip. A stopped
        // service with an active screen ends the trip.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MetroService.LocalBinder
            metroService = binder.service
            metroService?.let {
                it.setTripEndListener((this@MainActivity))
                isMetroBound = true

                if (it.isRunning && !isMetroTripActive) {
                    isMetroTripActive = true
                    mapFragment?.showMetroTrip(it.getCurrentTrip(), false)
                    mapUiHelper?.setMetroMode()
                    predictionPanel?.setVisibility(View.VISIBLE)
                } else if (!it.isRunning && isMetroTripActive) {
                    endMetroTrip()
                }

                // Same pending exit check as the bus connection, here triggered by a running metro
                // trip.
                if (it.isRunning && hasPendingBusCheck) {
                    hasPendingBusCheck = false
                    showBusExitDialog()
                }
            }

            val predictions = binder.predictionStream
            val stoppedSignal = binder.stoppedStream

            // endMetroTrip runs on whatever thread the stopped stream emits on, since no scheduler
            // is applied here.
            metroStoppedDisposable = stoppedSignal.subscribe { endMetroTrip() }

            // The prediction stream can be null. When present, each prediction updates the panel
            // on the main thread, and a prediction with station data also draws a route marker for
            // that station's line.
            predictions?.let {
                // Reassigned on every connection. onStop disposes it only when the metro service
                // was bound.
                metroDisposable = it.observeOn(AndroidSchedulers.mainThread()).subscribe { prediction ->
                    predictionPanel?.bind(prediction)
                    prediction.stationData?.let {
                        station -> mapFragment?.showRoute(ReportMarker(station, station.line))
                    }
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            isMetroBound = false
        }
    }

    override fun getNavigationIndex(): Int = BaseDrawerActivity.INDEX

    override fun getContentLayoutId(): Int = R.layout.activity_main

    // Step one of the coach is done: step two follows once step one's fade-out (367 ms) has started,
    // so that fade no longer hides step two's views.
    override fun refreshBadges() {
        window.decorView.postDelayed({ showOnboardingTour() }, 400)
    }

    // The coach is done: the buttons show and its view leaves the map.
    override fun refreshContent() {
        mapUiHelper?.showOnboarding()
        finishOnboarding()
    }

    /**
     * Unlike refreshContent, this shows the buttons without calling finishOnboarding.
     */
    override fun onSkipped() {
        mapUiHelper?.showOnboarding()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "onCreate")

        setupAds()
        initializeViews()
        setupMapFragment(savedInstanceState)

        TranSappApplication.suppressTracking()
        checkForPushNotification()
        setupActionBar()
        handleIntentExtras(intent)
        setupNavigationIcons()
        // The coach runs on the map until it is finished or skipped.
        if (!TranSappApplication.loadDefaultPreferences().getBoolean(getString(R.string.onboarding_finished), false)) {
            startOnboarding()
        }
    }

    /**
     * The connectivity receiver obtained here is registered in onResume and unregistered in
     * onPause.
     */
    private fun initializeViews() {
        mapUiHelper = FloatingButtons(this)
        userMapLevel = findViewById(R.id.user_map_level)
        predictionPanel = StationView(findViewById(R.id.prediction_view))
        userMapLevelSeparator = findViewById(R.id.user_map_level_separator)

        userMapLevel?.setOnClickListener { openActivity(AccountActivity::class.java) }

        setupReporter()
        titleText = findViewById(R.id.activity_main_title_text)
        titleImage = findViewById(R.id.activity_main_title_image)
        offlineBanner = findViewById(R.id.textOfflineBar)
        connectivityReceiver = NetworkMonitor.getReceiver()
    }

    /**
     * On first creation the map fragment is built and centred on the last stored location at zoom
     * 16. On recreation the restored fragment is looked up by the same tag, so both tags must
     * match or mapFragment stays null.
     */
    private fun setupMapFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val location = LocationProvider.getInstance().getLastLocation()
            val options = MapboxMapOptions()
            val camPosition = CameraPosition.Builder().let {
                it.target(LatLng(location.latitude, location.longitude))
                it.zoom(16.0)
                it.build()
            }
            val fragment = MapFragment.newInstance(options.camera(camPosition))
            transaction.add(R.id.container, fragment, "com.mapbox.map")
            transaction.commit()
            mapFragment = fragment
        } else {
            mapFragment = supportFragmentManager.findFragmentByTag("com.mapbox.map") as MapFragment?
        }
    }

    /**
     * A launch intent whose extras hold "key" opens the inbox on top of the map.
     */
    private fun checkForPushNotification() {
        if (intent.extras?.containsKey("key") == true) {
            openActivity(InboxActivity::class.java)
        }
    }

    private fun setupActionBar() {
        val toolbar = supportActionBar
        toolbar?.elevation = 0f
    }

    private fun setupNavigationIcons() {
        val favoriteIcon = findViewById<View>(R.id.favorite_icon)
        val searchIcon = findViewById<View>(R.id.search_icon)

        searchIcon.setOnClickListener {
            closeDrawerIfOpen()
            startActivity(Intent(this, SearchActivity::class.java))
            TranSappApplication.logEvent(AnalyticsEvents().searchClicked())
        }

        favoriteIcon.setOnClickListener {
            closeDrawerIfOpen()
            startActivity(Intent(this, FavouriteActivity::class.java))
            TranSappApplication.logEvent(AnalyticsEvents().favouritesClicked())
        }
    }

    /**
     * Also syncs the floating buttons, in case the menu is created after a service has already
     * connected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        updateMapControls()
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A latitude of exactly 0.0 counts as no stop. For example, lat -33.45 with lon -70.66 shows
     * the stop, while lat 0.0 skips it, whatever the other extras hold.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent")

        if (intent.getDoubleExtra("busStopParamLat", 0.0) != 0.0) {
            val stopId = intent.getStringExtra("busStopParamId")
            val mode = intent.getIntExtra("busStopParamMode", 0)
            val latitude = intent.getDoubleExtra("busStopParamLat", 0.0)
            val longitude = intent.getDoubleExtra("busStopParamLon", 0.0)
            mapFragment?.showStop(stopId, mode, latitude, longitude)
        }
        handleIntentExtras(intent)
    }

    /**
     * Undoes what onResume sets up: the report manager, the connectivity receiver and the score
     * listener.
     */
    public override fun onPause() {
        super.onPause()
        reportManager?.onPause()
        unregisterConnectivityReceiver()
        AccountManager.clearScoreListener()
    }

    /**
     * Clears isInstanceStateSaved first. Any startTrip call later in this method therefore always
     * takes the EvaluationDialog branch.
     */
    public override fun onResume() {
        super.onResume()
        isInstanceStateSaved = false
        reportManager?.onResume()
        registerConnectivityReceiver()
        Log.i("MainActivity", AccountManager.isLoggedIn().toString())

        // A logged-in user sees the level badge in place of the separator, and score updates reach
        // onAccountUpdated until onPause clears the listener.
        if (AccountManager.isLoggedIn()) {
            userMapLevel?.visibility = View.VISIBLE
            userMapLevelSeparator?.visibility = View.GONE

            userMapLevel?.setUserData(AccountManager.getCurrentAccount())
            AccountManager.setScoreListener(this)
            mapFragment?.updatePublicId(AccountManager.getCurrentAccount().userToken)
        } else {
            userMapLevelSeparator?.visibility = View.VISIBLE
            userMapLevel?.visibility = View.GONE
        }

        val prefs = TranSappApplication.loadDefaultPreferences()
        // A stored MODE_KEY marks a trip evaluation left pending. It is replayed through
        // startTrip, and because isInstanceStateSaved is false here, it opens the dialog.
        if (prefs.contains("MODE_KEY")) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(5548)
            manager.cancel(5549)

            // The local busService name shadows the field and holds the stored route string.
            // Missing strings default to empty, and a missing mode defaults to 0.
            prefs.getString("BUS_TO_EVALUATE_SERVICE_KEY", "").let { busService ->
                (prefs.getString("TYPE_KEY", "") ?: "").let { type ->
                    (prefs.getString("BUS_TO_EVALUATE_TOKEN_KEY", "") ?: "").let { token ->
                        prefs.getInt("MODE_KEY", 0).let { mode ->
                            startTrip(busService, token, mode, type)
                        }
                    }
                }
            }

            // Removing MODE_KEY stops the same evaluation from replaying on the next resume. Only
            // the three keys named here are removed.
            prefs.edit().remove("BUS_TO_EVALUATE_SERVICE_KEY").remove("MODE_KEY")
                    .remove("BUS_TO_EVALUATE_TOKEN_KEY").apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isInstanceStateSaved = true
    }

    /**
     * Binding happens here and unbinding in onStop, so the services are held only while the screen
     * is visible.
     */
    override fun onStart() {
        super.onStart()
        Log.d("MainActivity", "onStart")

        NetworkMonitor.addListener(this)
        val currentCityId = ZoneManager.getInstance().currentZoneId ?: ""

        // For example, lastCityId "A" with current "B" resets the screen to walking and tells the
        // map about the new city. A first start with "NO_ID" skips this.
        if (lastCityId != "NO_ID" && lastCityId != currentCityId) {
            onWalking()
            mapFragment?.onCityChanged(ZoneManager.getInstance().getCity())
        }

        lastCityId = currentCityId

        // If still bound, the listener cleared in onStop is attached again and the state is
        // redrawn here. Otherwise the redraw waits for busConnection.onServiceConnected.
        if (isBusBound) {
            busService?.setListener(this@MainActivity)
            Log.d("OnBusService", "MainActivity: bounded")
            refreshTransitState()
            updateMapControls()
        } else {
            Log.d("OnBusService", "MainActivity: binding")
            bindService(Intent(this, BusService::class.java), busConnection, Context.BIND_AUTO_CREATE)
        }

        // When the metro service is already bound, only the trip-end listener that onStop cleared
        // is restored.
        if (!isMetroBound) {
            bindService(Intent(this, MetroService::class.java), metroConnection, Context.BIND_AUTO_CREATE)
        } else {
            metroService?.setTripEndListener(this@MainActivity)
        }

        // The reload runs before the destination dialog opens, and the flag is cleared first so it
        // happens once per intent.
        if (hasPendingMapReload) {
            hasPendingMapReload = false
            mapFragment?.reloadMap()
            // It came from the trip notification's "set destination": the panel's dialog opens.
            mapFragment?.openDestination()
        }

        mapUiHelper?.showOnboarding()

        // The tribute dialog appears once. It is marked as shown right after show, so a later
        // start skips it even if it was never clicked.
        if (!ZoneManager.getInstance().isTributeShown()) {
            val dialog = TributoDialog()
            dialog.setClickListener {
                val intent = Intent(this, ChangeCityActivity::class.java)
                dialog.dismiss()
                startActivity(intent)
            }
            dialog.show(supportFragmentManager, TributoDialog::class.java.simpleName)
            ZoneManager.getInstance().markTributeShown()
        }
    }

    /**
     * Listeners are cleared before unbinding so no callback reaches a stopped screen.
     */
    override fun onStop() {
        super.onStop()

        if (isBusBound) {
            Log.d("OnBusService", "MainActivity: unbind")
            busService?.clearListener()
            unbindService(busConnection)
            isBusBound = false
        }

        NetworkMonitor.removeListener(this)

        if (isMetroBound) {
            metroService?.clearTripEndListener()
            unbindService(metroConnection)
            isMetroBound = false
            metroDisposable?.dispose()
        }

        // metroStoppedDisposable is disposed on every stop, while metroDisposable is disposed only
        // when the metro service was bound.
        metroStoppedDisposable?.dispose()
    }

    /**
     * Back presses are handled in this order: close the drawer, close the report panel, pop one
     * registered BackHandler, then fall back to the default behaviour.
     */
    override fun onBackPressed() {
        Log.d("MainActivity", "onBackPressed")
        if (closeDrawerIfOpen()) {
            return
        }
        if (reportManager?.isOpen() == true) {
            reportManager?.close()
        } else if (!backHandlers.isEmpty()) {
            backHandlers.pop().handleBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDrawerOpened() {
        mapFragment?.onDrawerOpened()
    }

    override fun onDrawerClosed() {
        mapFragment?.onDrawerClosed()
    }

    /**
     * Entering a bus hides the ad. Only onWalking can show it again.
     */
    override fun onBusPicked(bus: Bus) {
        titleText?.setText(R.string.on_bus_message)
        titleImage?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.estado_bus_reportando))

        reportManager?.setBus(bus)
        hideAds()
    }

    override fun onBusSelected(busToSelect: Bus) {
        // While a bus is on board a selection changes it. showBusSelectionDialog only opens when
        // none is, and the bus picked there is boarded.
        if (isBusBound && busService?.hasBus() == true) {
            busService?.changeBus(busToSelect)
        } else {
            onGetOnBus(busToSelect)
        }
    }

    /**
     * The bus is reset before it is passed to BusService in the "Bus" extra. The service is
     * started in the foreground so it outlives this screen's binding.
     */
    override fun onGetOnBus(bus: Bus) {
        bus.reset()
        val intent = Intent(this, BusService::class.java)
        intent.putExtra("Bus", bus)
        ContextCompat.startForegroundService(this, intent)
        mapUiHelper?.setBusMode()
    }

    /**
     * The buses kept here become the choices in showBusSelectionDialog.
     */
    override fun onBusStopSelected(busStop: Stop, buses: ArrayList<Bus>) {
        titleText?.setText(R.string.on_bus_stop_message)
        titleImage?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.estado_paradero))

        reportManager?.setBusStop(busStop)
        busesAtStop = buses
        hideAds()
    }

    override fun onMetroBoarded() {
        titleText?.setText(R.string.on_metro_message)
        titleImage?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_navbar_metro))
        hideAds()
    }

    override fun onMetroSelected() {
        mapUiHelper?.setMetroMode()
        startMetroTrip()
    }

    // Closing the bus picker leaves the user as they were.
    override fun onSelectionCleared() {}

    /**
     * Walking clears the report target and the stop's buses. This is the only state that may show
     * the ad again, through updateAdVisibility.
     */
    override fun onWalking() {
        titleText?.setText(R.string.on_foot_message)
        titleImage?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.estado_apie))

        reportManager?.clear()
        busesAtStop = ArrayList()
        updateAdVisibility()
    }

    override fun onTripReset() {
        refreshTransitState()
        updateMapControls()
    }

    /**
     * Each service is refreshed only if it is bound and has a trip, so both refresh when both are
     * active.
     */
    override fun onRefreshTripRequested() {
        if (isBusBound && busService?.hasBus() == true) {
            busService?.refreshTrip()
        }
        if (isMetroBound && metroService?.isRunning == true) {
            metroService?.refreshTrip()
        }
    }

    /**
     * Nothing happens for a null bus or a bus without a token. Otherwise the bus route becomes the
     * evaluation title with type TYPE_BUS.
     */
    override fun onTripEnded(bus: Bus?, mode: Int) {
        if (bus == null) {
            return
        }
        val token = bus.token
        if (token != null) {
            startTrip(bus.route, token, mode, "TYPE_BUS")
        }
    }

    /**
     * A null NetworkInfo is treated as offline. Any non-null value, whatever its state, shows the
     * online banner.
     */
    override fun onNetworkChanged(networkInfo: NetworkInfo?) {
        networkInfo?.let { showOnlineBanner() } ?: showOfflineBanner()
    }

    override fun onOpenMenuRequested() {
        super.openMenu()
    }

    override fun onOpenProfileRequested() {
        super.openProfile()
    }

    override fun onOpenSettingsRequested() {
        super.openSettings()
    }

    override fun onMapLoaded() {}

    /**
     * Sets isMetroTripActive so a later metroConnection callback does not enter metro mode a
     * second time.
     */
    fun startMetroTrip() {
        ContextCompat.startForegroundService(this, Intent(this, MetroService::class.java))
        mapFragment?.showMetroTrip(null, true)
        isMetroTripActive = true
        predictionPanel?.setVisibility(View.VISIBLE)
    }

    /**
     * The guard makes repeated calls harmless, for example from both the stopped stream and the
     * exit dialog. The flag is cleared before the service is stopped.
     */
    private fun endMetroTrip() {
        if (!isMetroTripActive) return
        isMetroTripActive = false
        metroService?.stopTrip(4)
        mapFragment?.onMetroStationsChanged()
        updateMapControls()
        mapUiHelper?.resetToGetOn()
        predictionPanel?.setVisibility(View.GONE)
        onWalking()
    }

    /**
     * A metro trip end has no route, so the title is empty and the type is TYPE_METRO.
     */
    override fun onTripEnded(mode: Int, notificationToken: String) {
        startTrip("", notificationToken, mode, "TYPE_METRO")
    }

    /**
     * Listens for the connectivity-change broadcast action with the receiver from NetworkMonitor.
     */
    private fun registerConnectivityReceiver() {
        val intentFilter = IntentFilter().apply { addAction("android.net.conn.CONNECTIVITY_CHANGE") }
        registerReceiver(connectivityReceiver, intentFilter)
    }

    private fun unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver)
    }

    /**
     * Shows a green banner, then after 2000 ms slides it up by its own height and fades it over
     * 300 ms before hiding it. For example, a 48 px banner ends at translationY -48.
     */
    private fun showOnlineBanner() {
        val banner = offlineBanner ?: return
        banner.visibility = View.VISIBLE
        banner.setBackgroundColor(ContextCompat.getColor(this, R.color.green_button))
        banner.setText(R.string.online_message)

        Handler().postDelayed({
            banner.animate()
                    .translationY(-banner.height.toFloat())
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            banner.visibility = View.GONE
                        }
                    })
        }, 2000)
    }

    /**
     * Slides the banner back to its resting place at full opacity over 300 ms. It is set VISIBLE
     * only when the animation ends, so a banner left GONE by showOnlineBanner shows only once this
     * animation completes.
     */
    private fun showOfflineBanner() {
        offlineBanner?.let { banner ->
            banner.setBackgroundColor(ContextCompat.getColor(this, R.color.reports_red))
            banner.setText(R.string.offline_message)
            banner.animate()
                    .translationY(0.0f)
                    .alpha(1.0f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            offlineBanner?.visibility = View.VISIBLE
                        }
                    })
        }
    }

    /**
     * Metadata 1 leaves a pending bus exit check and 2 leaves a pending map reload. Other values
     * and intents without the extra change nothing.
     */
    private fun handleIntentExtras(intent: Intent) {
        if (intent.extras != null && intent.hasExtra("Metadata")) {
            Log.d("EXTRA", "Main got extra")

            when (intent.getIntExtra("Metadata", 0)) {
                1 -> hasPendingBusCheck = true
                2 -> hasPendingMapReload = true
            }
        } else {
            Log.d("EXTRA", "Main has NO extra")
        }
    }

    // Modes 0-3 belong to bus trips and 4-5 to metro trips; once the instance state
    // is saved they go straight to the bound service, otherwise a dialog is shown.
    private fun startTrip(title: String?, token: String, mode: Int, type: String) {
        // For example, mode 2 with state saved and the bus service bound restarts through
        // BusService. Mode 4 with the metro service bound goes to MetroService. Mode 2 right after
        // onResume falls through to the dialog.
        if (isInstanceStateSaved &&
            isBusBound && (mode == 0 || mode == 2 || mode == 1 || mode == 3)) {
            busService?.startTrip(title, token, mode)
        } else if (isInstanceStateSaved &&
            isMetroBound && (mode == 4 || mode == 5)) {
            metroService?.notifyTripEnded(mode, token)
        } else {
            // The bundle keys match the preference keys onResume reads, so both paths hand the
            // dialog the same data.
            val bundle = Bundle().apply {
                putString("BUS_TO_EVALUATE_SERVICE_KEY", title)
                putString("BUS_TO_EVALUATE_TOKEN_KEY", token)
                putString("TYPE_KEY", type)
                putInt("MODE_KEY", mode)
            }

            EvaluationDialog().apply {
                arguments = bundle
            }.show(supportFragmentManager, "MainActivity")
        }
    }

    /**
     * A bus on board takes precedence. If neither trip is running, the buttons go back to the
     * get-on state.
     */
    private fun updateMapControls() {
        if (isBusBound && busService?.hasBus() == true) {
            mapUiHelper?.setBusMode()
        } else if (isMetroBound && metroService?.isRunning == true) {
            mapUiHelper?.setMetroMode()
        } else {
            mapUiHelper?.resetToGetOn()
        }
    }

    /**
     * While the bus service is bound, the metro map is not refreshed here even if a metro trip is
     * running.
     */
    private fun refreshTransitState() {
        if (isBusBound) {
            updateBusMap()
        } else if (isMetroBound) {
            updateMetroMap()
        }
    }

    /**
     * With a bus on board, the map selects it along with the service's stop info. Otherwise it
     * leaves selection mode.
     */
    private fun updateBusMap() {
        busService?.let { service ->
            if (service.hasBus()) {
                service.bus?.let { bus ->
                    mapFragment?.selectBus(bus, service.stopInfo, false)
                }
            } else {
                mapFragment?.onSelectionDone()
            }
        }
    }

    /**
     * A running trip is drawn without a trip object. Otherwise the metro stations are redrawn.
     */
    private fun updateMetroMap() {
        if (metroService?.isRunning == true) {
            mapFragment?.showMetroTrip(null, false)
        } else {
            mapFragment?.onMetroStationsChanged()
        }
    }

    /**
     * The ad view starts hidden and loads only when ads are enabled for the "Map" location.
     * Loading alone never shows it.
     */
    private fun setupAds() {
        adView = findViewById(R.id.adView)
        adView?.visibility = View.GONE

        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Timber.d("onAdFailedToLoad: " + adError.message)
            }

            override fun onAdClosed() {
                Timber.d("onAdClosed")
            }

            override fun onAdLeftApplication() {
                Timber.d("onAdLeftApplication")
            }

            override fun onAdLoaded() {
                Timber.d("onAdLoaded")
            }

            override fun onAdOpened() {
                Timber.d("onAdOpened")
            }

            override fun onAdClicked() {
                Timber.d("onAdClicked")
            }
        }

        if (AdUtils.isAdLocationEnabled("Map")) {
            val adRequest = AdUtils.buildAdRequest()
            adView?.loadAd(adRequest)
        }
    }

    /**
     * Called only from onWalking, so ads appear only while walking.
     */
    private fun updateAdVisibility() {
        if (AdUtils.shouldShowAd("Map")) {
            adView?.visibility = View.VISIBLE
        } else {
            adView?.visibility = View.GONE
        }
    }

    private fun hideAds() {
        adView?.visibility = View.GONE
    }

    /**
     * The progress bar is tinted green, and each batch of report events, with its status, is
     * passed on to the map.
     */
    private fun setupReporter() {
        val progressBar = findViewById<ProgressBar>(R.id.report_progress_bar)
        progressBar.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(this, R.color.green_button),
            PorterDuff.Mode.SRC_IN
        )

        reportManager = ReportManager(this, progressBar, object : ReportManager.EventsListener {
            override fun onEventsUpdated(reportEvents: ArrayList<Event>, status: String) {
                mapFragment?.onNewEvents(reportEvents, status)
            }
        })
    }

    /**
     * Pushed by AccountManager while this screen is registered as its score listener.
     */
    override fun onAccountUpdated(account: RankedUser) {
        userMapLevel?.setUserData(account)
    }

    override fun onRefreshRequested() {
        mapFragment?.refresh()
        mapUiHelper?.showButtons()
    }

    override fun onBackToMainActivityPressed() {
        showBusExitDialog()
    }

    /**
     * Opens only when the bus service is bound and no bus is on board. The dialog's pick then
     * comes back through onBusSelected.
     */
    fun showBusSelectionDialog() {
        if (isBusBound && busService?.hasBus() != true) {
            val dialog = BusSelectionDialog2()
            val bundle = Bundle()
            bundle.putParcelableArrayList("BusSelectionDialog.Bus", busesAtStop)
            dialog.arguments = bundle
            dialog.show(this.supportFragmentManager, "MainActivity")
        }
    }

    /**
     * Each dialog checks its own service, so a bus trip and a metro trip running together open two
     * dialogs. Cancelling either one changes nothing.
     */
    fun showBusExitDialog() {
        if (isBusBound && busService?.hasBus() == true) {
            AlertDialog.Builder(this).apply {
                setMessage(R.string.get_out_of_bus_dialog_message)
                setPositiveButton(R.string.accept) { _, _ ->
                    busService?.stopTrip()
                    mapUiHelper?.resetToGetOn()
                }
                setNegativeButton(R.string.dialog_cancel) { _, _ -> }
            }.create().show()
        }

        if (isMetroBound && metroService?.isRunning == true) {
            AlertDialog.Builder(this).apply {
                setMessage("¿Quiéres terminar tu viaje en metro?")
                setPositiveButton(R.string.accept) { _, _ ->
                    endMetroTrip()
                }
                setNegativeButton(R.string.dialog_cancel) { _, _ -> }
            }.create().show()
        }
    }

    /**
     * Handlers push themselves on the shared stack, and onBackPressed pops one per back press.
     */
    interface BackHandler {
        fun handleBack()
    }

    companion object {
        // Consulted by onBackPressed once the drawer and the report panel are closed.
        private val backHandlers = Stack<BackHandler>()
    }
}
