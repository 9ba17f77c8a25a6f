/*
 * The tags reach the caller through the trackInfo field, not through the task's result.
 * doInBackground always returns PlaylistResult.empty(), and onPostExecute ignores that result and
 * hands trackInfo to the TrackInfoListener. The base class gets a null listener; its onPostExecute
 * would call it, but this override means it is never reached.
 */
package com.mivorio.dev27966.app206338;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of an asset track (run with its AssetFileDescriptor) or a remote track (run
 * with its URL) for a TrackInfoListener, which gets null when the track cannot be read.
 */
public class TrackTagsTask extends PlaylistCallback<Object>
{
    /**
     * This listener hides the base class's field of the same name.
     */
    private final TrackInfoListener listener;
    private TrackInfo trackInfo;

    public TrackTagsTask(final TrackInfoListener listener)
    {
        super(null);
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(final Object... tracks)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An AssetFileDescriptor is closed by the try-with-resources as soon as the data
            // source is set. Any other argument is cast to a String URL, so an argument of another
            // type throws ClassCastException, which is caught below.
            if (tracks[0] instanceof AssetFileDescriptor)
            {
                try (AssetFileDescriptor asset = (AssetFileDescriptor) tracks[0])
                {
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            }
            else
                retriever.setDataSource((String) tracks[0], new HashMap<String, String>());
            TrackInfo tags = new TrackInfo();
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            trackInfo = tags;
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, including one when closing the descriptor, leaves null for the
            // listener.
            trackInfo = null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return PlaylistResult.empty();
    }

    @Override
    protected void onPostExecute(final PlaylistResult result)
    {
        listener.onTrackInfo(trackInfo);
    }
}
