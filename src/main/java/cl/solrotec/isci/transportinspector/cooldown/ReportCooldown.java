package cl.solrotec.isci.transportinspector.cooldown;

import cl.solrotec.isci.transportinspector.servicesheet.stops.Stop;

/**
 * The wait after a vote on a report, stored under "eventCode|stop|line" or
 * "eventCode|machineId|route"; it lasts the minutes the report catalog gives the event code.
 * status holds the vote it was saved with: 0 for a related code, 1 for a confirm and 2 for a
 * decline.
 */
public class ReportCooldown {

    public final String key;
    public final int status;
    public final long savedAt;
    /** Part of the cooldown still to run, 0 to 100; 0 when it is over. */
    public final float shadowLevel;

    public ReportCooldown(String key, int status) {
        this(key, status, System.currentTimeMillis());
    }

    /**
     * savedAt is kept as given; the public constructor stamps the current time instead.
     */
    ReportCooldown(String key, int status, long savedAt) {
        this.key = key;
        this.status = status;
        this.savedAt = savedAt;
        // The event code is the key's text before the first "|". The L keeps minutes times 60 000
        // in long arithmetic.
        long duration = Stop.findCooldownMinutes(key.split("\\|")[0]) * 60_000L;
        long left = savedAt + duration - System.currentTimeMillis();
        // Worked out once here, so isActive does not change as time passes. For example, 10
        // minutes saved 4 minutes ago leaves 360 000 of 600 000 ms, so the level is 60. A savedAt
        // ahead of the clock is capped at 100.
        this.shadowLevel = left <= 0 ? 0 : Math.min(100f, 100f * left / duration);
    }

    public boolean isActive() {
        return shadowLevel > 0;
    }
}
