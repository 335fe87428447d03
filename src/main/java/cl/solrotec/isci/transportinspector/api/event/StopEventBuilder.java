/*
 * Event builder for a bus-stop source that reports a vote on the stop through the report service,
 * then passes the vote and the stop's display name to the listener. For a secondary stop it first
 * shows a dialog listing the stop's services and votes only after the user picks one; for a
 * primary stop it votes at once with an empty service. Both paths log the stop analytics event.
 */
package cl.solrotec.isci.transportinspector.api.event;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter.ItemSelectListener;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;
import cl.solrotec.isci.transportinspector.api.trip.ReportService;
import cl.solrotec.isci.transportinspector.avatar.JsonProvider;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;
import cl.solrotec.isci.transportinspector.dialogs.BusSelectionDialog;
import cl.solrotec.isci.transportinspector.model.Event;
import cl.solrotec.isci.transportinspector.servicesheet.stops.PrimaryStop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.SecondaryStop;

public class StopEventBuilder extends EventBuilder {

    private Stop stopEntity;
    private FragmentActivity fragment;

    public StopEventBuilder(FragmentActivity fragment, Stop stopEntity) {
        this.stopEntity = stopEntity;
        this.fragment = fragment;
    }

    @Override
    public void handleStopEvent(SecondaryStop stop) {
        // Final so the anonymous selection listener below can capture it.
        final Event event = new Event(stop);
        final BusSelectionDialog dialog = new BusSelectionDialog();
        dialog.setItems(stopEntity.getServices());
        dialog.setListener(new ItemSelectListener<String>() {
            @Override
            public void onItemSelected(String service) {
                Log.d("BusStopEventBuilder", service + ", " + event);
                ReportService reportService = new ReportService();
                // The listener field is read when an item is selected, not when the dialog opens,
                // so a later attach call on this builder changes which listener gets the result.
                ReportService.EventVote vote = reportService.voteForStop(event, stopEntity, service, listener);
                AnalyticsEvents analyticsEvents = new AnalyticsEvents();
                TranSappApplication.logDebug(analyticsEvents.getStopEvent());
                listener.onResult(vote, stopEntity.getDisplayName());
            }
        });
        dialog.show(fragment.getSupportFragmentManager(), "services");
    }

    @Override
    public void handleBusEvent(PrimaryStop stop) {
        Event event = new Event(stop);
        ReportService reportService = new ReportService();
        // Passes an empty service string because no service is chosen on this path.
        ReportService.EventVote vote = reportService.voteForStop(event, stopEntity, "", listener);
        AnalyticsEvents analyticsEvents = new AnalyticsEvents();
        TranSappApplication.logDebug(analyticsEvents.getStopEvent());
        listener.onResult(vote, stopEntity.getDisplayName());
    }

    @Override
    public JsonProvider getSource() {
        return stopEntity;
    }
}
