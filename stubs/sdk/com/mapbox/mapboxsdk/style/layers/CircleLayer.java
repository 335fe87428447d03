// Stand-in for the Mapbox Maps SDK 9 CircleLayer (the SDK is not served and its renderer can't run here).
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
