/*
 * Lists the reports for one bus stop and lets the user approve or deny each one, or open its
 * details. newInstance packs the events and the stop into arguments, onCreate unpacks them, and
 * onCreateView gives them to a ReportsAdapter along with vote and detail callbacks. A vote goes
 * through ReportService, and when its response arrives the adapter and the host activity both
 * receive the server's updated list. The host must implement OnReportUpdateListener, which
 * onAttach enforces, and it may push new lists through updateReports.
 */
package cl.solrotec.isci.transportinspector.infoDetail.reports;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.adapter.ReportsAdapter;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;
import cl.solrotec.isci.transportinspector.api.trip.ReportService;
import cl.solrotec.isci.transportinspector.model.Event;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;
import cl.solrotec.isci.transportinspector.infoDetail.UserReportsDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment to show and interact with the user reports for a specific bus
 * stop
 */
public class ReportsFragment extends Fragment{

    private ArrayList<Event> events;
    private ReportsAdapter adapter;
    private Stop stop;
    /**
     * Set in onAttach from the host context, it receives each list returned after a vote.
     */
    private OnReportUpdateListener listener;


    public interface OnReportUpdateListener {
        /**
         * Perform an action when a list of reports are updated
         * @param reports updated reports
         */
        void onReportsUpdated(ArrayList<Event> reports);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Failing the cast here, with a clearer message, surfaces a host that lacks the
            // interface at attach time rather than at the first vote response.
            listener = (OnReportUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnReportUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match those written by newInstance.
        events = getArguments().getParcelableArrayList("events");
        stop = getArguments().getParcelable("stop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.detail_fragment_tab_layout, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.reports_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new InsetDecoration(getContext()));
        // The adapter is kept in a field so that vote responses and updateReports can replace its
        // reports.
        recyclerView.setAdapter(adapter = new ReportsAdapter(events, stop, new ReportsAdapter.ReportActionListener() {
            @Override
            public void onApprove(Event reportEvent) {
                // Builds the vote, marks it confirmed, then sends it; onDeny follows the same
                // order with declineVote.
                ReportService.EventVote vote = sendVote(reportEvent, true);
                vote.confirmVote();
                vote.sendVote();
            }

            @Override
            public void onDeny(Event report) {
                ReportService.EventVote vote = sendVote(report, false);
                vote.declineVote();
                vote.sendVote();
            }
        }, detailsListener));
        return rootView;
    }

    /**
     * Adds a top inset above each item of the list.
     */
    private class InsetDecoration extends RecyclerView.ItemDecoration{
        private int insetMargin ;
        InsetDecoration(Context context){
            insetMargin = context.getResources().getDimensionPixelOffset(R.dimen.inset_margin);
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the top offset is set, so every item, including the first, sits insetMargin
            // pixels below what precedes it.
            outRect.set(0,insetMargin,0,0);
        }
    }

    /**
     * Create a new instance of fragment ReportsFragment
     * @param events list of user reports
     * @param stop Bus stop related to the reports
     * @return a the new instance of fragment ReportsFragment
     */
    public static ReportsFragment newInstance(ArrayList<Event> events, Stop stop) {
        ReportsFragment fragment = new ReportsFragment();

        Bundle b = new Bundle();
        b.putParcelableArrayList("events", events);
        b.putParcelable("stop", stop);
        fragment.setArguments(b);
        return fragment;
    }


    /**
     * Despite its name, this only builds the EventVote, and callers mark and send it. The callback
     * runs when the server answers.
     */
    private ReportService.EventVote sendVote(final Event event, final boolean approve) {
        return new ReportService()
                .voteForStop(event,stop,"",
                        new ReportService.EventCallback<ReportService.TripEventResult>() {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onMessage(String message) {
                        // Any server message is shown as the fixed cooldown text, not as the
                        // message itself.
                        Toast.makeText(getContext(), R.string.report_on_cooldown, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(ReportService.TripEventResult result) {
                        // A response can arrive after the fragment has detached; stopping when
                        // there is no context avoids touching the adapter, the host or the Toast.
                        if (getContext() == null) return;
                        TranSappApplication.logDebug(new AnalyticsEvents().stopReportVote());
                        adapter.setReports(result.events);
                        // The host receives the same list that the adapter now shows.
                        listener.onReportsUpdated(result.events);
                        Toast.makeText(getContext(), result.message, Toast.LENGTH_SHORT).show();

                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("Event name", event.getName());
                        parameters.put("Stop Code", stop.getDisplayName());
                    }
                });
    }

    /**
     * Updates the report list view
     * @param reports List of reports to use
     */
    public void updateReports(ArrayList<Event> reports) {
        // Before onCreateView the adapter does not exist, so calls that early are dropped and the
        // list from the arguments is shown instead.
        if (adapter == null) return;
        adapter.setReports(reports);
    }

    /**
     * Initialised with the fragment, so it already exists when onCreateView passes it to the
     * adapter.
     */
    private ReportsAdapter.ValidationListener detailsListener = new ReportsAdapter.ValidationListener(){

        @Override
        public void onValidate(boolean approved, Event event) {
            // Opens the details screen for one event, with extras saying which choice was selected
            // and marking it as a bus stop event.
            Intent intent = new Intent(getContext(), UserReportsDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("EVENTS",event);
            bundle.putBoolean("IS_CONFIRMED_SELECTED",approved);
            bundle.putBoolean("IS_BUS_STOP_EVENT",true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };


}
