/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the work by the
 * LOAD, EXPAND, SAVE or CANCEL action of each intent. Results go out as broadcasts. Each step's
 * PlaylistStatus is kept in a volatile field and also written to shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it from any ContextWrapper. The loaded or
 * expanded playlist is held in a static field that callers share through getCurrentPlaylist and
 * setCurrentPlaylist. EXPAND works on whatever playlist is current, so a LOAD or
 * setCurrentPlaylist must come before it, or it ends with ERROR_EXPANDING. CANCEL is handled in
 * onStartCommand, so it can flag the loader and expander while the worker is still busy with an
 * earlier intent.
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

public class Audio19714_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read or change these from the main thread
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once CANCEL sets this, nothing here sets it back to false, so every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives any one service instance and other components can read it
	 * without binding.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio19714_PlaylistManager() {
		super("Audio19714_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded, was not cancelled, and is fresh. A maxAge of 0 or less
	 * disables the age check. Example: with one day, a file saved 25 hours ago is STALE. A silent
	 * failure sets ERROR_LOADING; a cancellation leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading starts, so the time spent loading does not add
				// to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a playlist older than maxAge (or from the future) is treated as stale
					long age = (now - loader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the preferences are missing or no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
	    return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before writing. The only successful path returns early with SAVED. A
			// null playlist, a null or empty filename, or an IOException all fall through to
			// ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast that we've saved the playlist
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// persist the status so it can be queried from outside the service
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status goes in the broadcast so receivers can tell which operation failed. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast an error occurred
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can be
		// followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while a save is in progress, so the save is not cut off.
		// Otherwise a pending or running loader is marked cancelled.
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
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String customFilename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (customFilename != null && !"".equals(customFilename)) {
					Playlist playlist = null;
					playlist = loadPlaylist(customFilename, maxAge);
					// don't broadcast result if cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// broadcast success
							if (playlist != null) {
								// broadcast that we've loaded the playlist
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load. A
								// failed or stale load leaves the previous one in place.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", customFilename);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", customFilename);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(customFilename, null);
					}
				}
				else {
					// A LOAD without a filename fails at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(customFilename, null);
				}
			}
			else if ("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The expansion works on a local copy of the reference, so a setCurrentPlaylist
				// call made meanwhile does not change the playlist being expanded.
				final Playlist currentPlaylistCopy = currentPlaylist;
				boolean saveAfterExpand = false;
				if (currentPlaylistCopy != null) {
					String playlistId = currentPlaylistCopy.id;
					// Each of the four resource ids must name a string array. getStringArray
					// throws Resources.NotFoundException for an id that is 0 or unknown.
					final int filesResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
					// A missing or empty filename turns saving off.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					}
					else if (currentPlaylistCopy != null) {
						// we have a playlist, expand it
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
							if (expander != null) {
								final String[] filePaths = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The folder, source, shuffle and repeat settings of the current
								// playlist are copied onto the expander before expand is called.
								expander.folder = currentPlaylistCopy.folder;
								expander.source = currentPlaylistCopy.source;
								expander.shuffleMode = currentPlaylistCopy.shuffleMode;
								expander.repeatMode = currentPlaylistCopy.repeatMode;

								playlist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// if cancelled then don't broadcast a new playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast success
						if (playlist != null) {
							// broadcast that we've expanded the playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs only after the PLAYLIST_EXPANDED broadcast. It then sets
						// its own status, so the final stored status becomes SAVED or ERROR_SAVING
						// instead of EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current. If none has been loaded or set,
				// savePlaylist ends with ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so cancellation takes
			// effect while onHandleIntent is still busy with earlier work.
			if ("com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				// tell any running tasks to cancel
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stop the service
				stopSelf();
			}
		}
		// The default IntentService result also queues the intent. A CANCEL intent therefore still
		// reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
