// Stand-in for the support library's ViewCompat: written for this project; only the constants the
// code uses (the scroll axis is the framework View's own value).
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    /** Scroll type of a touch-driven nested scroll. */
    public static final int TYPE_TOUCH = 0;

    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    protected ViewCompat() {
    }
}
