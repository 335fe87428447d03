// Stand-in for the Mapbox Maps SDK 9 MapFragmentUtils (the SDK is not served and its renderer can't run
// here): puts the map options into fragment arguments and reads them back.
package com.mapbox.mapboxsdk.utils;

import android.os.Bundle;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

public class MapFragmentUtils {

    private static final String CAMERA = "mapbox_camera";

    public static Bundle createFragmentArgs(MapboxMapOptions options) {
        Bundle bundle = new Bundle();
        CameraPosition camera = options.getCamera();
        if (camera != null) {
            // Keeps target, zoom and bearing only; the SDK stores the whole options.
            bundle.putDoubleArray(CAMERA, new double[]{
                    camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.bearing});
        }
        return bundle;
    }

    public static MapboxMapOptions resolveArgs(Bundle args) {
        MapboxMapOptions options = new MapboxMapOptions();
        double[] camera = args != null ? args.getDoubleArray(CAMERA) : null;
        if (camera != null) {
            options.camera(new CameraPosition.Builder().target(new LatLng(camera[0], camera[1]))
                    .zoom(camera[2]).bearing(camera[3]).build());
        }
        return options;
    }
}
