/*
 * Single-method listener: implementations receive the entry key and its new CacheItem status on
 * each change.
 */
package com.mivorio.dev781143.app1043837;

/**
 * Told by an AudioCacheMap when an entry's status changes. filename is the entry's key.
 */
public interface StatusListener
{
	void onStatusChanged(String filename, CacheItem.Status status);
}
