/*
 * Always answers PlayerType.STREAM. The context is never read, so any context, even null, gives
 * the same answer.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences
{
    /** The player type to start AudioService with; streaming is the one the app offers. */
    public static PlayerType getPlayerType(final Context context)
    {
        return PlayerType.STREAM;
    }
}
