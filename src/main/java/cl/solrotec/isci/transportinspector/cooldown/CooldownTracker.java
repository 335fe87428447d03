/*
 * A main-thread singleton that keeps one listener per cooldown key. On a one-second tick that
 * re-posts itself, it reads each key's saved cooldown again through CooldownController and passes
 * on its shadowLevel. The tick is posted when the first listener arrives and removed when the map
 * empties, so it runs only while listeners are registered.
 */
package cl.solrotec.isci.transportinspector.cooldown;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells each listener, once a second on the main thread, how much of its key's cooldown is left
 * (0 to 100).
 */
public class CooldownTracker {

    public interface CooldownListener {
        void onProgress(int progress);
    }

    private static final long TICK_MILLIS = 1000;
    private static CooldownTracker instance;

    private final Map<String, CooldownListener> listeners = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (Map.Entry<String, CooldownListener> entry : listeners.entrySet()) {
                // The cast drops the fraction, so 42.7 arrives as 42. A finished or never-saved
                // cooldown keeps reporting 0 until its listener is removed.
                entry.getValue().onProgress((int) CooldownController.loadCooldown(entry.getKey()).shadowLevel);
            }
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public static CooldownTracker getInstance() {
        if (instance == null) {
            instance = new CooldownTracker();
        }
        return instance;
    }

    public void addListener(String key, CooldownListener listener) {
        if (listeners.isEmpty()) {
            // The first report therefore comes one tick after registering, not at once.
            handler.postDelayed(tick, TICK_MILLIS);
        }
        // Only one listener per key: adding another for the same key replaces the first.
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
        if (listeners.isEmpty()) {
            handler.removeCallbacks(tick);
        }
    }

    public void stopTracking() {
        listeners.clear();
        handler.removeCallbacks(tick);
    }
}
