// Stand-in for the Mapbox Maps SDK 9 OnMapReadyCallback (the SDK is not served and its renderer can't run here).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
