/*
 * Shows a user's avatar inside a level frame with the level number, from view_user_level. The
 * constructor reads a starting level, 1 by default, and initView draws it. setUserLevelData then
 * loads the profile's avatar and level, while showAnonymous puts in the anonymous frame and avatar
 * and hides the number.
 */
package cl.solrotec.isci.transportinspector.drawables;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.Styleables;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;
import cl.solrotec.isci.transportinspector.model.UserProfile;

import com.bumptech.glide.Glide;

import java.util.Locale;

public class UserLevelView extends RelativeLayout {

	private AvatarView avatar;
	private ImageView frame;
	private TextView levelText;

	private void initView(int level) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_user_level, this, true);

		avatar = findViewById(R.id.avatar_image);
		frame = findViewById(R.id.frame);
		levelText = findViewById(R.id.level);

		levelText.setVisibility(VISIBLE);
		setLevel(level);
	}

	/**
	 * The frame image comes from LevelInfo for this level; the number is made visible again in
	 * case showAnonymous hid it.
	 */
	private void setLevel(int level) {
		levelText.setText(String.format(Locale.getDefault(), "%d", level));
		frame.setImageResource(LevelInfo.getLevelIcon(level));
		levelText.setVisibility(VISIBLE);
	}

	public void showAnonymous() {
		frame.setImageResource(R.drawable.simple_anonimo);
		// GONE removes the number's space; a later setLevel shows it again.
		levelText.setVisibility(GONE);
		avatar.setImageResource(R.drawable.usuario_anonimo);
	}

	public void setUserLevelData(UserProfile userProfile) {
		userProfile.showAvatar(avatar);
		// The number shown is the level's position.
		setLevel(userProfile.getLevel().getPosition());
	}

	/**
	 * Clears any Glide load on the avatar view
	 */
	public void refreshAvatar() {
		// Any Exception from the Glide clear is caught and dropped, so this method does not pass
		// it on.
		try {
			Glide.with(avatar.getContext()).clear(avatar);
		}
		catch (Exception ignored) {
			// Do nothing
		}
	}

	public UserLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(
				attrs, Styleables.UserLevelView);
		// Defaults to level 1.
		int level = a.getInt(0, 1);
		a.recycle();
		initView(level);
	}
}
