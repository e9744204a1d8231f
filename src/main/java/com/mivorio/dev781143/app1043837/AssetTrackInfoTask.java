/*
 * Reads the metadata tags of a bundled asset on a background thread and hands them to a callback
 * on the UI thread. doInBackground takes the one open asset descriptor it is given, reads the
 * tags, closes the descriptor and returns the info, which onPostExecute passes on.
 */
package com.mivorio.dev781143.app1043837;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AssetTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		final AssetFileDescriptor fd = params[0];
		// The start offset and length make the retriever read only this asset's slice of the
		// packaged file.
		TrackInfo info = readTags(new MediaMetadataRetriever(), retriever ->
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
		try
		{
			fd.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo result)
	{
		this.callback.onTrackInfo(result);
	}
}
