/*
 * Answers whether a download may start: a connected network and mounted external storage are both
 * needed. The network check reads the stored application Context, so it depends on setContext
 * having run; before that it reports the network as available.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks the screens and AudioCacheService call without a Context. The cache services
 * (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) hand over the application Context in
 * their onCreate (AudioCacheMap uses it too); AudioCacheService starts a load as soon as a cache
 * file is selected, so it is known before any download. Until then the network counts as
 * available.
 */
public final class ConnectivityCheck
{
	/**
	 * volatile so a Context set on one thread is seen by checks on another.
	 */
	static volatile Context appContext;

	private ConnectivityCheck()
	{
	}

	static void setContext(Context context)
	{
		// The application Context is kept instead of the caller, so the static field holds no
		// service or screen.
		appContext = context.getApplicationContext();
	}

	/**
	 * True unless the ConnectivityManager reports no connected network.
	 */
	public static boolean isAvailable()
	{
		Context context = appContext;
		if (context == null)
		{
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return true;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The cache folder lives on external storage, so it is usable while that is mounted.
	 */
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isDownloadAllowed()
	{
		return isAvailable() && isStorageAvailable();
	}
}
