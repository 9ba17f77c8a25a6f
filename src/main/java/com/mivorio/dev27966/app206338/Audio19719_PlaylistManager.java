/*
 * Runs playlist work off the main thread: loading one from a file, expanding it from string-array
 * resources, and saving it back. Results are reported through broadcasts and through a status
 * value that is also written to private SharedPreferences. onHandleIntent handles LOAD, EXPAND and
 * SAVE one intent at a time on the worker thread. LOAD goes through loadPlaylist, and EXPAND may
 * chain into savePlaylist. The resulting playlist is kept in a static field that EXPAND, SAVE and
 * outside callers read. CANCEL is caught early in onStartCommand, which flags the shared volatile
 * fields so a running loader or expander stops, then asks the service to stop.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19719_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND write it; EXPAND, SAVE and
     * getCurrentPlaylist read it.
     */
    static private Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED extra read it.
     * It is volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field so onStartCommand and onDestroy, on the main thread, can cancel the work in
     * progress. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    public Audio19719_PlaylistManager() {
        super("Audio19719_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the stored
     * timestamp passes the age check; every other outcome returns null with the status already
     * set.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the request
                // started rather than after the file was read.
                long now = System.currentTimeMillis();
                loader.load (this, filename);
                // A cancelled load sets no status here, so the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000 ms and a timestamp three hours old gives an age
                    // of 10,800,000, which is within the limit, so the result is FRESH.
                    long objectAgeMillisecs = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A timestamp in the future
                    // gives a negative age and counts as STALE.
                    if (maxAgeMillisecs <= 0 || (objectAgeMillisecs >= 0 && objectAgeMillisecs <= maxAgeMillisecs)) {
                        // Contents are read only after the age check passes, so a stale file is
                        // never read.
                        loadedPlaylist = loader.read (this);
                        updateStatus (PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus (PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    updateStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNE) {
                updateStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioE) {
                ioE.printStackTrace();
                updateStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * errorSaving starts true and is cleared only after save returns. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist (Playlist pl, String filename) {
        boolean errorSaving = true;
        if (pl != null && filename != null && !"".equals(filename)) {
            updateStatus (PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL reach this save through onStartCommand.
            // onDestroy, however, leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save (this, filename);
                    updateStatus (PlaylistStatus.SAVED);
                    errorSaving = false;
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast (notifyIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving) {
            updateStatus (PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then omits that extra.
            broadcastError (filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns.
     */
    private void updateStatus (PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistPrefs = getSharedPreferences ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString("STATUS", newStatus.name());
                playlistPrefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must update the status before calling
     * this.
     */
    private void broadcastError (String filename, String playlistID) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory (Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) notifyIntent.putExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null) notifyIntent.putExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast (notifyIntent);
    }

    /**
     * Reads the persisted status, letting other components check progress without a reference to
     * the service. If nothing has been stored yet, it gives UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context.getSharedPreferences ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains ("STATUS"))
            status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        // Only a pending or running load is marked cancelled; a loader that is partway through
        // saving is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both stay null unless their branch produces a result.
        Playlist loadedPlaylist = null, expandedPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.LOAD".equals(action)) {
                boolean error = false;
                updateStatus (PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
                // Default max age is 24 hours.
                final long playlistMaxAge = intent.getLongExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing filename skips loading entirely and falls through to the ERROR_LOADING
                // branch below.
                if (playlistFilename == null || "".equals(playlistFilename)) error = true;
                else loadedPlaylist = loadPlaylist (playlistFilename, playlistMaxAge);
                // expander may still hold one from an earlier EXPAND handled by this instance, so
                // its cancelled state can also mark this load as cancelled.
                if (!error && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    updateStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (playlistFilename, null);
                }
                else if (!error) {
                    // A non-null result means loadPlaylist set the status to FRESH.
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notifyIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist already get the new one.
                            setCurrentPlaylist (loadedPlaylist);
                            notifyIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast (notifyIntent);
                        }
                    }
                    else {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notifyIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notifyIntent.putExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
                        notifyIntent.putExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast (notifyIntent);
                    }
                }
                else {
                    updateStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (playlistFilename, null);
                }
            }
            else if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    updateStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
                else {
                    final int fileListID = intent.getIntExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsID = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesID = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns saving off.
                    final boolean savePlaylistOnExpansion = playlistFilename != null && !"".equals(playlistFilename) && intent.getBooleanExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resource work, so a cancel that arrived earlier builds
                    // nothing and leaves the current playlist unchanged.
                    if (cancelled) {
                        updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, loadedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current playlist's id, title, folder,
                            // source, shuffle mode and repeat mode. Its tracks come from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander (loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] fileList = res.getStringArray(fileListID);
                                final String[] titles = res.getStringArray(titlesID);
                                final String[] descriptions = res.getStringArray(descriptionsID);
                                final String[] trackTypes = res.getStringArray(trackTypesID);
                                expander.folder = loadedPlaylist.folder;
                                expander.source = loadedPlaylist.source;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expandedPlaylist = expander.expand (fileList, titles, descriptions, trackTypes).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // Cancellation overrides a result. If the expander reports it was cancelled,
                    // any built playlist is dropped and the current one is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, loadedPlaylist.id);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, as in LOAD, so
                            // receivers see the expanded version.
                            setCurrentPlaylist (expandedPlaylist);
                            notifyIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast (notifyIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylistOnExpansion) {
                            savePlaylist (expandedPlaylist, playlistFilename);
                        }
                    }
                    else {
                        // Reached when getResources or the expander gave nothing.
                        updateStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, loadedPlaylist.id);
                    }
                }
            }
            else if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or filename ends
                // here as ERROR_SAVING.
                updateStatus (PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra ("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), playlistFilename);
            }
            else if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent. The intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.CANCEL".equals (intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The state is set directly, so a loader caught mid-save is also flagged here,
                // unlike in onDestroy.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        return super.onStartCommand (intent, flags, startId);
    }
}
