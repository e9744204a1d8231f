/*
 * Reads the player type from the default shared preferences, where it is stored by enum name under
 * PLAYER_TYPE.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type, or STREAM when none (or an unknown name) is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		try
		{
			// valueOf throws on a stored name that matches no PlayerType constant, and the catch
			// turns that into STREAM.
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return PlayerType.STREAM;
		}
	}
}
