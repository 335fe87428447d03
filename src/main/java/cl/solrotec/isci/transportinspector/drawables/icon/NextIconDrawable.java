/*
 * Icon drawable with the next_icon glyph on a square of the green_button size, drawn at the
 * green_button_text size and shifted left by a tenth of that text size to centre it.
 */
package cl.solrotec.isci.transportinspector.drawables.icon;

import android.content.Context;

import cl.solrotec.isci.transportinspector.R;

public class NextIconDrawable extends IconDrawable {
    public NextIconDrawable(Context context) {
        super(context);

        height = context.getResources().getDimension(R.dimen.green_button);
        width = context.getResources().getDimension(R.dimen.green_button);
        iconText = context.getString(R.string.next_icon);
        textSize = context.getResources().getDimension(R.dimen.green_button_text);
    }

    @Override
    public float getIconScale() {
        return 0.1f;
    }
}
