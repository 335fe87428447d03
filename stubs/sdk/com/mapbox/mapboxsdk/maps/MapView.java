// Stand-in for the Mapbox Maps SDK 9 MapView (the SDK is not served and its renderer can't run here): a
// plain view that owns the MapboxMap, hands it to getMapAsync callbacks and turns taps into map clicks.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFEFEBE4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap;
    private boolean destroyed;
    private final PointF down = new PointF();

    public MapView(Context context) {
        this(context, (MapboxMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this, null);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        mapboxMap = new MapboxMap(this, options != null ? options.getCamera() : null);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    /** The map is ready at once; the callback follows on the main thread, as with a real map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(mapboxMap);
        });
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Lifecycle calls do nothing here except onDestroy, which stops pending map callbacks.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps within the touch slop act; drags and pinches move no camera here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down.set(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(event.getX() - down.x, event.getY() - down.y) <= slop) {
                mapboxMap.performClick(new PointF(event.getX(), event.getY()));
            }
        }
        return true;
    }
}
