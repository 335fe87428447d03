// Stand-in for the Mapbox Maps SDK 9 Projection (the SDK is not served and its renderer can't run here):
// Web Mercator with 512 px tiles scaled by the screen density, the camera target at the view's centre,
// rotated by the camera bearing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    private static final int TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapboxMap mapboxMap;
    private final View view;

    Projection(MapboxMap mapboxMap, View view) {
        this.mapboxMap = mapboxMap;
        this.view = view;
    }

    /**
     * Camera tilt is ignored, unlike the SDK, whose projection follows the tilted view.
     */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double[] point = worldPoint(latLng, camera.zoom, getPixelRatio());
        double[] center = worldPoint(camera.target, camera.zoom, getPixelRatio());
        double angle = Math.toRadians(-camera.bearing);
        double dx = point[0] - center[0];
        double dy = point[1] - center[1];
        return new PointF((float) (getWidth() / 2.0 + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (getHeight() / 2.0 + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double[] center = worldPoint(camera.target, camera.zoom, getPixelRatio());
        double angle = Math.toRadians(camera.bearing);
        double dx = point.x - getWidth() / 2.0;
        double dy = point.y - getHeight() / 2.0;
        return worldLatLng(center[0] + dx * Math.cos(angle) - dy * Math.sin(angle),
                center[1] + dx * Math.sin(angle) + dy * Math.cos(angle), camera.zoom, getPixelRatio());
    }

    public int getWidth() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeight() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public float getPixelRatio() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Pixel position (x, y) of a coordinate in the whole world drawn at this zoom. */
    public static double[] worldPoint(LatLng latLng, double zoom, float pixelRatio) {
        double size = TILE_SIZE * pixelRatio * Math.pow(2, zoom);
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude())));
        double x = (latLng.getLongitude() + 180) / 360 * size;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
        return new double[]{x, y};
    }

    /** The coordinate at a pixel position of the whole world drawn at this zoom. */
    public static LatLng worldLatLng(double x, double y, double zoom, float pixelRatio) {
        double size = TILE_SIZE * pixelRatio * Math.pow(2, zoom);
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }
}
