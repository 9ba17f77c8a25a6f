/*
 * Tracks are kept in listed order in items, next to an order list of item indexes that is the play
 * sequence when shuffled. next and previous step through playOrder(), which is order under SHUFFLE
 * and 0..size-1 otherwise, and move currentIndex. Builder and PlaylistExpander fill a playlist
 * from four parallel string arrays (files, titles, descriptions, types) that are matched by index.
 * PlaylistLoader writes a playlist as JSON to the app's private files and reads it back; the
 * shuffled order is not saved, so a read playlist starts in listed order.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracks of a screen, with the current track and the order they play in under the shuffle and repeat modes.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    /** The assets folder that asset tracks are read from. */
    public String folder;
    public PlaylistSource source;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Counts every construction in the process, including the instances made by readers, builders
     * and expanders; only validate() reads it.
     */
    private static int built;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order when shuffled: order.get(n) is the index of the n-th track to play. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means there is no current track; setCurrentIndex can never set it back to -1.
     */
    private int currentIndex = -1;

    public Playlist()
    {
        built++;
    }

    /** Logs how many playlists this process has built, when playlists are about to be matched. */
    public static void validate()
    {
        Log.d("Playlist", built + " playlists built");
    }

    /** A playlist is expanded through its manager when any of its tracks is not an asset. */
    public static boolean isExpandable(final Context context, final int trackTypesArrayId, final int trackFilesArrayId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        // An empty types array, or types and files of different lengths, counts as not expandable
        // without checking any type.
        if (types.length == 0 || types.length != res.getStringArray(trackFilesArrayId).length)
            return false;
        for (String type : types)
            if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET)
                return true;
        return false;
    }

    private void addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
    {
        // Loops over files, so titles, descriptions and types must each be at least as long, or
        // indexing throws.
        for (int i = 0; i < files.length; i++)
        {
            // order gets the index the item is about to take, which keeps order a permutation of
            // 0..size-1 in step with items.
            order.add(items.size());
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(final int index)
    {
        // Out-of-range indexes are ignored and the current track is left as it was.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(final int index)
    {
        // The -1 test means an unset current index matches nothing, not even an argument of -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Returns the first matching position, so a track listed twice is always found at its earlier
     * place; returns -1 when the track is absent.
     */
    public int indexOf(final AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first track whose uri is
     * null.
     */
    public int indexOf(final String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** Same tracks in the same listed order, whatever the play order. */
    public boolean hasSameTracks(final Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /** Same tracks that play in the same order. */
    public boolean isEquivalent(final Playlist other)
    {
        // Under SEQUENTIAL the play order is always 0..size-1, so two sequential playlists with
        // the same tracks are equivalent. A shuffled playlist matches a sequential one only if its
        // order happens to be the identity.
        return hasSameTracks(other) && playOrder().equals(other.playOrder());
    }

    public boolean isIdentical(final Object other)
    {
        // This is reference equality only, so two playlists read from the same file are never
        // identical.
        return this == other;
    }

    /** A new random play order that begins with the current track. */
    public void shuffle()
    {
        // The whole permutation is shuffled, then the current track is moved to the front. With
        // current 2, a shuffle giving [3,2,0,1] becomes [2,3,0,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf makes remove drop the element equal to currentIndex rather than the
            // element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Under SHUFFLE this returns the live order list, which callers must not modify; SEQUENTIAL
     * builds a new 0..size-1 list on every call.
     */
    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the next track to play. A track that ended plays again under ONE_TRACK; after the last track the
     * list starts over, except when a track ended with repeat OFF: then it stays and false is returned.
     */
    public boolean next(final AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // Repeating one track leaves currentIndex unchanged; a MANUAL skip under ONE_TRACK still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1 and the position becomes 0, the first track of
        // the play order. With three sequential tracks and current 2, the position is 3, which
        // wraps to 0.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size())
        {
            // Only this case reports the end of the list: a MANUAL skip always wraps, and
            // ALL_TRACKS wraps on completion too.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** Moves to the track played before the current one, from the first to the last. */
    public void previous()
    {
        if (items.isEmpty())
            return;
        List<Integer> sequence = playOrder();
        // From the first track, or with no current track (-1 - 1 = -2), the last entry of the play
        // order is taken.
        int position = sequence.indexOf(currentIndex) - 1;
        currentIndex = sequence.get(position < 0 ? sequence.size() - 1 : position);
    }

    /**
     * Builds a screen's playlist from its four parallel resource arrays.
     */
    public static class Builder
    {
        public String playlistPath;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final Playlist playlist = new Playlist();

        public Builder(final Context context)
        {
        }

        /**
         * Can be called more than once; each call appends its tracks after the earlier ones.
         */
        public Builder addTracks(final Context context, final int filesId, final int titlesId, final int descriptionsId, final int typesId)
        {
            Resources res = context.getResources();
            playlist.addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                res.getStringArray(descriptionsId), res.getStringArray(typesId));
            return this;
        }

        public Playlist build()
        {
            // playlistPath serves as both the id and the assets folder.
            playlist.id = playlistPath;
            playlist.folder = playlistPath;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Every call returns the same instance, so tracks added after a build show up in the
            // playlist already returned.
            return playlist;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and reads it back. Cancelling a load marks it
     * cancelled; the time of a loaded playlist is the time of its file.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The state is volatile so that CANCELLED, set from another thread, is seen by the read
         * loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        /**
         * Once the state is CANCELLED it stays so whatever the outcome, so a cancelled load never
         * reports DONE or FAILED.
         */
        private void finish(final LoaderState end)
        {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable JSON fails the load. */
        public void load(final Context context, final String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (FileInputStream in = new FileInputStream(file))
            {
                // The buffer is sized from the file's length when it is opened.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != LoaderState.CANCELLED)
                    read += Math.max(0, in.read(data, read, data.length - read));
                // The bytes are decoded as UTF-8, the same charset save writes. A load stopped by
                // cancel parses only the bytes read so far.
                json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                timestamp = file.lastModified();
                finish(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                finish(LoaderState.FAILED);
            }
            catch (IOException e)
            {
                // IO errors, including FileNotFoundException for a missing file, are marked FAILED
                // and also rethrown.
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist. */
        public Playlist read(final Context context) throws IOException
        {
            // Needs a successful load first. Each call builds a new Playlist from the stored json.
            try
            {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // source may be absent, but shuffleMode, repeatMode and tracks are required;
                // getString or getJSONArray on a missing key throws JSONException, which becomes
                // an IOException below.
                result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required for each track, while title, description, artist,
                    // album and year fall back to null.
                    AudioItem item = new AudioItem(track.optString("title", null), track.getString("uri"),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                    // Read tracks get the identity order, since the file holds no shuffled order.
                    result.order.add(i);
                }
                // An index of -1, or one past the tracks read, is ignored, so the playlist then
                // has no current track.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Malformed JSON and unknown enum names, which make valueOf throw
                // IllegalArgumentException, both surface as one IOException that keeps the cause.
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(final Context context, final String filename) throws IOException
        {
            // Needs the constructor that takes a playlist.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject root = new JSONObject();
                // JSONObject.put with a null value leaves the key out, so a null source or title
                // is simply absent from the file, which read handles with has and optString.
                root.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("source", playlist.source == null ? null : playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                // The whole document is built in memory and written in one call as UTF-8, the
                // charset load decodes.
                out.write(root.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped as IOException so that callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Fills a playlist from the four parallel track arrays, keeping the folder, source, modes and owner that are
     * copied onto it. Cancelling stops it between tracks, and a cancelled expander builds nothing.
     */
    public static class PlaylistExpander
    {
        public String folder;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final Playlist playlist = new Playlist();
        /**
         * These flags are read across threads, hence volatile; isPending is true only before
         * expand starts and before any cancel.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String title)
        {
            playlist.id = id;
            playlist.title = title;
        }

        public boolean isPending()
        {
            return !running && !done && !cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
        {
            running = true;
            // Cancellation is checked before each track, so a cancel part-way keeps the tracks
            // already added, and done is still set afterwards.
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.addTracks(new String[] { files[i] }, new String[] { titles[i] },
                    new String[] { descriptions[i] }, new String[] { trackTypes[i] });
            running = false;
            done = true;
            return this;
        }

        public Playlist build()
        {
            // A cancel at any time, even after expand has finished, makes build return null.
            if (cancelled)
                return null;
            // The settings are copied on every build, overwriting what an earlier build set on the
            // same instance.
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }
}
