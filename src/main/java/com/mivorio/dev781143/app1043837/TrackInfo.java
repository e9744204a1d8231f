/*
 * Plain holder for the artist, album and year strings that readTags fills in.
 */
package com.mivorio.dev781143.app1043837;

/**
 * Tags read from a track's file. A missing tag is null.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
