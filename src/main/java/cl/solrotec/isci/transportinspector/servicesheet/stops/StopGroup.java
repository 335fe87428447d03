/*
 * Holds a fixed set of stops and, when asked, their names in the same order. findByStopName maps a
 * stop name back to the first catalog group that contains it.
 */
package cl.solrotec.isci.transportinspector.servicesheet.stops;

import cl.solrotec.isci.transportinspector.avatar.ReportCatalog;

import java.util.ArrayList;
import java.util.List;

public class StopGroup implements StopElement {

    private boolean withNames;

    private Stop[] stops;

    private List<String> stopNames;

    /**
     * Delegates with withNames false, so stopNames stays an empty list.
     */
    public StopGroup(int id, int sequence, Stop... stops) {
        this(id, false, sequence, stops);
    }

    public StopGroup(int id, boolean withNames, int sequence, Stop... stops) {
        this.withNames = withNames;
        this.stops = stops;

        stopNames = new ArrayList<>();
        // Names are copied only when withNames is set, so for a group of stops A and B the list is
        // [A, B]. Otherwise it stays empty, never null.
        if (withNames) {
            for (Stop stop : stops) {
                stopNames.add(stop.getName());
            }
        }
    }

    /**
     * Returns the array the constructor received, not a copy, so changing it changes the group.
     */
    public Stop[] getStops() {
        return stops;
    }

    public List<String> getStopNames() {
        return stopNames;
    }

    public boolean isWithNames() {
        return withNames;
    }

    /**
     * Scans ReportCatalog.allCategories in order and returns the first group holding a stop with
     * exactly this name, or null when none does. A name found in two groups resolves to the
     * earlier one.
     */
    public static StopGroup findByStopName(String searchName) {
        for (StopGroup group : ReportCatalog.allCategories) {
            for (Stop stop : group.getStops()) {
                if (stop.getName().equals(searchName)) {
                    return group;
                }
            }

        }
        return null;
    }
}
