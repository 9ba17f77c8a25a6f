/*
 * Holds one lookup's outcome. The title is fixed at construction, the SHOUTcast figures are public
 * fields a task fills afterwards, and artist, album and year come from TrackInfo.
 */
package com.mivorio.dev27966.app206338;

/**
 * What a track-info lookup found: the song title (for a file, the lines of its tags, which it also holds apart) and, for
 * a live stream, the server's figures. empty() is the one result that found nothing.
 */
public class PlaylistResult extends TrackInfo
{
    /**
     * One shared instance: every empty() call returns this same object.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public PlaylistResult(final String songTitle)
    {
        this.songTitle = songTitle;
    }

    public static PlaylistResult empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
