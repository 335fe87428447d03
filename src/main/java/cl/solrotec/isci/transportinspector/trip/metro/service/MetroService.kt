/*
 * Runs a foreground service that follows a metro trip: cell readings from CellMonitor go to
 * StationPredictor, and StationDistanceTracker turns each prediction into a count of stations
 * left. updateNotification posts that count to TripEventBus and shows it in the ongoing
 * notification. A destination arriving on TripEventBus starts the distance lookup, and a count of
 * 1 or 0 triggers the near-arrival alert or ends the trip. stopTrip tears everything down in order
 * and submits the recorded predictions with a fresh token. It then hands the end to a registered
 * TripEndListener or posts its own notification, and onCreate must run before tracking starts.
 */
package cl.solrotec.isci.transportinspector.trip.metro.service

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.telephony.TelephonyManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.api.trip.TripClient
import cl.solrotec.isci.transportinspector.splashScreen.SplashScreenActivity
import cl.solrotec.isci.transportinspector.display.PredictionHistory
import cl.solrotec.isci.transportinspector.cell.identity.CellMonitor
import cl.solrotec.isci.transportinspector.tracking.metro.prediction.StationPredictor
import cl.solrotec.isci.transportinspector.tracking.TripEventBus.DestinationData
import cl.solrotec.isci.transportinspector.tracking.TripEventBus.TimeData
import cl.solrotec.isci.transportinspector.tracking.TripEventBus
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.UUID

class MetroService : Service() {

    companion object {
        private const val STOP_SERVICE_ACTION = "STOP_SERVICE_ACTION"
        private const val METRO_NOTIFICATION_ID = 5548
        private const val METRO_ARRIVAL_ALERT_ID = 5549
        /**
         * Trip end reasons passed to stopTrip; they reach the listener or are saved as MODE_KEY,
         * and STOPPED_BY_USER also serves as the stop PendingIntent's request code.
         */
        private const val STOPPED_BY_USER = 4
        private const val TRIP_COMPLETED = 5
    }

    /**
     * When registered, receives the end reason and trip token in place of the service's own
     * end-of-trip notification.
     */
    interface TripEndListener {
        fun onTripEnded(mode: Int, token: String)
    }

    /**
     * Handed to bound clients; predictionStream is null until onCreate has built the predictor.
     */
    inner class LocalBinder : Binder() {

        val service: MetroService
            get() = this@MetroService

        val predictionStream: Observable<StationPredictor.Prediction>?
            get() = predictionService?.predictions()

        /**
         * Emits true once for each stopTrip call that gets past its running check.
         */
        val stoppedStream: Observable<Boolean> get() = getStoppedSubject()
    }

    private var predictionSubscription: Disposable? = null
    private var tripSubscription: Disposable? = null
    private var cellSubscription: Disposable? = null
    private var locationTracker: CellMonitor? = null
    private var predictionService: StationPredictor? = null
    private val binder = LocalBinder()
    private val stationTracker = StationDistanceTracker()
    private val stoppedSubject = PublishSubject.create<Boolean>()
    /**
     * Set by startTracking and cleared by stopTrip, whose early return on false keeps teardown and
     * trip submission to one per session.
     */
    private var running = false
    private var stationRepository: PredictionHistory? = null
    private var currentPrediction: StationPredictor.Prediction? = null
    private var currentTrip: DestinationData? = null
    private var remainingStations = 0
    /**
     * One-shot guards for the near-arrival alert and for trip completion; both are reset on each
     * startTracking.
     */
    private var nearDestinationNotified = false
    private var arrivedNotified = false
    private var tripEndListener: TripEndListener? = null

    val isRunning: Boolean
        get() = this.running

    fun setTripEndListener(listener: TripEndListener) {
        this.tripEndListener = listener
    }

