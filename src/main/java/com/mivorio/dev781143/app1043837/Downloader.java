/*
 * Streams an HTTP response into a file in 8 KB reads, checking status and content type before
 * anything is written. The listener is told the total size first, then the running byte count
 * about every getBufferSize() bytes, and once more at the end; any true answer cancels. The file
 * is deleted unless that last call accepts the download.
 */
package com.mivorio.dev781143.app1043837;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a DownloadListener.
 */
public final class Downloader
{
	public interface DownloadListener
	{
		/** The Content-Length, or -1 when the server sends none. */
		void setTotalBytes(long totalBytes);

		/** Bytes to read between two onProgress calls. */
		int getBufferSize();

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);
	}

	private Downloader()
	{
	}

	/**
	 * Throws IOException for an HTTP error or an unacceptable content type (nothing is written
	 * then) and for read or write failures. A failed or cancelled download leaves no file.
	 */
	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try
		{
			// Waits up to 15 s to connect and 30 s between reads before throwing an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + ": " + fromUri);
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null)
			{
				// Example: "audio/mpeg; charset=UTF-8" is checked as "audio/mpeg".
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
				{
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				boolean cancelled = false;
				for (int n; cancelled == false && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					progress += n;
					// Example: with a buffer size of 65536 and 8192-byte reads, onProgress runs at
					// 65536, 131072 and so on.
					if (progress - reported >= listener.getBufferSize())
					{
						reported = progress;
						cancelled = listener.onProgress(progress);
					}
				}
				if (cancelled == false)
				{
					// The final report also runs when the total is below one buffer size;
					// answering true here still discards the file.
					complete = (listener.onProgress(progress) == false);
				}
			}
			finally
			{
				// Runs after both streams are closed, so the partial file can be deleted.
				if (complete == false)
				{
					file.delete();
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
