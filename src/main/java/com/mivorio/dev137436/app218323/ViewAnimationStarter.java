/*
 * Defers View.startAnimation by being posted as a Runnable; it holds the view and the animation
 * until it is run or discarded.
 */
package com.mivorio.dev137436.app218323;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the animation on the view when run (posted with a delay by SlideBanner).
 */
public final class ViewAnimationStarter implements Runnable {

    private final View view;
    private final Animation animation;

    public ViewAnimationStarter(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
