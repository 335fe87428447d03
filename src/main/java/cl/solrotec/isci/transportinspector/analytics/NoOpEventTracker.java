package cl.solrotec.isci.transportinspector.analytics;

import java.util.Map;

/**
 * An {@link EventTracker} that performs no operations on event tracking.
 */
public class NoOpEventTracker implements EventTracker {
    /**
     * Discards every event and its parameters.
     */
    @Override
    public void track(String eventName, Map<String, String> params) {
    }
}
