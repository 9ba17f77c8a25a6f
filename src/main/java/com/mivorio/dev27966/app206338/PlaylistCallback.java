package com.mivorio.dev27966.app206338;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * A track-info lookup run in the background; its result reaches the listener on the main thread, unless it was
 * cancelled.
 */
public abstract class PlaylistCallback<P> extends AsyncTask<P, Void, PlaylistResult>
{
    public interface Listener
    {
        void onResult(PlaylistResult result);
    }

    private final Listener listener;

    protected PlaylistCallback(final Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final PlaylistResult result)
    {
        listener.onResult(result);
    }

    /** The title, artist, album and year tags the retriever read, a line each; empty() when it found none. */
    static PlaylistResult tags(final MediaMetadataRetriever retriever)
    {
        List<String> lines = new ArrayList<String>();
        for (int key : new int[] { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR })
        {
            String value = retriever.extractMetadata(key);
            if (!TextUtils.isEmpty(value))
                lines.add(value);
        }
        return lines.isEmpty() ? PlaylistResult.empty() : new PlaylistResult(TextUtils.join(System.getProperty("line.separator"), lines));
    }
}
