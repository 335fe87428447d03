package cl.solrotec.isci.transportinspector.analytics;

import java.util.Map;

/**
 * Handles the registration of events.
 */
public interface EventTracker {
    /**
     * Track an event with optional parameters.
     *
     * @param eventName The name of the event.
     * @param params    Optional parameters of the event.
     */
    void track(String eventName, Map<String, String> params);
}
