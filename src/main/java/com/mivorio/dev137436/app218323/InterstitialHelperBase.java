/*
 * Ties a caller's action to an interstitial ad: showInterstitial stores the action, and
 * runPendingAction fires it from showInterstitial, onStopped or onFinished depending on
 * getActionTiming. The ad operations themselves come from the abstract methods, and onStopped and
 * onFinished are the protected hooks through which the ad's end reaches the stored action. A
 * single static receiver, set up by registerReceiver, listens for audio state changes. When
 * awaitingCurrentItem is set, it stores the current item from a Paused broadcast.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a caller's action around an interstitial ad, with the timing chosen by getActionTiming().
 */
public abstract class InterstitialHelperBase
{
    boolean enabled = true;
    static Context appContext;
    static AudioItem currentItem;
    private Runnable pendingAction;
    static boolean awaitingCurrentItem;
    static boolean audioServiceFound;
    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context)
    {
        // Kept in a static field so repeated calls register only one receiver until
        // unregisterReceiver clears it.
        if (receiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context)
    {
        if (receiver != null)
        {
            try
            {
                context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e)
            {
                // Unregistering a receiver that the context does not hold throws; the field is
                // still cleared so a later registerReceiver can register again.
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private void runPendingAction()
    {
        if (pendingAction == null)
            return;

        pendingAction.run();
        // Cleared after running so the later call sites in showInterstitial, onStopped and
        // onFinished do not run the same action twice.
        pendingAction = null;
    }

    protected abstract int getActionTiming();
    protected abstract boolean loadNewAd(Activity activity);
    protected void onDismissed() {}

    /**
     * Returns what showAd reported. When the ad can show and the timing is neither BEFORE_AD
     * nor AFTER_SHOW, the action waits for onStopped or onFinished.
     */
    public final boolean showInterstitial(Activity activity, Runnable action)
    {
        pendingAction = action;

        // the pending action may run before, right after, or only once the ad closes, depending on the timing
        if (getActionTiming() == ActionTiming.BEFORE_AD)
        {
            // With BEFORE_AD the action runs first; if showAd then fails, the second
            // runPendingAction finds nothing pending and only requestNextAd repeats.
            runPendingAction();
            AdHelper.requestNextAd();
        }

        boolean shown = showAd(activity);
        // A failed show runs the action at once under every timing, so it does not wait for an ad
        // that did not appear.
        if (!shown || getActionTiming() == ActionTiming.AFTER_SHOW)
        {
            runPendingAction();
            AdHelper.requestNextAd();
        }

        return shown;
    }

    protected abstract boolean isAdLoaded();
    protected abstract boolean showAd(Activity activity);
    protected abstract void dropAd();

    protected final void onStopped()
    {
        // ON_STOP_OR_FINISH runs the action on whichever of onStopped or onFinished comes first;
        // the other call then finds it cleared.
        if (getActionTiming() == ActionTiming.ON_STOP || getActionTiming() == ActionTiming.ON_STOP_OR_FINISH)
            runPendingAction();

        AdHelper.requestNextAd();
    }

    protected final void onFinished()
    {
        if (getActionTiming() == ActionTiming.ON_STOP_OR_FINISH)
            runPendingAction();

        AdHelper.requestNextAd();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            if (!"com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED".equals(action))
                return;

            String stateName = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.STATE");
            // valueOf needs the STATE extra to hold an exact PlayerState constant name.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
            switch (state)
            {
                case Paused:
                {
                    // Only the first Paused broadcast after awaitingCurrentItem is set supplies
                    // the item; clearing the flag leaves currentItem unchanged by later ones.
                    if (awaitingCurrentItem)
                    {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app218323.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }
}
