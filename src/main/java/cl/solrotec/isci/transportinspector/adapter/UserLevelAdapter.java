/*
 * Shows a ranked list of user profiles, one row per user, with an optional final row that stands
 * for a number of anonymous users. The adapter and its holder share one row layout that holds both
 * an "empty" view and a "full" view. Exactly one of the two is shown per row. When there are no
 * users and no placeholder, the adapter reports a single row of view type 2 that shows the empty
 * view. Otherwise every row is type 1: position `users.size()` is the placeholder row and every
 * other position is a user row. Rows alternate between white and grey backgrounds.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.model.UserProfile;
import cl.solrotec.isci.transportinspector.drawables.UserLevelView;

import java.util.ArrayList;
import java.util.Locale;

public class UserLevelAdapter extends RecyclerView.Adapter<UserLevelAdapter.UserLevelViewHolder> {

    /**
     * Position i in the list maps directly to adapter position i, so the placeholder row always
     * lands just after the last user.
     */
    private ArrayList<UserProfile> users;
    
    /**
     * Number of anonymous users to summarise in the extra row. Zero means no placeholder row is
     * added.
     */
    private final int showPlaceholder;

    public UserLevelAdapter(ArrayList<UserProfile> users, int showPlaceholder) {
        this.users = users;
        this.showPlaceholder = showPlaceholder;
    }

    @Override
    public void onViewRecycled(@NonNull UserLevelViewHolder holder) {
        // Calls `refreshAvatar` on the level view each time a row is handed back for reuse, before
        // it is bound again.
        holder.levelView.refreshAvatar();
    }

    @Override
    public int getItemCount() {
        // Adds one row for the placeholder when it is requested. If that still gives zero, one row
        // is returned anyway so the empty state can be drawn. Example: 3 users and showPlaceholder
        // 5 gives 4 rows; 0 users and showPlaceholder 0 gives 1 row.
        int count = showPlaceholder == 0 ? users.size() : users.size() + 1;
        if (count == 0) {
            return 1;
        } else {
            return count;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same count rule as getItemCount, so type 2 occurs only in the single-row empty
        // case and never alongside user rows.
        int count = showPlaceholder == 0 ? users.size() : users.size() + 1;
        if (count == 0) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull UserLevelViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                holder.setEmptyVisible(false);

                // Only reachable when showPlaceholder is non-zero. Otherwise the largest position
                // is `users.size() - 1`. Example: with 3 users, position 3 is the placeholder.
                if (position == users.size()) {
                    holder.bindPlaceholder(showPlaceholder);
                } else {
                    holder.bindUser(users.get(position));
                }

                // Odd positions get white and even positions get grey. Both branches set a colour,
                // so a recycled row never keeps its old background.
                if (position % 2 == 1) {
                    holder.setWhiteBackground();
                } else {
                    holder.setGreyBackground();
                }
                break;
            case 2:
                // The empty row does not set a background, so it keeps whatever colour the reused
                // view last had.
                holder.setEmptyVisible(true);
        }

    }

    @NonNull
    @Override
    public UserLevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Both view types inflate the same layout. The type only decides which half
        // `setEmptyVisible` reveals.
        View row = inflater.inflate(R.layout.row_user_level, parent, false);
        return new UserLevelViewHolder(row);
    }

    public class UserLevelViewHolder extends RecyclerView.ViewHolder {

        View emptyView;
        View fullView;

        UserLevelView levelView;
        TextView nameView;
        TextView levelNameView;
        ImageView starImage;
        TextView timeView;
        TextView scoreView;

        public UserLevelViewHolder(View itemView) {
            super(itemView);

            emptyView = itemView.findViewById(R.id.empty_view);
            fullView = itemView.findViewById(R.id.full_view);

            levelView = itemView.findViewById(R.id.user_level_view);
            nameView = itemView.findViewById(R.id.user_name);
            levelNameView = itemView.findViewById(R.id.level_name);
            starImage = itemView.findViewById(R.id.img_star);
            timeView = itemView.findViewById(R.id.last_report_time);
            scoreView = itemView.findViewById(R.id.user_score);
        }

        /**
         * Fills every field from the profile. The level supplies the name, the text colour and the
         * star colour as colour resource ids.
         */
        void bindUser(UserProfile user) {
            nameView.setText(user.getNickname());
            levelNameView.setText(user.getLevel().getName());
            timeView.setText(DateFormat.format("dd/MM/yyyy HH:mm", user.getLastReportDate()));
            scoreView.setText(String.format(Locale.getDefault(), "%s ptos", user.getFormattedScore()));
            levelView.setUserLevelData(user);
            levelNameView.setTextColor(ContextCompat.getColor(itemView.getContext(), user.getLevel().getColor()));
            starImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), user.getLevel().getStarColor()));

            // `bindPlaceholder` hides these four views together, so checking one of them is enough
            // to tell that a reused holder last showed the placeholder and must have all four
            // restored.
            if (levelNameView.getVisibility() == View.GONE) {
                levelNameView.setVisibility(View.VISIBLE);
                starImage.setVisibility(View.VISIBLE);
                scoreView.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);
            }
        }

        void setWhiteBackground() {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.background_white));
        }

        void setGreyBackground() {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.background_grey));
        }

        /**
         * Uses a plurals resource, so the text follows `numberOfUsers` for both the quantity
         * choice and the formatted number. Then it hides the per-user details that a placeholder
         * does not have.
         */
        void bindPlaceholder(int numberOfUsers) {
            String nameHolder = itemView.getResources()
                    .getQuantityString(R.plurals.number_of_anonymous_users, numberOfUsers, numberOfUsers);
            nameView.setText(nameHolder);
            levelView.showAnonymous();
            levelNameView.setVisibility(View.GONE);
            starImage.setVisibility(View.GONE);
            scoreView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
        }

        /**
         * Shows one half of the row and hides the other. Passing true selects the empty state.
         */
        void setEmptyVisible(boolean state) {
            emptyView.setVisibility(state ? View.VISIBLE : View.GONE);
            fullView.setVisibility(state ? View.GONE : View.VISIBLE);

            // A saturation of 0 turns the empty-state image greyscale. The filter is set again on
            // each bind, so it is in place however the view was reused.
            if (state) {
                ImageView img = emptyView.findViewById(R.id.empty_image);
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                img.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
        }
    }
}
