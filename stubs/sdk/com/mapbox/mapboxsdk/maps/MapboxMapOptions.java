// Stand-in for the Mapbox Maps SDK 9 MapboxMapOptions (the SDK is not served and its renderer can't run
// here): carries the initial camera.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {

    private CameraPosition cameraPosition;

    public MapboxMapOptions camera(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        return this;
    }

    public CameraPosition getCamera() {
        return cameraPosition;
    }
}