    fun clearTripEndListener() {
        tripEndListener = null
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * Creates the cell monitor, prediction history and predictor once per service instance; the
     * predictor shares the history that stopTrip later submits and clears.
     */
    override fun onCreate() {
        super.onCreate()
        locationTracker = CellMonitor(this)
        stationRepository = PredictionHistory()
        predictionService = StationPredictor(stationRepository!!, getCarrierName())
    }

    /**
     * A STOP_SERVICE_ACTION intent comes from the notification's stop button, and any other start,
     * including a repeated one, restarts tracking. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (STOP_SERVICE_ACTION == intent.action)
            stopTrip(STOPPED_BY_USER)
        else {
            startTracking()
        }
        return Service.START_NOT_STICKY
    }

    private fun startTracking() {
        locationTracker?.start()
        // Disposing first keeps a repeated start from feeding the predictor through two cell
        // subscriptions.
        cellSubscription?.dispose()
        cellSubscription = locationTracker?.getCellStream()?.subscribeBy(onNext = {
            predictionService?.predict(it)

        })

        // Until a destination has been resolved the count is -1 and the token null, so the empty
        // notification is shown.
        predictionSubscription = predictionService?.predictions()?.subscribeBy(onNext = {
            currentPrediction = it
            val count = stationTracker.countStationsUntil(it)
            val token = stationTracker.getTargetStopName()
            updateNotification(it, count, token)

        })

        arrivedNotified = false
        nearDestinationNotified = arrivedNotified

        // Shows the empty notification right away so the service is in the foreground before any
        // prediction arrives.
        startForeground(METRO_NOTIFICATION_ID, buildEmptyNotification(null).build())
        running = true
        TranSappApplication.logDebug(AnalyticsEvents().debugMessage())

        // Trip destination selected listener
        tripSubscription = TripEventBus.getInstance().destinationStream().subscribe { destinationData ->
            currentTrip = destinationData
            remainingStations = -1
            val destination = destinationData.stop
            if (destination != null) {
                // The callback runs on the main thread after the destination's table is loaded,
                // and it recomputes the count with the latest prediction instead of waiting for
                // the next one.
                stationTracker.startTracking(destination, {
                    val current = currentPrediction
                    val token = stationTracker.getTargetStopName()
                    if (current != null) {
                        val remaining = stationTracker.countStationsUntil(current)
                        updateNotification(current, remaining, token)
                    } else {
                        updateNotification(null, -1, token)
                    }
                })
            } else {
                // With no stop the token is null, which makes updateNotification fall back to the
                // empty notification.
                updateNotification(currentPrediction, -1, null)
            }

        }
    }

    private fun getCarrierName(): String {
        val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = manager.simOperatorName
        // Capitalizes only the first letter, so "abc" becomes "Abc"; an empty operator name gives
        // "NoCarrier".
        return if (carrierName.isEmpty()) "NoCarrier" else carrierName.substring(0, 1).uppercase() + carrierName.substring(1)
    }

    private fun createSplashIntent(): Intent {
        val notificationIntent = Intent(this, SplashScreenActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return notificationIntent
    }

    /**
     * Builds the notification shown once a destination name is known. quantity drives both the
     * plural label and the count, and the count is replaced by "*" whenever no current station is
     * known.
     */
    private fun buildProgressNotification(prediction: StationPredictor.Prediction?, quantity: Int, tag: String?): NotificationCompat.Builder {
        val remoteViews = RemoteViews(packageName, R.layout.notification_metro_travel_full)

        remoteViews.setTextViewText(R.id.destination_name, tag)
        remoteViews.setTextViewText(R.id.station_plural, " ${resources.getQuantityString(R.plurals.stations, quantity)} hasta: ")

        if (prediction != null) {
            // Without station data there is no current station, so "*" replaces the count.
            if (prediction.stationData != null) {
                remoteViews.setTextViewText(R.id.current_station, prediction.stationData?.stationName)
                remoteViews.setTextViewText(R.id.stations_quantity, quantity.toString())
            } else {
                remoteViews.setTextViewText(R.id.current_station, "Buscando estación más cercana...")
                remoteViews.setTextViewText(R.id.stations_quantity, "*")
            }
        } else {
            remoteViews.setTextViewText(R.id.current_station, "Buscando estación más cercana...")
            remoteViews.setTextViewText(R.id.stations_quantity, "*")
        }

        val notificationIntent = createSplashIntent()
        val stopIntent = createStopIntent()
        // Intent equality ignores extras, so the distinct request codes 4 and 5 keep this
        // PendingIntent from replacing the content one under FLAG_UPDATE_CURRENT.
        val chooseDestinationIntent = createSplashIntent()
        chooseDestinationIntent.putExtra("Metadata", 2)
        val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.tripChannelId)

        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        notificationBuilder.setContent(remoteViews)
        // A single zero entry is a pattern with no vibration pulse, so the frequent rebuilds do
        // not vibrate.
        notificationBuilder.setVibrate(longArrayOf(0))

        notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
        notificationBuilder.addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopIntent)
        notificationBuilder.addAction(R.drawable.ic_arrow_forward_white_24px, "Cambiar destino", PendingIntent.getActivity(this, 4, chooseDestinationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        notificationBuilder.setOngoing(true)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        return notificationBuilder
    }

    private fun createStopIntent(): PendingIntent {
        val stopIntent = Intent(this, MetroService::class.java)
        stopIntent.action = STOP_SERVICE_ACTION
        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent with a new one on each
        // notification build.
        return PendingIntent.getService(this, STOPPED_BY_USER, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Used while no destination name is known; it shows the predicted station name or the
     * searching text, and its request codes 1 and 0 stay apart from the progress notification's.
     */
    private fun buildEmptyNotification(prediction: StationPredictor.Prediction?): NotificationCompat.Builder {
        val remoteViews = RemoteViews(packageName, R.layout.notification_metro_travel_empty)

        val data = prediction?.stationData?.stationName ?: "Buscando estación más cercana..."

        remoteViews.setTextViewText(R.id.plate, data)

        val notificationIntent = createSplashIntent()
        val stopIntent = createStopIntent()
        val chooseDestinationIntent = createSplashIntent()
        chooseDestinationIntent.putExtra("Metadata", 2)
        val notificationBuilder = NotificationCompat.Builder(this, TranSappApplication.tripChannelId)

        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        notificationBuilder.setContent(remoteViews)

        notificationBuilder.setSmallIcon(R.drawable.iso_blanco)
        notificationBuilder.addAction(R.drawable.ic_clear_black_24dp, "Terminar viaje", stopIntent)
        notificationBuilder.addAction(R.drawable.ic_arrow_forward_white_24px, "Definir destino", PendingIntent.getActivity(this, 1, chooseDestinationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        notificationBuilder.setOngoing(true)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        return notificationBuilder

    }

    /**
     * count is the number of stations left, or -1 when unknown; token is the destination name, and
     * a non-null token picks the progress layout over the empty one.
     */
    private fun updateNotification(prediction: StationPredictor.Prediction?, count: Int, token: String?) {

        // The posted time is twice the station count, so 3 stations give 6.0 min and an unknown
        // count of -1 gives -2.0.
        TripEventBus.getInstance().postTime(
            TimeData(count, (if (count == 1) count * 2 else count * 2).toFloat(), "min", R.plurals.stations))

        if (token != null) startForeground(METRO_NOTIFICATION_ID, buildProgressNotification(prediction, count, token).build())
        else startForeground(METRO_NOTIFICATION_ID, buildEmptyNotification(prediction).build())

        // The one-station alert goes out under its own ID, so it shows beside the ongoing
        // notification, and it fires only once per session.
        if (count == 1 && !nearDestinationNotified) {
            val nextStationBuilder = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
            nextStationBuilder.setSmallIcon(R.drawable.iso_blanco)
            nextStationBuilder.setContentTitle("Llegando a destino")
            nextStationBuilder.setContentText("Queda una estación para llegar a tu destino")
            nextStationBuilder.setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
            nextStationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(METRO_ARRIVAL_ALERT_ID, nextStationBuilder.build())
            nearDestinationNotified = true
        }

        // Reaching 0 ends the trip as completed; the running check inside stopTrip also blocks a
        // second end if another 0 arrives.
        if (count == 0 && !arrivedNotified) {
            stopTrip(TRIP_COMPLETED)
            arrivedNotified = true
        }
    }

    fun getStoppedSubject() = stoppedSubject

    fun getCurrentTrip(): DestinationData? {
        return currentTrip
    }

    /**
     * Clears the destination in the tracker, so counts stay -1 until a new destination is
     * resolved.
     */
    fun refreshTrip() {
        stationTracker.reset()
    }

    /**
     * Disposes the streams first so no prediction can update the notification mid-teardown. A
     * fresh random token goes both to the submitted trip and to the listener or saved preferences,
     * so both carry the same value; the stop code is empty when no destination was chosen.
     */
    fun stopTrip(reason: Int) {
        if (!running) return
        tripSubscription?.dispose()
        cellSubscription?.dispose()
        predictionSubscription?.dispose()
        locationTracker?.stop()
        running = false
        currentPrediction = null
        val token = UUID.randomUUID().toString()
        val tripClient = TripClient()
        tripClient.submitTrip(stationRepository?.getEntries(), getCarrierName(), currentTrip?.stop?.code ?: "", token)
        // The history is cleared after submission so the next trip starts with no entries.
        stationRepository?.clear()
        // Removes the ongoing trip notification along with the foreground state.
        stopForeground(true)
        refreshTrip()
        // Si hay un listener registrado, se le pasa el evento final
        if (tripEndListener != null) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(METRO_ARRIVAL_ALERT_ID)
            tripEndListener?.onTripEnded(reason, token)
        }
        // Si no, se muestra una notificación de que terminó el viaje
        else {
            notifyTripEnded(reason, token)
        }
        // Resetting the predictor readies it for a new session, and stoppedSubject then tells
        // bound clients the trip is over.
        predictionService?.reset()
        stoppedSubject.onNext(true)
    }

    /**
     * Posts the end-of-trip notification and saves the reason, the "TYPE_METRO" type and the trip
     * token in default preferences; apply writes them asynchronously.
     */
    @SuppressLint("ApplySharedPref")
    fun notifyTripEnded(reason: Int, token: String) {
        val arrivalBuilder = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
        arrivalBuilder.setSmallIcon(R.drawable.iso_blanco)
        arrivalBuilder.setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))

        // Any reason other than STOPPED_BY_USER, such as TRIP_COMPLETED, gets the arrival title.
        if (reason != STOPPED_BY_USER) {
            arrivalBuilder.setContentTitle("Has llegado a tu destino")
            arrivalBuilder.setContentText("¿Cómo estuvo tu viaje en metro?")
        } else {
            arrivalBuilder.setContentTitle("Terminaste tu viaje")
            arrivalBuilder.setContentText("¿Cómo estuvo tu viaje en metro?")
        }

        val arrivalIntent = Intent(this, SplashScreenActivity::class.java)
        arrivalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 2 keeps this PendingIntent apart from the others that target the same
        // activity.
        arrivalBuilder.setContentIntent(PendingIntent.getActivity(this, 2, arrivalIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        val editor = TranSappApplication.loadDefaultPreferences().edit()
        editor.putInt("MODE_KEY", reason)
        editor.putString("TYPE_KEY", "TYPE_METRO")
        editor.putString("BUS_TO_EVALUATE_TOKEN_KEY", token)
        editor.apply()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(METRO_ARRIVAL_ALERT_ID, arrivalBuilder.build())
    }
}
