/*
 * Receives each location update that LocationUpdater delivers.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.location.Location;

public interface LocationCallback {
    void onLocationChanged(Location location);
}
