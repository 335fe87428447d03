/*
 * Shows the top-ranked users from a list held by reference. Each bind writes the avatar, nickname,
 * score, and level number with its frame icon. It then shows the global position with an ordinal
 * suffix taken from a string array. Positions 1, 2 and 3 each get their own colour and every other
 * position a shared one; that colour goes to the position, suffix and place text.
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
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;
import cl.solrotec.isci.transportinspector.model.UserProfile;

import java.util.ArrayList;
import java.util.Locale;

public class TopRankingAdapter extends RecyclerView.Adapter<TopRankingAdapter.TopRankingViewHolder> {

    /**
     * The empty list is only a starting value; the constructor replaces it with the caller's list,
     * and the Context argument is not kept.
     */
    private ArrayList<UserProfile> items = new ArrayList<>();

    public TopRankingAdapter(Context context, ArrayList<UserProfile> users) {
        items = users;
    }

    @Override
    public void onBindViewHolder(TopRankingViewHolder holder, int position) {
        holder.bindEntry(items.get(position));
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public TopRankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_top_ranking_user, parent, false);
        return new TopRankingViewHolder(rowView);
    }

    static class TopRankingViewHolder extends RecyclerView.ViewHolder {

        ImageView frame;
        AvatarView avatarImage;
        TextView levelView, userName, userScore, userPosition, positionSuffix, placeText;

        TopRankingViewHolder(View view) {
            super(view);

            frame = view.findViewById(R.id.frame);
            avatarImage = view.findViewById(R.id.avatar_image);
            levelView = view.findViewById(R.id.level);
            userName = view.findViewById(R.id.user_name);
            userScore = itemView.findViewById(R.id.user_score);
            userPosition = view.findViewById(R.id.user_position);
            positionSuffix = view.findViewById(R.id.user_position_suffix);
            placeText = view.findViewById(R.id.place_text);
        }

        /**
         * The suffix comes from index position - 1 of the ordinal array, so position 1 uses the
         * first entry. The position must run from 1 to the array's length, or the array access
         * throws.
         */
        private void bindPositionSuffix(int position) {
            //Inserts position
            userPosition.setText(String.format(Locale.getDefault(), "%d", position));

            //Inserts position suffix
            String[] ordinals = TranSappApplication.getAppContext()
                    .getResources()
                    .getStringArray(R.array.ordinal_scale);
            positionSuffix.setText(ordinals[position - 1]);
        }

        /**
         * For example, position 2 picks position_color_2, while any value other than 1 to 3,
         * including 0, falls to position_color_other.
         */
        private void bindPositionColor(int position) {
            int colorRes;

            if (position == 1) {
                colorRes = R.color.position_color_1;
            } else if (position == 2) {
                colorRes = R.color.position_color_2;
            } else if (position == 3) {
                colorRes = R.color.position_color_3;
            } else {
                colorRes = R.color.position_color_other;
            }

            // Resolved through the application context rather than the row's own context.
            int finalColor = ContextCompat.getColor(TranSappApplication.getAppContext(),
                    colorRes);

            userPosition.setTextColor(finalColor);
            positionSuffix.setTextColor(finalColor);
            placeText.setTextColor(finalColor);
        }

        void bindEntry(UserProfile userProfile) {
            userProfile.showAvatar(avatarImage);
            userName.setText(userProfile.getNickname());
            // The score cell is the formatted score followed by " ptos".
            userScore.setText(String.format("%s ptos", userProfile.getFormattedScore()));
            bindLevel(userProfile.getLevelPosition());
            // The global position drives both the ordinal text and its colour, so it also has to
            // fit the ordinal array's range.
            bindPositionSuffix(userProfile.getRanking().getGlobalPosition());
            bindPositionColor(userProfile.getRanking().getGlobalPosition());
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
