// Stand-in for Firebase Analytics (Firebase is not served and needs Google's servers): events and the user
// id go to the log instead of an analytics server.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;

    private FirebaseAnalytics() {
    }

    /**
     * The context goes unused here.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id: " + id);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params != null ? " " + params : "") + " user " + userId);
    }
}
