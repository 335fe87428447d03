/*
 * Runs one bus trip at a time as a foreground service. A start intent that carries a bus begins
 * the trip, and the remote starter's success creates location updates, activity detection, a
 * location sender and, when a direction is known, server status checking. Each location fix goes
 * to the sender and to a progress tracker. The tracker's onProgress callbacks redraw the ongoing
 * notification, raise near-arrival alerts and end the trip at the destination. The destination
 * comes from an event-bus subscription, which also replays the last fix. stopTrip tears everything
 * down in a fixed order, reports the end, and then either informs a bound listener or posts a
 * validation notification.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.api.trip.TripService
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.model.Bus as BusPrediction
import cl.solrotec.isci.transportinspector.splashScreen.SplashScreenActivity
import cl.solrotec.isci.transportinspector.tracking.TripTracker
import cl.solrotec.isci.transportinspector.tracking.TripEventBus
import cl.solrotec.isci.transportinspector.tracking.TripEventBus.DestinationData
import cl.solrotec.isci.transportinspector.tracking.TripEventBus.TimeData
import cl.solrotec.isci.transportinspector.trip.bus.service.remote.TripEndReporter
import cl.solrotec.isci.transportinspector.trip.bus.service.remote.TripStarter
import cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers.ActivityListener
import cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers.LocationCallback
import cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers.LocationUpdater

import com.google.android.gms.location.DetectedActivity
import io.reactivex.disposables.Disposable

/**
 * Implements four callback interfaces, so location fixes, sender results, detected activities and
 * route progress all arrive on this one instance; its nullable fields mark how far the current
 * trip has got.
 */
