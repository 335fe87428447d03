/*
 * Keeps the latest device location in one process-wide instance. At construction it is seeded from
 * two preference entries, or from fixed fallback coordinates, and each fix the tracker delivers
 * replaces it. observeLocation wraps a BehaviorSubject: a subscribe that finds updates stopped and
 * permission granted starts the LocationTracker, and every fix is stored, persisted as raw double
 * bits and then emitted. The dispose that brings the shared subscriberCount to zero stops the
 * tracker. subscriberCount and updatesStarted are shared by every Observable this returns, and
 * get, getInstance and init all return or create the same instance.
 */
package cl.solrotec.isci.transportinspector.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location

import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.map.LocationPoint

import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

class LastLocationStore private constructor() {

    /**
     * Replays the newest emitted fix to each new subscriber. The seeded lastLocation is never
     * emitted, so subscribers get nothing until the tracker delivers a real fix.
     */
    private val locationSubject: BehaviorSubject<Location> = BehaviorSubject.create()

    /**
     * Both keys store a Long bit pattern of a double: onLocation writes them and init reads them
     * back.
     */
    private val latitudeKey = "UserLatitude"
    private val longitudeKey = "UserLongitude"

    private var lastLocation: Location
    /**
     * Counts live subscriptions across every Observable returned by observeLocation.
     * updatesStarted records whether the tracker is currently running.
     */
    private var subscriberCount = 0
    private var updatesStarted = false

    init {
        // Preferences hold the double as its long bit pattern. A missing key gives bits 0, which
        // decode to 0.0.
        var latitude =
            java.lang.Double.longBitsToDouble(
                TranSappApplication.loadDefaultPreferences().getLong(latitudeKey, 0)
            )
        // A value of 0.0 or NaN counts as unset and is replaced by a fixed coordinate. The
        // fallback is never written back, so hasLocation stays false until a real fix arrives.
        if (latitude == 0.0 || latitude.isNaN()) latitude = -33.457029
        var longitude =
            java.lang.Double.longBitsToDouble(
                TranSappApplication.loadDefaultPreferences().getLong(longitudeKey, 0)
            )
        if (longitude == 0.0 || longitude.isNaN()) longitude = -70.664028
        lastLocation = LocationPoint(
            latitude, longitude
        )
    }

    /**
     * Returns the seeded or latest fix at once without waiting, and never returns null.
     * getLocation and currentLocation both delegate here.
     */
    fun getLastLocation(): Location {
        Timber.d("getLastLocation")
        return lastLocation
    }

    fun getLocation() = getLastLocation()

    val currentLocation get() = getLastLocation()

    /**
     * True once a fix has been received and stored, in this or an earlier run.
     */
    fun hasLocation() = TranSappApplication.loadDefaultPreferences().contains(latitudeKey)

    /**
     * Only the permission is checked here, not whether any fix exists yet.
     */
    fun isAvailable() = hasLocationPermission()

    val shouldFollow = true

    /**
     * Both fine and coarse location must be granted; if either is missing this returns false.
     */
    fun hasLocationPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(
            TranSappApplication.getAppContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            TranSappApplication.getAppContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    @SuppressLint("MissingPermission")
    fun observeLocation(context: Context, msBetweenRequests: Int): Observable<Location> {

        // One filter is created per call, so all subscribers to one returned Observable share its
        // timestamp, while separate calls throttle independently.
        val filterLocationFrequency = LocationThrottleFilter(msBetweenRequests)

        // set up the location listener
        return locationSubject
            .doOnSubscribe {
                // The count goes up even when permission is missing, so the matching decrement in
                // doOnDispose keeps it balanced.
                this.subscriberCount++
                Timber.d("subscriptions ++")
                // Tracker updates start only when none are running and permission is granted.
                // Later subscribers reuse them, because the tracker keeps a single listener.
                if (!updatesStarted && hasLocationPermission()) {
                    Timber.d("starting request")
                    // If the tracker throws SecurityException, updatesStarted stays false, and the
                    // next subscriber tries again.
                    try {
                    LocationTracker.get(context).startLocationUpdates(object : LocationTracker.LocationListener {
                        override fun onLocation(location: Location) {
                            Timber.d("onLocation: ${location.latitude}, ${location.longitude}")
                            // The fix is stored and persisted before it is emitted. Subscribers
                            // reading getLastLocation then see it, and the next process start
                            // restores it in init.
                            lastLocation = location
                            TranSappApplication.loadDefaultPreferences().edit()
                                .putLong(
                                    latitudeKey,
                                    java.lang.Double.doubleToLongBits(location.latitude)
                                )
                                .putLong(
                                    longitudeKey,
                                    java.lang.Double.doubleToLongBits(location.longitude)
                                )
                                .apply()
                            locationSubject.onNext(location)

                        }
                    })
                    updatesStarted = true
                    } catch (e: SecurityException) {
                        Timber.e(e)
                    }
                }
            }
            .doOnDispose {
                //remove our listener
                this.subscriberCount--
                Timber.d("subscriptions --")

                // Stops only when the last subscriber leaves and updates were running. For
                // example, with two subscribers, one dispose leaves the count at 1 and the tracker
                // keeps running.
                if (this.subscriberCount == 0 && updatesStarted) {
                    Timber.d("stoping request")
                    LocationTracker.get(context).stopLocationUpdates()
                    updatesStarted = false
                }

            }

            .filter(filterLocationFrequency)
    }


    /**
     * Both are aliases that return exactly what observeLocation returns.
     */
    fun getLocationUpdates(context: Context, msBetweenRequests: Int) = observeLocation(context, msBetweenRequests)

    fun requestLocationUpdates(context: Context, msBetweenRequests: Int) = observeLocation(context, msBetweenRequests)

    companion object StoreFactory {
        @Volatile
        private var instance : LastLocationStore? = null

        fun get() : LastLocationStore {
            // The fast path reads the volatile field without locking. The synchronized block
            // checks again, so concurrent first calls build only one instance.
            instance?. also {
                return it
            }
            synchronized(this) {
                return instance ?: LastLocationStore().also { instance = it }
            }
        }

        @JvmStatic
        fun getInstance() = get()

        @JvmStatic
        fun init() {
            get()
        }
    }
}
