/*
 * Static geometry helpers on latitude and longitude: great-circle distance in whole meters,
 * initial bearing, the point reached from a start along a bearing, and conversion of a Drawable to
 * a Bitmap. DirectionEngine measures segment lengths and offsets with distanceMeters.
 */
package cl.solrotec.isci.transportinspector.routemap.geo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class GeoUtils {

    /**
     * Returns a point as far from the stop as the bus is, lying on the given bearing from the
     * stop; the bearing is narrowed to float before use.
     */
    public static LatLng locationNearStop(Bus bus, Stop stop, double selected) {
        double distance;
        LatLng busLatLng = new LatLng(bus.getLatitude(), bus.getLongitude());
        LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());
        distance = GeoUtils.haversineMeters(busLatLng, stopLatLng);
        return GeoUtils.destinationPoint(stopLatLng, distance, (float) selected);
    }

    public static LatLng destinationPoint(LatLng stopLatLng, double distance, float bearing) {
        // The bearing is mirrored, so 90 becomes 270, and the angle is measured the other way
        // round before the spherical destination formula runs.
        bearing = 360 - bearing;

        double R = 6378137;
        double phi1 = stopLatLng.getLatitude() * 0.017453292f;
        double lambda1 = stopLatLng.getLongitude() * 0.017453292f;
        double d = distance;
        double brng = bearing * 0.017453292f;

        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(distance / R) + Math.cos(phi1) * Math.sin(d / R) * Math.cos(brng));
        double lambda2 = lambda1 + Math.atan2(Math.sin(brng) * Math.sin(d / R) * Math.cos(phi1), Math.cos(d / R) - Math.sin(phi1) * Math.sin(phi2));

        return new LatLng(phi2 / 0.017453292f, lambda2 / 0.017453292f);
    }

    /**
     * Copies both Locations into LatLng so they share the same distance formula as map
     * coordinates.
     */
    public static int distanceMeters(Location a, Location b) {
        LatLng aLatLng = new LatLng(a.getLatitude(), a.getLongitude());
        LatLng bLatLng = new LatLng(b.getLatitude(), b.getLongitude());
        return haversineMeters(aLatLng, bLatLng);
    }

    /**
     * Great-circle distance from the arccosine of the dot product of the two points as unit
     * vectors, times R. The int cast truncates, so 12.9 m becomes 12.
     */
    public static int haversineMeters(LatLng a, LatLng b) {
        double aLat = a.getLatitude() * 0.017453292f;
        double aLong = a.getLongitude() * 0.017453292f;
        double bLat = b.getLatitude() * 0.017453292f;
        double bLong = b.getLongitude() * 0.017453292f;

        int R = 6378137;
        double cA = Math.cos(aLat);
        double cB = Math.cos(bLat);
        double sA = Math.sin(aLat);
        double sB = Math.sin(bLat);

        double x = Math.acos(cA * Math.cos(aLong) * cB * Math.cos(bLong) + cA * Math.sin(aLong) * cB * Math.sin(bLong) + sA * sB);
        return (int)(x*R);
    }

    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        double latR1 = Math.toRadians(lat1);
        double lonR1 = Math.toRadians(lon1);
        double latR2 = Math.toRadians(lat2);
        double lonR2 = Math.toRadians(lon2);
        double x = Math.cos(latR1) * Math.sin(latR2) - Math.sin(latR1) * Math.cos(latR2) * Math.cos(lonR2 - lonR1);
        double y = Math.sin(lonR2 - lonR1) * Math.cos(latR2);
        double bearing = Math.atan2(y, x);
        bearing = Math.toDegrees(bearing);
        // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps it to 0 up to
        // 360, so -90 becomes 270.
        bearing = (bearing + 360) % 360;
        return bearing;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable returns its getBitmap() result. Any other drawable is drawn into a new
        // ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        Bitmap mutableBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return mutableBitmap;
    }
}
