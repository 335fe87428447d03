// Stand-in for the Mapbox Maps SDK 9 CameraUpdate (the SDK is not served and its renderer can't run here).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
