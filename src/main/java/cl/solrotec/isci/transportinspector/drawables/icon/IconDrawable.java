/*
 * Draws a rounded coloured shape with one glyph from the icon font placed on it, for use as a
 * compact button icon. Subclasses set height, width, textSize and iconText in their constructors
 * and supply getIconScale, which shifts the glyph left to centre it. draw reads these fields on
 * every call, so changes made through setFilled or setBackgroundColorRes show on the next redraw.
 */
package cl.solrotec.isci.transportinspector.drawables.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;

public abstract class IconDrawable extends Drawable {

    /**
     * Serves as both the intrinsic size and the corner radii in draw; subclasses must set it after
     * calling this constructor.
     */
    protected float height;
    protected float width;
    protected float textSize;
    protected int fillColor;
    private boolean filled;
    /**
     * Left null here, so a subclass must set it before the first draw.
     */
    protected String iconText;
    protected Paint textPaint;
    protected Paint fillPaint;
    protected Typeface iconTypeface;
    protected Context context;
    /**
     * Colour of the glyph, not of the fill; it defaults to the white background colour.
     */
    protected int backgroundColor;

    public IconDrawable(Context context) {

        this.context = context;
        fillColor = ContextCompat.getColor(context, R.color.green_button);
        backgroundColor = ContextCompat.getColor(context, R.color.background_white);
        fillPaint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        fillPaint.setAntiAlias(true);
        iconTypeface = Typeface.createFromAsset(this.context.getAssets(), this.context.getString(R.string.icon_font));
        // The fill is on by default; setFilled(false) draws only the glyph.
        filled = true;
    }

    public abstract float getIconScale();

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        fillPaint.setColor(fillColor);
        textPaint.setColor(backgroundColor);
        textPaint.setTypeface(iconTypeface);
        textPaint.setTextSize(textSize);

        if (filled) {
            // Radii equal to the full width and height exceed half the rectangle and are scaled
            // down to fit, so a square bound is drawn as a circle.
            canvas.drawRoundRect(rect, width, height, fillPaint);
        }

        // x moves left of centre by textSize times getIconScale, and y moves down by 0.37 times
        // textSize to bring the glyph near the vertical middle; with textSize 40 and scale 0.25
        // the glyph starts 10 px left of centre and its baseline sits 14.8 px below it.
        canvas.drawText(iconText, bounds.centerX() - textSize * getIconScale(), bounds.centerY() + textSize * 0.37f, textPaint);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter apply only to the fill paint; the glyph keeps its own colour
        // and opacity.
        fillPaint.setAlpha(alpha);

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    public void setBackgroundColorRes(int backgroundColorRes){
        // Takes a colour resource id and resolves it immediately through the stored context.
        backgroundColor = ContextCompat.getColor(context, backgroundColorRes);
    }
}
