/*
 * Forwards location updates from LastLocationStore to a LocationCallback between start and stop.
 * It holds the subscription so that stop can dispose of it.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.annotation.SuppressLint;
import android.location.Location;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;

import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public class LocationUpdater {

    private final LocationCallback listener;
    private Disposable subscription;

    public LocationUpdater(LocationCallback listener) {
        this.listener = listener;
    }

    private void notifyLocation(Location location) {
        Timber.d("onLocation");
        listener.onLocationChanged(location);
    }

    public void stop() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // Does nothing if already subscribed or if the store is unavailable, so repeated start
        // calls never stack subscriptions.
        if (subscription == null &&
                LastLocationStore.getInstance().isAvailable()
                ) {
            // The empty error handler swallows stream errors, which end updates silently until
            // stop and start subscribe again.
            subscription = LastLocationStore.getInstance().requestLocationUpdates(TranSappApplication.getAppContext(), 5000)
                    .subscribe(this::notifyLocation, throwable -> {
                    });
        }
    }
}
