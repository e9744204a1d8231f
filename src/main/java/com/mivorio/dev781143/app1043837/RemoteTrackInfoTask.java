/*
 * Reads the artist, album and year tags of a remote track off the UI thread, then hands them to
 * the callback, or null on failure.
 */
package com.mivorio.dev781143.app1043837;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public RemoteTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final String... params)
	{
		// params[0] is the track URL, and setDataSource takes it with an empty header map;
		// readTags releases the retriever whatever happens.
		return readTags(new MediaMetadataRetriever(), retriever ->
				retriever.setDataSource(params[0], new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(TrackInfo result)
	{
		this.callback.onTrackInfo(result);
	}
}