class BusService : Service(), LocationCallback, StateLocationSender.LocationsListener,
    ActivityListener.ActivityCallback, TripTracker.ProgressListener {

    /**
     * The same binder is returned from every bind; clients cast it to LocalBinder to reach this
     * instance directly.
     */
    private val binder: IBinder = LocalBinder()

    /**
     * Receives every location fix; it is started with this service as its progress listener only
     * once a destination stop arrives.
     */
    private val locationTracker: TripTracker = TripTracker()

    /**
     * Non-null from startTrip until stopTrip or onDestroy; the starter callback compares it by
     * identity to drop a stale success.
     */
    var bus: BusPrediction? = null
        private set

    private var serviceHandler: LocationUpdater? = null

    private var handlerBridge: ActivityListener? = null

    /**
     * Last activity reported by ActivityListener; only IN_VEHICLE marks outgoing locations as
     * in-bus.
     */
    private var detectedActivity: DetectedActivity? = null

    /**
     * Set only after the starter succeeds and cleared in stopTrip, so it also serves as the "trip
     * fully running" check in stopIfTracking.
     */
    private var tripTracker: StateLocationSender? = null

    /**
     * Built by startServerSentTracking; while it is null, onLocationsSent ignores sender results.
     */
    private var serverSentTracker: BusStatusChecker? = null

    /**
     * Bound screen to inform; when it is null, the end of the trip is shown as a notification
     * instead.
     */
    private var listener: TripListener? = null

    private var subscription: Disposable? = null

    /**
     * Latest destination from the event bus; its stop code is reported as the arrival stop when
     * the trip ends.
     */
    var stopInfo: DestinationData? = null
        private set

    /**
     * Kept so that a destination chosen between fixes can be evaluated at once instead of waiting
     * for the next fix.
     */
    private var lastLocation: Location? = null

    inner class LocalBinder : Binder() {
        val service: BusService get() = this@BusService
    }

    /**
     * Does nothing while the starter has not succeeded, because tripTracker is set only then, so a
     * trip still waiting on the server keeps running.
     */
    fun stopIfTracking() {
        if (tripTracker == null) return
        this.stopTrip(0)
    }

    /**
     * Once cleared, stopTrip falls back to posting the validation notification.
     */
    fun clearListener() {
        listener = null
    }

    override fun onBind(intent: Intent): IBinder = binder


    /**
     * Clearing bus makes hasBus return false from this point on.
     */
    override fun onDestroy() {
        this.bus = null
        super.onDestroy()
    }


    override fun onLocationChanged(location: Location) {
        // The flag is true only when the last detected activity was IN_VEHICLE, and false before
        // any detection arrives.
        val isTrackingInbound = detectedActivity != null && detectedActivity?.type ==
            DetectedActivity.IN_VEHICLE
        // Enviar ubicacion a los servidores.
        if (tripTracker != null) {
            // The sender exists only after the starter succeeded, so earlier fixes are not sent.
            tripTracker?.addLocation(BusLocation(location, isTrackingInbound))
        }
        // The progress tracker and lastLocation are updated on every fix, whether or not a sender
        // exists.
        locationTracker.onLocationUpdate(location)
        lastLocation = location
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, so an
     * interrupted trip is not resumed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (STOP_SERVICE_ACTION == intent.action) {
            stopTrip(0)
        } else {
            if (intent.hasExtra("Bus")) {
                // The extra is cast without a type check, so a parcelable of another type throws
                // ClassCastException.
                startTrip(intent.getParcelableExtra<Parcelable>("Bus") as BusPrediction)
            }
        }
        return Service.START_NOT_STICKY
    }




    /**
     * Retorna falso si la instancia del bus es nula, de otra manera retorna verdadero
     *
     * @return True si el bus no es nulo, *falso* de otra manera.
     */
    fun hasBus():Boolean {
        return bus!=null

    }



    /**
     * FLAG_ACTIVITY_NEW_TASK is required because a service context has no activity task to start
     * into.
     */
    private fun createSplashIntent(): Intent {
        val intent = Intent(this@BusService, SplashScreenActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /**
     * Notification used while no destination is set: it shows route and plate, with actions to end
     * the trip and to pick a destination.
     */
    private fun createTripNotification(b: BusPrediction): NotificationCompat.Builder {
        val notificationView = RemoteViews(
            packageName,
            R.layout.notification_travel_empty)
        notificationView.setTextViewText(R.id.service, b.route)
        // A label equal to "DUMMYLPT" is shown as "Sin patente"; any other label such as ABCD12 is
        // shown as " - ABCD12".
        notificationView.setTextViewText(
            R.id.plate,
            (" - " + if ("DUMMYLPT" == b.label) "Sin patente" else b.label))
        val intent = createSplashIntent()
        val stopService = createStopPendingIntent()
        val changeDestination = createSplashIntent()
        // The Metadata=2 extra is what distinguishes the destination action's splash intent from
        // the plain open intent built above.
        changeDestination.putExtra("Metadata", 2)
        val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.tripChannelId)
        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        notificationBuilder.setContent(notificationView)
        notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
        notificationBuilder.addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopService)
        // Activity PendingIntents match on component and request code, not on extras, so distinct
        // request codes keep this one from overwriting the content intent under
        // FLAG_UPDATE_CURRENT.
        notificationBuilder.addAction(
            R.drawable.ic_arrow_forward_white_24px,
            "Definir destino",
            PendingIntent.getActivity(
                this,
                PENDING_INTENT_CHANGE_DESTINATION,
                changeDestination,
                PendingIntent.FLAG_UPDATE_CURRENT))
        notificationBuilder.setOngoing(true)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(
            this,
            PENDING_INTENT_OPEN_MAIN_ACTIVITY,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT))
        return notificationBuilder
    }

    /**
     * Per-trip alert flags and the stop index are reset first so that state from a previous trip
     * does not carry over; the passenger count is incremented on the passed bus object.
     */
    private fun startTrip(b: BusPrediction) {
        arrivalNotified = false
        stopNearNotified = false
        distanceNotified = false
        bus = b
        b.passengers += 1
        currentStopIndex = -1
        TranSappApplication.logDebug(AnalyticsEvents().tripStartedEvent())

        //Iniciar en primer plano
        startForeground(
            NOTIFICATION_ID.toInt(),
            createTripNotification(b).build())
        // The screen is told to reset only after the service is already in the foreground.
        if (listener != null) {
            listener!!.onTripReset()
        }
        // All trip machinery is created only on the starter's success, so until then no locations
        // are sent and stopIfTracking ignores the trip.
        val calls = TripStarter(object : TripStarter.TripStarterCallback {
            override fun onSuccess() {
                // Identity check: if the trip was stopped (bus is null) or replaced by another
                // startTrip before the reply arrived, the late success is dropped.
                if (this@BusService.bus !== b) return
                serviceHandler = LocationUpdater(this@BusService)
                serviceHandler!!.start()
                handlerBridge = ActivityListener(this@BusService, this@BusService)
                tripTracker = StateLocationSender(b, this@BusService)
                tripTracker!!.start()
                // Server status checking needs a known direction; otherwise it starts later
                // through changeBus.
                if (!b.direction.isNullOrEmpty()) {
                    startServerSentTracking(b)
                }
            }

            // On failure no location machinery is created, and the trip stays in the foreground
            // until stopTrip.
            override fun onFailure() {

            }
        }, bus)

        calls.start()

        // A destination with a stop restarts the progress tracker and replays the last fix. A
        // destination without a stop resets currentStopIndex so that the next progress call
        // redraws the notification.
        subscription = TripEventBus.getInstance().destinationStream().subscribe { destinationData: DestinationData ->
            stopInfo = destinationData
            if (destinationData.stop != null) {
                locationTracker.start(destinationData.stop, destinationData.route, this@BusService)
                lastLocation?.let { locationTracker.onLocationUpdate(it) }
            } else {
                currentStopIndex = -1
            }
        }
    }

    /**
     * Only the direction is taken from the argument. Server tracking restarts only if the current
     * bus has a non-empty token; with no current bus, the token reads as null and nothing starts.
     */
    fun changeBus(bus: BusPrediction) {
        this.bus?.direction = bus.direction
        if (!this.bus?.token.isNullOrEmpty()) {
            this.bus?.let { startServerSentTracking(it) }
        }
    }

    /**
     * Used when no screen is bound; extra is passed on as the validation notification's mode.
     */
    private fun notifyTripEnd(bus: BusPrediction?, extra: Int) {
        if (bus == null) return
        showValidationNotification(bus.route, bus.token, extra)
    }

    /**
     * Notification used once a destination is set: it shows the stop code, the stop name and the
     * remaining stop count with its plural word. The count is the progress index, so an index of 3
     * renders "3" and the plural form for 3.
     */
    private fun createStopNotification(stop: Stop, count: Int): NotificationCompat.Builder {
        val notificationView = RemoteViews(
            packageName,
            R.layout.notification_travel_full)
        notificationView.setTextViewText(R.id.stop_code, stop.code)
        notificationView.setTextViewText(
            R.id.stations_quantity,
            count.toString())
        notificationView.setTextViewText(R.id.stop_name, stop.name)
        notificationView.setTextViewText(
            R.id.station_plural,
            " ${resources.getQuantityString(R.plurals.stops, count)} hasta: ")
        val intent = createSplashIntent()
        val stopService = createStopPendingIntent()
        val changeDestination = createSplashIntent()
        changeDestination.putExtra("Metadata", 2)
        val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.tripChannelId)
        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        notificationBuilder.setContent(notificationView)
        notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
        notificationBuilder.addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopService)
        // Request codes 4 and 5 differ from the 1 and 0 of the trip notification, so the two
        // notifications' activity intents do not replace each other.
        notificationBuilder.addAction(
            R.drawable.ic_arrow_forward_white_24px,
            "Cambiar destino",
            PendingIntent.getActivity(
                this,
                PENDING_INTENT_CHANGE_DESTINATION_FULL,
                changeDestination,
                PendingIntent.FLAG_UPDATE_CURRENT))
        notificationBuilder.setOngoing(true)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(
            this,
            PENDING_INTENT_OPEN_MAIN_ACTIVITY_FULL,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT))
        return notificationBuilder
    }

    /**
     * -1 means no stop count shown yet; onProgress compares the index against it and redraws only
     * when the index changes.
     */
    private var currentStopIndex = -1

    /**
     * Redraws the destination-free notification and resets the progress tracker; currentStopIndex
     * is left unchanged.
     */
    fun refreshTrip() {

        bus?.let {
            startForeground(
                NOTIFICATION_ID.toInt(),
                createTripNotification(it).build()
            )
        }
        locationTracker.reset()
    }

    /**
     * Replaces any previous checker and sends the bus's token and direction to the server; the
     * response goes to BusPredictionCallback.
     */
    fun startServerSentTracking(serverSentBus: BusPrediction) {
        this.serverSentTracker = BusStatusChecker(serverSentBus)

        TripService().setDirection(serverSentBus.token, serverSentBus.direction, BusPredictionCallback())

    }

    companion object {
        private const val STOP_SERVICE_ACTION = "STOP_SERVICE_ACTION"
        /**
         * Every startForeground call uses this ID, so each redraw replaces the same ongoing
         * notification.
         */
        private const val NOTIFICATION_ID: Long = 5547
        /**
         * Shared by the distance, one-stop and validation alerts, so each replaces the previous
         * one; stopTrip cancels it when a screen is bound.
         */
        private const val ARRIVAL_NOTIFICATION_ID: Long = 5548
        private const val PENDING_INTENT_OPEN_MAIN_ACTIVITY = 0
        private const val PENDING_INTENT_CHANGE_DESTINATION = 1
        private const val PENDING_INTENT_TO_VALIDATE_TRIP = 2
        private const val PENDING_INTENT_OPEN_MAIN_ACTIVITY_FULL = 5
        private const val PENDING_INTENT_CHANGE_DESTINATION_FULL = 4
    }

    /**
     * The literal request code 4 equals CHANGE_DESTINATION_FULL, but that one is an activity
     * PendingIntent, and different kinds do not collide. FLAG_CANCEL_CURRENT replaces any earlier
     * stop intent.
     */
    private fun createStopPendingIntent(): PendingIntent {
        val stopService = Intent(this@BusService, BusService::class.java)
        stopService.action = STOP_SERVICE_ACTION
        return PendingIntent.getService(
            this, 4, stopService, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    fun stopTrip(extra: Int = 0) {
        // Only stopNearNotified is reset here; the arrival and distance flags are reset in
        // startTrip.
        stopNearNotified = false
        if (tripTracker != null) {
            tripTracker!!.stop()
        }
        val tripReporter = TripEndReporter()
        // Empty when no destination stop was chosen.
        val arrivalStop : String = stopInfo?.stop?.code ?: ""

        // The report comes before bus and stopInfo are cleared below; when no trip exists, the
        // reporter receives a null bus.
        tripReporter.report(bus, extra, arrivalStop)

        if (serviceHandler != null) {
            serviceHandler!!.stop()
        }
        handlerBridge?.stop()

        tripTracker = null
        serverSentTracker = null
        stopInfo = null
        // Passing true also removes the ongoing trip notification.
        stopForeground(true)
        // Captured before clearing so that the listener or the notification still receives the
        // finished bus.
        val finishedBus = bus
        bus = null
        if (listener != null) {
            // A bound screen handles the end itself, so any pending arrival alert is removed.
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.cancel(ARRIVAL_NOTIFICATION_ID.toInt())
            listener?.onTripReset()
            listener?.onTripEnded(finishedBus, extra)
        } else {
            notifyTripEnd(finishedBus, extra)
        }
        // stopSelf only requests the stop; the cleanup after it still runs in this call.
        stopSelf()
        if (subscription != null) {
            subscription!!.dispose()
        }
        subscription = null
        locationTracker.reset()
    }

    fun setListener(listener: TripListener) {
        this.listener = listener
    }

    /**
     * Results are ignored until server tracking starts. checkStatus returns the pair (end trip,
     * code); for example (true, 2) ends the trip with extra 2, which shows the "Hemos finalizado"
     * text when no screen is bound.
     */
    override fun onLocationsSent(status: Int, buses: List<BusLocation>) {
        if (serverSentTracker == null) {
            return
        }
        val cardinalAndPurge: Pair<Boolean, Int> = serverSentTracker!!.checkStatus(status, buses)
        if (cardinalAndPurge.first) {
            Log.d("OnBusService", "shouldPurge")
            stopTrip(cardinalAndPurge.second)
        }
    }

    override fun onActivityDetected(detectedActivity: DetectedActivity) {
        this.detectedActivity = detectedActivity
    }

    /**
     * onTripReset is called on every start and just before onTripEnded when a trip stops.
     */
    interface TripListener {
        fun onTripEnded(bus: BusPrediction?, extra: Int)
        fun onTripReset()
    }

    /** Called by the screen when it can no longer show the evaluation dialog itself. */
    fun startTrip(title: String?, token: String, mode: Int) = showValidationNotification(title, token, mode)

    /**
     * Posts the end-of-trip alert and stores service name, type, mode and token in the default
     * preferences under fixed keys. Modes 1 and 2 share a text, 0 gets the "Terminaste" text, and
     * any other value (3 on arrival) shows destination reached.
     */
    @SuppressLint("ApplySharedPref")
    fun showValidationNotification(serviceName: String?, label: String?, mode: Int) {
        val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
        notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
        notificationBuilder.setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
        when (mode) {
            1 -> {
                notificationBuilder.setContentTitle("Hemos finalizado tu viaje")
                notificationBuilder.setContentText("Debes estar cerca del bus")
            }
            2 -> {
                notificationBuilder.setContentTitle("Hemos finalizado tu viaje")
                notificationBuilder.setContentText("Debes estar cerca del bus")
            }
            0 -> {
                notificationBuilder.setContentTitle("Terminaste tu viaje")
                notificationBuilder.setContentText("¿Cómo estuvo tu viaje en el servicio $serviceName?")
            }
            else -> {

                notificationBuilder.setContentTitle("Has llegado a tu destino")
                notificationBuilder.setContentText("¿Cómo estuvo tu viaje en el servicio $serviceName?")
            }
        }
        val openApp = Intent(this, SplashScreenActivity::class.java)
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationBuilder.setContentIntent(
            PendingIntent.getActivity(
                this,
                PENDING_INTENT_TO_VALIDATE_TRIP,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT))
        // The save uses apply, so the write completes asynchronously after this method returns.
        TranSappApplication.loadDefaultPreferences().edit()
            .putString("BUS_TO_EVALUATE_SERVICE_KEY", serviceName)
            .putString("TYPE_KEY", "TYPE_BUS")
            .putInt("MODE_KEY", mode)
            .putString("BUS_TO_EVALUATE_TOKEN_KEY", label)
            .apply()
        Log.d("OnBusService", "Saving validation data")
        // Uses the arrival alerts' ID, so this replaces a pending distance or one-stop alert.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(ARRIVAL_NOTIFICATION_ID.toInt(), notificationBuilder.build())
    }

    private var stopNearNotified: Boolean = false
    private var arrivalNotified: Boolean = false
    private var distanceNotified: Boolean = false


    /**
     * Time data is posted on every call, and the distance alert is checked before the index check
     * below, so it can fire between stop changes.
     */
    override fun onProgress(index: Int, to: Stop, metersTotal: Float) { // Notificar si queda poca distancia o un paradero para llegar a su destino.
        TripEventBus.getInstance().postTime(
            TimeData(index, metersTotal, "mts", R.plurals.stops)
        )
        val preferences = TranSappApplication.loadDefaultPreferences()
        val distancePreference = preferences.getBoolean(
            getString(R.string.travel_preference_distance), true
        )
        val stopsPreference = preferences.getBoolean(
            getString(R.string.travel_preference_stops), true
        )
        val offset = 300.0f // metros de offset para recibir la notificación.
        // Fires at most once per trip, because distanceNotified is reset only in startTrip; for
        // example 350 m triggers nothing and a later 290 m triggers the alert.
        if (metersTotal < offset && !distanceNotified && distancePreference) {
            distanceNotified = true
            val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
            notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
            notificationBuilder.setContentTitle("Llegando a destino")
            notificationBuilder.setContentText("Quedan $offset mts para llegar a tu destino")
            notificationBuilder.setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            val manager = NotificationManagerCompat.from(this)
            manager.notify(ARRIVAL_NOTIFICATION_ID.toInt(), notificationBuilder.build())
        }
        // An unchanged index skips rebuilding the foreground notification on every fix.
        if (currentStopIndex == index) return
        currentStopIndex = index
        startForeground(
            NOTIFICATION_ID.toInt(),
            createStopNotification(to, index).build())
        // The one-stop alert fires once, respecting the user's stops preference (on by default).
        if (index == 1 && !stopNearNotified && stopsPreference) {
            val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
            notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
            notificationBuilder.setContentTitle("Llegando a destino")
            notificationBuilder.setContentText("Queda un paradero para llegar a tu destino")
            notificationBuilder.setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            val manager = NotificationManagerCompat.from(this)
            manager.notify(ARRIVAL_NOTIFICATION_ID.toInt(), notificationBuilder.build())
            stopNearNotified = true
        }
        // Index 0 ends the trip with code 3, which the validation notification shows as arrival.
        // The flag is set after stopTrip and stays true until the next startTrip.
        if (index == 0 && !arrivalNotified) {
            stopTrip(3)
            arrivalNotified = true
        }


    }


}
