package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows an AdMob interstitial for one ad unit. It holds at most one ad, and drops it on close, on
 * load failure, in requestAd and in onDismissed.
 */
public final class AdMobInterstitial extends InterstitialHelperBase {
    private String adUnitId;
    InterstitialAd interstitial;


    public AdMobInterstitial(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each hash as a test device. A null builder is returned unchanged, an empty list adds
     * nothing, and a null list throws.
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
     * Builds the ad request with the emulator and every listed hash marked as a test device.
     */
    private static AdRequest runPendingAction() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        final List<String> testDeviceHashes = Arrays.asList(new String[] { "C36BA00A0052D0C4EDF886FC8141542A",
            "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF",
            "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28" });
        adRequestBuilder = addTestDevices(adRequestBuilder, testDeviceHashes);
        final String inAppTestDevices = "2F7F5B986D96AEEC317D53E0C80E3BB4,155C3BA00F81C0446BD29031F6AFF019";
        if (!inAppTestDevices.isEmpty()) {
            List<String> extraTestDeviceHashes = new ArrayList<>();
            if (!inAppTestDevices.isEmpty()) {
                // The pattern trims spaces around each comma, so "a , b" gives "a" and "b".
                extraTestDeviceHashes = Arrays.asList(inAppTestDevices.split("\\s*,\\s*"));
            }
            adRequestBuilder = addTestDevices(adRequestBuilder, extraTestDeviceHashes);
        }
        return adRequestBuilder.build();
    }

    @Override
    protected final int getState() {
        return ActionTiming.ON_STOP_OR_FINISH;
    }

    /**
     * Creates a new ad each call, replacing any earlier one, and starts loading it. Returns true
     * for any non-null activity; the load result arrives only through the listener.
     */
    @Override
    protected final boolean isReadyToShow(final Activity activity) {
        if (activity != null) {
            new StringBuilder("initializeInterstitial - AdMob unitID").append(this.adUnitId);
            // The ad is bound to the application context, not the activity.
            this.interstitial = new InterstitialAd(activity.getApplicationContext());
            this.interstitial.setAdUnitId(this.adUnitId);
            if (this.interstitial != null) {
                if (!this.interstitial.isLoaded()) {
                    final AdRequest adRequest = runPendingAction();
                    this.interstitial.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            AdMobInterstitial.this.interstitial = null;
                            final Context context = InterstitialHelperBase.appContext;
                            if (context != null && InterstitialHelperBase.loaded) {
                                InterstitialHelperBase.unregisterReceiver(context);
                                if (InterstitialHelperBase.currentItem != null) {
                                    final Intent intent = new Intent("com.mivorio.dev137436.app218323.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app218323.extra.AUDIO_ITEM", InterstitialHelperBase.currentItem);
                                    context.startService(intent);
                                    InterstitialHelperBase.currentItem = null;
                                } else {
                                    InterstitialHelperBase.awaitingCurrentItem = false;
                                }
                            }
                            InterstitialHelperBase.appContext = null;
                            AdMobInterstitial.this.onStopped();
                        }

                        @Override
                        public final void onAdFailedToLoad(final int errorCode) {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {}
                            // With the ad gone, isAdLoaded stays false until isReadyToShow is
                            // called again.
                            AdMobInterstitial.this.interstitial = null;
                            AdMobInterstitial.this.onFinished();
                        }

                        @Override
                        public final void onAdLoaded() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {}
                        }

                        @Override
                        public final void onAdOpened() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {}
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
        return this.interstitial != null && this.interstitial.isLoaded();
    }

    @Override
    protected final boolean canShowIn(final Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(this.adUnitId);
        // The receiver and the PAUSE_IF_PLAYING request come before show() so audio is paused
        // behind the ad. loaded records whether startService found the service. If it did not, the
        // pause state is undone at once so onAdClosed skips the resume path. The ad is shown
        // either way.
        if (this.interstitial != null && this.interstitial.isLoaded()) {
            InterstitialHelperBase.appContext = activity;
            InterstitialHelperBase.registerReceiver(activity);
            InterstitialHelperBase.awaitingCurrentItem = true;
            InterstitialHelperBase.loaded = (activity.startService(new Intent("com.mivorio.dev137436.app218323.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null);
            new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.loaded);
            if (!InterstitialHelperBase.loaded) {
                InterstitialHelperBase.appContext = null;
                InterstitialHelperBase.awaitingCurrentItem = false;
                InterstitialHelperBase.unregisterReceiver(activity);
            }
            this.interstitial.show();
            return true;
        }
        return false;
    }

    @Override
    protected final void requestAd() {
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
