// Stand-in for the Mapbox Maps SDK 9 Source (the SDK is not served and its renderer can't run here).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
