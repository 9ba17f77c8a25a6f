/*
 * A serializable record of one cached track whose public fields start as an empty path, zero
 * progress, status NONE and not complete, which is exactly what empty() returns as a fresh
 * instance.
 */
package com.mivorio.dev27966.app206338;

import java.io.Serializable;

/**
 * One entry of the audio cache: the path of the copy of a remote track, whether that copy is
 * complete, the item's status and its saved play progress.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String path = "";
	public int progress;
	public ItemStatus status = ItemStatus.NONE;
	public boolean complete;

	public static CacheItem empty() {
		return new CacheItem();
	}

}
