/*
 * Two package-visible static flags, read through getters, that any class in the package can change
 * directly and that hold only for the life of the process.
 */
package com.mivorio.dev27966.app206338;

/**
 * The cache settings: whether tracks may be kept in the cache (on unless turned off), and whether
 * tracks are downloaded without being asked for (off unless turned on).
 */
public class CachePrefs {

	static boolean cacheEnabled = true;

	static boolean autoDownload = false;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownload;
	}

}
