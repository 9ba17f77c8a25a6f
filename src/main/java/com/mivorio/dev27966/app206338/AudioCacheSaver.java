/*
 * Saves the cache on an IntentService worker thread. The AudioCacheMap arrives parcelled in the
 * intent, and its items map is written with Java serialization, replacing any earlier file of that
 * name. The result broadcast echoes the file name so the sender can match it to its request.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the cache it is handed to the index file of the given name in the app's
 * files, then broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev27966.app206338.extra.AUDIO_CACHE");

		final Intent result = new Intent("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.SAVED");
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			out.writeObject(cache.items);
		}
		catch (IOException e) {
			result.setAction("com.mivorio.dev27966.app206338.AudioCacheSaver.broadcast.ERROR");
		}
		// Category and file name are set for both SAVED and ERROR.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev27966.app206338.extra.FILENAME", filename);
		sendBroadcast(result);
	}

}
