/*
 * RecyclerView adapter for a grid of reportable events, with an optional extra "other report" cell
 * after the last one. Each event cell shows an icon and label and reports clicks through
 * ReportEventListener, throttled by ThrottledClickListener. Events flagged as selected only show
 * an "Enviando evento" toast on click. Unless tracking is disabled, each bound cell registers with
 * the shared CooldownTracker under a key made of the event name and idSuffix, and that tracker
 * drives the cell's shadow level. A recycled holder unregisters its old key before it is rebound.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.cooldown.CooldownController;
import cl.solrotec.isci.transportinspector.cooldown.CooldownTracker;
import cl.solrotec.isci.transportinspector.drawables.ReportView;
import cl.solrotec.isci.transportinspector.servicesheet.stops.Stop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.StopElement;
import cl.solrotec.isci.transportinspector.utils.ThrottledClickListener;

import java.util.ArrayList;
import java.util.List;

public class EventGridAdapter extends RecyclerView.Adapter<EventGridAdapter.EventViewHolder> {
    private ArrayList<Stop> events = new ArrayList();
    private final ReportEventListener<Stop> listener;
    private final String idSuffix;
    /**
     * Kept at the same size and index order as events. It is filled with false in the constructor
     * and changed by selectEvent, unselectEvent and clearAllSelections.
     */
    private List<Boolean> selectedFlags = new ArrayList();
    private final boolean showOtherReport;
    private boolean trackingDisabled;

    public interface ReportEventListener<PanelType extends StopElement> {
        void onEventClicked(PanelType panelType);

        void onOtherReportClicked();
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bindTracking and cleared on rebind. trackedId is the CooldownTracker key the
         * holder is registered under, or null when none is registered.
         */
        CooldownTracker.CooldownListener shadowListener = null;
        String trackedId = null;
        ReportView reportView;
        TextView textView;

        EventViewHolder(View itemView, Typeface regularFont) {
            super(itemView);
            this.reportView = itemView.findViewById(R.id.report);
            this.textView = itemView.findViewById(R.id.event_text);
            this.textView.setTypeface(regularFont);
        }
    }

    public EventGridAdapter(Stop[] stops, ReportEventListener<Stop> listener, boolean showOtherReport, boolean trackingDisabled, String idSuffix) {
        this.listener = listener;
        List<String> eventTextIds = new ArrayList();
        for (Stop stop : stops) {
            this.events.add(stop);
            eventTextIds.add(stop.getName());
            this.selectedFlags.add(false);
        }
        this.showOtherReport = showOtherReport;
        this.trackingDisabled = trackingDisabled;
        this.idSuffix = idSuffix;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_with_description, parent, false), Typeface.createFromAsset(parent.getContext().getAssets(), parent.getContext().getString(R.string.roboto_regular_font)));
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        ThrottledClickListener listener;
        int textRes;
        // A recycled holder may still be registered for an earlier event's key. Removing it first
        // keeps the tracker from updating the shadow of a cell that now shows something else.
        if (holder.trackedId != null) {
            Log.d("GridEventAdapter", "Cleaning prev listener for id " + holder.trackedId);
            CooldownTracker.getInstance().removeListener(holder.trackedId);
            holder.trackedId = null;
            holder.shadowListener = null;
        }
        // The cell after the last event is the "other report" entry
        if (position == this.events.size()) {
            textRes = R.string.other_report;
            // Throttled to 3000 ms, longer than the 500 ms used by event cells.
            listener = new ThrottledClickListener(3000) {
                @Override
                public void onDebouncedClick(View v) {
                    EventGridAdapter.this.listener.onOtherReportClicked();
                }
            };
            holder.reportView.setImageDrawable(R.drawable.reporte_otro);
            // The "other report" cell is never tracked, so its shadow is reset in case the holder
            // earlier showed a shaded event.
            holder.reportView.setShadowLevel(0.0F);
        } else {
            final Stop eventPanel = this.events.get(position);
            // An event named "A" with idSuffix "X" gives the key "A|X". The same event name under
            // different suffixes is tracked separately.
            final String eventKey = String.format("%s|%s", eventPanel.getName(), this.idSuffix);
            textRes = eventPanel.getLabelRes();
            int drawableId = eventPanel.getIconRes();
            // A selected event only shows a toast and does not call onEventClicked again.
            if (this.selectedFlags.get(position)) {
                listener = new ThrottledClickListener(500) {
                    @Override
                    public void onDebouncedClick(View v) {
                        Toast.makeText(TranSappApplication.getAppContext(), "Enviando evento", Toast.LENGTH_SHORT).show();
                    }
                };
            } else {
                listener = new ThrottledClickListener(500) {
                    @Override
                    public void onDebouncedClick(View v) {
                        Log.d("EventRequest", "onDeBouncedClick");
                        EventGridAdapter.this.listener.onEventClicked(eventPanel);
                    }
                };
            }
            holder.reportView.setImageDrawable(drawableId);
            if (!this.trackingDisabled) {
                bindTracking(eventKey, holder);
            }
        }
        holder.textView.setText(textRes);
        holder.reportView.setOnClickListener(listener);
    }

    /**
     * Registers a listener that passes each progress value to the cell's shadow, then sets the
     * starting shadow from the stored cooldown, truncated to int, so the cell is correct before
     * the first progress update.
     */
    private void bindTracking(String key, EventViewHolder holder) {
        holder.trackedId = key;
        final EventViewHolder eventViewHolder = holder;
        holder.shadowListener = new CooldownTracker.CooldownListener() {
            @Override
            public void onProgress(int progress) {
                eventViewHolder.reportView.setShadowLevel(progress);
            }
        };
        CooldownTracker.getInstance().addListener(key, holder.shadowListener);
        int cooldownLevel = (int) CooldownController.loadCooldown(key).shadowLevel;
        Log.d("GridEventAdapter", "Adding listener for id: " + holder.trackedId + ", c: " + cooldownLevel);
        holder.reportView.setShadowLevel(cooldownLevel);
    }

    @Override
    public int getItemCount() {
        if (this.showOtherReport) {
            return this.events.size() + 1;
        }
        return this.events.size();
    }

    /**
     * Matches by event name. Every event with that name is flagged, and notifyItemChanged rebinds
     * it so its click behaviour changes.
     */
    public void selectEvent(String id) {
        for (int i = 0; i < this.events.size(); i++) {
            if (this.events.get(i).getName().equals(id)) {
                this.selectedFlags.set(i, true);
                notifyItemChanged(i);
            }
        }
    }

    public void unselectEvent(String id) {
        for (int i = 0; i < this.events.size(); i++) {
            if (this.events.get(i).getName().equals(id)) {
                this.selectedFlags.set(i, false);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Only cells that were selected are flagged back and notified, so unchanged cells are not
     * rebound.
     */
    public void clearAllSelections() {
        for (int i = 0; i < this.events.size(); i++) {
            if (this.selectedFlags.get(i)) {
                this.selectedFlags.set(i, false);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Stops the shared tracker as a whole, not just the keys this adapter registered.
     */
    public void stopTracking() {
        Log.d("GridEventAdapter", "Stop all tracking");
        CooldownTracker.getInstance().stopTracking();
    }
}
