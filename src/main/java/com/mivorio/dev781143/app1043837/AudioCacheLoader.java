/*
 * Handles load requests one at a time, in arrival order, on the IntentService worker thread. Each
 * answer is a local broadcast whose action ends in the result word. A null, empty or missing file
 * skips reading, and any read or parse exception gives ERROR. The flag set by onDestroy turns a
 * finished read into CANCELLED, so the map is never registered.
 */
package com.mivorio.dev781143.app1043837;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads a cache file (extra FILENAME) into an AudioCacheMap, registers it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityCheck.setContext(this);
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
		String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
		String result;
		if (filename == null || filename.length() <= 0 || getFileStreamPath(filename).exists() == false)
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheMap.read(this, filename);
				// Cancellation is checked only after the whole file has been read and parsed, so
				// an ongoing read is not cut short.
				if (this.cancelled == true)
				{
					result = "CANCELLED";
				}
				else
				{
					AudioCacheService.putCache(filename, map);
					result = "LOADED";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so a receiver can match the answer to the FILENAME and
		// MERGE_AND_DELETE it asked with.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
