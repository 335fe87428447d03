/*
 * Keeps a foreground notification up to date while the user waits for a bus at a stop. A start
 * intent carrying a "STOP" extra and an optional "SERVICES" list hands both to the ArrivalManager
 * singleton, starts it and subscribes to its events. Searching and update events redraw
 * notification 5517, updates flagged for boarding also raise a separate alert 5518, and stop
 * events tear both down. The notification buttons send intents back to this service, which
 * forwards them to a bound listener if one is registered or otherwise opens the splash screen.
 * Clients bind, get the instance through ArrivalBinder, then call setListener and later
 * clearListener.
 */
package cl.solrotec.isci.transportinspector.arrival

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.IBinder
import android.os.Parcelable
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.arrival.ArrivalManager.ArrivalEventData
import cl.solrotec.isci.transportinspector.arrival.ArrivalManager.ArrivalEventSearching
import cl.solrotec.isci.transportinspector.arrival.ArrivalManager.ArrivalEventStop
import cl.solrotec.isci.transportinspector.arrival.ArrivalManager.ArrivalEventUpdate
import cl.solrotec.isci.transportinspector.model.ServiceInfo
import cl.solrotec.isci.transportinspector.database.room.model.Stop
import cl.solrotec.isci.transportinspector.server.model.ArrivalData
import cl.solrotec.isci.transportinspector.splashScreen.SplashScreenActivity
import cl.solrotec.isci.transportinspector.utils.TimeUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ArrivalService : Service() {

    /**
     * Subscription to ArrivalManager events. It is disposed before a new arrival starts and when
     * notifications stop, so at most one subscription updates the notifications.
     */
    private var disposable: Disposable? = null
    /**
     * Null unless a bound client registered one. onStartCommand uses it to choose between
     * forwarding a button press and launching the splash screen.
     */
    private var listener: ArrivalListener? = null
    private val binder: ArrivalBinder = ArrivalBinder()

    /**
     * Returns a new builder on every read. It is used only for the boarding alert 5518. The
     * vibration pattern waits 200 ms and then buzzes 500 ms, three times over.
     */
    private val arrivalNotification: NotificationCompat.Builder
        get() = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId).apply {
            color = ContextCompat.getColor(applicationContext, R.color.green_button)
            setContentTitle(getString(R.string.bus_arrival))
            setContentText(getString(R.string.arrival_more_details))
            setSmallIcon(R.drawable.iso_blanco)
            priority = NotificationCompat.PRIORITY_HIGH
            setVibrate(longArrayOf(200, 500, 200, 500, 200, 500))
            addAction(R.drawable.ic_get_off, getString(R.string.get_on_problems), errorBoardingIntent())
            addAction(R.drawable.ic_iconos_graficos_bus_subir, getString(R.string.arrival_get_on), onIntent())
            setContentIntent(PendingIntent.getActivity(this@ArrivalService, 0,
                    splashScreenIntent(), PendingIntent.FLAG_UPDATE_CURRENT))
        }

    /**
     * Content for notification 5517 once arrival data exists: the custom view from
     * buildArrivalDataView plus cancel and get-on buttons, with taps opening the splash screen.
     */
    private fun buildArrivalDataNotification(stop: Stop, data: ArrivalData): NotificationCompat.Builder {
        val view = buildArrivalDataView(stop, data, R.layout.notification_arrival_data)
        val build = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
        build.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        build.color = ContextCompat.getColor(applicationContext, R.color.green_button)
        build.setCustomContentView(view)
        build.setSmallIcon(R.drawable.iso_blanco)
        build.addAction(R.drawable.ic_solicitar_off, getString(R.string.cancel_service_wait), stopServiceIntent())
        build.addAction(R.drawable.ic_iconos_graficos_bus_subir, getString(R.string.get_on), onIntent())
        build.setAutoCancel(true)
        build.setContentIntent(PendingIntent.getActivity(this@ArrivalService, 0,
                splashScreenIntent(), PendingIntent.FLAG_UPDATE_CURRENT))
        return build
    }

    private fun buildArrivalDataView(stop: Stop, data: ArrivalData, resource: Int): RemoteViews {
        val view = RemoteViews(packageName, resource)
        // Matches on both name and code. When nothing matches, the last known service supplies the
        // color, so this relies on services() holding at least one entry, since last() throws on
        // an empty list.
        var service = ArrivalManager.getInstance().services().firstOrNull { it.name == data.serviceName && it.code == data.serviceCode }
        if (service == null) service = ArrivalManager.getInstance().services().last()

        // Color.parseColor throws on a color string it cannot parse, so service.color must be a
        // valid color string.
        view.setInt(R.id.service_image, "setColorFilter", Color.parseColor(service.color))
        view.setTextViewText(R.id.stop_code_text, stop.code)
        // arrivalSeconds is narrowed to Int before formatting.
        view.setTextViewText(R.id.data_top_text, TimeUtils.TimeFormatter.format(this, data.arrivalSeconds.toInt()))
        // The service_plate string is formatted with two arguments, service name and then
        // destination.
        view.setTextViewText(R.id.data_bottom_text, String.format(getString(R.string.service_plate),
                data.serviceName, data.destination))
        view.setTextColor(R.id.data_bottom_text, Color.parseColor(service.color))
        view.setTextColor(R.id.data_top_text, resources.getColor(R.color.grises_generales_mid_gray_2))

        return view
    }

    /**
     * Uses the same layout as the data view but with placeholder texts and no service color. It
     * keeps the same buttons so the user can cancel or board while nothing has been found yet.
     */
    private fun buildSearchingNotification(stop: Stop): NotificationCompat.Builder {
        val view = RemoteViews(packageName, R.layout.notification_arrival_data)
        view.setTextViewText(R.id.stop_code_text, stop.code)
        view.setTextViewText(R.id.data_top_text, getString(R.string.searching_message))
        view.setTextViewText(R.id.data_bottom_text, getString(R.string.searching))

        view.setTextColor(R.id.data_bottom_text, resources.getColor(R.color.grises_generales_mid_gray_2))

        val build = NotificationCompat.Builder(this, TranSappApplication.arrivalChannelId)
        build.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        build.color = ContextCompat.getColor(applicationContext, R.color.green_button)

        build.setCustomContentView(view)
        build.setSmallIcon(R.drawable.iso_blanco)
        build.addAction(R.drawable.ic_solicitar_off, getString(R.string.cancel_service_wait), stopServiceIntent())
        build.addAction(R.drawable.ic_iconos_graficos_bus_subir, getString(R.string.get_on), onIntent())
        build.setAutoCancel(true)
        build.setContentIntent(PendingIntent.getActivity(this@ArrivalService, 0,
                splashScreenIntent(), PendingIntent.FLAG_UPDATE_CURRENT))
        return build
    }

    /**
     * Until clearListener() is called, the service keeps a reference to the listener.
     */
    fun setListener(listener: ArrivalListener) {
        this.listener = listener
    }

    /**
     * All three service PendingIntents use request code 4 and are told apart only by their action.
     * Because of FLAG_CANCEL_CURRENT, building one again cancels the copy held by any earlier
     * notification with the same action.
     */
    private fun onIntent(): PendingIntent {
        val onIntent = Intent(this, ArrivalService::class.java)
        onIntent.action = "GET_ON_SERVICE"
        return PendingIntent
                .getService(this, 4, onIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun errorBoardingIntent(): PendingIntent {
        val errorBoardingIntent = Intent(this, ArrivalService::class.java)
        errorBoardingIntent.action = "ERROR_BOARDING"
        return PendingIntent
                .getService(this, 4, errorBoardingIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Service context
     * rather than from an activity.
     */
    private fun splashScreenIntent(): Intent {
        val splashScreenIntent = Intent(this, SplashScreenActivity::class.java)
        splashScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return splashScreenIntent
    }

    private fun stopServiceIntent(): PendingIntent {
        val cancelIntent = Intent(this, ArrivalService::class.java)
        cancelIntent.action = "STOP_SERVICE"
        return PendingIntent
                .getService(this, 4, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Bound clients get the ArrivalBinder and call getService() on it to reach this instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Dispatches on the action set by the notification buttons, and otherwise on a "STOP" extra.
     * An intent matching none of these does nothing. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if ("STOP_SERVICE" == intent.action) {
            ArrivalManager.getInstance().stop()
        } else if ("GET_ON_SERVICE" == intent.action) {
            if (listener != null) {
                listener?.onGetOn(ArrivalManager.getInstance().currentData())
            } else {
                // With no listener, the manager is stopped without notifying listeners, and the
                // splash screen opens with Metadata 3. The error-boarding path sends Metadata 4
                // and leaves the manager running.
                ArrivalManager.getInstance().stop(notifyListeners = false)
                val getOnIntent = splashScreenIntent()
                getOnIntent.putExtra("Metadata", 3)
                this.startActivity(getOnIntent)
            }
        } else if ("ERROR_BOARDING" == intent.action) {
            if (listener != null) {
                listener?.onErrorBoarding(ArrivalManager.getInstance().currentData())
            } else {
                val errorBoardingIntent = splashScreenIntent()
                errorBoardingIntent.putExtra("Metadata", 4)
                this.startActivity(errorBoardingIntent)
            }
        } else if (intent.hasExtra("STOP")) {
            // The extra must be a Stop, or the cast throws. A missing "SERVICES" list becomes
            // empty.
            val stop = intent.getParcelableExtra<Parcelable>("STOP") as Stop
            var serviceInfo = intent.getParcelableArrayListExtra<ServiceInfo>("SERVICES")
            if (serviceInfo == null) serviceInfo = arrayListOf()
            startArrival(stop, serviceInfo)
        }
        return START_NOT_STICKY
    }

    /**
     * Disposes the subscription, cancels alert 5518, and removes the foreground notification 5517
     * through stopForeground(true).
     */
    private fun stopNotificationService() {
        disposable?.dispose()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(5518)
        stopForeground(true)
    }

    /**
     * Order matters here. The old subscription is disposed first so the previous stop stops
     * redrawing. startForeground then shows the searching notification right away. The manager
     * receives the new stop and services before start() is called.
     */
    private fun startArrival(stop: Stop, services: ArrayList<ServiceInfo>) {
        disposable?.dispose()
        startForeground(5517, buildSearchingNotification(stop).build())

        ArrivalManager.getInstance().update(services, stop)
        listener?.onStopChanged(stop)
        ArrivalManager.getInstance().start()

        // Work is subscribed on the io scheduler, but events are delivered on the main thread,
        // where notifications are built and posted.
        disposable = ArrivalManager.getInstance().observe("ArrivalService")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    if (event is ArrivalEventSearching) {
                        // The subscription captures this call's stop, so every redraw shows the
                        // stop it was started for.
                        val notification = buildSearchingNotification(stop)
                        val nManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        nManager.notify(5517, notification.build())
                    }
                    if (event is ArrivalEventData) {
                        // plain data events leave the notifications as they are
                    }
                    if (event is ArrivalEventStop) {
                        stopNotificationService()
                    }
                    // 5518 is cancelled on each update and re-posted only when shouldShowGetOn()
                    // is true. For example, an update with true shows the alert, and a following
                    // update with false removes it.
                    if (event is ArrivalEventUpdate) {
                        val nManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        nManager.cancel(5518)
                        val notification = buildArrivalDataNotification(stop, event.data())
                        nManager.notify(5517, notification.build())

                        if (event.shouldShowGetOn()) {
                            val arrivalNotification = arrivalNotification
                            nManager.notify(5518, arrivalNotification.build())
                        }
                    }
                }
    }

    /**
     * Once cleared, button presses open the splash screen instead of calling back, so clients
     * should clear it before unbinding.
     */
    fun clearListener() {
        listener = null
    }

    /**
     * onStopChanged fires on each startArrival. The other two receive
     * ArrivalManager.currentData(), which the signature allows to be null.
     */
    interface ArrivalListener {
        fun onStopChanged(stop: Stop?)
        fun onGetOn(arrivalInfo: ArrivalData?)
        fun onErrorBoarding(arrivalInfo: ArrivalData?)
    }

    /**
     * Returns the running instance directly, so it is only usable by clients in the same process.
     */
    inner class ArrivalBinder : Binder() {

        fun getService(): ArrivalService {
            return this@ArrivalService
        }
    }
}
