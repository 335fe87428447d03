package cl.solrotec.isci.transportinspector.servicesheet.stops;

import cl.solrotec.isci.transportinspector.api.event.EventBuilder;

/**
 * Stop whose visit sends the builder to its bus-event handler.
 */
public class PrimaryStop extends Stop {

    public PrimaryStop(int shapeCode, int stopCode, String name, int order) {
        super(shapeCode, stopCode, name, order);
    }

    @Override
    public void accept(EventBuilder e) {
        // Passes itself, so the builder sees the PrimaryStop type.
        e.handleBusEvent(this);
    }
}
