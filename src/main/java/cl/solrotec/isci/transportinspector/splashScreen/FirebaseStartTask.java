/*
 * Splash step that registers the device's Firebase instance-ID token with the server once. The
 * preference "Firebase token saved 2" records success, so later launches finish at once. Otherwise
 * the step asks for the instance ID and, on success, sends the token through PushService. Every
 * path ends in finishStep: preference already set, ID lookup failed, server reply or network
 * failure. So registering never blocks the splash, and a failed attempt is retried on a later
 * launch.
 */
package cl.solrotec.isci.transportinspector.splashScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.api.trip.PushService;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FirebaseStartTask extends SplashStep {

    FirebaseStartTask(Activity context, StepCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {

        // Missing key reads as false, so a first launch always tries to register.
        boolean saved = TranSappApplication.loadDefaultPreferences().
                getBoolean("Firebase token saved 2", false);

        // The instance-ID lookup is asynchronous, and one of the two listeners below ends the
        // step.
        if (!saved) {
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();

            task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    Log.d("FirebaseStartTask", "Token received");
                    sendTokenToServer(result.getToken());
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d("FirebaseStartTask","onFailure");
                    // Finishes without registering. The flag stays false, so the next launch tries
                    // again.
                    finishStep();
                }
            });
        } else {
            finishStep();
        }

    }

    private void sendTokenToServer(String token) {

        // Looper.prepare throws if the thread already has a looper, so it is called only when none
        // exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        new PushService().registerDevice(token, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful HTTP response sets the flag. An error response leaves it as it
                // was, so the token is sent again next launch.
                if (response.isSuccessful()) {
                    TranSappApplication.loadDefaultPreferences().edit().
                            putBoolean("Firebase token saved 2", true).apply();
                }
                // Reached for both good and bad responses, so the splash moves on either way.
                finishStep();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or conversion failure clears the flag, so the next launch registers
                // again.
                TranSappApplication.loadDefaultPreferences().edit().
                        putBoolean("Firebase token saved 2", false).apply();
                finishStep();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
