/*
 * Application entry point that sets up app-wide singletons and static state that other classes
 * read. onCreate loads default preferences, stores the application context, starts analytics,
 * location, map and network clients, and installs a global RxJava error handler. The static
 * logging helpers send events both to Firebase Analytics and to an EventTracker. Static fields
 * such as appContext, firebaseAnalytics and defaultPreferences stay null until onCreate runs, so
 * callers that reach them earlier get null.
 */
package cl.solrotec.isci.transportinspector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import cl.solrotec.isci.transportinspector.analytics.AnalyticsLogger;
import cl.solrotec.isci.transportinspector.analytics.EventTracker;
import cl.solrotec.isci.transportinspector.analytics.NoOpEventTracker;
import cl.solrotec.isci.transportinspector.api.RetrofitClient;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;
import cl.solrotec.isci.transportinspector.utils.InstallationId;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.Mapbox;

import androidx.multidex.MultiDexApplication;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.Map;

import timber.log.Timber;

public class TranSappApplication extends MultiDexApplication {
    /**
     * Set in onCreate. getAppContext and loadDefaultPreferences return or use null until then.
     */
    private static Context appContext;
    private static FirebaseAnalytics firebaseAnalytics;
    private static AnalyticsLogger firebaseLogger = new AnalyticsLogger();
    private static EventTracker eventLogger = new NoOpEventTracker();
    private static boolean analyticsDisabled;
    /**
     * One-way switch: suppressTracking sets it to true, and nothing shown sets it back to false.
     */
    private static boolean trackingSuppressed = false;
    public static SharedPreferences defaultPreferences;
    public static String tripChannelId = "TRIP_CHANNEL_ID";
    public static String arrivalChannelId = "ARRIVAL_CHANNEL_ID";
    public static String pushChannelId = "PUSH_CHANNEL_ID";
    public static String busChannelId = "on_bus_channel";
    public static String metroChannelId = "on_metro_channel";
    public static String messagingChannelId = "firebase_messaging_service_channel";

    /**
     * Every event goes to both sinks, Firebase first and then the tracker, unless
     * analyticsDisabled is set. params may be null, as the single-argument overload passes it.
     */
    public static void logEvent(String name, Map<String, String> params) {
        if (!analyticsDisabled) {
            firebaseLogger.logEvent(firebaseAnalytics, name, params);
            eventLogger.track(name, params);
        }
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static SharedPreferences loadDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * If the model already starts with the manufacturer, only the model is returned, in upper
     * case. Manufacturer "Foo" with model "Foo X1" gives "FOO X1". With model "X1" it gives "FOO
     * X1" too, but there only the manufacturer part is upper-cased, so model "x1" gives "FOO x1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        }
        return manufacturer.toUpperCase() + " " + model;
    }

    public static boolean isTrackingSuppressed() {
        return trackingSuppressed;
    }

    public static void suppressTracking() {
        trackingSuppressed = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With readAgain set to false, the XML defaults are written only the first time, so values
        // the user has changed are not overwritten on later launches.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preference_screen, false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // appContext must be set before the InstallationId call below, which receives it.
        appContext = getApplicationContext();
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Timber.d(InstallationId.getId(appContext));
        LastLocationStore.init();
        // Runs after InstallationId.getId above, so the cached id is presumably filled in by then.
        firebaseAnalytics.setUserId(InstallationId.getCachedId());
        Mapbox.getInstance(this, getString(R.string.MAPBOX_ACCESS_TOKEN));
        RetrofitClient.init();
        // Errors RxJava cannot deliver to a subscriber reach this handler. The wrapper is
        // unwrapped first so the checks see the real cause. Network and interruption errors are
        // dropped. NullPointerException, IllegalArgumentException and IllegalStateException go to
        // the current thread's uncaught-exception handler. Anything else is only logged.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                if (e instanceof UndeliverableException) {
                    e = e.getCause();
                }
                if ((e instanceof IOException) || (e instanceof InterruptedException)) {
                    // Network failures and interruptions are expected and ignored
                } else if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                } else if (e instanceof IllegalStateException) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                } else {
                    Timber.e("Undeliverable exception received, not sure what to do: " + e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    /**
     * The message is also sent as an analytics event name, so it goes through the same
     * analyticsDisabled check as logEvent.
     */
    public static void logDebug(String msg) {
        Log.d("TranSappApplication", msg);
        logEvent(msg, null);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
