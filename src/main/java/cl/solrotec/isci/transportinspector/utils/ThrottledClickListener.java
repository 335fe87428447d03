/*
 * Click listener that passes a click to onDebouncedClick only when more than the given interval
 * has passed since the previous click on the same view.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private final long intervalMillis;
    /**
     * Weak keys let views be garbage-collected while this listener is still alive.
     */
    private Map<View, Long> lastClickTimes;

    public ThrottledClickListener(long minimumIntervalMillis) {
        this.intervalMillis = minimumIntervalMillis;
        this.lastClickTimes = new WeakHashMap<View, Long>();
    }

    @Override
    public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickTimes.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        // The time is stored even for suppressed clicks, so with a 500 ms interval, clicks at 0,
        // 400 and 800 ms fire only once.
        lastClickTimes.put(clickedView, currentTimestamp);

        if (previousClickTimestamp == null || (currentTimestamp - previousClickTimestamp > intervalMillis)) {
            onDebouncedClick(clickedView);
        }
    }

    public abstract void onDebouncedClick(View v);
}
