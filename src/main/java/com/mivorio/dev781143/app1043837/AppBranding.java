/*
 * Gives share text the app's name: getDefault returns the name's string resource id and ignores
 * the context, and getName turns any string resource id into text through the given context.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;

// The app's name as the screens show it in shared text
public final class AppBranding
{
	private AppBranding()
	{
	}

	/**
	 * The string resource id of the app's name.
	 */
	public static int getDefault(Context context)
	{
		return R.string.app_name;
	}

	public static String getName(Context context, int resId)
	{
		return context.getString(resId);
	}
}
