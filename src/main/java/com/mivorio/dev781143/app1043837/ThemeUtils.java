/*
 * Resolves attributes of a context's current theme into resource ids and colours. Each lookup
 * obtains a one-entry TypedArray, reads index 0 and recycles it before returning.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

// Reads values from the current theme
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id the theme attribute points at, or 0 if none.
	 */
	public static int getResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeId)
	{
		// Views inflated through the returned context use themeId instead of the wrapped context's
		// own theme.
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getTextColor(Context context)
	{
		// Black is returned when the theme defines no primary text colour.
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(Context context, int fallback)
	{
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour of the theme attribute, or 0 if none.
	 */
	public static int getColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// A colour state list resolves to its default colour, and fallback is returned when the
		// attribute is unset.
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
