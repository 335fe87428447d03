/*
 * A ListView that asks its parent not to intercept touch events while the list is scrolled away
 * from its top, so the list handles the gesture itself.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context c, AttributeSet attrs) {
        super(c, attrs);

    }

    public boolean isAtTopOrBottom(AbsListView absListViewv) {

        if (absListViewv != null && absListViewv.getChildCount() > 0) {

            boolean notAtTop = !(absListViewv.getFirstVisiblePosition() == 0 &&
                    absListViewv.getChildAt(0).getTop() == 0);

            boolean notAtBottom = notAtTop && absListViewv.getLastVisiblePosition() ==
                    absListViewv.getChildCount();

            // notAtBottom can only be true when notAtTop is, so the result equals notAtTop: it is
            // true unless the first item is visible with its top at 0. A null view or a list with
            // no children returns false.
            return notAtBottom || notAtTop;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isAtTopOrBottom(this)) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtTopOrBottom(this)) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }

}
