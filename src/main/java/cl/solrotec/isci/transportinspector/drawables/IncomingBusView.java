/*
 * Draws a bus icon with an event-count bubble and an electric badge, in either a full or a compact
 * layout from view_incoming_bus. The constructor reads events, electric and compact from
 * attributes, and initView looks up both sets of views. Each setter stores its value and calls
 * updateViews, which writes the whole state to both layouts at once. compact is read only in the
 * constructor, since no setter changes it.
 */
package cl.solrotec.isci.transportinspector.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.Styleables;

import java.util.Locale;

public class IncomingBusView extends RelativeLayout {

	/**
	 * Containers of the full and compact layouts; updateViews shows one and hides the other.
	 */
	private View maxView;
	private View minView;

	private ImageView busImage;
	private View bubble;
	private TextView bubbleQuantity;
	private ImageView electricBadge;

	private ImageView busMin;
	private View bubbleMin;
	private ImageView electricBadgeMin;

	/**
	 * Count shown in the bubble; zero hides the bubble.
	 */
	private int events;
	/**
	 * Null until set; updateViews then substitutes the red bus drawable.
	 */
	private Drawable busIcon;
	private boolean electric;
	private boolean compact;

	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_incoming_bus, this, true);

		busImage = findViewById(R.id.bus);
		bubble = findViewById(R.id.bubble);
		bubbleQuantity = findViewById(R.id.bubble_quantity);
		electricBadge = findViewById(R.id.electric_badge);

		busMin = findViewById(R.id.bus_min);
		bubbleMin = findViewById(R.id.bubble_min);
		electricBadgeMin = findViewById(R.id.electric_badge_min);

		maxView = findViewById(R.id.max_view);
		minView = findViewById(R.id.min_view);

		// Applies the constructor's attribute values once the views exist; calling it before the
		// lookups would dereference null fields.
		updateViews();
	}

	/**
	 * Updates both layouts every time, so they stay in step whichever one is visible.
	 */
	private void updateViews() {
		if (busIcon == null)
			busIcon = ContextCompat.getDrawable(getContext(), R.drawable.bus_red);

		// max view update
		busImage.setImageDrawable(busIcon);
		// A scale of -1 mirrors the icon horizontally.
		busImage.setScaleX(-1);

		// min view update
		busMin.setImageDrawable(busIcon);
		busMin.setScaleX(-1);

		// View flipper
		if (compact) {
			// GONE rather than INVISIBLE, so the hidden layout takes no space.
			maxView.setVisibility(GONE);
			minView.setVisibility(VISIBLE);
		} else {
			maxView.setVisibility(VISIBLE);
			minView.setVisibility(GONE);
		}

		if (electric) {
			electricBadge.setVisibility(VISIBLE);
			electricBadgeMin.setVisibility(VISIBLE);
		} else {
			electricBadge.setVisibility(GONE);
			electricBadgeMin.setVisibility(GONE);
		}

		// INVISIBLE keeps the bubble's space, so the bus does not shift when events moves between
		// zero and nonzero; the count text keeps its last value while hidden.
		if (events == 0) {
			bubble.setVisibility(INVISIBLE);
			bubbleMin.setVisibility(INVISIBLE);
		} else {
			bubble.setVisibility(VISIBLE);
			bubbleMin.setVisibility(VISIBLE);
			// With events 3 this reads "! 3"; any nonzero value, negative included, shows the
			// bubble.
			bubbleQuantity.setText(String.format(Locale.getDefault(), "! %d", events));
		}
	}

	/**
	 * A null icon falls back to the red bus on this update.
	 */
	public void setBusIcon(Drawable icon) {
		busIcon = icon;
		updateViews();
	}

	public void setElectric(boolean isElectric) {
		this.electric = isElectric;
		updateViews();
	}

	public void setEvents(int events) {
		this.events = events;
		updateViews();
	}

	public IncomingBusView(Context context, AttributeSet attrs) {
		// Passes the text view style attribute as the default style.
		super(context, attrs, android.R.attr.textViewStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.IncomingBusView);
		// Defaults: no events, not electric, full layout.
		events = a.getInt(0, 0);
		electric = a.getBoolean(1, false);
		compact = a.getBoolean(2, false);
		a.recycle();
		initView();
	}
}
