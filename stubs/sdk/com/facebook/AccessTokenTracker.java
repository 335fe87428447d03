// Stand-in for the Facebook SDK's AccessTokenTracker (the SDK's login needs Facebook's servers).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's tracker, construction doesn't start tracking here; call startTracking first.
 */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKERS = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!TRACKERS.contains(this)) TRACKERS.add(this);
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(TRACKERS)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
