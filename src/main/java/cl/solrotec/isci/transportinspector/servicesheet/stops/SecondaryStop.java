/*
 * A stop that sends itself to EventBuilder.handleStopEvent when visited, while the base Stop does
 * nothing in accept.
 */
package cl.solrotec.isci.transportinspector.servicesheet.stops;

import cl.solrotec.isci.transportinspector.api.event.EventBuilder;

public class SecondaryStop extends Stop {

    public SecondaryStop(int iconRes, int labelRes, String name, int cooldownMinutes) {
        super(iconRes, labelRes, name, cooldownMinutes);
    }

    @Override
    public void accept(EventBuilder e) {
        e.handleStopEvent(this);
    }
}
