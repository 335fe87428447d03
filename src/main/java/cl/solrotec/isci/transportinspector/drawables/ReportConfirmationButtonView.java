/*
 * Renders a confirm or reject button from view_report_confirmation_button: a face icon with a
 * green or red label, dimmed when locked. The three flags come from attributes in the constructor
 * and are final, so the positive look and the wording stay fixed for the view's life. Only the
 * locked state can change later, through setLayoutLocked.
 */
package cl.solrotec.isci.transportinspector.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.Styleables;

public class ReportConfirmationButtonView extends RelativeLayout {

	private final boolean positive;
	private final boolean locked;
	/**
	 * When set, the label uses the fixed utility wording instead of the string resource.
	 */
	private final boolean showUtility;
	private ImageView icon;
	private TextView text;

	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_report_confirmation_button, this, true);

		icon = findViewById(R.id.icon);
		text = findViewById(R.id.text);

		// Appearance first, because setLayoutLocked changes the alpha of the drawable the icon
		// holds, and that drawable is set here.
		setLayoutAppearance(positive);
		setLayoutLocked(locked);
	}

	private void setLayoutAppearance(boolean positive) {
		if (positive) {
			icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cara_cierto));
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.green_confirmation));
			text.setText(getContext().getString(R.string.good_approval));
			// Replaces the text set just above; the color stays green.
			if (showUtility)
				text.setText("Es Útil");
		}
		else {
			icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cara_falso));
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.red_declination));
			text.setText(getContext().getString(R.string.bad_approval));
			if (showUtility)
				text.setText("Poco Útil");
		}
	}

	/**
	 * Both branches mutate the drawable first, so the alpha change stays on this icon and does not
	 * carry to other drawables from the same resource. Locked uses 51 of 255 for the icon and 0.2
	 * for the text, both 20 percent opacity.
	 */
	public void setLayoutLocked(boolean locked) {
		if (locked) {

			icon.getDrawable().mutate().setAlpha(51);
			text.setAlpha(.2f);
		}
		else {
			icon.getDrawable().mutate().setAlpha(255);
			text.setAlpha(1f);
		}
	}

	public ReportConfirmationButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(
				attrs, Styleables.ReportConfirmationButtonView);
		// Defaults: positive, unlocked, approval wording.
		positive = a.getBoolean(0, true);
		locked = a.getBoolean(1, false);
		showUtility = a.getBoolean(2, false);
		a.recycle();
		initView();
	}
}
