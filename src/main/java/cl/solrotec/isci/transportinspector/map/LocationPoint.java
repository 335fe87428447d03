/*
 * A Location built from just a latitude and longitude, compared and printed by those two values
 * alone.
 */
package cl.solrotec.isci.transportinspector.map;

import android.location.Location;

public class LocationPoint extends Location {
    public LocationPoint(double latitude, double longitude) {
        super("");
        this.setLatitude(latitude);
        this.setLongitude(longitude);
    }

    @Override
    public boolean equals(Object o) {
        // Any Location, not only a LocationPoint, equals this one when both coordinates match
        // exactly; null or any other type gives false.
        if (!(o instanceof LocationPoint || o instanceof Location)) {
            return false;
        }
        Location l = (Location) o;
        if (this.getLatitude() == l.getLatitude() && this.getLongitude() == l.getLongitude()) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.getLatitude() + "," + this.getLongitude();
    }
}
