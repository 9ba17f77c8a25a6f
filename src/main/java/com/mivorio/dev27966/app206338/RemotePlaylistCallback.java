/*
 * Works on the first argument only. It sets uri, points a MediaMetadataRetriever at the URL and
 * returns tags(). On a RuntimeException it stores the exception in error and returns null, so
 * onPostExecute takes the failure path.
 */
package com.mivorio.dev27966.app206338;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemotePlaylistCallback extends PlaylistCallback<String>
{
    public RemotePlaylistCallback(final PlaylistCallback.Listener listener)
    {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(final String... uris)
    {
        uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return tags(retriever);
        }
        catch (RuntimeException e)
        {
            error = e;
            return null;
        }
        finally
        {
            // The retriever is released on every path, success or failure; a failed release is
            // only printed.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
