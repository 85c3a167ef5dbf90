// Stand-in for the support library's NestedScrollingChildHelper: written for this project. It
// finds the nested-scrolling parent by walking the view's framework ViewParents and hands each
// step on to their own nested-scrolling callbacks (ViewParent.onStartNestedScroll, onNestedScroll,
// ...). Only the touch scroll type is served, as the code uses no other.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private boolean nestedScrollingEnabled;

    private final View view;
    private ViewParent parent;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        // A running scroll is stopped only when switching from enabled to disabled; the support
        // helper stops one on every call made while enabled, even when enabling again.
        if (nestedScrollingEnabled && !enabled) {
            stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return type == ViewCompat.TYPE_TOUCH && parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (type != ViewCompat.TYPE_TOUCH) {
            return false;
        }
        if (parent != null) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            ViewParent p = view.getParent();
            while (p != null) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (type == ViewCompat.TYPE_TOUCH && parent != null) {
            ViewParent p = parent;
            // The parent is cleared before onStopNestedScroll runs, so a call made from that
            // callback sees no parent; the support helper calls the parent first and clears it
            // afterwards.
            parent = null;
            p.onStopNestedScroll(view);
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int[] start = windowLocation(offsetInWindow);
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        windowOffset(offsetInWindow, start);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int[] used = consumed != null ? consumed : new int[2];
        used[0] = 0;
        used[1] = 0;
        int[] start = windowLocation(offsetInWindow);
        parent.onNestedPreScroll(view, dx, dy, used);
        windowOffset(offsetInWindow, start);
        return used[0] != 0 || used[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] windowLocation(int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** Stores how far the parent's reaction moved the view in the window. */
    private void windowOffset(int[] offsetInWindow, int[] start) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }
}
