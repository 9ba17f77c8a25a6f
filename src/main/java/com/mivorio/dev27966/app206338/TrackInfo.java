/*
 * Each field is null when the lookup found no such tag.
 */
package com.mivorio.dev27966.app206338;

/**
 * The tags of a track that a track-info lookup read.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
