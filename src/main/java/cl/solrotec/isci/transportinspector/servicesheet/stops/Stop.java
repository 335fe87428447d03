package cl.solrotec.isci.transportinspector.servicesheet.stops;

import cl.solrotec.isci.transportinspector.api.event.EventBuilder;
import cl.solrotec.isci.transportinspector.avatar.ReportCatalog;

/**
 * Base stop with no visit behaviour; subclasses choose which builder handler runs.
 */
public class Stop implements StopElement {

    private int routeCode;

    private int stopCode;

    private String name;

    private int order;

    /**
     * Package-private, so stops are only built through subclasses or in this package.
     */
    Stop(int routeCode, int stopCode, String name, int order) {
        this.routeCode = routeCode;
        this.stopCode = stopCode;
        this.name = name;
        this.order = order;
    }

    private int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public int getRouteCode() {
        return routeCode;
    }

    public int getStopCode() {
        return stopCode;
    }

    public void accept(EventBuilder e) {
        // Empty by default.
    }

    /**
     * Looks through the ordered catalog for the first exact name match; an unknown name gives 0,
     * which callers cannot tell apart from a real order of 0.
     */
    public static int findOrderByName(String searchName) {
        for (Stop stop : ReportCatalog.allReportsOrdered) {
            if (stop.getName().equals(searchName)) {
                return stop.getOrder();
            }
        }
        return 0;
    }
}
