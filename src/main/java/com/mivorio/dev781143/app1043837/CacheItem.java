/*
 * Holds one cache entry, starting with an empty file name, not cached, status NONE and position 0.
 */
package com.mivorio.dev781143.app1043837;

/**
 * One entry of an AudioCacheMap: the downloaded file's name in the cache folder, whether it is
 * downloaded, its status and the stored play position in ms.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName = "";
	public boolean cached;
	public Status status = Status.NONE;
	public int progress;

	/**
	 * A new blank item, for keys the map does not hold.
	 */
	public static CacheItem empty()
	{
		// A fresh object on each call, so a caller can change it without affecting other callers.
		return new CacheItem();
	}
}
