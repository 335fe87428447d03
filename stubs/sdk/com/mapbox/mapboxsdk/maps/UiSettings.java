// Stand-in for the Mapbox Maps SDK 9 UiSettings (the SDK is not served and its renderer can't run here):
// keeps the compass settings; nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

public final class UiSettings {

    private boolean compassEnabled = true;
    private Drawable compassImage;
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassImage(Drawable compass) {
        this.compassImage = compass;
    }

    public Drawable getCompassImage() {
        return compassImage;
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
