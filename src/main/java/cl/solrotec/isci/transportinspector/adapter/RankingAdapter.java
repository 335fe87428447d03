/*
 * Shows one row per ranked user from a list held by reference. Each bind writes the global
 * position, avatar, nickname, level number with its frame icon, the level name and star in that
 * level's colours, and the score. The row whose profile id matches the current user's id gets a
 * green position background and star; every other row gets grey. The Context constructor argument
 * is not kept.
 */
package cl.solrotec.isci.transportinspector.adapter;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;
import cl.solrotec.isci.transportinspector.model.UserProfile;

import java.util.ArrayList;
import java.util.Locale;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {

    /**
     * The empty list is only a starting value; the constructor replaces it with the caller's list.
     */
    private ArrayList<UserProfile> items = new ArrayList<>();
    /**
     * This UserProfile is the ranking package's type, written with its full name because the
     * imported model UserProfile is the one the rows use; only its userId field is read.
     */
    private final cl.solrotec.isci.transportinspector.user.ranking.UserProfile currentUser;

    public RankingAdapter(Context context, ArrayList<UserProfile> users, cl.solrotec.isci.transportinspector.user.ranking.UserProfile userProfile) {
        this.currentUser = userProfile;
        items = users;
    }

    @Override
    public void onBindViewHolder(RankingViewHolder holder, int position) {
        holder.bindRanking(items.get(position), currentUser);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ranking, parent, false);
        return new RankingViewHolder(rowView);
    }

    static class RankingViewHolder extends RecyclerView.ViewHolder {

        View positionBackground;
        ImageView positionStar;
        TextView userPosition;
        AvatarView avatarImage;
        ImageView frame;
        TextView levelView, userName;
        ImageView starImage;
        TextView levelName;
        TextView userScore;

        RankingViewHolder(View view) {
            super(view);
            positionBackground = view.findViewById(R.id.position_background);
            positionStar = view.findViewById(R.id.position_star);
            userPosition = view.findViewById(R.id.user_position);
            avatarImage = view.findViewById(R.id.avatar_image);
            frame = view.findViewById(R.id.frame);
            levelView = view.findViewById(R.id.level);
            userName = view.findViewById(R.id.user_name);
            starImage = view.findViewById(R.id.img_star);
            levelName = view.findViewById(R.id.level_name);
            userScore = itemView.findViewById(R.id.user_score);
        }

        private void bindRanking(UserProfile userProfile, cl.solrotec.isci.transportinspector.user.ranking.UserProfile currentUser) {
            // The position is formatted with the default locale, so its digits follow the device
            // settings.
            userPosition.setText(String.format(Locale.getDefault(), "%d", userProfile.getRanking().getGlobalPosition()));
            userProfile.showAvatar(avatarImage);
            userName.setText(userProfile.getNickname());
            bindLevel(userProfile.getLevelPosition());
            levelName.setTextColor(ContextCompat.getColor(itemView.getContext(), userProfile.getLevel().getColor()));
            levelName.setText(userProfile.getLevel().getName());
            starImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), userProfile.getLevel().getStarColor()));

            // The score cell is the formatted score followed by " ptos".
            userScore.setText(String.format(Locale.getDefault(), "%s ptos", userProfile.getFormattedScore()));

            int positionColor;
            int iconColor;
            // The id comparison comes first, and an empty current userId never highlights, even if
            // some profile id is also empty.
            if (userProfile.getId().equals(currentUser.userId) && !currentUser.userId.equals("")) {
                positionColor = ContextCompat.getColor(itemView.getContext(), R.color.green_button);
                iconColor = ContextCompat.getColor(itemView.getContext(), R.color.green_report_star);
            } else {
                positionColor = ContextCompat.getColor(itemView.getContext(), R.color.report_grey_x);
                iconColor = ContextCompat.getColor(itemView.getContext(), R.color.grey_report_star);
            }

            // Both branches assign a colour, so a recycled row that was once the current user's
            // loses its green.
            positionBackground.setBackgroundColor(positionColor);
            positionStar.setColorFilter(iconColor);
        }

        /**
         * The level number is shown as text, and the same number picks the frame drawable through
         * LevelInfo.getLevelIcon.
         */
        private void bindLevel(int levelNumber){
            levelView.setText(String.format(Locale.getDefault(),"%d", levelNumber));
            frame.setImageResource(LevelInfo.getLevelIcon(levelNumber));
        }

    }
}
