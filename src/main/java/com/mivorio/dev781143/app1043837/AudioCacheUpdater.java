/*
 * Marks one entry of a given cache file as downloaded, on the IntentService worker thread, after
 * going foreground on every start. It prefers the map AudioCacheService has registered, then the
 * file on disk, then a new map, and always writes the result back to the file. Missing extras, an
 * exception or cancellation leave the file unchanged, and the outcome is sent by local broadcast.
 */
package com.mivorio.dev781143.app1043837;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1043837.CacheItem.Status;

import java.io.File;

/**
 * Records a download that finished under a cache file other than the current one: the entry KEY
 * of cache file AUDIO_CACHE_FILENAME becomes downloaded at PATH, in the registered map or else in
 * the file. Answers SAVED, CANCELLED or ERROR, echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so it goes foreground on API 26+.
 */
public class AudioCacheUpdater extends IntentService
{
	// Apart from the cache service's and the saver's notifications
	private static final int NOTIFICATION_ID = 7102;

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityCheck.setContext(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This uses the saver's notification code with its own id, so the notifications of the two
		// services stay apart.
		AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.PATH");
		String result = "ERROR";
		if (this.cancelled == true)
		{
			result = "CANCELLED";
		}
		else if (filename != null && filename.length() > 0 && key != null && path != null)
		{
			try
			{
				// Updating the registered map keeps the in-memory copy used by screens in step
				// with the file. If no file exists yet, a new map holding only this entry is
				// written.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null)
				{
					map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
				}
				// Only the last path segment is kept. For example, a path ending in
				// /audio_cache/song.mp3 stores song.mp3, and getPath rebuilds the full path from
				// getDirectory.
				map.setFilename(key, new File(path).getName());
				map.setDownloaded(key, true);
				// On a registered map, this notifies its statusListener if the status actually
				// changes.
				map.setStatus(key, Status.DOWNLOADED);
				map.write(this, filename);
				result = "SAVED";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are echoed, including AUTOPLAY and AUTOPLAY_INTENT, so the receiver
		// can act on them.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
