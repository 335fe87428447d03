package cl.solrotec.isci.transportinspector.servicesheet.stops;

import cl.solrotec.isci.transportinspector.api.event.EventBuilder;
import cl.solrotec.isci.transportinspector.avatar.ReportCatalog;

/**
 * Base stop with no visit behaviour; subclasses choose which builder handler runs.
 */
public class Stop implements StopElement {

    private int iconRes;

    private int labelRes;

    private String name;

    private int cooldownMinutes;

    /**
     * Package-private, so stops are only built through subclasses or in this package.
     */
    Stop(int iconRes, int labelRes, String name, int cooldownMinutes) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.name = name;
        this.cooldownMinutes = cooldownMinutes;
    }

    private int getCooldownMinutes() {
        return cooldownMinutes;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public void accept(EventBuilder e) {
        // Empty by default.
    }

    /**
     * Looks through the ordered catalog for the first exact name match; an unknown name gives 0,
     * which callers cannot tell apart from a real wait of 0 minutes.
     */
    public static int findCooldownMinutes(String searchName) {
        for (Stop stop : ReportCatalog.allReportsOrdered) {
            if (stop.getName().equals(searchName)) {
                return stop.getCooldownMinutes();
            }
        }
        return 0;
    }
}
