package com.mivorio.dev27966.app206338;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's helper: the app runs without an ad network, so it shows no ad.
 */
public class AdHelper
{
    /** Would load a content ad into the layout; with no ad to show, the layout is hidden. */
    public static void setupContentAd(final Activity activity, final LinearLayout adLayout)
    {
        adLayout.setVisibility(View.GONE);
    }

    /** Would refresh the shown ads when a screen comes back; there are none. */
    public static void refresh()
    {
    }

    /** Called when an interstitial ends; without an ad network there is nothing to release or reload. */
    public static void onInterstitialFinished()
    {
    }
}
