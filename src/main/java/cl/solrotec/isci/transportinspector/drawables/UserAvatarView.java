/*
 * Shows one selectable avatar with a colored border, a level label and check or lock icons, from
 * view_user_avatar. bindLevel loads the avatar's picture into a color view and a greyed copy, then
 * picks the locked, selected or available state by comparing the user's level and the selected id.
 * Each state sets the border and label color and which icons and image show. markSelected and
 * markUnselected later switch only the color and check icon, without rebinding.
 */
package cl.solrotec.isci.transportinspector.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.avatar.Avatar;

import java.util.Locale;

public class UserAvatarView extends RelativeLayout {

	/**
	 * The color and grey image views hold the same picture; the state decides which one is
	 * visible.
	 */
	private ImageView avatarImage;
	private ImageView greyAvatarImage;
	private AppCompatImageView avatarBorder;
	private ImageView checkIcon;
	private ImageView lockIcon;
	private TextView levelText;

	/**
	 * Saturation 0 greys the image, and alpha 128 leaves it half transparent.
	 */
	private void desaturate(Drawable drawable) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(filter);
		drawable.setAlpha(128);
	}

	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_user_avatar, this, true);

		avatarImage = findViewById(R.id.avatar_image);
		greyAvatarImage = findViewById(R.id.grey_avatar_image);
		avatarBorder = findViewById(R.id.avatar_border);
		checkIcon = findViewById(R.id.check_icon);
		lockIcon = findViewById(R.id.lock_icon);
		levelText = findViewById(R.id.level);

		// Starts locked until bindLevel picks the state.
		setLocked(R.drawable.reporte_bus_ambiente);
	}

	/**
	 * Yellow border, both icons hidden, color image shown; INVISIBLE keeps the icon slots while
	 * GONE drops the grey image's space.
	 */
	private void setAvailable(int drawableRes) {
		setViewColor(ContextCompat.getColor(getContext(), R.color.yellow_edit));

		checkIcon.setVisibility(INVISIBLE);
		lockIcon.setVisibility(INVISIBLE);
		avatarImage.setVisibility(VISIBLE);
		greyAvatarImage.setVisibility(GONE);
	}

	/**
	 * Grey border, lock icon and greyed image.
	 */
	private void setLocked(int drawableRes) {
		setViewColor(ContextCompat.getColor(getContext(), R.color.grey_lock));

		checkIcon.setVisibility(INVISIBLE);
		lockIcon.setVisibility(VISIBLE);
		avatarImage.setVisibility(GONE);
		greyAvatarImage.setVisibility(VISIBLE);
	}

	/**
	 * Green border, check icon and color image.
	 */
	private void setSelected(int drawableRes) {
		setViewColor(ContextCompat.getColor(getContext(), R.color.green_button));

		checkIcon.setVisibility(VISIBLE);
		lockIcon.setVisibility(INVISIBLE);
		avatarImage.setVisibility(VISIBLE);
		greyAvatarImage.setVisibility(GONE);
	}

	public void releaseBitmap(Drawable imageDrawable) {
		// Returns early when the drawable is not a bitmap drawable or has no bitmap.
		if ( !(imageDrawable instanceof BitmapDrawable) ) return;

		Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
		if (bitmap == null) return;

		bitmap.isRecycled();
	}

	/**
	 *  Changes view color, via parameter
	 */
	public void setViewColor(int color) {
		// Tints both the border image and the level label with the same color.
		avatarBorder.setColorFilter(color);
		levelText.setTextColor(color);
	}

	public void bindLevel(Avatar avatar, int userLevel, int selectedAvatarId) {
		// Level needed to unlock this avatar; a user below it gets the locked state.
		int requiredLevel = avatar.getRequiredLevel();
		
		// With a required level of 5 the label reads "Nv 5".
		levelText.setText(String.format(Locale.getDefault(), "Nv %d", avatar.getRequiredLevel()));

		releaseBitmap(avatarImage.getDrawable());
		releaseBitmap(greyAvatarImage.getDrawable());

		avatarImage.setImageResource(avatar.getImageRes());
		greyAvatarImage.setImageResource(avatar.getImageRes());
		// mutate gives the grey view its own drawable state, so the filter does not tint the color
		// view's drawable loaded from the same resource.
		desaturate(greyAvatarImage.getDrawable().mutate());

		// The lock check comes first, so a selected avatar above the user's level still shows
		// locked. With required level 5, user level 3 gives locked; user level 5 with a matching
		// id gives selected, otherwise available.
		if (userLevel < requiredLevel) {
			// Lock avatar
			setLocked(avatar.getImageRes());
		} else if (avatar.getId() == selectedAvatarId) {
			// Unlock and select avatar
			setSelected(avatar.getImageRes());
		} else {
			// Unlock and unselect avatar
			setAvailable(avatar.getImageRes());
		}

	}

	/**
	 * Changes only the color and check icon; the lock icon and images stay as bindLevel left them.
	 */
	public void markSelected() {
		setViewColor(ContextCompat.getColor(getContext(), R.color.green_button));
		checkIcon.setVisibility(VISIBLE);
	}

	/**
	 * Yellow color and hidden check, matching the available state.
	 */
	public void markUnselected() {
		setViewColor(ContextCompat.getColor(getContext(), R.color.yellow_edit));
		checkIcon.setVisibility(INVISIBLE);
	}

	public UserAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public UserAvatarView(Context context) {
		super(context);
		initView();
	}
}
