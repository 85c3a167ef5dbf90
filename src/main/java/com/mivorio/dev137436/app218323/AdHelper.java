/*
 * Keeps one interstitial and one banner as static singletons, tied to a weakly held current
 * screen. setupBanner records the screen, shows the banner and starts a load. refresh and
 * requestNextAd load only while that screen is still held. onActivityStop clears the screen, so no
 * loads happen after the screen stops.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The app's ads: one AdMob interstitial, loaded for the last screen that set up its ad row, and
 * the banner shown in that row.
 */
public final class AdHelper {

    /** Google's published test unit for interstitials. */
    static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    static final AdMobInterstitial interstitial = new AdMobInterstitial(INTERSTITIAL_UNIT_ID);
    static final SlideBanner banner = new NoOpAdAdapterA();

    /**
     * Weak, so a finished activity can still be collected. It starts empty, so nothing loads
     * before setupBanner.
     */
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    private AdHelper() {
    }

    /** Shows the banner in the screen's ad row and loads an interstitial for the screen. */
    public static void setupBanner(Activity activity, LinearLayout adLayout) {
        // The screen must be stored before requestNextAd runs, because requestNextAd reads it.
        screen = new WeakReference<>(activity);
        banner.show(activity, adLayout, Banners.Position.BOTTOM);
        requestNextAd();
    }

    /** Loads a new interstitial when the one held was dropped (closed, failed or never loaded). */
    public static void refresh() {
        if (!interstitial.isAdLoaded())
            requestNextAd();
    }

    /** Replaces the held interstitial with a new one loading; needs a screen set up and not stopped. */
    public static void requestNextAd() {
        Activity activity = screen.get();
        if (activity != null)
            interstitial.loadNewAd(activity);
    }

    /** A stopped screen is forgotten, so no ad is loaded for it. */
    public static void onActivityStop(Activity activity) {
        // Compared by identity, so stopping an older screen does not clear a newer one that was
        // set up after it.
        if (screen.get() == activity)
            screen = new WeakReference<>(null);
    }
}
