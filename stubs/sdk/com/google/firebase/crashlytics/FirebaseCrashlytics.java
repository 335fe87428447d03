// Stand-in for Firebase Crashlytics (Firebase is not served and needs Google's servers): non-fatal reports
// go to the log with the custom keys set so far.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.TreeMap;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final TreeMap<String, String> customKeys = new TreeMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal, keys " + customKeys, throwable);
    }
}
