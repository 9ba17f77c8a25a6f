/*
 * onTrackInfo receives null when the track could not be read.
 */
package com.mivorio.dev27966.app206338;

/**
 * Receives the tags a track-info lookup read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
