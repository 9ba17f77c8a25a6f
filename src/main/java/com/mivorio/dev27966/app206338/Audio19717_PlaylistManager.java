/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The finished playlist is kept in a static field, and the state of each step is kept as a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query it through readStatus. onHandleIntent dispatches by action: load reads a file and
 * checks its age, expand rebuilds the loaded playlist from four string-array resources and may
 * then save it, and save writes the loaded playlist. Outcomes go out as broadcasts in the default
 * category, and errors carry the current status. A cancel request is handled at once in
 * onStartCommand, which marks the running loader and expander as cancelled and stops the service.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Class used via Intents to expand or save and load playlists in a background thread. */
public class Audio19717_PlaylistManager extends IntentService
{
	/**
	 * Keys shared by request intents and result broadcasts; EXTRA_FILENAME is read from requests
	 * and echoed back in load, save and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Actions accepted in requests; onHandleIntent does nothing for CANCEL, because onStartCommand
	 * acts on it before it is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.CANCEL";

	/** Broadcast when a playlist is loaded. */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast when a playlist is saved. */
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast when a playlist is expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast if a playlist is not loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast if load, expand or save fails or is cancelled. */
	public static final String ACTION_ERROR = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file holding the last status under PREF_STATUS, which lets readStatus work from
	 * any ContextWrapper without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist replaces this loader, so after a save it refers to the saving
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class; once a cancel arrives, any later load in the same
	 * instance reports CANCELLED_LOADING and any later expand stops at its first check.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance; later expand and save requests read it
	 * from here.
	 */
	private static Playlist loadedPlaylist;

	/** Constructor. */
	public Audio19717_PlaylistManager()
	{
		// The name is given to the worker thread that IntentService creates.
		super("Audio19717_PlaylistManager");
	}

	/** Creates a PlaylistLoader and loads the playlist. */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if ((playlistLoader != null))
		{
			try
			{
				// Taken before loading, so the age is measured from the time the request started.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled load that throws nothing leaves the status unchanged and returns
				// null; a failed one sets ERROR_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge, so the status is STALE and the playlist is not read; a
					// negative age, meaning a timestamp in the future, is also STALE; a maxAge of
					// zero or less turns the check off.
					long age = now - playlistLoader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Returns the last loaded playlist. */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/** Sets the last loaded playlist. */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/** Reads the status from the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			// setStatus stores enum names, so valueOf maps them back; a stored string naming no
			// constant would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** Returns true if a playlist is loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// Reads the persisted value rather than the instance field, so it answers even when no
		// service instance exists.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns true if a playlist is saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns true if a playlist is expanding. */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/** Lifecycle override. */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/** Lifecycle override. Cancels the loading or expanding. */
	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is left alone; a load is marked cancelled only while it
		// is still pending or running.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** Lifecycle override. Processes the load, save, expand or cancel intent. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so readers see the request
				// as active even when it fails at once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // default is 24 hours
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel can be seen through the flag set by onStartCommand, the loader's
					// own state or a leftover expander; any of them outranks a loaded result.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers
							// calling getLoadedPlaylist get the new one.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename fails without attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getLoadedPlaylist();

				if (playlist != null)
				{
					// Kept before the playlist variable is replaced or cleared, so every error
					// broadcast below can still name the playlist that was loaded.
					final String loadedPlaylistId = playlist.id;

					// An id of 0 means the extra was missing; 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding = (filename != null) && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the loaded id and title, then copies the
							// folder, source, shuffle and repeat settings, so the rebuilt playlist
							// keeps them.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.folder = playlist.folder;
								playlistExpander.source = playlist.source;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;

								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// A cancel that arrived during expansion outranks a non-null result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a following save request writes the expanded version.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					// With no loaded playlist there is neither an id nor a filename to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist, so a load or expand must have completed earlier in
				// this process; otherwise savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/** Lifecycle override. Handles a cancel request at once and queues the intent. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, which lets a cancel reach work the
		// worker thread is already doing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping the service also drops requests still waiting in the queue; the cancel
				// intent itself is still passed to super, and onHandleIntent ignores it.
				stopSelf();
			}
			// else ignored
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/** Creates a PlaylistLoader and saves the playlist. */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				// On success the early return skips the error path; an IOException reaches
				// ERROR_SAVING after the stack trace is printed.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Saves the status into the shared preferences. */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// readStatus in another component sees the new value by the time a broadcast arrives.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/** Broadcasts a message containing the status, filename and loaded playlist id. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the status before calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
