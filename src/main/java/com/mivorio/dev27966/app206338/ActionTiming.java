/*
 * Four int codes, 0 to 3, for the points where an interstitial's action can run, from before
 * showing to dismissal.
 */
package com.mivorio.dev27966.app206338;

/**
 * When an interstitial runs the action it was shown for, as InterstitialHelperBase.getActionTiming() answers.
 */
public final class ActionTiming
{
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_OR_COMPLETE = 3;
}
