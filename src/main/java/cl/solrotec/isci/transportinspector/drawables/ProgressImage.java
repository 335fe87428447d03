/*
 * Shows an avatar with a determinate progress bar from view_progress_image, where the progress is
 * the current points' place between two limits, scaled to 0..100. Every constructor calls
 * initView, so the views exist before updateProgress or loadAvatar is used.
 */
package cl.solrotec.isci.transportinspector.drawables;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;

public class ProgressImage extends RelativeLayout {

	private AvatarView avatar;
	private ProgressBar progressBar;

	private void initView() {	
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_progress_image, this, true);

		avatar =  findViewById(R.id.progress_image_image);
		progressBar =  findViewById(R.id.image_progress);

		progressBar.setIndeterminate(false); 
		progressBar.setMax(100);
	}

	public void updateProgress(long currentPoints, long lowerLimit, long upperLimit) {
		// Max is set again on each update, so the progress stays on a 0..100 scale.
		progressBar.setMax(100);
		// Float share of the range times 100, truncated: 150 points in 100..300 gives 50/200 =
		// 0.25, so 25. Equal limits give infinity or NaN in float, which the int cast turns into
		// Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
		progressBar.setProgress((int) (((float)(currentPoints - lowerLimit) / (upperLimit - lowerLimit)) * 100));
	}

	public void loadAvatar(RankedUser rankedUser) {
		// Delegates to showAvatar on the ranked user's user field.
		rankedUser.user.showAvatar(avatar);
	}

	public ProgressImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ProgressImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public ProgressImage(Context context) {
		super(context);
		initView();
	}

}
