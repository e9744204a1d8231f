/*
 * Asks a stream's server for its status page, parses the current song and listener counts into a
 * ResolvedTrack, and reports either that or a failure code to the listener. doInBackground does
 * the network work and records url and failureCode in fields; onPostExecute reads them to choose
 * between onTrackResolved and onFailure.
 */
package com.mivorio.dev781143.app1043837;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast v1 status page (base URL + "/7.html"), whose body reads
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class PlaybackCallbacks extends TrackInfoTask<String, ResolvedTrack>
{
	public interface Listener
	{
		void onTrackResolved(ResolvedTrack resolvedTrack);

		/** code: -1 unreachable, -2 HTTP status other than 200, -3 unparsable page. */
		void onFailure(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int failureCode;

	public PlaybackCallbacks(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ResolvedTrack doInBackground(String... params)
	{
		this.url = params[0];
		HttpURLConnection connection = null;
		try
		{
			URL streamUrl = new URL(this.url);
			String base = streamUrl.getProtocol() + "://" + streamUrl.getHost() +
							(streamUrl.getPort() != -1 ? ":" + streamUrl.getPort() : "");
			connection = (HttpURLConnection)new URL(base + "/7.html").openConnection();
			// Shoutcast servers answer 7.html only to browser user agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				this.failureCode = -2;
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				body.write(buffer, 0, n);
			}
			in.close();
			ResolvedTrack track = parse(body.toString("UTF-8"));
			if (track == null)
			{
				this.failureCode = -3;
			}
			return track;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.failureCode = -1;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the seven fields from the page's text; the song title keeps any commas. Null when the
	 * page does not hold them.
	 */
	static ResolvedTrack parse(String html)
	{
		// Example: "<body>12,1,40,100,30,128,Artist - Song, Live</body>" loses its tags and splits
		// into at most seven fields, giving listeners 12, online 1, peak 40, max 100, slots 30,
		// bitrate 128 and title "Artist - Song, Live". A non-number in the first six fields
		// returns null.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			ResolvedTrack track = new ResolvedTrack(fields[6].trim());
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.online = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.listenerSlots = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
			return track;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(ResolvedTrack result)
	{
		if (result != null)
		{
			this.listener.onTrackResolved(result);
		}
		else
		{
			// failureCode still holds the code set when doInBackground returned null.
			this.listener.onFailure(this.url, this.failureCode);
		}
	}
}
