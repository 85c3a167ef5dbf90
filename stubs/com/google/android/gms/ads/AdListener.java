// Stand-in for the Google Mobile Ads AdListener: written for this project; the ad events
// InterstitialAd (stand-in) reports, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
