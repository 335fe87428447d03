/*
 * Dims its area with a translucent overlay and cuts out a rounded horizontal strip near the top,
 * firing a replaceable click listener when a tap lands in that strip. onMeasure stores the width
 * that both onDraw and onTouchEvent use for the strip's right edge, and init fixes the margin,
 * top, height and corner radius as dp-converted pixels.
 */
package cl.solrotec.isci.transportinspector.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cl.solrotec.isci.transportinspector.utils.AdUtils;

public class CoachFrameLayoutSinoptico extends FrameLayout {

    private int width, height;
    private Paint paint;
    private float left = 0;
    private float top = 0;
    private float boxHeight = 0;
    private float cornerRadius = 0;
    private int overlayColor = Color.parseColor("#80000000");
    /**
     * Shared by all instances, so the 600 ms debounce applies across every view of this class.
     */
    private static long lastClickTime = 0;
    public ClickListener listener;

    public CoachFrameLayoutSinoptico(Context context) {
        super(context);
        init(context);
    }

    public void resetListener() {
        listener = new CoachFrameLayoutSinoptico.ClickListener() {
            @Override
            public void onClick() {
                // Default listener does nothing
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);

        // The right edge width + left - left*2 equals width - left, giving equal margins on both
        // sides: with width 1080 and left 24, the strip spans x 24 to 1056.
        RectF rect = new RectF(
                left,
                top,
                width + left - left*2,
                boxHeight + top
        );

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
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
        // Any touch within 600 ms before or after the last accepted click is swallowed, whatever
        // its action type.
        if(Math.abs(lastClickTime - evt.getEventTime()) < 600) return true;

        float x = evt.getX();
        float y = evt.getY();

        // Same bounds as the drawn strip but tested as a plain rectangle, so taps in the rounded
        // corners are still accepted.
        if(
                x >= left && x <= width + left - left*2
                        &&
                y >= top && y <= top + boxHeight
        ) {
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

        left = AdUtils.dpToPixels(8, context);
        top = AdUtils.dpToPixels(130, context);
        boxHeight = AdUtils.dpToPixels(40, context);
        cornerRadius = AdUtils.dpToPixels(20, context);

        // Runs as the last step of init, so listener is set before the constructor returns and
        // before any touch can arrive.
        resetListener();
    }

    public CoachFrameLayoutSinoptico(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoachFrameLayoutSinoptico(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface ClickListener {
        void onClick();
    }
}
