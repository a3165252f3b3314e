/*
 * WebView that acts as a nested-scrolling child for vertical touch drags. onTouchEvent starts a
 * nested scroll on down, offers each move's delta to the parent both before and after the WebView
 * takes its own share, and stops on up, cancel or a second pointer. Every NestedScrollingChild
 * method forwards to one NestedScrollingChildHelper built in the constructors. nestedOffsetY adds
 * up how far the view has shifted in the window during the gesture, so later events can be
 * corrected for it.
 */
package com.velvevel.awing.campursarikoplo;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
        implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the last handled touch, in view coordinates, adjusted for any shift of the view.
     */
    private int mLastTouchY;
    /**
     * Total window shift of this view during the current gesture; reset on each ACTION_DOWN.
     */
    private int nestedOffsetY;
    /**
     * Scratch arrays reused on every move; the helper writes x at index 0 and y at index 1.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = false;
        // The copy is taken before the offset below, so the MOVE branch hands the WebView the raw
        // coordinates plus only this event's shift.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        // Shifts the event by the shift accumulated so far, so positions stay consistent while the
        // view itself moves.
        ev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started and start the nested scroll.
                mLastTouchY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Calculate the number of pixels the user has dragged their finger.
                int deltaY = mLastTouchY - eventY;

                // Dispatch scroll to nested scrolling parent, giving it the number of pixels dragged.
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    // Nested scrolling parent consumed some or all of the scroll
                    // offset vertically, so reduce the pixels dragged.
                    deltaY -= scrollOffset[1];
                    // Given the helper's parameter order, scrollOffset receives what the parent
                    // consumed and scrollConsumed receives the view's shift in the window, which
                    // is applied to the event here.
                    trackedEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                // Calculate the available scroll remaining, taking into
                // account any scrolling consumed by the parent view.
                int oldY = getScrollY();
                // Subtracting the shift keeps the next delta measured against where the finger was
                // relative to the moved view.
                mLastTouchY = eventY - scrollConsumed[1];
                // Compute what the scroll really should be.
                int newScrollY = Math.max(0, oldY + deltaY);
                // Set unconsumedY.
                int dyConsumed = newScrollY - oldY;
                // Example: scrollY 5 and deltaY -20 clamp newScrollY to 0, so dyConsumed is -5 and
                // the remaining -15 goes to the parent as unconsumed.
                int dyUnconsumed = deltaY - dyConsumed;

                // Here too scrollConsumed receives the window shift caused by the parent's
                // scrolling.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    mLastTouchY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                // Finally, let the WebView handle the adjusted event.
                result = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Each call uses TYPE_TOUCH, so only touch-driven nested scrolls are started and stopped
        // here.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
