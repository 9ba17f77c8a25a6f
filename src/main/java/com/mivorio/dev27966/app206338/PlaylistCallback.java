/*
 * Runs a track-info lookup as an AsyncTask. A subclass's doInBackground records the address in
 * uri; when a read fails, it stores the exception in error and returns null. onPostExecute runs on
 * the main thread and picks the listener's path from error alone. So a subclass must set error
 * whenever it returns null, unless it overrides onPostExecute. tags() is the shared helper that
 * turns a MediaMetadataRetriever's tags into a PlaylistResult.
 */
package com.mivorio.dev27966.app206338;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * A track-info lookup run in the background; unless it was cancelled, its result, or its failure, reaches the listener
 * on the main thread.
 */
public abstract class PlaylistCallback<P> extends AsyncTask<P, Void, PlaylistResult>
{
    /**
     * A failed lookup calls onError with the address it read (null for an asset) and -1 when the page or file could not
     * be read, or -3 when a stream's page came but could not be parsed; a listener with no failure path of its own gets
     * the empty result. A listener may follow more: a lookup that could not read its page or file also reports a status
     * other than RUNNING; a stream's page that could not be parsed comes as bad HTML, to ask for once more with that page
     * (execute(uri, page)), and asked once more, a stream whose page still cannot be parsed has no SHOUTcast figures.
     */
    public interface Listener
    {
        void onResult(PlaylistResult result);

        default void onError(String uri, int errorCode)
        {
            onResult(PlaylistResult.empty());
        }

        default void infoTaskStatus(PlaylistCallback task, Status taskStatus, String statusMessage)
        {
        }

        default void infoTaskBadHtml(PlaylistCallback task, String html)
        {
        }

        default void infoTaskIcyNotSupported(PlaylistCallback task, String statusMessage)
        {
        }
    }

    /**
     * Read on the main thread, in onPostExecute. A subclass that passes null must override
     * onPostExecute so that this field is never called.
     */
    final Listener listener;
    /** The address the lookup reads; null for an asset. */
    String uri;
    /** Why the page or file could not be read, or null. */
    Exception error;

    protected PlaylistCallback(final Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final PlaylistResult result)
    {
        // error is written in doInBackground and read here. AsyncTask runs onPostExecute after
        // doInBackground returns, so that write is visible. infoTaskStatus comes before onError,
        // so a listener sees the status message first.
        if (error == null)
            listener.onResult(result);
        else
        {
            listener.infoTaskStatus(this, Status.FINISHED, error.toString());
            listener.onError(uri, -1);
        }
    }

    /**
     * The title, artist, album and year tags the retriever read, a line each, and the artist, album and year apart too;
     * empty() when it found none.
     */
    static PlaylistResult tags(final MediaMetadataRetriever retriever)
    {
        List<String> lines = new ArrayList<String>();
        // The order of these keys is the order of the lines. For example, title "Intro", no
        // artist, album "Live" and year "2001" give the three lines "Intro", "Live", "2001". A key
        // whose value is null or empty adds no line.
        for (int key : new int[] { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR })
        {
            String value = retriever.extractMetadata(key);
            if (!TextUtils.isEmpty(value))
                lines.add(value);
        }
        if (lines.isEmpty())
            return PlaylistResult.empty();
        PlaylistResult result = new PlaylistResult(TextUtils.join(System.getProperty("line.separator"), lines));
        // These read the retriever again rather than reuse the loop's values. A missing tag
        // therefore leaves its field as whatever extractMetadata returned, while the loop simply
        // skipped its line.
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }
}
