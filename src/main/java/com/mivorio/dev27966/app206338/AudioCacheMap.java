/*
 * Keeps the audio cache as a HashMap from uri to CacheItem and implements AudioCacheStore on it.
 * Readers go through getItem, which returns CacheItem.empty() for an unknown uri without adding
 * it. Every setter goes through item(), which creates and stores an item first. The whole map is
 * written to a parcel as one Serializable and read back the same way. AudioCacheLoader and
 * AudioCacheSaver use this map form for the index file. Status changes reach the single registered
 * listener.
 */
package com.mivorio.dev27966.app206338;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev27966.app206338.CacheItem.ItemStatus;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache held in memory, a map from remote uri to CacheItem. Its items travel in a parcel
 * between the cache services and are what the index file holds. Setting a value on a uri not yet in
 * the map adds an item for it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * One shared instance: a setter called on it adds items that every holder of EMPTY_CACHE then
	 * sees.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}

	};

	/**
	 * Package-private so AudioCacheSaver can write the map directly; the constructor below keeps a
	 * passed map without copying it.
	 */
	final HashMap<String, CacheItem> items;

	/**
	 * At most one listener; setting another replaces it, and null turns notification off, as
	 * setStatus checks for null.
	 */
	private StatusListener statusListener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Get-or-create, used only by the setters, so reading an unknown uri never adds it to the map.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		final CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty(), so isCached, getStatus and getPath need no null
		// check and report whatever that empty item holds.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		// A fixed folder under external storage; it is the same for every instance and does not
		// depend on the items.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev27966.app206338/cache").getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String uri, int progress, ItemStatus status) {
		setProgress(uri, progress);
		// Progress is stored before the status, so a listener hearing the status change already
		// finds the new progress on the item.
		setStatus(uri, status);
	}

	/**
	 * The listener hears only a status that differs from the item's current one.
	 */
	@Override
	public void setStatus(String uri, ItemStatus status) {
		final CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChange(uri, status);
			}
		}
	}

	@Override
	public void setPath(String uri, String filepath) {
		item(uri).path = filepath;
	}

	@Override
	public void setComplete(String uri, boolean completeCache) {
		item(uri).complete = completeCache;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).complete;
	}

	@Override
	public ItemStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getFileName(String uri) {
		// Takes the last name of the stored path, e.g. /sdcard/x/cache/a.mp3 gives a.mp3.
		return new File(getPath(uri)).getName();
	}

	/**
	 * The path in the cache folder for the copy of a uri; the encoded uri is the file name, so each
	 * uri has its own file.
	 */
	@Override
	public String generatePath(String uri) {
		return new File(getCachePath(), Uri.encode(uri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the items go into the parcel; the listener is not written, so a cache read back
		// from a parcel starts with none.
		dest.writeSerializable(items);
	}

}
