/*
 * Dims its whole area with a translucent overlay and clears a circular hole near the centre,
 * reporting taps inside that hole to a replaceable click listener. onMeasure records the size that
 * onDraw and onTouchEvent both use to place the hole, and init sets up the clearing paint, the
 * radius and the vertical offset before any drawing.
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

public class CoachFrameLayoutOne extends FrameLayout {

    private int width, height;
    private Paint paint;
    private float radius = 0;
    private float offsetY = 0;
    private int overlayColor = Color.parseColor("#80000000");
    /**
     * Static, so the 600 ms tap debounce is shared by every instance of this class rather than
     * kept per view.
     */
    private static long lastClickTime = 0;
    public ClickListener listener;

    public CoachFrameLayoutOne(Context context) {
        super(context);
        init(context);
    }

    public void resetListener() {
        listener = new CoachFrameLayoutOne.ClickListener() {
            @Override
            public void onClick() {
                // Default listener does nothing
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);

        // width is an int, so width/2 is integer division: a 1081-pixel-wide view puts the centre
        // at x = 540.
        float cx = width/2;
        float cy = height/2 + offsetY;

        canvas.drawCircle(cx, cy, radius, paint);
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
        // The action type is not checked, so the first event landing in the hole fires the click,
        // and any event within 600 ms of it is consumed without another.
        if(Math.abs(lastClickTime - evt.getEventTime()) < 600) return true;

        float x = evt.getX();
        float y = evt.getY();

        // The hit test is a square of side 2*radius around the circle centre, so a tap in a corner
        // just outside the circle still counts.
        if(Math.abs(x-width/2) <= radius && Math.abs(y-(height/2 + offsetY)) <= radius) {
            // Like the other coach layouts, init calls resetListener, so a do-nothing listener
            // is in place until one is set.
            listener.onClick();
            lastClickTime = evt.getEventTime();
        }

        return true;
    }

    private void init(Context context) {
        resetListener();
        this.setWillNotDraw(false);
        // The hardware layer gives the CLEAR paint its own buffer, so the circle erases only this
        // view's overlay and the content beneath shows through.
        this.setLayerType(LAYER_TYPE_HARDWARE, null);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        radius = AdUtils.dpToPixels(35, context);
        // A negative offset lifts the hole centre above the view's vertical middle.
        offsetY = AdUtils.dpToPixels(-12, context);
    }

    public CoachFrameLayoutOne(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoachFrameLayoutOne(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface ClickListener {
        void onClick();
    }
}
