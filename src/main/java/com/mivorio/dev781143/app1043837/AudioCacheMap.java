/*
 * Holds one cache file's entries in a concurrent map of mutable CacheItems. The setters create an
 * entry on first use, and the getters fall back to a blank item. read and write convert between
 * the map and the JSON file. merge folds one map into another and deletes files that are
 * superseded. getPath joins an entry's file name to the shared download folder.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev781143.app1043837.CacheItem.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URL. A cache file is JSON in app-private
 * storage: {"<url>": {"fileName": ..., "cached": ..., "status": ..., "progress": ...}, ...}.
 * Downloads go to one folder for all maps (getDirectory).
 */
public class AudioCacheMap
{
	/**
	 * Told the key and full path of a file that merge asked to delete, and whether the deletion
	 * succeeded.
	 */
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/**
	 * Stands for "no map"; never used as a working map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Called only when setStatus actually changes an entry's status; it may be null.
	 */
	public StatusListener statusListener;
	public DeleteCallback deleteCallback;
	/**
	 * ConcurrentHashMap does not accept null keys, so every lookup and insert below guards against
	 * a null key first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The cache folder: "audio_cache" in the app's external files dir, named from the external
	 * storage root so that no Context is needed. Once a cache service has handed one over, it is
	 * used to make the system create the app's folder there.
	 */
	public static String getDirectory()
	{
		Context context = ConnectivityCheck.appContext;
		if (context != null)
		{
			context.getExternalFilesDir(null);
		}
		// For example, with this class's package the result is the external storage root followed
		// by /Android/data/com.mivorio.dev781143.app1043837/files/audio_cache.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";
	}

	private CacheItem find(String key)
	{
		return (key != null) ? this.items.get(key) : null;
	}

	/**
	 * The entry for key, added if missing. A null key gets a throwaway item.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = find(key);
		if (item == null)
		{
			item = new CacheItem();
			if (key != null)
			{
				// Without the null check, the put would throw, so a null key gets an item that is
				// changed and then thrown away.
				this.items.put(key, item);
			}
		}
		return item;
	}

	public boolean contains(String key)
	{
		return find(key) != null;
	}

	/**
	 * The live entry, or a blank one for an unknown key.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = find(key);
		// A blank item lets getStatus, isCached and getPath read fields without a null check.
		return (item != null) ? item : CacheItem.empty();
	}

	public Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	/**
	 * The downloaded file's full path, or "" while the entry has no file name.
	 */
	public String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		// For example, the file name song.mp3 gives getDirectory() + "/song.mp3", while a null or
		// empty name gives "".
		return (fileName != null && fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
	}

	public void setStatus(String key, Status status)
	{
		CacheItem item = obtain(key);
		// Setting the same status twice notifies the listener only once.
		if (item.status != status)
		{
			item.status = status;
			// The field is read once into a local, so the null check and the call both use the
			// same listener.
			StatusListener listener = this.statusListener;
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	}

	public void setDownloaded(String key, boolean cached)
	{
		obtain(key).cached = cached;
	}

	public void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	public void setFilename(String key, String fileName)
	{
		obtain(key).fileName = fileName;
	}

	/**
	 * The entry's file name if it has one, else the name guessed from the URL. A name another
	 * entry already uses gets the URL's hash in front.
	 */
	public String createFilename(String key)
	{
		CacheItem item = find(key);
		if (item != null && item.fileName != null && item.fileName.length() > 0)
		{
			return item.fileName;
		}
		// For a URL ending in /song.mp3 the guess is song.mp3. This key's own entry has no file
		// name at this point, so the loop below only compares it against other entries.
		String name = URLUtil.guessFileName(key, null, null);
		for (CacheItem other : this.items.values())
		{
			if (name.equals(other.fileName))
			{
				// For example, if another entry already uses song.mp3, the result is the hex hash
				// of this URL, then an underscore, then song.mp3.
				return Integer.toHexString(key.hashCode()) + "_" + name;
			}
		}
		return name;
	}

	/**
	 * Takes in other's entries, which win over this map's, except that a downloaded entry is never
	 * replaced by one that is not. When both hold the track under different file names, this
	 * map's copy is deleted and reported to deleteCallback.
	 */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
		{
			return;
		}
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = find(key);
			// The only case where this map's entry survives is when it is downloaded and theirs is
			// not. In every other case their item replaces it.
			if (mine != null && mine.cached == true)
			{
				if (theirs.cached == false)
				{
					continue;
				}
				if (mine.fileName.equals(theirs.fileName) == false)
				{
					// The path is taken before the put below, so it names this map's old file and
					// not the incoming one.
					final String path = getPath(key);
					new FileDeleteTask(new FileDeleteTask.TaskResultListener()
					{
						@Override
						public final void onComplete(boolean deleted)
						{
							// deleteCallback is read when onComplete runs, not when merge was
							// called.
							if (deleteCallback != null)
							{
								deleteCallback.onDeleteResult(key, path, deleted);
							}
						}
					}).execute(path);
				}
			}
			// The other map's CacheItem object itself is stored, so both maps share it and a later
			// change made through either map shows in both.
			this.items.put(key, theirs);
		}
	}

	/**
	 * Reads a cache file from app-private storage.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		// The whole file is buffered in memory and then decoded as UTF-8.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(context.getFileStreamPath(filename)))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				bytes.write(buffer, 0, n);
			}
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// A map made by read has no deleteCallback and no statusListener.
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			JSONObject o = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			// A missing fileName becomes "", missing cached becomes false and missing progress
			// becomes 0.
			item.fileName = o.optString("fileName", "");
			item.cached = o.optBoolean("cached");
			// A missing status becomes NONE. An unknown name makes valueOf throw
			// IllegalArgumentException, which fails the whole read.
			item.status = Status.valueOf(o.optString("status", Status.NONE.name()));
			item.progress = o.optInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Writes this map as a cache file in app-private storage.
	 */
	void write(Context context, String filename) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			CacheItem item = entry.getValue();
			JSONObject o = new JSONObject();
			// With org.json, putting a null value leaves the key out, and read turns a missing key
			// back into an empty name.
			o.put("fileName", item.fileName);
			o.put("cached", item.cached);
			o.put("status", item.status.name());
			o.put("progress", item.progress);
			json.put(entry.getKey(), o);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
