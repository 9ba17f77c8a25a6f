/*
 * Cuts whole hours, minutes and seconds from a millisecond count using integer division and
 * remainders.
 */
package com.mivorio.dev27966.app206338;

import java.util.Locale;

/**
 * Playback times as the player shows them: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter
{
    /** The time of a position or duration in milliseconds, rounded down to whole seconds. */
    public static String format(final int millis)
    {
        // Integer division drops the fraction. 3,725,999 ms is 3725 s, which is 1 hour, 2 minutes
        // and 5 seconds, giving "1:02:05"; 59,999 ms gives "0:59". The % 60 keeps minutes below 60
        // when hours are shown.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
