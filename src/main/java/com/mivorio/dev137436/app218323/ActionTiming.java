/*
 * Int codes for when a caller's action runs relative to an interstitial. These four values are the
 * only ones, so a switch over them needs no other case.
 */
package com.mivorio.dev137436.app218323;

/**
 * When InterstitialHelperBase runs the caller's action, as returned by getActionTiming(). Plain
 * int constants, compared with ==.
 */
public final class ActionTiming {
    /** Runs the action before the ad is shown. */
    public static final int BEFORE_AD = 0;
    /** Runs the action right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** Runs the action when the ad closes. */
    public static final int ON_STOP = 2;
    /** Runs the action when the ad closes or its load fails, whichever comes first. */
    public static final int ON_STOP_OR_FINISH = 3;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private ActionTiming() {
    }
}
