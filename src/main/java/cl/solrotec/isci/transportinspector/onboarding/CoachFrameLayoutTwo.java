/*
 * Overlays its area with translucent black and clears a fixed-size rectangle that is centred
 * horizontally and raised above the vertical middle, calling a replaceable click listener on taps
 * inside it. onDraw and onTouchEvent compute the same rectangle from the size stored by onMeasure
 * and the dp values set in init, so the drawn hole and the hit area match.
 */
package cl.solrotec.isci.transportinspector.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cl.solrotec.isci.transportinspector.utils.AdUtils;

public class CoachFrameLayoutTwo extends FrameLayout {

    private int width, height;
    private Paint paint;
    private float barWidth = 0;
    private float barHeight = 0;
    private float offsetY = 0;
    private int overlayColor = Color.parseColor("#80000000");
    /**
     * Static: one debounce timestamp serves every instance of this class.
     */
    private static long lastClickTime = 0;
    public ClickListener listener;

    public CoachFrameLayoutTwo(Context context) {
        super(context);
        init(context);
    }

    public void resetListener() {
        listener = new CoachFrameLayoutTwo.ClickListener() {
            @Override
            public void onClick() {
                // Default listener does nothing
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);

        // Example: with width 1080 and barWidth 840, x1 = 120 and x2 = 960.
        float x1 = (width - barWidth)/2;
        // offsetY is subtracted, which lifts the bar: with height 1920, barHeight 372 and offsetY
        // 357 pixels, y1 = 774 - 357 = 417.
        float y1 = (height - barHeight)/2 - offsetY;
        float x2 = x1 + barWidth;
        float y2 = y1 + barHeight;

        canvas.drawRect(x1, y1, x2, y2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Touches within 600 ms of the last accepted click, on either side of it, are consumed
        // with no callback.
        if(Math.abs(lastClickTime - evt.getEventTime()) < 600) return true;

        float x = evt.getX();
        float y = evt.getY();

        // Must stay identical to the rectangle in onDraw, or the visible hole and the tappable
        // area would disagree.
        float x1 = (width - barWidth)/2;
        float y1 = (height - barHeight)/2 - offsetY;
        float x2 = x1 + barWidth;
        float y2 = y1 + barHeight;

        if(x >= x1 && x <= x2 && y >= y1 && y <= y2) {
            listener.onClick();
            lastClickTime = evt.getEventTime();
        }

        return true;
    }

    private void init(Context context) {
        this.setWillNotDraw(false);
        this.setLayerType(LAYER_TYPE_HARDWARE, null);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        barWidth = AdUtils.dpToPixels(280, context);
        barHeight = AdUtils.dpToPixels(124, context);
        offsetY = AdUtils.dpToPixels(119, context);

        resetListener();
    }

    public CoachFrameLayoutTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoachFrameLayoutTwo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface ClickListener {
        void onClick();
    }
}
