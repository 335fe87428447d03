/*
 * Shows a report image with a shadow overlay whose visible height follows a level from 0 to 100.
 * setShadow builds the overlay from two copies of a drawable, one tinted white and one greyed and
 * half transparent, stacked in a LayerDrawable and clipped from the bottom. setShadowLevel sets
 * how much of it shows. setImageDrawable rebuilds the overlay from the new drawable, and the
 * constructors first build it from reporte_bus_ambiente.
 */
package cl.solrotec.isci.transportinspector.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.Styleables;
import cl.solrotec.isci.transportinspector.TranSappApplication;

public class ReportView extends RelativeLayout {

	private ImageView image;
	private ImageView shadow;
	/**
	 * Replaced on each setShadow; a new clip starts at level 0, fully hidden, so the level must be
	 * set again after a rebuild.
	 */
	private ClipDrawable shadowClip;

	private void initView(int level) {	
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_report, this, true);

		image = findViewById(R.id.image);
		shadow = findViewById(R.id.shadow);

		setShadow(R.drawable.reporte_bus_ambiente);
		setShadowLevel(level);
	}

	/**
	 * Saturation 0 turns colors to grey, and alpha 128 of 255 makes the layer half transparent.
	 */
	private void desaturate(Drawable drawable) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(filter);
		drawable.setAlpha(128);
	}

	/**
	 * The drawable is loaded through the application context.
	 */
	private void setShadow(int drawableRes) {
		Drawable originalDrawable = ContextCompat.getDrawable(TranSappApplication.getAppContext(), drawableRes);

		// Each layer gets its own copy and mutate, so its filter and alpha don't change the other
		// layer or the original.
		Drawable desaturatedSource = copyDrawable(originalDrawable).mutate();
		desaturate(desaturatedSource);

		Drawable originalSource = copyDrawable(originalDrawable).mutate();
		// SRC_ATOP paints white only over the drawable's opaque pixels, leaving a white silhouette
		// of its shape.
		originalSource.setColorFilter(ContextCompat.getColor(getContext(), R.color.background_white), PorterDuff.Mode.SRC_ATOP);

		// Later entries draw on top, so the grey copy sits over the white one.
		Drawable[] array = {originalSource, desaturatedSource};
		LayerDrawable layerDrawable = new LayerDrawable(array);

		// BOTTOM with VERTICAL keeps the lower part visible, growing upward as the level rises.
		shadowClip = new ClipDrawable(layerDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
		shadow.setImageDrawable(shadowClip);
	}

	public Drawable getImageDrawable() {
		return image.getDrawable();
	}

	public void setImageDrawable(int drawableRes) {
		Drawable originalDrawable = ContextCompat.getDrawable(getContext(), drawableRes);
		image.setImageDrawable(originalDrawable);

		// Rebuilds the overlay, which puts its level back to 0.
		setShadow(drawableRes);
	}

	public void setShadowLevel(float level) {

		// Values outside 0..100 are ignored
		if (level < 0 || level > 100) return;

		// ClipDrawable levels run 0..10000, so level 40 becomes 4000 and shows the bottom 40
		// percent.
		shadowClip.setLevel((int) (level * 100));
	}

	public ReportView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				Styleables.ReportView,
				0,
				0);

		int shadowLevel;

		try {
			// Defaults to level 40; the finally block recycles the array even if reading throws.
			shadowLevel = a.getInt(0, 40);
		} finally {
			a.recycle();
		}

		initView(shadowLevel);
	}

	public ReportView(Context context) {
		super(context);
		// Without attributes the shadow starts at level 0, fully clipped.
		initView(0);
	}

	private Drawable copyDrawable(Drawable drawable) {
		// Builds a new drawable from the shared constant state, so each copy can be mutated on its
		// own.
		return drawable.getConstantState().newDrawable();
	}
}
