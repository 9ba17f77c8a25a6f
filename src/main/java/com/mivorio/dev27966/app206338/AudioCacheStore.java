/*
 * Declares the contract of the audio cache: getters that read one uri's item, setters that update
 * it, and helpers that give where copies are stored.
 */
package com.mivorio.dev27966.app206338;

import com.mivorio.dev27966.app206338.CacheItem.ItemStatus;

/**
 * The audio cache: one CacheItem for each remote uri, telling where its copy lies, whether the copy
 * is complete and what status the item has.
 */
public interface AudioCacheStore {

	/**
	 * Hears each change of an item's status.
	 */
	public interface StatusListener {
		void onStatusChange(String uri, ItemStatus status);
	}

	CacheItem getItem(String uri);

	String getCachePath();

	/**
	 * Receives each status change made through setStatus or setProgressWithStatus.
	 */
	void setStatusListener(StatusListener listener);

	void setProgress(String uri, int progress);

	void setProgressWithStatus(String uri, int progress, ItemStatus status);

	void setStatus(String uri, ItemStatus status);

	void setPath(String uri, String filepath);

	void setComplete(String uri, boolean completeCache);

	boolean contains(String uri);

	boolean isCached(String uri);

	ItemStatus getStatus(String uri);

	String getPath(String uri);

	String getFileName(String uri);

	/**
	 * Gives where a copy of the uri should be stored, unlike getPath, which returns the path
	 * recorded on its item.
	 */
	String generatePath(String uri);

}
