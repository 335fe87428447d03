/*
 * RecyclerView adapter for picking a bus avatar, where each row shows the avatar, its required
 * level, title and description. A row is styled as selected, locked (the user's level is below the
 * required one) or unlocked. selectedBusId records the chosen bus, and selectedHolder tracks the
 * holder currently showing it, so a click can restyle the old row back to unlocked and mark the
 * new one. Clicks on locked rows show a toast, and valid new selections are reported through
 * BusSelectListener.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.avatar.BusAvatar;
import cl.solrotec.isci.transportinspector.drawables.ActiveBusView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class BusPickerAdapter extends RecyclerView.Adapter<BusPickerAdapter.BusViewHolder> {
    /**
     * The holder currently styled as selected. It may be null when that row is off screen or its
     * holder has been rebound to another bus.
     */
    private BusViewHolder selectedHolder;
    private final BusSelectListener listener;
    /**
     * Id of the chosen bus. It starts as initialId and is updated on each accepted click, and it
     * decides the selected style on every bind.
     */
    private int selectedBusId;
    private final int userLevel;
    private ArrayList<BusAvatar> buses = new ArrayList();
    private int whiteColor;
    private int greyColor;
    private int lightGreenColor;
    private int unlockedBorderColor;
    private int lockedBorderColor;
    private int selectedBorderColor;

    public interface BusSelectListener {
        void onBusSelected(int i);
    }

    static class BusViewHolder extends RecyclerView.ViewHolder {
        ActiveBusView busImage;
        View bottomBorder;
        TextView descriptionText;
        View itemRoot;
        TextView levelText;
        ImageView lockIcon;
        /**
         * Adapter position captured at bind time, used only by toString.
         */
        int position;
        View topBorder;
        TextView titleText;

        BusViewHolder(View bodyView) {
            super(bodyView);
            this.busImage = bodyView.findViewById(R.id.bus_image);
            this.levelText = bodyView.findViewById(R.id.level);
            this.lockIcon = bodyView.findViewById(R.id.locked_icon);
            this.topBorder = bodyView.findViewById(R.id.top_border);
            this.bottomBorder = bodyView.findViewById(R.id.bottom_border);
            this.titleText = bodyView.findViewById(R.id.bus_title);
            this.descriptionText = bodyView.findViewById(R.id.bus_description);
            this.itemRoot = bodyView;
        }

        @Override
        public String toString() {
            return "Avatar " + this.position;
        }

        public void clearAvatar() {
            this.busImage.removeAllViews();
        }
    }

    public BusPickerAdapter(Context context, BusAvatar[] initialAvatars, BusSelectListener listener, int userLevel, int initialId) {
        this.listener = listener;
        this.userLevel = userLevel;
        this.selectedBusId = initialId;
        Collections.addAll(this.buses, initialAvatars);
        this.whiteColor = ContextCompat.getColor(context, R.color.background_white);
        this.greyColor = ContextCompat.getColor(context, R.color.background_grey);
        this.lightGreenColor = ContextCompat.getColor(context, R.color.background_light_green);
        this.unlockedBorderColor = ContextCompat.getColor(context, R.color.background_grey_border);
        // Locked and unlocked rows use the same border color resource, so the two styles differ
        // only in background, lock icon and tint.
        this.lockedBorderColor = ContextCompat.getColor(context, R.color.background_grey_border);
        this.selectedBorderColor = ContextCompat.getColor(context, R.color.background_light_green_border);
    }

    @Override
    public int getItemCount() {
        return this.buses.size();
    }

    @Override
    public BusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_avatar_bus_picker, parent, false));
    }

    @Override
    public void onViewRecycled(BusViewHolder holder) {
        // Removes the avatar's child views when a row is recycled, so a reused holder does not
        // keep the previous bus's views.
        holder.clearAvatar();
    }

    @Override
    public void onBindViewHolder(final BusViewHolder holder, int position) {
        final BusAvatar bus = this.buses.get(position);
        holder.position = holder.getAdapterPosition();
        holder.busImage.setOnlyAvatar(true);
        holder.busImage.setAvatarId(bus.getId());
        holder.levelText.setText(String.format(Locale.getDefault(), "Nv.%d", bus.getRequiredLevel()));
        holder.titleText.setText(holder.itemView.getContext().getString(bus.title));
        holder.descriptionText.setText(holder.itemView.getContext().getString(bus.description));
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row that is already selected does nothing.
                if (BusPickerAdapter.this.selectedHolder == holder) {
                    return;
                }
                // A user at level 2 clicking a bus that needs level 5 gets the toast, and the
                // selection stays unchanged.
                if (BusPickerAdapter.this.userLevel < bus.getRequiredLevel()) {
                    Toast.makeText(holder.itemRoot.getContext(), String.format(Locale.getDefault(), "Debes tener al menos nivel %d", bus.getRequiredLevel()), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Restyles the previous selection as unlocked. applyUnlockedStyle ignores null,
                // which covers the case where no holder is selected.
                BusPickerAdapter.this.applyUnlockedStyle(BusPickerAdapter.this.selectedHolder);
                BusPickerAdapter.this.selectedHolder = holder;
                BusPickerAdapter.this.selectedBusId = bus.getId();
                BusPickerAdapter.this.applySelectedStyle(BusPickerAdapter.this.selectedHolder);
                BusPickerAdapter.this.listener.onBusSelected(bus.getId());
            }
        });
        // The holder being bound is the tracked selected holder but now shows another bus, so the
        // reference is dropped. Otherwise a later click would restyle a row that no longer shows
        // the selected bus.
        if (!(this.selectedHolder == null || !holder.equals(this.selectedHolder) || bus.getId() == this.selectedBusId)) {
            this.selectedHolder = null;
        }
        // The selected id is checked before the level, so the initial bus is styled as selected
        // even if its required level is above userLevel.
        if (bus.getId() == this.selectedBusId) {
            this.selectedHolder = holder;
            applySelectedStyle(holder);
        } else if (this.userLevel < bus.getRequiredLevel()) {
            applyLockedStyle(holder);
        } else {
            applyUnlockedStyle(holder);
        }
    }

    private void applyLockedStyle(BusViewHolder holder) {
        holder.itemRoot.setBackgroundColor(this.greyColor);
        holder.topBorder.setBackgroundColor(this.lockedBorderColor);
        holder.bottomBorder.setBackgroundColor(this.lockedBorderColor);
        Context context = holder.itemRoot.getContext();
        holder.lockIcon.setBackgroundResource(R.drawable.round_circle_button_grey);
        holder.lockIcon.setImageResource(R.drawable.ic_lock_outline);
        holder.lockIcon.setColorFilter(ContextCompat.getColor(context, R.color.button_color_off));
        holder.busImage.desaturate();
    }

    private void applySelectedStyle(BusViewHolder holder) {
        holder.itemRoot.setBackgroundColor(this.lightGreenColor);
        holder.topBorder.setBackgroundColor(this.selectedBorderColor);
        holder.bottomBorder.setBackgroundColor(this.selectedBorderColor);
        Context context = holder.itemRoot.getContext();
        holder.lockIcon.setBackgroundResource(R.drawable.round_circle_button_green);
        holder.lockIcon.setImageResource(R.drawable.ic_check_24dp);
        holder.lockIcon.setColorFilter(ContextCompat.getColor(context, R.color.background_white));
        holder.busImage.resetTint();
    }

    /**
     * Accepts null because the click handler passes the previous selectedHolder, which may not
     * exist.
     */
    private void applyUnlockedStyle(BusViewHolder holder) {
        if (holder != null) {
            holder.itemRoot.setBackgroundColor(this.whiteColor);
            holder.topBorder.setBackgroundColor(this.unlockedBorderColor);
            holder.bottomBorder.setBackgroundColor(this.unlockedBorderColor);
            Context context = holder.itemRoot.getContext();
            holder.lockIcon.setBackgroundResource(R.drawable.round_circle_button_yellow);
            holder.lockIcon.setImageResource(R.drawable.ic_lock_open_24dp);
            holder.lockIcon.setColorFilter(ContextCompat.getColor(context, R.color.background_white));
            holder.busImage.resetTint();
        }
    }
}
