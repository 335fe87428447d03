/*
 * Copies a platform Location into the type that the trip sender and the status checker pass
 * around.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service;

import android.location.Location;

public class BusLocation extends Location {

    public BusLocation(Location location, boolean onCreation) {
        super(location);
    }
}
