/*
 * Decodes an encoded polyline into Location points by reading alternating latitude and longitude
 * deltas and keeping running totals.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.location.Location;

import cl.solrotec.isci.transportinspector.map.LocationPoint;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder {

    /**
     * Decodes an encoded polyline (5-bit chunks per coordinate delta,
     * 1e-5 degree precision) into a list of points.
     */
    public static List<Location> decode(final String encoded) {
        final int length = encoded.length();
        final List<Location> path = new ArrayList<>();
        int index = 0;
        int lat = 0, lng = 0;

        while (index < length) {
            // Starting at 1 and subtracting 64 per character cancel out. A final character adds
            // its value minus 1, and each continuation adds 31 above its 5-bit value, so the total
            // is the plain sum. For example, 'A' gives result 2 and delta +1, and '@' gives result
            // 1 and delta -1.
            int result = 1;
            int shift = 0;
            int b;
            do {
                // Characters must come in complete latitude/longitude pairs; a string that ends
                // mid-value throws StringIndexOutOfBoundsException here.
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 1;
            shift = 0;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            path.add(new LocationPoint(lat * 1e-5, lng * 1e-5));
        }
        return path;
    }
}
