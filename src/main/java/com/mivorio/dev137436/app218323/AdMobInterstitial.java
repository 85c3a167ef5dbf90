/*
 * Loads and shows one Google Mobile Ads interstitial for the ad unit given at construction,
 * through the hooks InterstitialHelperBase calls. loadNewAd builds a request with test devices,
 * attaches a listener and starts loading. showAd asks AudioService to pause and then shows the ad.
 * onAdClosed resumes audio using static state in InterstitialHelperBase that showAd set
 * (appContext, audioServiceFound, currentItem, awaitingCurrentItem), clears it and calls
 * onStopped. A load failure calls onFinished instead.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

/**
 * Shows an AdMob interstitial for one ad unit. It holds at most one ad, and drops it on close, on
 * load failure, in dropAd and in onDismissed.
 */
public final class AdMobInterstitial extends InterstitialHelperBase {
    private String adUnitId;
    /**
     * Null whenever no ad is held; isAdLoaded reads it, and both listener callbacks and the drop
     * hooks reset it.
     */
    InterstitialAd interstitial;


    public AdMobInterstitial(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each string as a test device and returns the same builder; with a null builder or an
     * empty list it adds nothing. The list itself must not be null, since isEmpty is called on it
     * when the builder is present.
     */
    private static AdRequest.Builder addTestDevices(final AdRequest.Builder adRequestBuilder, final List<String> testDeviceHashes) {
        if (adRequestBuilder != null && !testDeviceHashes.isEmpty()) {
            for (int i = 0; i < testDeviceHashes.size(); i++) {
                adRequestBuilder.addTestDevice(testDeviceHashes.get(i));
            }
        }
        return adRequestBuilder;
    }

    /**
     * The request always marks the emulator as a test device, then the fixed list, then each entry
     * of the comma-separated string.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        final List<String> testDeviceHashes = Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5",
            "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF",
            "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28");
        adRequestBuilder = addTestDevices(adRequestBuilder, testDeviceHashes);
        final String inAppTestDevices = "2F7F5B986D96AEEC317D53E0C80E3BB4,155C3BA00F81C0446BD29031F6AFF019";
        // The guard matters because splitting an empty string yields one empty entry, which would
        // otherwise be added as a test device.
        if (!inAppTestDevices.isEmpty()) {
            // The regex also drops blanks around each comma, so "a , b" becomes "a" and "b".
            List<String> extraTestDeviceHashes = Arrays.asList(inAppTestDevices.split("\\s*,\\s*"));
            adRequestBuilder = addTestDevices(adRequestBuilder, extraTestDeviceHashes);
        }
        return adRequestBuilder.build();
    }

    @Override
    protected final int getActionTiming() {
        // The base class gets ON_STOP_OR_FINISH, and this adapter calls onStopped on close and
        // onFinished on a failed load.
        return ActionTiming.ON_STOP_OR_FINISH;
    }

    /**
     * Returns false only for a null activity. Otherwise it replaces any held ad with a new one and
     * returns true once loading has started, not once the ad has loaded.
     */
    @Override
    protected final boolean loadNewAd(final Activity activity) {
        if (activity != null) {
            // The ad is built on the application context rather than on the Activity.
            this.interstitial = new InterstitialAd(activity.getApplicationContext());
            this.interstitial.setAdUnitId(this.adUnitId);
            if (this.interstitial != null) {
                if (!this.interstitial.isLoaded()) {
                    final AdRequest adRequest = buildAdRequest();
                    // The listener is attached before loadAd, so the load callbacks reach it.
                    this.interstitial.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Cleared first, so isAdLoaded is false from here on.
                            AdMobInterstitial.this.interstitial = null;
                            final Context context = InterstitialHelperBase.appContext;
                            // Resume work runs only if showAd found AudioService; otherwise showAd
                            // has already undone its state.
                            if (context != null && InterstitialHelperBase.audioServiceFound) {
                                InterstitialHelperBase.unregisterReceiver(context);
                                // A non-null currentItem is sent to AudioService with
                                // PLAY_IF_PAUSED and then cleared. Without one,
                                // awaitingCurrentItem is just reset.
                                if (InterstitialHelperBase.currentItem != null) {
                                    final Intent intent = new Intent("com.mivorio.dev137436.app218323.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app218323.extra.AUDIO_ITEM", InterstitialHelperBase.currentItem);
                                    context.startService(intent);
                                    InterstitialHelperBase.currentItem = null;
                                } else {
                                    InterstitialHelperBase.awaitingCurrentItem = false;
                                }
                            }
                            // Dropping the static reference keeps the Activity stored by showAd
                            // from being held after the ad closes.
                            InterstitialHelperBase.appContext = null;
                            AdMobInterstitial.this.onStopped();
                        }

                        @Override
                        public final void onAdFailedToLoad(final int errorCode) {
                            // With the ad gone, isAdLoaded stays false until loadNewAd is
                            // called again.
                            AdMobInterstitial.this.interstitial = null;
                            AdMobInterstitial.this.onFinished();
                        }

                        @Override
                        public final void onAdLoaded() {
                        }

                        @Override
                        public final void onAdOpened() {
                        }
                    });
                    this.interstitial.loadAd(adRequest);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    protected final boolean isAdLoaded() {
        // False while a load is still in flight, because the ad object exists but is not yet
        // loaded.
        return this.interstitial != null && this.interstitial.isLoaded();
    }

    @Override
    protected final boolean showAd(final Activity activity) {
        // The receiver and the PAUSE_IF_PLAYING request come before show() so audio is paused
        // behind the ad. audioServiceFound records whether startService found the service. If it
        // did not, the pause state is undone at once so onAdClosed skips the resume path. The ad is
        // shown either way.
        if (this.interstitial != null && this.interstitial.isLoaded()) {
            // The Activity itself is stored here. It is cleared again in onAdClosed, or below if
            // the service is not found.
            InterstitialHelperBase.appContext = activity;
            InterstitialHelperBase.registerReceiver(activity);
            InterstitialHelperBase.awaitingCurrentItem = true;
            InterstitialHelperBase.audioServiceFound = (activity.startService(new Intent("com.mivorio.dev137436.app218323.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null);
            if (!InterstitialHelperBase.audioServiceFound) {
                InterstitialHelperBase.appContext = null;
                InterstitialHelperBase.awaitingCurrentItem = false;
                InterstitialHelperBase.unregisterReceiver(activity);
            }
            this.interstitial.show();
            return true;
        }
        // With no loaded ad nothing is registered or started, and the caller gets false.
        return false;
    }

    @Override
    protected final void dropAd() {
        // Only the reference is discarded, so the next loadNewAd builds a new ad.
        if (this.interstitial != null) {
            this.interstitial = null;
        }
    }

    @Override
    protected final void onDismissed() {
        if (this.interstitial != null) {
            this.interstitial = null;
        }
    }
}
