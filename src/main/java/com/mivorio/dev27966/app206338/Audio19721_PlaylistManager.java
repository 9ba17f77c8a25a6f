/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes in the package read and
 * replace. A LOAD reads a file through a PlaylistLoader and rejects it when its timestamp is older
 * than a maximum age. An EXPAND builds a new playlist from four string-array resources on top of
 * the current one, and a SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static helpers. Results and failures go out as broadcasts with filename, playlist
 * id or status extras, while a CANCEL intent is handled at once on the main thread.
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

public class Audio19721_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file and key under which setStatus stores the status name and readStatus
	 * looks it up.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev27966.app206338.Audio19721.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * The static playlist outlives any single service instance. LOAD and EXPAND replace it only on
	 * success, and SAVE writes whatever it holds when that intent runs.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/* package */ static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile boolean cancelled = false;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio19721_PlaylistManager() {
		super("Audio19721_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop any running loader unless a save is in progress, and any running expansion
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is stopped, and it is stopped by setting its state
			// field directly, so a finished loader keeps its state.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is checked here because onHandleIntent may still be busy with the running
			// request. The intent is still passed to super and queued, but no branch in
			// onHandleIntent matches it.
			if ("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Stop any stream activity
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
				// The default is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist that did load while
					// a CANCEL arrived is dropped and currentPlaylist keeps its old value.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Send broadcast intent to indicate completion
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is already FRESH here, set by loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Couldn't load, whether file didn't exist, was too old or was unreadable...
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static reference is copied once, so the rest of this branch works on the
				// same base even if the field is replaced meanwhile.
				Playlist base = currentPlaylist;
				final Playlist playlist;
				final String playlistId;
				if (base != null) {
					// The base id is kept so that error broadcasts sent after expansion still name
					// the playlist that was being expanded.
					playlistId = base.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// If there is a filename, auto-save the result
					final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both a non-empty filename and
					// SAVE_AFTER_EXPANDING set to true. If either is missing, the result only
					// replaces currentPlaylist.
					final boolean autoSave = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						playlist = null;
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						final Resources res = getResources();
						if (res != null) {						
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
							if (playlistExpander != null) {
								final String filenames[] = res.getStringArray(filesResourceId);
								final String titles[] = res.getStringArray(titlesResourceId);
								final String descriptions[] = res.getStringArray(descriptionsResourceId);
								final String trackTypes[] = res.getStringArray(trackTypesResourceId);
								// Folder, source, shuffle and repeat settings are copied from the
								// base before expand runs.
								playlistExpander.folder = base.folder;
								playlistExpander.source = base.source;
								playlistExpander.shuffleMode = base.shuffleMode;
								playlistExpander.repeatMode = base.repeatMode;
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel that arrives from onStartCommand during expand wins over any result
					// that expand returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						if (playlist != null) {
							// Send broadcast intent to indicate completion
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // replace base playlist with result
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The EXPANDED broadcast goes out before saving, so a receiver polling
						// status may then see SAVING, followed by SAVED or ERROR_SAVING.
						if (autoSave) {
							// If a filename was given, auto-save the expanded playlist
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
			} else if ("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns the read playlist only when the load was neither cancelled nor failed and the age
	 * check passed. Every other path returns null and leaves a status that says why. A cancel
	 * without failure leaves status at LOADING, and onHandleIntent turns that into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist result = null;
		// The loader is stored in the field so that onStartCommand and onDestroy can cancel it
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null){
			try {
				// The time is read before loading, so time spent loading is not counted against
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, path);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or failed: nothing is loaded
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long then = playlistLoader.timestamp;
					// A max age of 0 or less turns the age check off. A timestamp in the future
					// counts as stale. For example, with 86400000 ms and a file saved 25 hours
					// ago, 90000000 > 86400000 gives STALE and read() is skipped.
					if (maxAgeMillisecs > 0 && (now - then < 0 || now - then > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading the file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The status is written with commit, which returns only after the write, so a readStatus call
	 * made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or an empty filename fails before any loader is made. The success path
	 * returns early, so the final ERROR_SAVING lines run only after save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);			
			// The save loader replaces the field so that a CANCEL can reach it, while onDestroy
			// leaves it running because status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null){
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);					
					return;
				} catch (IOException e) {
					// Error saving the file
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so each caller sets the failure status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev27966.app206338.Audio19721.PlaylistManager.broadcast.ERROR");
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
}
