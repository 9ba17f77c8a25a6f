package com.mivorio.dev27966.app206338;

/**
 * Fetches the metadata of a track; its listener gets the result, or the address that failed with an error code.
 */
public final class TrackMetadataFetcher
{
    public interface ResultListener
    {
        void onResult(PlaylistResult metadata);

        void onError(String uri, int errorCode);
    }
}
