/*
 * Shows a ranked user's avatar, level index and progress through the level's point range, from
 * view_user_map_level. initView only looks up the views; nothing is shown until setUserData fills
 * them.
 */
package cl.solrotec.isci.transportinspector.drawables;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;

import java.util.Locale;

public class UserMapLevel extends RelativeLayout {

	private AvatarView avatar;
	private ProgressBar progressBar;
	private TextView levelPosition;

	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_user_map_level, this, true);

		avatar = findViewById(R.id.avatar_image);
		progressBar = findViewById(R.id.progress_bar);
		levelPosition = findViewById(R.id.level_position);
	}

	public void setUserData(RankedUser rankedUser) {
		// Delegates to showAvatar on the ranked user's user field.
		rankedUser.user.showAvatar(avatar);
		long points = rankedUser.getPoints();
		long maxScore = rankedUser.getLevelMaxScore();
		long minScore = rankedUser.getLevelMinScore();

		// Max fixed at 100, so the progress reads as a percentage.
		progressBar.setMax(100);
		// (points - min)/(max - min) gives the share of the level done: at 150 in 100..300 it is
		// 50/200, i.e. 25. Equal min and max divide by zero.
		progressBar.setProgress((int) (((float)(points - minScore) / (maxScore - minScore)) * 100));

		// Shows the level index, not the points.
		levelPosition.setText(String.format(Locale.getDefault(), "%d", rankedUser.getLevelIndex()));
	}

	public UserMapLevel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

}
