/*
 * Lists events reported for either a bus or a stop, each with approve/deny confirmation buttons
 * and validation buttons. The public constructor used sets the key that cooldowns are filed under
 * and the message shown when buttons are locked. For a bus that key is "machineId|route"; for a
 * stop it is "displayName|". During each bind, a cooldown is loaded under "eventCode|key". Then
 * either both confirmation buttons are locked, or they are set from that cooldown's state. An
 * empty list is shown as one placeholder row of view type 2.
 */
package cl.solrotec.isci.transportinspector.adapter;

import agency.tango.android.avatarview.views.AvatarView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.cooldown.CooldownController;
import cl.solrotec.isci.transportinspector.cooldown.ReportCooldown;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;
import cl.solrotec.isci.transportinspector.drawables.ReportConfirmationButtonView;
import cl.solrotec.isci.transportinspector.drawables.ReportValidationsButtonView;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.model.Event;
import cl.solrotec.isci.transportinspector.model.UserProfile;
import cl.solrotec.isci.transportinspector.utils.ThrottledClickListener;

import java.util.ArrayList;
import java.util.Locale;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ReportViewHolder> {
    /**
     * May be empty, in which case a single empty-state row stands in for it.
     */
    private ArrayList<Event> reports;
    private final ReportActionListener actionListener;
    private final ValidationListener validationListener;
    /**
     * When true, every bound row's confirmation buttons show the locked toast instead of reaching
     * actionListener.
     */
    private boolean locked;
    /**
     * Suffix of every cooldown key: "machineId|route" for a bus, "displayName|" for a stop.
     */
    private String reportKey;
    /**
     * String resource shown by lockButton's toast; each public constructor sets its own.
     */
    private int lockedMessageRes;

    public ReportsAdapter(ArrayList<Event> reports,
                          Bus bus,
                          ReportActionListener actionListener,
                          ValidationListener validationListener,
                          boolean locked) {

        this(reports, actionListener, validationListener);
        // Stores the inverse of the argument: passing true leaves the buttons usable, passing
        // false locks them.
        this.locked = !locked;
        // The same "machineId|route" key ReportService saves the bus votes under.
        reportKey = String.format("%s|%s", bus.getMachineId(), bus.getRoute());
        lockedMessageRes = R.string.bus_events_locked_message;
    }

    public ReportsAdapter(ArrayList<Event> reports,
                          Stop stop,
                          ReportActionListener actionListener,
                          ValidationListener validationListener) {

        this(reports, actionListener, validationListener);
        // The stop key has nothing after the bar, so a stop shown as D gives "D|".
        reportKey = String.format("%s|", stop.getDisplayName());
        lockedMessageRes = R.string.bus_stop_events_locked_message;

        // buttons are locked when the user is too far from the stop
        locked = stop.distanceTo(LastLocationStore.getInstance().getCurrentLocation()) > 150.0F;
    }

    /**
     * Shared by both public constructors; locked, reportKey and lockedMessageRes keep their
     * default values until the calling constructor sets them.
     */
    private ReportsAdapter(ArrayList<Event> reports,
                           ReportActionListener actionListener,
                           ValidationListener validationListener) {

        this.reports = reports;
        this.actionListener = actionListener;
        this.validationListener = validationListener;
    }

    @Override
    public int getItemCount() {
        //if there are no reports, a single empty-state row is shown
        return reports.size() == 0 ? 1 : reports.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on list size, so every position shares it: 2 for the lone
        // empty-state row, 1 for real reports.
        return reports.size() == 0 ? 2 : 1;
    }

    public void setReports(ArrayList<Event> newReports){
        // Replaced by reference; a full redraw also switches between the one-row empty state and
        // the real count.
        reports = newReports;
        notifyDataSetChanged();
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same layout; setEmptyState shows one half of it and hides
        // the other.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_report_layout, parent, false);

        return new ReportViewHolder(rowView);
    }

    @Override
    public void onViewRecycled(ReportViewHolder holder) {
        // Stops any Glide load or image still tied to the avatar view when the row is recycled;
        // any exception while clearing is ignored so recycling continues.
        try {
            Glide.with(holder.creatorAvatar.getContext()).clear(holder.creatorAvatar);
        } catch (Exception ignored) {}
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                // Both halves' visibility is set explicitly on every bind.
                holder.setEmptyState(false);
                final Event event = reports.get(position);
                holder.bindReport(event);

                // The event code is joined to reportKey. For example, code C on a bus with key
                // "M|R" gives "C|M|R", and on stop D it gives "C|D|".
                ReportCooldown cooldown = CooldownController.loadCooldown(
                        String.format(
                                Locale.getDefault(),
                                "%s|%s",
                                event.getCode(),
                                reportKey));

                // A locked adapter overrides any cooldown state for the confirmation buttons.
                if (locked) {
                    holder.lockButtons();
                } else {
                    holder.bindValidation(cooldown, event);
                }

                break;
            case 2:
                holder.setEmptyState(true);
                break;
        }
    }

    class ReportViewHolder extends RecyclerView.ViewHolder {
        ReportConfirmationButtonView approveButton, denyButton;
        ReportValidationsButtonView approveValidationButton, denyValidationButton;
        TextView titleView, timeView, creatorName;
        ImageView iconView, creatorFrame;
        AvatarView creatorAvatar;
        View emptyView;
        View fullView;

        public ReportViewHolder(View itemView) {
            super(itemView);
            emptyView = itemView.findViewById(R.id.empty_view);
            fullView = itemView.findViewById(R.id.full_view);
            iconView = itemView.findViewById(R.id.report_icon);
            creatorAvatar = itemView.findViewById(R.id.creator_image);
            titleView = itemView.findViewById(R.id.report_name);
            timeView = itemView.findViewById(R.id.report_time);
            creatorName = itemView.findViewById(R.id.creator_name);
            creatorFrame = itemView.findViewById(R.id.creator_frame);
            approveButton = itemView.findViewById(R.id.approval_report_button);
            denyButton = itemView.findViewById(R.id.denial_report_button);
            approveValidationButton = itemView.findViewById(R.id.approval_validation_button);
            denyValidationButton = itemView.findViewById(R.id.denial_validation_button);
        }

        /**
         * Fills icon, name, time and the confirm/decline counts, and shows the creator or, when
         * there is none, a fixed anonymous label and drawables. The validation buttons always call
         * validationListener, whatever the lock or cooldown state; true means approve and false
         * means deny.
         */
        void bindReport(final Event event) {
            iconView.setImageResource(event.getIconResource());
            titleView.setText(event.getName());
            timeView.setText(event.getTimeStamp());
            approveValidationButton.setTextValue(event.getEventConfirm());
            denyValidationButton.setTextValue(event.getEventDecline());

            UserProfile creator = event.getCreatorVote();

            if (creator != null) {
                creatorName.setText(creator.getNickname());
                creator.showAvatar(creatorAvatar);
                creatorFrame.setImageResource(creator.getLevel().getLevelDrawable());
            } else {
                creatorName.setText("An\u00f3nimo");
                creatorAvatar.setImageResource(R.drawable.usuario_anonimo);
                creatorFrame.setImageResource(R.drawable.simple_anonimo);
            }

            approveValidationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validationListener.onValidate(true, event);
                }
            });

            denyValidationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validationListener.onValidate(false, event);
                }
            });
        }

        /**
         * Marks the layout locked and makes a tap show the lockedMessageRes toast; the button's
         * visibility is left as it was.
         */
        void lockButton(ReportConfirmationButtonView button) {
            button.setLayoutLocked(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(
                            TranSappApplication.getAppContext(),
                            lockedMessageRes,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }

        /**
         * Only the two confirmation buttons are touched here; the validation buttons keep the
         * handlers bindReport gave them.
         */
        void bindValidation(ReportCooldown cooldown, final Event event) {
            if (cooldown.isActive()) {
                // Status 0 locks both buttons. 1 shows only approve and 2 shows only deny. Other
                // values change no layout, but either way the cooldown toast replaces both click
                // handlers.
                switch (cooldown.status) {
                    case 0:
                        lockButton(approveButton);
                        lockButton(denyButton);
                        break;
                    case 1:
                        // Approve is unlocked and made visible explicitly, since a recycled row
                        // may have locked or hidden it.
                        approveButton.setLayoutLocked(false);
                        approveButton.setVisibility(View.VISIBLE);
                        denyButton.setVisibility(View.GONE);
                        break;
                    case 2:
                        denyButton.setLayoutLocked(false);
                        denyButton.setVisibility(View.VISIBLE);
                        approveButton.setVisibility(View.GONE);
                        break;
                }

                //Shows the cooldown message if clicked
                View.OnClickListener onClickCoolDown = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(
                                TranSappApplication.getAppContext(),
                                TranSappApplication
                                        .getAppContext()
                                        .getString(R.string.report_on_cooldown),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                };

                approveButton.setOnClickListener(onClickCoolDown);
                denyButton.setOnClickListener(onClickCoolDown);
            } else {
                // A recycled row may still hold another report's lock or hidden button.
                approveButton.setLayoutLocked(false);
                approveButton.setVisibility(View.VISIBLE);
                denyButton.setLayoutLocked(false);
                denyButton.setVisibility(View.VISIBLE);
                // Taps reach actionListener through ThrottledClickListener's onDebouncedClick,
                // built with 1000; deny below is wrapped the same way.
                approveButton.setOnClickListener(new ThrottledClickListener(1000) {
                    @Override
                    public void onDebouncedClick(View view) {
                        actionListener.onApprove(event);
                    }
                });

                denyButton.setOnClickListener(new ThrottledClickListener(1000) {
                    @Override
                    public void onDebouncedClick(View view) {
                        actionListener.onDeny(event);
                    }
                });
            }
        }

        /**
         * Used when the whole adapter is locked; both buttons get the locked-message toast, and
         * their visibility is unchanged.
         */
        void lockButtons(){
            lockButton(approveButton);
            lockButton(denyButton);
        }

        void setEmptyState(boolean itsEmpty) {
            // The empty and full views are always opposite, so exactly one of them is visible.
            emptyView.setVisibility(itsEmpty ? View.VISIBLE : View.GONE);
            fullView.setVisibility(itsEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called from the confirmation buttons only when the adapter is unlocked and the event's
     * cooldown is inactive.
     */
    public interface ReportActionListener {
        void onApprove(Event event);

        void onDeny(Event event);
    }

    /**
     * Called from the validation buttons with true for approve and false for deny.
     */
    public interface ValidationListener{
        void onValidate(boolean approves, Event event);
    }
}
