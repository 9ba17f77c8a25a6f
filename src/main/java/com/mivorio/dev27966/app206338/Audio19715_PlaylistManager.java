/*
 * Runs playlist jobs (load from a file, expand with string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome with a broadcast.
 * Progress is kept twice: in the volatile status field and, through setStatus, in private
 * SharedPreferences, so the static helpers such as readStatus can check progress from any context
 * without a service instance. The loaded or expanded playlist lives in the static currentPlaylist,
 * shared with the package through getCurrentPlaylist and setCurrentPlaylist. Expand and save act
 * on that playlist, so they rely on an earlier load or setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, which flags and stops the active loader or expander
 * while onHandleIntent may still be running.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19715_PlaylistManager extends IntentService {

    private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app206338.Audio19715.PlaylistManager";

    private static final String INTENT_ACTION_PROPERTY_BASE_NAME = "com.mivorio.dev27966.app206338.Audio19715.PlaylistManager.action.";
    private static final String INTENT_BROADCAST_PROPERTY_BASE_NAME = "com.mivorio.dev27966.app206338.Audio19715.PlaylistManager.broadcast.";
    private static final String LOAD_PLAYLIST_INTENT_ACTION = INTENT_ACTION_PROPERTY_BASE_NAME + "LOAD";
    private static final String EXPAND_PLAYLIST_INTENT_ACTION = INTENT_ACTION_PROPERTY_BASE_NAME + "EXPAND";
    private static final String SAVE_PLAYLIST_INTENT_ACTION = INTENT_ACTION_PROPERTY_BASE_NAME + "SAVE";
    private static final String CANCEL_INTENT_ACTION = INTENT_ACTION_PROPERTY_BASE_NAME + "CANCEL";

    private static final String STATUS_PROPERTY_NAME = "STATUS";

    // Broadcast intent action constants

    public static final String PLAYLIST_LOADED_BROADCAST = INTENT_BROADCAST_PROPERTY_BASE_NAME + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = INTENT_BROADCAST_PROPERTY_BASE_NAME + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = INTENT_BROADCAST_PROPERTY_BASE_NAME + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = INTENT_BROADCAST_PROPERTY_BASE_NAME + "PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR_BROADCAST = INTENT_BROADCAST_PROPERTY_BASE_NAME + "ERROR";

    // Broadcast intent extra properties

    public static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS";

    // Intent extra property constants

    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so a loaded file older than one day counts as stale
     * unless the intent passes its own maximum age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // State properties

    private static Playlist currentPlaylist;
    /**
     * The fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio19715_PlaylistManager() {
        super("Audio19715_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is young
     * enough; otherwise returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * unchanged if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = currentTime - playlistLoader.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off. Example: with
                    // 86,400,000 and a timestamp 90,000,000 ms before currentTime, fileAge is
                    // 90,000,000, so the result is STALE and nothing is read. A timestamp later
                    // than currentTime gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the committed status rather than the in-memory field, so any context can call it. A
     * missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is
     * not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        if (preferences != null && preferences.contains(STATUS_PROPERTY_NAME)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_PROPERTY_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast that carries the filename,
     * which may be null. Otherwise the status moves SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING with an error broadcast if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader lets onStartCommand mark this save as cancelled. onDestroy
        // leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes the name synchronously. When this returns,
     * readStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (preferences != null) {
            editor = preferences.edit();

            if (editor != null) {
                editor.putString(STATUS_PROPERTY_NAME, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, it compares only the last committed status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left running during SAVING so that destroying the service does not interrupt
        // a write. Otherwise a pending or running loader is marked CANCELLED by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // the branches never run at the same time.
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST_INTENT_ACTION.equals(action)) {
                // LOADING is committed before the filename is checked, so an empty filename still
                // moves the status LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Without the extra the maximum age is one day; passing 0 or a negative value
                // turns the staleness check off.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can come from three places: the flag set by onStartCommand, a
                    // loader marked CANCELLED, or an expander left cancelled by an earlier expand
                    // in this instance. Any of them gives CANCELLED_LOADING, even if a playlist
                    // was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result sends PLAYLIST_NOT_LOADED with the status as the reason:
                        // STALE, NOT_FOUND, ERROR_LOADING, or FRESH if read returned null.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is assigned before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist get the new playlist. A
                                // successful load leaves the status at FRESH.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (EXPAND_PLAYLIST_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;

                String playlistId = null;
                // Works on the current playlist as it is when the intent is handled. With none,
                // the result is ERROR_EXPANDING and an error broadcast with neither a filename nor
                // an id.
                Playlist inPlaylist = currentPlaylist;
                Playlist playlist = null;
                boolean saveAfterExpanding;
                Resources resources = null;

                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    // The four id extras must name string-array resources. A missing one defaults
                    // to 0, and getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A missing (null) or empty filename turns off saving.
                    saveAfterExpanding = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion and returns here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else {
                        if (inPlaylist != null) {
                            resources = getResources();

                            if (resources != null) {
                                // The expanded playlist keeps the current playlist's id and title.
                                playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);

                                if (playlistExpander != null) {
                                    String[] expandedFiles = resources.getStringArray(filesResId);
                                    String[] expandedTitles = resources.getStringArray(titlesResId);
                                    String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist takes its folder, source, shuffle mode
                                    // and repeat mode from the current playlist.
                                    playlistExpander.folder = inPlaylist.folder;
                                    playlistExpander.source = inPlaylist.source;
                                    playlistExpander.shuffleMode = inPlaylist.shuffleMode;
                                    playlistExpander.repeatMode = inPlaylist.repeatMode;

                                    // The four arrays are passed in files, titles, descriptions,
                                    // track types order, and the expander reads them in that
                                    // order.
                                    playlist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancellation during expand wins over a playlist that was built anyway:
                    // that playlist is dropped and currentPlaylist keeps the old one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with loading, currentPlaylist is replaced before the broadcast so
                            // receivers read the expanded playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker thread after the expanded broadcast. The
                        // committed status then moves on from EXPANDED to SAVING and SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is current, savePlaylist reports ERROR_SAVING with the given
                // filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            } else if (CANCEL_INTENT_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the job on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_INTENT_ACTION.equals(action)) {
                // The flag is set before the loader and expander are stopped, so onHandleIntent
                // sees the cancel even when neither object exists yet.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of any loader or expander still active.
                stopSelf();
            }
        }

        // Every intent, cancel included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
