/*
 * Gives its AsyncTask subclasses one tag reader. A subclass supplies a Source that points the
 * retriever at its file, and readTags extracts the tags and always releases the retriever.
 */
package com.mivorio.dev781143.app1043837;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups; the screens keep one running task of this type to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Sets the data source through source, then reads the tags; null on failure.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever, Source source)
	{
		try
		{
			// Any exception from the source or from extraction yields null rather than a partly
			// filled TrackInfo.
			source.set(retriever);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				// A failure to release is only logged, so it cannot replace the returned result.
				retriever.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	interface Source
	{
		void set(MediaMetadataRetriever retriever) throws Exception;
	}
}
