/*
 * Base for builders that turn a stop into an event report: attach stores the listener before
 * handing the builder to the stop's accept method, because the subclass handlers read that field.
 */
package cl.solrotec.isci.transportinspector.api.event;

import cl.solrotec.isci.transportinspector.api.trip.ReportService;
import cl.solrotec.isci.transportinspector.avatar.JsonProvider;
import cl.solrotec.isci.transportinspector.servicesheet.stops.PrimaryStop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.SecondaryStop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.Stop;

public abstract class EventBuilder {

    protected Listener listener;

    public void attach(Stop stop, Listener listener) {
        this.listener = listener;
        stop.accept(this);
    }

    public abstract void handleBusEvent(PrimaryStop stop);

    public abstract void handleStopEvent(SecondaryStop stop);

    public abstract JsonProvider getSource();

    /**
     * Adds onResult, which receives the vote and a display name, on top of the trip-event
     * callback.
     */
    public interface Listener extends ReportService.EventCallback<ReportService.TripEventResult> {
        void onResult(ReportService.EventVote vote, String name);
    }
}
