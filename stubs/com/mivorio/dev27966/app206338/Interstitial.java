package com.mivorio.dev27966.app206338;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad network's interstitial: it "shows" at once, pausing the audio through InterstitialHelperBase,
 * and reports its dismissal after DISPLAY_MILLIS, resuming the audio and running the pending action.
 */
public class Interstitial extends InterstitialHelperBase
{
    static final long DISPLAY_MILLIS = 1000;

    @Override
    protected int getActionTiming()
    {
        return ActionTiming.ON_DISMISS;
    }

    @Override
    protected boolean isLoaded(final Activity activity)
    {
        return true;
    }

    @Override
    protected boolean isEnabled(final Context context)
    {
        return true;
    }

    @Override
    protected void onAdShown()
    {
    }

    @Override
    protected boolean showInterstitial(final Activity activity)
    {
        pauseAudio(activity);
        onAdShown();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                resumeAudio();
                onAdDismissed();
            }
        }, DISPLAY_MILLIS);
        return true;
    }
}
