/*
 * Saves one registered cache map per request on the IntentService worker thread. It first goes
 * foreground on every start, then reports the outcome by local broadcast. ERROR is the default and
 * covers both a map that is not registered and a failed write. CANCELLED wins if onDestroy has run
 * before the request is handled.
 */
package com.mivorio.dev781143.app1043837;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under the cache file name (extra FILENAME) to that
 * file and answers SAVED, CANCELLED or ERROR with the FILENAME. Started with
 * startForegroundService, so it goes foreground on API 26+.
 */
public class AudioCacheSaver extends IntentService
{
	// Apart from the cache service's R.id.audio_download_notification
	private static final int NOTIFICATION_ID = 7101;

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Shows a plain notification in the cache service's "audio_cache" channel and goes foreground.
	 */
	static void goForeground(Service service, int id)
	{
		// On API 26 and later, a service started with startForegroundService has to call
		// startForeground shortly after starting. Older versions skip the notification entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Notification n = new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()))
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setOnlyAlertOnce(true)
					.setShowWhen(false)
					.build();
			service.startForeground(id, n);
		}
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
		// onStartCommand runs on the main thread for every start, so the service goes foreground
		// even while the worker is still busy with an earlier request.
		goForeground(this, NOTIFICATION_ID);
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
		String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// Cancellation is checked before writing, so a cancelled request never touches the file.
		if (this.cancelled == true)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.write(this, filename);
				result = "SAVED";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is echoed here, while the loader and updater copy every request extra.
		broadcast.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
