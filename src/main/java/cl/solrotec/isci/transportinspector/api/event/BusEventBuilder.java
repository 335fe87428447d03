/*
 * Event builder for a bus source: a primary stop produces a vote on the bus through the report
 * service, while secondary stops are ignored.
 */
package cl.solrotec.isci.transportinspector.api.event;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;
import cl.solrotec.isci.transportinspector.api.trip.ReportService;
import cl.solrotec.isci.transportinspector.avatar.JsonProvider;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.model.Event;
import cl.solrotec.isci.transportinspector.servicesheet.stops.PrimaryStop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.SecondaryStop;

public class BusEventBuilder extends EventBuilder {

    private Bus bus;

    public BusEventBuilder(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void handleStopEvent(SecondaryStop stop) {
        //nothing to do
    }

    @Override
    public void handleBusEvent(PrimaryStop stop) {
        Event event = new Event(stop);
        ReportService reportService = new ReportService();
        AnalyticsEvents analyticsEvents = new AnalyticsEvents();
        TranSappApplication.logDebug(analyticsEvents.getBusEvent());
        // The listener is passed to voteForBus as its event callback and is also handed the
        // returned vote at once, named by the bus license plate.
        listener.onResult(reportService.voteForBus(event, bus, listener), bus.getLicensePlate());
    }

    @Override
    public JsonProvider getSource() {
        return bus;
    }
}
