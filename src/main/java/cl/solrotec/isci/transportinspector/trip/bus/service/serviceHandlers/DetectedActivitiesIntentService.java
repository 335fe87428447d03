package cl.solrotec.isci.transportinspector.trip.bus.service.serviceHandlers;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.a;

import java.util.ArrayList;

public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {
        super("ADetectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.a(intent);
        Intent localIntent = new Intent("com.google.android.gms.location.activityrecognition.BROADCAST_ACTION");
        // The intent is built first but only sent when the intent actually carries a recognition
        // result.
        if (result == null) return;
        ArrayList<a> detectedActivities = new ArrayList<>();
        for (a activity : result.e()) {
            // Only activities with a value above 80 are forwarded; the broadcast is still sent
            // even when none pass.
            if(activity.e() > 80) {
                detectedActivities.add(activity);
            }
        }
        localIntent.putExtra("com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA", detectedActivities);
        i.o.a.a.a(this).a(localIntent);

    }
}
