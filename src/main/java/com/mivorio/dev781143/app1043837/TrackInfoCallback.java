/*
 * Single-method callback through which RemoteTrackInfoTask's onPostExecute delivers the tags it
 * read.
 */
package com.mivorio.dev781143.app1043837;

/**
 * Receives a track's tags on the UI thread; null when they could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
