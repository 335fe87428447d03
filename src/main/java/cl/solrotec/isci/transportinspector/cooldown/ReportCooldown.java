package cl.solrotec.isci.transportinspector.cooldown;

/**
 * The wait after a vote on a report, stored under "eventCode|stop|line" or
 * "eventCode|machineId|route". minutes holds the vote it was saved with: 0 for a related code,
 * 1 for a confirm and 2 for a decline.
 */
public class ReportCooldown {
    /** How long a vote keeps its report locked. */
    static final long DURATION_MILLIS = 30 * 60 * 1000L;

    public final String key;
    public final int minutes;
    public final long savedAt;
    /** Part of the cooldown still to run, 0 to 100; 0 when it is over. */
    public final float shadowLevel;

    public ReportCooldown(String key, int status) {
        this(key, status, System.currentTimeMillis());
    }

    ReportCooldown(String key, int status, long savedAt) {
        this.key = key;
        this.minutes = status;
        this.savedAt = savedAt;
        long left = savedAt + DURATION_MILLIS - System.currentTimeMillis();
        this.shadowLevel = left <= 0 ? 0 : Math.min(100f, 100f * left / DURATION_MILLIS);
    }

    public boolean isActive() {
        return shadowLevel > 0;
    }
}
