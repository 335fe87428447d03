/*
 * Runs app start-up: onCreate registers five SplashStep tasks, starts them all, and counts down as
 * each one reports through onFinished, merging its result bundle with extras taken from the launch
 * intent. When the count reaches zero, ZoneManager resolves the user's zone, and it may ask
 * through onZoneChangeRequested whether to switch city. Success opens MainActivity with the merged
 * extras, and failure offers a retry dialog. Lifecycle, permission and activity-result callbacks
 * are forwarded to every step, a paused flag holds navigation back until onResume, and a
 * five-second timer reveals a loading view if start-up takes long.
 */
package cl.solrotec.isci.transportinspector.splashScreen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager.ZoneChangeListener
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager.ZoneConfirmListener
import cl.solrotec.isci.transportinspector.model.Region

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class SplashScreenActivity :
    AppCompatActivity(),
    SplashStep.StepCallback,
    ZoneChangeListener {
    /**
     * The number of registered steps that have not yet called onFinished. With five registered it
     * starts at 5, and the fifth onFinished brings it to 0, which triggers the zone check.
     */
    private var pendingHandlers: kotlin.Int = 0
    /**
     * Holds the same steps as lifecycleHandlers: this list is used only to start them, and the
     * other only to forward activity callbacks.
     */
    private var initHandlers: MutableList<SplashStep> = ArrayList()
    private var lifecycleHandlers: MutableList<SplashStep> = ArrayList()
    /**
     * Collects the launch extras and every step's result bundle, all of which are handed to
     * MainActivity in goToMain.
     */
    private val extras = Bundle()
    private var paused: kotlin.Boolean = false
    /**
     * Set when the zone resolves while the activity is paused, so that onResume does the
     * navigation instead.
     */
    private var navigatePending: kotlin.Boolean = false
    /**
     * Kept so that goToMain can cancel the loading-view timer before it fires.
     */
    private var timerDisposable: Disposable? = null

    companion object {
        private val TAG = SplashScreenActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        TranSappApplication.logDebug(AnalyticsEvents().splashStartEvent())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The success listener ignores the link data, and a failure is only logged. Because both
        // listeners are tied to this activity, the Tasks API drops them when the activity stops.
        val init = FirebaseDynamicLinks.getInstance()
            .getDynamicLink(getIntent())
        init.addOnSuccessListener(this, DynamicLinkSuccessListener)
        init.addOnFailureListener(this, DynamicLinkFailureListener)

        this.initHandlers = ArrayList()
        this.lifecycleHandlers = ArrayList()

        val loadingView = findViewById<View>(R.id.loading_view)
        val textView = findViewById<View>(R.id.CodeVersion) as TextView
        loadingView.setVisibility(View.GONE)
        textView.text = "Versión 4.0.5"

        // Reset just before registering, so the count equals exactly the steps registered below.
        this.pendingHandlers = 0
        registerHandler(FirebaseStartTask(this, this))
        registerHandler(LocationStartTask(this, this))
        registerHandler(GamificationStartTask(this, this))
        registerHandler(DatabaseSplashStep(this, this))
        registerHandler(RemoteConfigSplashScreen(this, this))

        // Shows the loading view if the splash is still visible after five seconds
        this.timerDisposable = Completable.create(SplashDelayEmitter)
            .delay(5000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(ShowLoadingRunnable(loadingView))

        // For "key", only its presence is carried over, stored as the constant "key". Metadata is
        // copied as an int and falls back to 0.
        if (getIntent().getExtras() != null && getIntent().hasExtra("key")) {
            extras.putString("key", "key")
        }
        if (getIntent().getExtras() != null && getIntent().hasExtra("Metadata")) {
            Log.d("EXTRA", "Splash got extra")
            extras.putInt("Metadata", getIntent().getIntExtra("Metadata", 0))
        } else {
            Log.d("EXTRA", "Splash has NO extra")
        }

        // The steps start after the intent extras are stored, so a step bundle merged later in
        // onFinished overwrites any matching key.
        startHandlers()
        MobileAds.initialize(this, AdsInitListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
    }


    /**
     * Every step receives every result and must ignore request codes that are not its own.
     */
    override fun onActivityResult(requestCode: kotlin.Int, resultCode: kotlin.Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (handler in lifecycleHandlers) {
            handler.onActivityResult(requestCode, resultCode, data)
        }
    }

    public override fun onPause() {
        super.onPause()
        // Set before the steps are told, so any onFinished that follows during the pause defers
        // navigation.
        this.paused = true
        for (handler in lifecycleHandlers) {
            handler.onPause()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: kotlin.Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        for (handler in lifecycleHandlers) {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    public override fun onResume() {
        super.onResume()
        this.paused = false
        // Deferred navigation runs before the steps see onResume. goToMain finishes this activity,
        // but the loop below still runs during this call.
        if (this.navigatePending) {
            goToMain()
        }
        for (handler in lifecycleHandlers) {
            handler.onResume()
        }
    }

    private fun startHandlers() {
        for (handler in initHandlers) {
            handler.start()
        }
    }

    private fun registerHandler(handler: SplashStep) {
        this.pendingHandlers++
        this.initHandlers.add(handler)
        this.lifecycleHandlers.add(handler)
    }

    /**
     * Each step's bundle must contain a "ClassName" string; without one, the !! throws. The
     * bundle's keys are merged into extras, and later steps overwrite earlier ones.
     */
    public override fun onFinished(bundle: Bundle) {
        val handler = bundle.getString("ClassName")!!
        Log.d(TAG, "handlerReady $handler")
        this.pendingHandlers--
        this.extras.putAll(bundle)
        if (this.pendingHandlers == 0) {
            checkCityChange()
        }
    }

    /**
     * The error handler comes first and the completion handler second. If resolving fails while
     * the activity is paused, it finishes instead of showing a dialog. Otherwise, Retry dismisses
     * the dialog and calls this method again with a new subscription, as often as the user taps
     * it.
     */
    private fun checkCityChange() {
        val zoneManager = ZoneManager.getInstance()
        zoneManager.resolveZone(this, this).subscribeBy(
            { throwable ->
                if (this.paused) {
                    finish()
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(R.string.database_error_message)
                    builder.setTitle(R.string.database_error_title)
                    builder.setPositiveButton(R.string.retry,
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            checkCityChange()
                        })
                    val dialog = builder.create()
                    dialog.show()
                }
            },
            { navigateIfResumed() })
    }

    /**
     * Creates three channels for trip status, arrival alerts and news, each with its own
     * importance and vibration settings, then deletes three older channel ids.
     */
    private fun createNotificationChannels() {
        var notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channel: NotificationChannel =
            NotificationChannel(
                TranSappApplication.tripChannelId,
                "Notificaciones de estado de viaje",
                NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        // A single-element pattern of 0 goes together with disabling vibration, so trip-status
        // notifications stay silent.
        channel.setVibrationPattern(longArrayOf(0))
        channel.enableVibration(false)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
        notificationManager.createNotificationChannel(channel)
        channel =
            NotificationChannel(
                TranSappApplication.arrivalChannelId,
                "Notificaciones de aviso de llegada a destino",
                NotificationManager.IMPORTANCE_HIGH)
        channel.setShowBadge(false)
        // Alternating off and on times in milliseconds: 200 ms pause, 500 ms buzz, repeated three
        // times.
        channel.setVibrationPattern(longArrayOf(200, 500, 200, 500, 200, 500))
        channel.enableVibration(true)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
        notificationManager.createNotificationChannel(channel)
        channel =
            NotificationChannel(
                TranSappApplication.pushChannelId,
                "Notificaciones de noticias de TranSapp",
                NotificationManager.IMPORTANCE_DEFAULT)
        channel.setShowBadge(false)
        channel.enableVibration(true)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
        notificationManager.createNotificationChannel(channel)

        notificationManager.deleteNotificationChannel(TranSappApplication.busChannelId)
        notificationManager.deleteNotificationChannel(TranSappApplication.metroChannelId)
        notificationManager.deleteNotificationChannel(TranSappApplication.messagingChannelId)
    }

    /**
     * Navigation waits while the activity is paused, because the resume path checks
     * navigatePending and calls goToMain.
     */
    private fun navigateIfResumed() {
        if (this.paused) {
            this.navigatePending = true
        } else {
            goToMain()
        }
    }

    /**
     * The timer is disposed first, so the loading view is not made visible after the splash has
     * been left. finish() removes the splash from the back stack.
     */
    private fun goToMain() {
        val mainIntent: Intent = Intent(this, MainActivity::class.java)
        if (this.timerDisposable != null) {
            this.timerDisposable!!.dispose()
            this.timerDisposable = null
        }
        mainIntent.putExtras(this.extras)
        TranSappApplication.logDebug(AnalyticsEvents().splashEndEvent())
        startActivity(mainIntent)
        finish()
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. The positive button calls onConfirm
     * to switch to the detected zone, and the negative button calls onCancel to keep the saved
     * one.
     */
    override fun onZoneChangeRequested(
        savedZone: Region,
        currentZone: Region,
        listener: ZoneConfirmListener
    ) {
        var builder =
            AlertDialog.Builder(this)
        builder.setMessage(
            "Hemos detectado que te encuentras en " + currentZone.name + ", ¿Quieres actualizar la " +
                    "información a esta ciudad o deseas mantener la información sobre " + savedZone
                .name + "?"
        )
        builder.setTitle("Nueva ciudad detectada")
        builder.setPositiveButton(
            "Actualizar a información de " + currentZone.name,
            UpdateCityClickListener(listener)
        )
        builder.setNegativeButton(
            "Mantener información de " + savedZone.name,
            KeepCityClickListener(listener)
        )
        builder.setCancelable(false)
        var dialog = builder.create()
        dialog.show()
    }

    private class UpdateCityClickListener(private val listener: ZoneConfirmListener) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: kotlin.Int) {
            listener.onConfirm()
        }
    }

    private class KeepCityClickListener(private val listener: ZoneConfirmListener) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: kotlin.Int) {
            listener.onCancel()
        }
    }

    private object DynamicLinkSuccessListener :
        OnSuccessListener<PendingDynamicLinkData> {
        override fun onSuccess(data: PendingDynamicLinkData?) {
        }
    }

    private object DynamicLinkFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Timber.tag(TAG).e(e, "getDynamicLink:onFailure")
        }
    }

    /**
     * Completes at once; the five-second wait comes entirely from the delay operator in onCreate.
     */
    private object SplashDelayEmitter : CompletableOnSubscribe {
        override fun subscribe(emitter: CompletableEmitter) {
            emitter.onComplete()
        }
    }

    /**
     * Runs on the main thread because of observeOn, so it may safely touch the view.
     */
    private class ShowLoadingRunnable(private val view: View) : Action {
        override fun run() {
            view.visibility = View.VISIBLE
        }
    }

    private object AdsInitListener : OnInitializationCompleteListener {
        override fun onInitializationComplete(initializationStatus: InitializationStatus?) {
            // Copies the current request configuration, then changes only the maximum ad content
            // rating before applying it again.
            val builder = MobileAds.getRequestConfiguration().toBuilder()

            builder.setMaxAdContentRating("T")
            MobileAds.setRequestConfiguration(builder.build())
        }
    }
}
