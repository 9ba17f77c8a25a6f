/*
 * Loads the saved audio cache on an IntentService worker thread and reports it by broadcast. The
 * result intent carries the cache and echoes the file name, so a receiver can tell which load
 * finished.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the index file of the given name from the app's files into a new cache and broadcasts it
 * with LOADED; a file not saved yet loads as an empty cache. ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");

		final Intent result = new Intent("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.LOADED");
		if (getFileStreamPath(filename).exists()) {
			try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
				// The file must hold the HashMap of uri to CacheItem that AudioCacheSaver writes;
				// the map read back is wrapped as it is, not copied.
				result.putExtra("com.mivorio.dev27966.app206338.extra.AUDIO_CACHE", new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
			}
			catch (IOException | ClassNotFoundException e) {
				// On a read failure only the action changes: the intent carries no cache extra,
				// but it still gets the category and file name below.
				result.setAction("com.mivorio.dev27966.app206338.AudioCacheLoader.broadcast.ERROR");
			}
		}
		else {
			result.putExtra("com.mivorio.dev27966.app206338.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		// Category and file name are added on every path, so LOADED and ERROR broadcasts alike can
		// be matched to their file.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);
		sendBroadcast(result);
	}

}
