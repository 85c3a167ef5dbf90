/*
 * Extends SlideBanner with every hook inert: no layout and no binding, and canShow and show both
 * return false.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdAdapterA extends SlideBanner {
    @Override
    protected final int getLayoutId() {
        // Zero is never a valid Android resource id, so no layout is given.
        return 0;
    }
    
    @Override
    protected final boolean bindView(final Activity activity, final View view) {
        return false;
    }
    
    @Override
    protected final boolean canShow() {
        return false;
    }
    
    @Override
    public final boolean show(final Activity activity, final ViewGroup parentView, final int position) {
        return false;
    }
}
