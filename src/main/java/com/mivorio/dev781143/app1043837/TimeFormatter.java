/*
 * Turns play times into m:ss text.
 */
package com.mivorio.dev781143.app1043837;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as "m:ss".
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(int millis)
	{
		// Negative times count as 0 and partial seconds are dropped, e.g. 125999 gives 125 s,
		// shown as 2:05.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
