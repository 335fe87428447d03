/*
 * Relays activity-recognition results to a callback. The receiver registered in the constructor
 * picks up the local broadcast that DetectedActivitiesIntentService sends and hands each detected
 * activity to the callback in list order. No start call is needed, and stop unregisters the
 * receiver.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class ActivityListener {

    protected ActivityCallback listener;

    private final Context context;
    /**
     * Kept as a field so stop can unregister the same instance that was registered.
     */
    private final ActivityBroadcastReceiver receiver = new ActivityBroadcastReceiver();

    /**
     * The receiver takes the local broadcasts of DetectedActivitiesIntentService until stop.
     */
    public ActivityListener(Context context, ActivityCallback listener) {
        this.listener = listener;
        this.context = context;

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.google.android.gms.location.activityrecognition.BROADCAST_ACTION"));
    }

    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.google.android.gms.location.activityrecognition.BROADCAST_ACTION".equals(intent.getAction())) {
                // The service puts only activities with confidence above 80 in this list and may
                // send it empty, in which case nothing is forwarded.
                ArrayList<DetectedActivity> updatedActivities = intent.getParcelableArrayListExtra("com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA");
                for(DetectedActivity detectedActivity : updatedActivities){
                    listener.onActivityDetected(detectedActivity);
                }
            }
        }
    }

    public interface ActivityCallback {
        void onActivityDetected(DetectedActivity newActivity);
    }

}
