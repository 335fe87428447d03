// Stand-in for Google Places (an outside server, not reachable here): the client answers from the small
// place list in net/PlacesClient.java.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        // This works uninitialised; the SDK throws IllegalStateException.
        return new PlacesClient();
    }
}
