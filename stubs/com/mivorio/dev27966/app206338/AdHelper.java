package com.mivorio.dev27966.app206338;

/**
 * Stand-in for the ad network's helper: the app runs without an ad network, so it shows no ad.
 */
public class AdHelper
{
    /** Called when an interstitial ends; without an ad network there is nothing to release or reload. */
    public static void onInterstitialFinished()
    {
    }
}
