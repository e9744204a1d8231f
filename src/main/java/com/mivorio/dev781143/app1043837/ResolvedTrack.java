/*
 * Holds a live stream's listener counts, bitrate and current song title in public fields, with one
 * shared empty instance for when no status is available.
 */
package com.mivorio.dev781143.app1043837;

/**
 * A live stream's status, as reported by the server's Shoutcast v1 status page (7.html).
 */
public class ResolvedTrack
{
	/**
	 * This instance is shared by every caller of empty(), so its public int fields must not be
	 * written.
	 */
	private static final ResolvedTrack EMPTY = new ResolvedTrack("");

	public int currentListeners;
	/** 1 when the stream is online. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	/** Unique listeners. */
	public int listenerSlots;
	public int bitrate;
	private final String songTitle;

	ResolvedTrack(String songTitle)
	{
		// A null title is stored as empty, so getSongTitle never returns null.
		this.songTitle = (songTitle != null ? songTitle : "");
	}

	/** The shared "no status" result. */
	public static ResolvedTrack empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return this.songTitle;
	}
}
