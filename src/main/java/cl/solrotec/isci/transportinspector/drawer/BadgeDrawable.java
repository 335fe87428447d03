/*
 * Draws the drawer arrow icon and paints a red anti-aliased circle over its top-right corner, with
 * optional centred white text.
 */
package cl.solrotec.isci.transportinspector.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;

public class BadgeDrawable extends DrawerArrowDrawable {

    private boolean visible = true;
    private Paint circlePaint = new Paint();
    private Paint textPaint;
    private String text;

    BadgeDrawable(Context context) {
        super(context);

        circlePaint.setColor(ContextCompat.getColor(context, R.color.red_badge));
        circlePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 30% of the intrinsic height, so an intrinsic height of 48 gives text
        // 14.4 units tall.
        textPaint.setTextSize(0.3f * (float) getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // The arrow is drawn first so that the badge paints over it.
        super.draw(canvas);
        if (!visible) return;

        Rect bounds = getBounds();
        float cx = bounds.width() * 0.85f;
        float cy = bounds.height() * 0.15f;
        // With 100×100 bounds the centre is at (85, 15) and the radius is 30, so the circle spills
        // past the top and right edges.
        canvas.drawCircle(cx, cy, bounds.width() * 0.3f, circlePaint);

        if (text != null && text.length() != 0) {
            Rect txtBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), txtBounds);
            // The baseline is lowered by half the text height to centre the text vertically; the
            // halving uses integer division, so a height of 11 gives 5.
            canvas.drawText(text, cx, cy + txtBounds.height() / 2, textPaint);
        }
    }
}
