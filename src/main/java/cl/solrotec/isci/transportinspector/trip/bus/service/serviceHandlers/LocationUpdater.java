package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.annotation.SuppressLint;
import android.location.Location;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;

import k.a.r.b;

import p.a.a;

public class LocationUpdater {

    private final LocationCallback listener;
    private b subscription;

    public LocationUpdater(LocationCallback listener) {
        this.listener = listener;
    }

    /**
     * Called for every location emitted by the subscription while it is active.
     */
    private void notifyLocation(Location location) {
        a.a("onLocation");
        listener.onLocationChanged(location);
    }

    /**
     * Disposes the subscription and clears it so that start() can subscribe again.
     */
    public void stop() {
        if (subscription != null) {
            subscription.e();
            subscription = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // Only subscribes once, and only when the provider is available; otherwise nothing
        // happens.
        if (subscription == null &&
                LastLocationStore.getInstance().isAvailable()
                ) {
            // Requests an update every 5000 ms, and errors from the stream are ignored.
            subscription = LastLocationStore.getInstance().requestLocationUpdates(TranSappApplication.getAppContext(), 5000)
                    .a(this::notifyLocation, throwable -> {
                    });
        }
    }
}
