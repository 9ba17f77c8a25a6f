/*
 * Runs the audio cache as an Android service. It keeps an AudioCacheStore of per-uri items,
 * answers store calls by delegating to it, and hands downloading, saving and loading to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services. Each of those reports back by
 * broadcast to one of three receivers registered in onCreate. The receivers update the shared
 * cache and the saving and loading bookkeeping, then re-broadcast under the AudioCache actions
 * listed by getBroadcastFilter. Switching cache files goes through requestCache: the loaded file
 * is saved first, and the requested file is loaded once that save ends, whether it succeeded, was
 * cancelled or failed.
 */
package com.mivorio.dev27966.app206338;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev27966.app206338.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding to the cache field, so bound clients can use the
 * service itself as the store. While cache is null, as it is after onDestroy, each forwarder
 * returns an empty item, an empty string, false or NONE instead of delegating.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why the
	 * store methods check it before delegating.
	 */
	private AudioCacheStore cache = null;

	private final Handler handler = new Handler();

	/**
	 * Name of the file whose contents are now in cache. It stays empty until the first matching
	 * LOADED reply, and while it is empty requestCache loads directly instead of saving first.
	 */
	private String loadedFile = "";
	/**
	 * File asked for while another was loaded; the saver receiver loads it once the save of
	 * loadedFile ends, and empty means nothing is waiting.
	 */
	private String pendingFile = "";

	/**
	 * Set when a save starts and cleared when its reply arrives or the receiver is set up or torn
	 * down; savingFile names the save in flight.
	 */
	private boolean saving;
	/**
	 * startSave refuses a second save of this same name, and saver replies naming any other file
	 * are ignored.
	 */
	private String savingFile;
	
	/**
	 * Same bookkeeping for loads: set in startLoad, cleared on any matching loader reply or when
	 * the receiver is set up or torn down.
	 */
	private boolean loading;
	private String loadingFile;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Optional outside listener, told of each status change after the STATUS_CHANGE broadcast;
	 * when null only the broadcast is sent.
	 */
	private StatusListener statusListener;

	/**
	 * onCreate replaces this map only if it is null or the shared EMPTY_CACHE.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; older versions take no such flag.
	 */
	private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return registerReceiver(receiver, filter);
	}

	/**
	 * Hands the whole cache map and the target filename to the AudioCacheSaver service; the
	 * outcome arrives later as a saver broadcast. Empty names, a null cache and a repeat of the
	 * save already in flight are ignored, and the cast requires cache to be an AudioCacheMap here.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFile)) {
				Intent save = new Intent(this, AudioCacheSaver.class);
				save.putExtra("com.mivorio.dev27966.app206338.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				save.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);

				saving = true;
				// savingFile is set before the service starts so that the receiver can match the
				// reply.
				savingFile = filename;

				startService(save);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#getCachePath()
	 */
	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#setStatusListener(com.mivorio.dev27966.app206338.AudioCacheStore.StatusListener)
	 */
	@Override
	public final void setStatusListener(AudioCacheStore.StatusListener listener) {
		statusListener = listener;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#setProgressWithStatus(java.lang.String, int, com.mivorio.dev27966.app206338.CacheItem.ItemStatus)
	 */
	@Override
	public final void setProgressWithStatus(String uri, int progress,
			ItemStatus status) {
		if (cache != null) {
			cache.setProgressWithStatus(uri, progress, status);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#setStatus(java.lang.String, com.mivorio.dev27966.app206338.CacheItem.ItemStatus)
	 */
	@Override
	public final void setStatus(String uri, ItemStatus status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#setPath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setPath(String uri, String filepath) {
		if (cache != null) {
			cache.setPath(uri, filepath);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#setComplete(java.lang.String, boolean)
	 */
	@Override
	public final void setComplete(String uri, boolean completeCache) {
		if (cache != null) {
			cache.setComplete(uri, completeCache);
		}
	}

	/**
	 * Returns true when the file is already on disk or a download was queued. Returns false for a
	 * null cache, an empty uri or disabled caching. With overwrite false, a cached entry whose
	 * file still exists is answered at once with READY and an ALREADY_IN_CACHE broadcast. A cached
	 * entry whose file is missing falls through to a fresh download, as does every overwrite.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {

			if (!overwrite && cache.isCached(uri)) {
				final String filepath = cache.getPath(uri);

				// ensure that the file is present on disk
				if (new File(filepath).exists()) {

					cache.setStatus(uri, ItemStatus.READY);

					Intent success = new Intent();
					success.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.ALREADY_IN_CACHE");
					success.addCategory(Intent.CATEGORY_DEFAULT);
					success.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", uri);
					success.putExtra("com.mivorio.dev27966.app206338.extra.TO_PATH", filepath);
					success.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", autoplay);
					sendBroadcast(success);

					return true;
				}
			}

			// With caching disabled no download starts, so false comes back even for a uri that is
			// not cached.
			if (CachePrefs.isCacheEnabled()) {

				// QUEUED holds until the downloader reports DOWNLOADING.
				cache.setStatus(uri, ItemStatus.QUEUED);

				// ensure that the cache directory exists
				final File cacheDir = new File(cache.getCachePath());
				// mkdirs returns false without change when the directory already exists, and its
				// result is not checked here.
				cacheDir.mkdirs();

				// generate filepath for downloaded file
				final String filepath = cache.generatePath(uri);
				cache.setPath(uri, filepath);

				// download audio file
				final Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", uri);
				download.putExtra("com.mivorio.dev27966.app206338.extra.TO_PATH", cache.getPath(uri));
				// The extras carry the accepted type and a list with text/html as a rejected MIME
				// type. AUTOPLAY comes back on the downloader's DOWNLOADED broadcast and is passed
				// on from there.
				download.putExtra("com.mivorio.dev27966.app206338.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", autoplay);
				download.putExtra("com.mivorio.dev27966.app206338.extra.OVERWRITE", overwrite);

				final ArrayList<String> disallowedTypes = new ArrayList<String>();
				disallowedTypes.add("text/html");
				download.putStringArrayListExtra("com.mivorio.dev27966.app206338.extra.UNACCEPTABLE_MIME_TYPES", disallowedTypes);

				startService(download);
				return true;
			}

		}

		return false;
	}

	/**
	 * Handles the three save outcomes alike apart from the broadcast sent. Only a reply naming the
	 * file in savingFile counts; it clears the saving state and then loads pendingFile if one is
	 * waiting. Example: with a.dat loaded, requestCache("b.dat") saves a.dat, and SAVED for a.dat
	 * starts the load of b.dat; an ERROR for a.dat would start it too.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					final Intent success = new Intent();
					success.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.SAVED");
					success.addCategory(Intent.CATEGORY_DEFAULT);
					success.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);
					sendBroadcast(success);

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						// Cleared after the load starts so that a later save outcome does not load
						// the same file again.
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}

	} // end of AudioCacheSaverReceiver

	/**
	 * Used by both the saver and the loader receivers, so one CANCELLED action covers both; the
	 * FILENAME extra tells which file it was.
	 */
	final void broadcastCancelled(String filename) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);
		sendBroadcast(cancelled);
	}

	/**
	 * Generic error with an empty FILE extra and no message, sent when the failing side gave no
	 * detail.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev27966.app206338.extra.FILE", "");
		sendBroadcast(error);
	}

	/**
	 * The status travels as its enum name, so receivers compare it against ItemStatus names; the
	 * uri goes in the FILE extra.
	 */
	final void broadcastStatus(String uri, ItemStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app206338.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev27966.app206338.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#contains(java.lang.String)
	 */
	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final ItemStatus getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : ItemStatus.NONE;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#getPath(java.lang.String)
	 */
	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#getFileName(java.lang.String)
	 */
	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev27966.app206338.AudioCacheStore#generatePath(java.lang.String)
	 */
	@Override
	public final String generatePath(String uri) {
		return cache != null ? cache.generatePath(uri) : "";
	}

	/**
	 * Only replies naming loadingFile count. On LOADED, the map carried by the broadcast becomes
	 * the new cache and the old map is dropped. A cancelled or failed load leaves cache and
	 * loadedFile as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {

					loadedFile = filename;
					// The loaded map is a new object, so the listener attached in onCreate does
					// not reach it and is attached again below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev27966.app206338.extra.AUDIO_CACHE");

					// Loading the file that was pending fulfils that request, so it is no longer
					// pending.
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}

					cache.setStatusListener(new StatusListener() {

						@Override
						public final void onStatusChange(String uri, ItemStatus status) {
							broadcastStatus(uri, status);
							
							if (statusListener != null) {
								statusListener.onStatusChange(uri, status);
							}
						}

					});

					final Intent success = new Intent();
					success.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.LOADED");
					success.addCategory(Intent.CATEGORY_DEFAULT);
					success.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);
					sendBroadcast(success);

					// Loading is cleared only after the new cache and its listener are in place.
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);

					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					
					loading = false;
					loadingFile = "";
				}
			}
		}

	} // end of AudioCacheLoaderReceiver
	
	/**
	 * Starts the AudioCacheLoader for one file unless a load of that same name is already in
	 * flight; the result comes back to AudioCacheLoaderReceiver. A null cache blocks loading too,
	 * so nothing loads after onDestroy.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(loadingFile)) {
				Intent load = new Intent(this, AudioCacheLoader.class);
				load.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);

				loading = true;
				loadingFile = filename;

				startService(load);
				
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * There are three cases. With nothing loaded yet, the file loads at once. A different file
	 * saves the current one first and waits in pendingFile. The loaded file itself only clears any
	 * pending request. Repeated requests during a save overwrite pendingFile, so only the latest
	 * is loaded, and startSave skips a second save of the same name. filename must not be null.
	 */
	public final void requestCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				startLoad(filename);
			}
			else {
				if (!filename.equals(loadedFile)) {
					// Need to save the current cache and load the requested one as soon as it has been saved

					// mark the requested file as pendingFile so that when the existing file is saved it starts loading the pendingFile
					pendingFile = filename;

					// start saving the loadedFile
					startSave(loadedFile);
				}
				else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * The broadcasts this service sends, for the receiver of a screen that shows the cache.
	 */
	public static IntentFilter getBroadcastFilter() {
		final IntentFilter filter = new IntentFilter();
		// Adds all nine actions this service sends. The DEFAULT category is needed because every
		// one of those intents carries it, and a filter matches only intents whose categories it
		// all contains.
		for (String name : new String[] { "ALREADY_IN_CACHE", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE", "LOADED", "DELETED", "DOWNLOADING", "DOWNLOADED" }) {
			filter.addAction("com.mivorio.dev27966.app206338.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * The uri of the track that a DOWNLOADED or ALREADY_IN_CACHE broadcast asks to play, or null.
	 */
	public static String getAutoplayUri(Intent intent) {
		// Example: a DOWNLOADED broadcast with AUTOPLAY true returns its FROM_URI. The same
		// broadcast with AUTOPLAY false, or a DELETED broadcast, returns null.
		final String action = intent.getAction();
		if (("com.mivorio.dev27966.app206338.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev27966.app206338.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
				&& intent.getBooleanExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false)) {
			return intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the service itself through ServiceBinder and call its store and
		// download methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {

		// The constructor's map normally stays. The shared EMPTY_CACHE is swapped for a fresh map
		// so that the listener below goes on a map of this service's own.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		
		// Every status change in the map becomes a STATUS_CHANGE broadcast and is then passed to
		// the outside listener.
		cache.setStatusListener(new StatusListener() {

			@Override
			public final void onStatusChange(String uri, ItemStatus status) {
				broadcastStatus(uri, status);
				
				if (statusListener != null) {
					statusListener.onStatusChange(uri, status);
				}
			}

		});

		// Each receiver is created and registered only while its field is null, and onDestroy
		// clears the field when it unregisters.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev27966.app206338.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev27966.app206338.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mivorio.dev27966.app206338.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev27966.app206338.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
			}

		}

		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);

				// Saving state starts empty once replies can be received; the loader block below
				// does the same for loading.
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);

				loading = false;
				loadingFile = "";
			}
		}

	}

	@Override
	public void onDestroy() {

		// The receivers are removed before the final save, so this instance does not handle that
		// save's reply. The save starts before cache is nulled because startSave does nothing with
		// a null cache. If nothing was ever loaded, loadedFile is empty and no save happens.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		startSave(loadedFile);

		if (cache != null) {
			// Detaching the listener stops the old map from calling back into this service.
			cache.setStatusListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE both fall back to the default
		// file name when FILENAME is missing or empty. START_NOT_STICKY means the system does not
		// recreate the service after killing it unless intents are still waiting.
		final String action = intent.getAction();

		if (action.equals("com.mivorio.dev27966.app206338.AudioCache.action.START")) {
			// no need to do anything
		}
		else if (action.equals("com.mivorio.dev27966.app206338.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// fall back to the default filename if none was passed
				filename = "com.mivorio.dev27966.app206338_cache.dat";
			}

			startSave(filename);
		}
		else if (action.equals("com.mivorio.dev27966.app206338.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// fall back to the default filename if none was passed
				filename = "com.mivorio.dev27966.app206338_cache.dat";
			}

			startLoad(filename);
		}
		else if (action.equals("com.mivorio.dev27966.app206338.AudioCache.action.SET_ITEM")) {
			// nothing is done for this action
		}
		else if (action.equals("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app206338.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false);
			// A missing FROM_URI gives null, which startDownload rejects and answers with false.
			startDownload(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev27966.app206338.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
			// deleteItem likewise turns down a null or empty uri.
			deleteItem(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Only an item now DOWNLOADING gets a CANCEL sent to the downloader; QUEUED and every other
	 * state are left as they are. The downloader's CANCELLED broadcast later sets the status in
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			final ItemStatus status = cache.getStatus(uri);
			if (status == ItemStatus.DOWNLOADING) {
				final Intent cancel = new Intent("com.mivorio.dev27966.app206338.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", uri);
				startService(cancel);
			}
		}
	}

	/**
	 * @param uri
	 * @return true if caching is allowed and the uri is cached
	 */
	public final boolean deleteItem(final String uri) {

		// Returns false when caching is disabled or the uri is not cached, and true otherwise. An
		// existing file is deleted in the background by FileDeleteTask, and its callback sends
		// DELETED or an ERROR with a message built from a string resource and the path. A file
		// already missing only resets the entry, synchronously.
		if (cache != null && uri != null && uri.length() > 0 && CachePrefs.isCacheEnabled()) {

			if (cache.isCached(uri)) {

				final String filepath = cache.getPath(uri);
				if (filepath != null && filepath.length() > 0) {

					final File file = new File(filepath);

					if (file.exists()) {

						final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

							@Override
							public final void onDeleteResult(boolean success) {
								if (success) {

									// The entry stays in the cache, marked not complete and READY, unless
									// the service was destroyed meanwhile and its cache is gone.
									if (cache != null) {
										cache.setComplete(uri, false);
										cache.setStatus(uri, ItemStatus.READY);
									}

									final Intent onDelete = new Intent();
									onDelete.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.DELETED");
									onDelete.addCategory(Intent.CATEGORY_DEFAULT);
									onDelete.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", uri);
									onDelete.putExtra("com.mivorio.dev27966.app206338.extra.TO_PATH", filepath);
									sendBroadcast(onDelete);

								}
								else {
									final String errorMsg = getString(R.string.unable_to_delete_file, filepath);
									final Intent onDelete = new Intent();
									onDelete.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.ERROR");
									onDelete.addCategory(Intent.CATEGORY_DEFAULT);
									onDelete.putExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE", errorMsg);
									// FILE carries the uri here, as in the downloader error
									// broadcasts.
									onDelete.putExtra("com.mivorio.dev27966.app206338.extra.FILE", uri);
									sendBroadcast(onDelete);
								}
							}

						});
						// The true result only says that the delete has started; its outcome comes
						// later through the callback.
						task.execute(filepath);
						return true;
					}
					else {
						// File wasn't there - just fix up the cache
						cache.setComplete(uri, false);
						cache.setStatus(uri, ItemStatus.READY);
						return true;
					}
				}
				// A cached entry with an empty path is left alone but still counts as handled.
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps downloader replies onto the cache: DOWNLOADING, DOWNLOADED, CANCELLED and ERROR each
	 * set the matching status. Uris the cache does not contain are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app206338.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {

					String filepath = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.TO_PATH");

					cache.setStatus(uri, ItemStatus.DOWNLOADING);

					final Intent downloading = new Intent();
					downloading.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", uri);
					downloading.putExtra("com.mivorio.dev27966.app206338.extra.TO_PATH", filepath);
					sendBroadcast(downloading);
				}
			}

			// This branch starts a new if rather than an else if. The actions differ, so at most
			// one branch runs for any broadcast.
			if ("com.mivorio.dev27966.app206338.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {

					final String filepath = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.TO_PATH");

					// Only a finished download marks the entry complete. deleteItem sets it back
					// to false.
					cache.setComplete(uri, true);
					cache.setStatus(uri, ItemStatus.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false);
					final Intent downloaded = new Intent();
					downloaded.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", uri);
					downloaded.putExtra("com.mivorio.dev27966.app206338.extra.TO_PATH", filepath);
					downloaded.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloaded);
				}
			}
			else if ("com.mivorio.dev27966.app206338.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					// A cancellation only changes the status; no AudioCache broadcast of its own
					// is sent here.
					cache.setStatus(uri, ItemStatus.CANCELLED);
				}
			}
			else if ("com.mivorio.dev27966.app206338.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, ItemStatus.ERROR);

					final String msg = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded when present; otherwise the generic
					// error without a message goes out.
					if (msg != null && msg.length() > 0) {
						final Intent error = new Intent();
						error.setAction("com.mivorio.dev27966.app206338.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE", msg);
						error.putExtra("com.mivorio.dev27966.app206338.extra.FILE", uri);
						sendBroadcast(error);
					}
					else {
						broadcastError();
					}
				}
			}

		}

	} // end of FileDownloaderReceiver

}
