// Stand-in for the Google Mobile Ads InterstitialAd: written for this project, a plain ad with no
// network. loadAd marks it loaded at once and reports onAdLoaded (posted on the main looper);
// show() shows a framework AlertDialog with the word "Ad", reports onAdOpened, and reports
// onAdClosed when the dialog is dismissed. The dialog goes into the resumed activity when one is
// known (the ad is usually built with the application context), else into the ad's own context; if
// the window system refuses that context, the ad reports onAdClosed at once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public final class InterstitialAd {

    private static boolean tracking;
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
        trackResumedActivity(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        // Loading never fails here, so onAdFailedToLoad is never reported, unlike the library.
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        // isLoaded turns true before onAdLoaded runs, unlike the library, where it turns true only
        // when the load completes.
        loaded = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** Shows the loaded ad once; does nothing when no ad is loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Activity activity = resumedActivity.get();
        Context host = context instanceof Activity ? context : (activity != null ? activity : context);
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setMessage("Ad")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            if (adListener != null) {
                adListener.onAdClosed();
            }
            return;
        }
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    /** Remembers the resumed activity, so an ad built with the application context can show in it. */
    private static void trackResumedActivity(Context context) {
        if (tracking || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        tracking = true;
        if (context instanceof Activity) {
            resumedActivity = new WeakReference<>((Activity) context);
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity.get() == activity) {
                    resumedActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
