/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. One static
 * current playlist is shared by all of them. Progress is kept as a status name in private shared
 * preferences, so the static helpers can report it from any context. LOAD reads a file and accepts
 * it only if it is within a maximum age. EXPAND builds a new playlist from the current one plus
 * four string-array resources and can save it afterwards. SAVE writes the current playlist. Each
 * outcome is announced by broadcast, and CANCEL is intercepted in onStartCommand on the main
 * thread so it can reach work already in progress.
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

public class Audio19720_PlaylistManager extends IntentService {

	public Audio19720_PlaylistManager() {
		super("Audio19720_PlaylistManager");
	}           

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance. It is replaced only by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never cleared, so it affects every later LOAD or EXPAND
	 * handled by this same instance.
	 */
	private volatile boolean cancelled;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This is handled here rather than in onHandleIntent because queued intents run one at
			// a time, so a CANCEL there would only be seen after the running work had finished.
			if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Still passes the intent on, so CANCEL is also queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running, but a pending or running load is cancelled. An
		// expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled; status
	 * tells which, except that a cancelled load leaves the caller's status in place.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading starts, so time spent reading the file does not
				// count toward its age.
				long tNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (tNow - loader.timestamp);
					// A maxAgeMillis of zero or less turns the age check off. For example, with
					// the one-day default of 86,400,000 and a timestamp 1,000 ms before tNow, age
					// is 1,000 and the result is FRESH. A timestamp later than tNow gives a
					// negative age and is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or an empty filename is reported as ERROR_SAVING. The loader field is
	 * replaced by a save loader, so onDestroy sees status SAVING and leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}		
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev27966.app206338.Audio19720.PlaylistManager";
	private static final String PREF_KEY = "STATUS";
	
	/**
	 * Reads only preferences, so it works without a running instance and gives UNKNOWN when
	 * nothing has been stored. Enum.valueOf throws IllegalArgumentException if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_KEY)) {
				String statusName = settings.getString(PREF_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it. A receiver can therefore read the matching value through getStatus.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String plid) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status first; every caller here does.
		broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
		if (plid != null)
			broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", plid);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadFromFile(filename, maxAge);
					// Cancellation is checked first, so a playlist that was read anyway is
					// discarded. The expander check can see an expander left over from an earlier
					// EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadFromFile.
						broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Takes a snapshot so a concurrent setCurrentPlaylist cannot change the base
				// partway through the expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// All four ids default to 0 when absent, so callers must supply every one for
					// getStringArray to find the arrays.
					int filesResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null or empty filename turns saving off.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						pl = null;
						// Returns early, skipping the outcome checks below, because the status and
						// broadcast are already done.
						return;
					}
					else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the base playlist's folder, source, shuffle and repeat
								// settings, so the expanded playlist keeps them.
								expander.folder = basePlaylist.folder;
								expander.source = basePlaylist.source;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								pl = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expand takes priority over any playlist that was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcast);
						}
						// Saving happens only after the EXPANDED broadcast, so status then moves
						// on to SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared current playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

}
