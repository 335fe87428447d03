// Stand-in for Firebase's FirebaseApp (Firebase is not served and needs Google's servers): gives the other
// Firebase stand-ins the application context, which the SDK would take from its start-up provider.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp getInstance() {
        // Made on first use here; Firebase throws IllegalStateException when no app was
        // initialised.
        if (instance == null) {
            instance = new FirebaseApp(ActivityThread.currentApplication());
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
