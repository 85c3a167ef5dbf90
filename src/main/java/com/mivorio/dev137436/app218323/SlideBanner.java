/*
 * Inflates a layout chosen by a subclass into a given ViewGroup and, for top or bottom placement
 * with animations enabled, schedules the view to slide off that edge. Subclasses decide through
 * canShow whether to show, supply the layout id and fill the inflated view in bindView. show
 * returns true whenever a view was added, and false when the activity or group is null, canShow
 * refuses, or inflation yields no view. The onShow, onHide and onDestroy hooks do nothing unless
 * overridden.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class SlideBanner {

    BannerPresenter presenter;
    boolean visible = false;
    private boolean dismissed = false;

    public boolean show(Activity activity, ViewGroup viewGroup, int placement) {
        if (activity != null && viewGroup != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int layoutId = getLayoutId();
            View view = null;
            // When canShow refuses, view stays null, so nothing is added and show returns false.
            if (canShow() && inflater != null) {
                // Inflating with a null root drops the root's XML layout parameters, and addView
                // then gives the view the group's defaults.
                view = inflater.inflate(layoutId, null);
                if (view != null) {
                    bindView(activity, view);
                }
            }
            if (view != null) {
                viewGroup.addView(view);
                // slide the banner out of its edge after 20 seconds
                if (placement == Banners.Position.BOTTOM) {
                    if (Banners.Animations.isEnabled(activity)) {
                        Handler handler = new Handler();
                        // RELATIVE_TO_SELF y from 0 to 1 moves the view down by its own height, so
                        // a 120-pixel banner ends 120 pixels lower.
                        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
                        animation.setDuration(500); // ms
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new HideOnAnimationEnd(view));
                        // The 500 ms slide starts 20000 ms later, long after show has returned
                        // true.
                        handler.postDelayed(new ViewAnimationStarter(view, animation), 20000);
                        return true;
                    }
                } else if (placement == Banners.Position.TOP) {
                    if (Banners.Animations.isEnabled(activity)) {
                        Handler handler = new Handler();
                        // Mirrors the bottom case but moves toward -1, one own height upward.
                        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f);
                        animation.setDuration(500); // ms
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new HideOnAnimationEnd(view));
                        handler.postDelayed(new ViewAnimationStarter(view, animation), 20000);
                        return true;
                    }
                }
                // Reached for other placements or with animations off, where the view stays in
                // place.
                return true;
            }
        }
        return false;
    }

    protected abstract boolean canShow();

    protected abstract int getLayoutId();

    protected abstract boolean bindView(Activity activity, View view);

    protected void onShow(Activity activity) {
    }

    protected void onHide(Activity activity) {
    }

    protected void onDestroy(Activity activity) {
    }

}
