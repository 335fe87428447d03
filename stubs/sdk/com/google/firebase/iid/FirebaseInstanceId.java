// Stand-in for Firebase Instance ID (Firebase is not served and needs Google's servers): the token is made
// on the device, once, and kept in the app's preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "stand-in.instance-id";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES, 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            // A random UUID, not a server-issued token; it is kept until the app's data is
            // cleared.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        String result = token;
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(() -> result);
        return source.getTask();
    }
}
