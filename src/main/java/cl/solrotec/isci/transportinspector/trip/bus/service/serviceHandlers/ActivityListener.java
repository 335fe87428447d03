package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class ActivityListener {

    protected ActivityCallback listener;

    /**
     * The context is not used, and the receiver created here is not registered, so no broadcast
     * reaches it from this code.
     */
    public ActivityListener(Context context, ActivityCallback listener) {
        this.listener = listener;

        new ActivityBroadcastReceiver();
    }

    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.google.android.gms.location.activityrecognition.BROADCAST_ACTION".equals(intent.getAction())) {
                // This list comes from DetectedActivitiesIntentService under the same action and
                // extra names.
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
