/*
 * Animation listener that sets its view to GONE when the animation ends, so the view stops taking
 * layout space; start and repeat events are ignored.
 */
package com.mivorio.dev137436.app218323;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (GONE) once the animation it listens to has ended.
 */
public final class HideOnAnimationEnd implements Animation.AnimationListener {

    private final View view;

    public HideOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
