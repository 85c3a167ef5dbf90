/*
 * Makes a WebView take part in vertical nested scrolling: each touch drag is offered to the
 * nested-scrolling parent before and after the WebView scrolls itself. Every NestedScrollingChild
 * call goes to one NestedScrollingChildHelper, which the constructors create. onTouchEvent keeps
 * lastMotionY and nestedOffsetY between events, so the coordinates the WebView sees stay steady
 * while the parent moves the view on screen.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A {@link WebView} extension that implements {@link NestedScrollingChild} so that it can
 * participate in nested scrolling.
 *
 * <p>Nested pre-scrolling and scrolling are dispatched through a
 * {@link NestedScrollingChildHelper}.
 *
 * @see WebView
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Raw y of the previous touch event, corrected by how far the parent moved this view; each
     * move's drag distance is measured from it.
     */
    private int lastMotionY;
    /**
     * Total distance the parent has shifted this view in the window during the current gesture;
     * reset on ACTION_DOWN.
     */
    private int nestedOffsetY;

    private NestedScrollingChildHelper scrollHelper;

    /**
     * Reused out-arrays for the helper; only index 1, the y value, is read.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollHelper();
    }

    private void initScrollHelper() {
        scrollHelper = new NestedScrollingChildHelper(this);
        // Enabled only after the helper exists, because this override calls into it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
            int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Providing nested scrolling
        boolean result = false;

        // This copy is taken before the offset below, so it keeps the raw coordinates. It is the
        // event passed to the WebView on ACTION_MOVE, and it is recycled at the end.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Reset before the offset is applied, so a new gesture starts with no shift.
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        // Shifts the incoming event by the accumulated parent offset. Super receives this shifted
        // event for every action except ACTION_MOVE.
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = y;
                // start NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            // A second pointer going down or up ends the nested scroll, the same as lifting or
            // cancelling.
            case MotionEvent.ACTION_CANCEL: {
                // end NestedScroll, if available
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up. Example: lastMotionY 500 and y 480 give
                // deltaY 20. If the parent pre-consumes 5, then 15 remains; with scrollY 0,
                // scrollTo is 15 and nothing is left over. Moving down at the top, deltaY -20
                // gives scrollTo max(0,-20)=0, so all -20 goes to the parent as unconsumed.
                int deltaY = lastMotionY - y;
                /*
                 * Dispatch pre-scroll
                 */
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Update the delta we consumed to the delta to be scrolled
                    deltaY -= (scrollConsumed[1]);

                    // adjust the position we track
                    trackedEvent.offsetLocation(0, scrollOffset[1]);

                    // keep track of the y offset
                    nestedOffsetY += scrollOffset[1];
                }

                /*
                 * Offset the body content
                 */
                int scrollY = getScrollY();

                // adjust the position we track (if no prescroll)
                lastMotionY = y - scrollOffset[1];

                // move to new offset, up to limits
                int scrollTo = Math.max(0, scrollY + deltaY);

                // update the delta to consume
                deltaY -= (scrollTo - scrollY);

                /*
                 * Dispatch scroll
                 */
                if (dispatchNestedScroll(0, scrollTo - scrollY, 0, deltaY, scrollOffset)) {
                    // adjust our tracked position
                    lastMotionY -= scrollOffset[1];

                    // adjust the position we track
                    trackedEvent.offsetLocation(0, scrollOffset[1]);

                    // keep track of the y offset we added
                    nestedOffsetY += scrollOffset[1];
                }

                // The WebView scrolls from the copied event, which is shifted only by this move's
                // parent offsets.
                result = super.onTouchEvent(trackedEvent);
                break;
            }
        }
        // Every path returns the pooled copy from MotionEvent.obtain.
        trackedEvent.recycle();

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
