// Stand-in for the Mapbox Maps SDK 9 Mapbox entry point (the SDK is not served and its renderer can't run
// here): keeps the access token; no tile server is reached.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The context goes unused here.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }

    public static String getAccessToken() {
        return instance != null ? instance.accessToken : null;
    }
}
