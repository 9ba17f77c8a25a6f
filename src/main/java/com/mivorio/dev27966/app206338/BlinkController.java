/*
 * Repeats a caller-supplied toggle on the main looper: start() clears any pending tick and posts
 * one at once, each tick runs the toggle and reposts itself, and stop() removes the pending tick
 * to end the chain.
 */
package com.mivorio.dev27966.app206338;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a view: runs a toggle on the main thread every half second between start() and stop().
 */
public class BlinkController
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            toggle.run();
            // Reposting this same runnable keeps the cycle going, and removeCallbacks(tick) in
            // start and stop can find it for that reason.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(final Runnable toggle)
    {
        this.toggle = toggle;
    }

    /** Runs the toggle now and then every 500 ms; starting again while running restarts the cycle. */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** Stops the toggle; the view keeps whatever state the last run left it in. */
    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
