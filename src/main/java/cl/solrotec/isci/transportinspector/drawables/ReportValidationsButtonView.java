/*
 * Shows a face icon and a label from view_report_validations_button, picking the icon from the
 * positive attribute and starting with the label attribute as text. After construction
 * setTextValue replaces that label with a number.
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

import java.util.Locale;

public class ReportValidationsButtonView extends RelativeLayout {

	private final boolean positive;
	private ImageView icon;
	private TextView text;
	/**
	 * Null when the attribute is absent.
	 */
	private final String label;

	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_report_validations_button, this, true);

		icon = findViewById(R.id.icon);
		text = findViewById(R.id.text);

		setLayoutAppearance(positive);
	}

	private void setLayoutAppearance(boolean positive) {
		if (positive) {
			icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cara_cierto));
		} else {
			icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cara_falso));
		}
		// The label is set only here; setTextValue overwrites it and nothing sets it back.
		text.setText(label);
	}

	public void setTextValue(int value){
		// Formats with the default locale, so the digits follow the device's locale.
		text.setText(String.format(Locale.getDefault(), "%d", value));
	}

	public ReportValidationsButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(
				attrs, Styleables.ReportValidationsButtonView);
		// Defaults to the positive icon.
		positive = a.getBoolean(0, true);
		label = a.getString(1);
		a.recycle();
		initView();
	}
}
