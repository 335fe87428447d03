// Stand-in for Play services location's LocationCallback (Play services are not served and can't run here).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
