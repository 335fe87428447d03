/*
 * Icon drawable with the up_icon glyph on a square of the maximize size, drawn at that same size
 * and shifted left by a quarter of it; a 40 px size starts the glyph 10 px left of centre.
 */
package cl.solrotec.isci.transportinspector.drawables.icon;

import android.content.Context;

import cl.solrotec.isci.transportinspector.R;

public class UpIconDrawable extends IconDrawable {

    public UpIconDrawable(Context context) {
        super(context);

        height = context.getResources().getDimension(R.dimen.maximize);
        width = context.getResources().getDimension(R.dimen.maximize);
        iconText = context.getString(R.string.up_icon);
        textSize = context.getResources().getDimension(R.dimen.maximize);
    }

    @Override
    public float getIconScale() {
        return 0.25f;
    }
}
