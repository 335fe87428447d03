/*
 * Shows one string twice in two text views from view_border_text: a filled main text and a copy
 * painted with a stroke of width 5, which draws only the glyph outlines. The constructors set text
 * and color before initView inflates the layout and fills both views. select and deselect then
 * show or hide the outline and change the main text's color and size.
 */
package cl.solrotec.isci.transportinspector.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.Styleables;

public class BorderTextView extends LinearLayout {

	private String text;
	/**
	 * Color read from the attributes, or black by default; select puts the main text back to this
	 * color.
	 */
	private Integer textColor;
	private TextView mainText;
	private TextView shadowText;
	
	
	private void initView() {	
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_border_text, this, true);

		mainText = findViewById(R.id.textViewId);
		mainText.setText(text);
		// textColor is an Integer; both constructors set it before this point, so unboxing it is
		// safe.
		mainText.setTextColor(textColor);

		shadowText = findViewById(R.id.textViewShadowId);
		shadowText.setText(text);
		// Stroke style with width 5 draws only the outline of each glyph, so this copy forms the
		// outline around the main text.
		shadowText.getPaint().setStrokeWidth(5);
		shadowText.getPaint().setStyle(Paint.Style.STROKE);
	}

	/**
	 * Highlighted state: outline shown and main text in textColor at size 14, against 15 when
	 * deselected.
	 */
	public void select(){
		shadowText.setVisibility(VISIBLE);
		mainText.setTextColor(textColor);
		mainText.setTextSize(14);
	}

	/**
	 * INVISIBLE hides the outline but keeps its layout space; the main text turns white at size
	 * 15.
	 */
	public void deselect(){
		shadowText.setVisibility(INVISIBLE);
		mainText.setTextColor(ContextCompat.getColor(getContext(), R.color.background_white));
		mainText.setTextSize(15);
	}


	public int getTextLength() {
		return mainText.length();
	}

	/**
	 * Both views must get the same string, or the outline would trace different glyphs than the
	 * filled text.
	 */
	public void setText(String text) {
		shadowText.setText(text);
		mainText.setText(text);
		invalidate();
	}

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.textViewStyle);

		// Index 0 is the text and index 1 the color; a missing color falls back to black.
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.BorderTextView);
		text = a.getString(0);
		textColor = a.getColor(1, ContextCompat.getColor(getContext(), R.color.background_black));
		a.recycle();
		initView();
	}

	/**
	 * Without attributes the text stays null and the color is black.
	 */
	public BorderTextView(Context context) {
		super(context);
		textColor = ContextCompat.getColor(getContext(), R.color.background_black);
		initView();
	}

}
