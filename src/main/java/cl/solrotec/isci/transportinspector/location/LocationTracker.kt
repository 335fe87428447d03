/*
 * Wraps the fused location provider in a process-wide instance that forwards fixes to one listener
 * at a time. startLocationUpdates registers a fixed high-accuracy request with a single shared
 * callback and then stores the listener. The callback hands each result's last location to
 * whichever listener is stored, and stopLocationUpdates removes the callback and clears the
 * listener. A second start replaces the stored listener instead of adding another.
 */
package cl.solrotec.isci.transportinspector.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * The context given to the first get call is kept for the whole life of the instance and used for
 * every permission check; later contexts are ignored.
 */
class LocationTracker private constructor(private val context: Context) {

    private val locationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Interval, fastest interval and maximum wait are all 5 seconds, so fixes arrive roughly every
     * 5 seconds rather than in larger batches.
     */
    private val locationRequest: LocationRequest = LocationRequest().apply {
        setInterval(TimeUnit.SECONDS.toMillis(5))
        setFastestInterval(TimeUnit.SECONDS.toMillis(5))
        setMaxWaitTime(TimeUnit.SECONDS.toMillis(5))
        setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    /**
     * Only the newest location of a result is forwarded; a null result or a null lastLocation is
     * dropped.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            Timber.d("on location")
            result?.let {
                if (it.lastLocation != null) {
                    listener?.onLocation(it.lastLocation)
                }
            }
        }
    }


    private var listener: LocationListener? = null

    fun startLocationUpdates(listener: LocationListener) {
        Timber.d("startLocationUpdates()")
        // Without fine location this returns silently: no request is made and no listener is
        // stored, so the caller receives nothing.
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }
        try {
            // Callbacks are delivered on the looper of the thread that calls this method.
            this.locationClient.requestLocationUpdates(this.locationRequest, locationCallback, Looper.myLooper())
            this.listener = listener
        } catch (se: SecurityException) {
            Timber.d("Location permission revoked; details: $se")
            // The exception is rethrown after logging so the caller can handle it;
            // LastLocationStore catches it.
            throw se
        }

    }

    fun stopLocationUpdates() {
        Timber.d("stopLocationUpdates()")
        locationClient.removeLocationUpdates(this.locationCallback)
        this.listener = null
    }

    // The background location permission only exists from Android Q on
    private fun hasPermission(context: Context, action: String): Boolean {
        // Below Android Q the background permission is reported as granted without a check; every
        // other permission is checked normally.
        return if ((action == Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            true
        } else ContextCompat.checkSelfPermission(context, action).let {
            return it == PackageManager.PERMISSION_GRANTED
        }
    }


    interface LocationListener {
        fun onLocation(location: Location)
    }

    companion object TrackerFactory {
        @Volatile
        private var instance: LocationTracker? = null

        /**
         * This uses the same double-checked locking as LastLocationStore, so concurrent first
         * calls create one tracker.
         */
        fun get(context: Context): LocationTracker {
            instance?.also {
                return it
            }
            synchronized(this) {
                return instance ?: LocationTracker(context).also { instance = it }
            }
        }
    }
}
