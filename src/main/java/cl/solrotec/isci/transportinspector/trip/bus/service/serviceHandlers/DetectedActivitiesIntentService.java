/*
 * Filters each activity-recognition result down to confident activities and rebroadcasts them
 * locally under the action ActivityListener listens for. It runs on the IntentService worker
 * thread, one intent at a time.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {
        super("ADetectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        Intent localIntent = new Intent("com.google.android.gms.location.activityrecognition.BROADCAST_ACTION");
        // Intents without a recognition result send no broadcast.
        if (result == null) return;
        ArrayList<DetectedActivity> detectedActivities = new ArrayList<>();
        for (DetectedActivity activity : result.getProbableActivities()) {
            // The test is strictly greater, so an activity at exactly 80 is dropped, and if none
            // pass an empty list is still sent.
            if(activity.getConfidence() > 80) {
                detectedActivities.add(activity);
            }
        }
        localIntent.putExtra("com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA", detectedActivities);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }
}
