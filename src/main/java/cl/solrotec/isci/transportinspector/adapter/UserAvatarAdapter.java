/*
 * RecyclerView adapter for choosing a user avatar. UserAvatarView draws each avatar according to
 * the user's level and the selected id. Avatars above the user's level show a toast on click.
 * Other avatars update selectedAvatarId, mark their own view as selected, unmark the previously
 * tracked holder and notify AvatarSelectListener. selectedHolder is kept in step during binding so
 * the next click can unmark the right view.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.avatar.Avatar;
import cl.solrotec.isci.transportinspector.drawables.UserAvatarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class UserAvatarAdapter extends RecyclerView.Adapter<UserAvatarAdapter.AvatarViewHolder> {
    private final AvatarSelectListener listener;
    private final int userLevel;
    private ArrayList<Avatar> avatars = new ArrayList();
    private int selectedAvatarId;
    private AvatarViewHolder selectedHolder;

    public interface AvatarSelectListener {
        void onAvatarSelected(int i);
    }

    static class AvatarViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run after the super constructor has set itemView, so the lookups find
         * the views of the inflated layout.
         */
        UserAvatarView avatarView = this.itemView.findViewById(R.id.avatar_view);
        TextView levelText = this.itemView.findViewById(R.id.level);

        AvatarViewHolder(View view) {
            super(view);
        }
    }

    public UserAvatarAdapter(Avatar[] initialAvatars, AvatarSelectListener listener, int userLevel, int initialId) {
        this.listener = listener;
        this.userLevel = userLevel;
        this.selectedAvatarId = initialId;
        Collections.addAll(this.avatars, initialAvatars);
    }

    @Override
    public int getItemCount() {
        return this.avatars.size();
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AvatarViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_avatar_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final AvatarViewHolder holder, int position) {
        final Avatar avatar = this.avatars.get(position);
        // Selection is read from selectedAvatarId at bind time, so a rebound row shows the current
        // choice without extra styling here.
        holder.avatarView.bindLevel(avatar, this.userLevel, this.selectedAvatarId);
        // A locked avatar gets only the toast listener and can never change the selection. At
        // level 3, an avatar needing level 4 shows "Debes tener al menos nivel 4".
        if (avatar.getRequiredLevel() > this.userLevel) {
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(TranSappApplication.getAppContext(), String.format(Locale.getDefault(), "Debes tener al menos nivel %d", avatar.getRequiredLevel()), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the avatar that is already selected does nothing, so the listener
                    // is not called again.
                    if (UserAvatarAdapter.this.selectedAvatarId != avatar.getId()) {
                        UserAvatarAdapter.this.selectedAvatarId = avatar.getId();
                        holder.avatarView.markSelected();
                        // The previous selection may not have been bound yet
                        if (UserAvatarAdapter.this.selectedHolder != null) {
                            UserAvatarAdapter.this.selectedHolder.avatarView.markUnselected();
                        }
                        UserAvatarAdapter.this.selectedHolder = holder;
                        UserAvatarAdapter.this.listener.onAvatarSelected(UserAvatarAdapter.this.selectedAvatarId);
                    }
                }
            });
        }
        // Keeps selectedHolder pointing at whichever holder shows the selected avatar; it is
        // cleared when that holder is rebound to another avatar.
        if (avatar.getId() == this.selectedAvatarId) {
            this.selectedHolder = holder;
        } else if (this.selectedHolder == holder) {
            this.selectedHolder = null;
        }
    }
}
