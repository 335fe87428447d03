// Stand-in for Play services' activity recognition (Play services are not served and can't run here): the
// activities recognised at one time, as carried in an intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {

    private static final String EXTRA_ACTIVITIES = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = probableActivities;
    }

    /** Null when the intent carries no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        ArrayList<DetectedActivity> activities = intent != null ? intent.getParcelableArrayListExtra(EXTRA_ACTIVITIES) : null;
        return activities != null ? new ActivityRecognitionResult(activities) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
