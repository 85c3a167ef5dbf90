// Stand-in for the support library's obfuscated view helper `r` (called as r.c(View) after new
// insets): written for this project, hands on to the framework View.postInvalidateOnAnimation.
package android.support.v4.view;

import android.view.View;

public final class r {

    private r() {
    }

    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
