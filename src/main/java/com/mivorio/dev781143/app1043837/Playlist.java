/*
 * Holds a playlist's tracks, cursor and modes, and the three ways one is made: Builder turns a
 * screen's string arrays into a playlist, PlaylistExpander does the same while fetching M3U
 * entries over HTTP, and PlaylistFile saves and loads one as JSON in app-private storage.
 * AudioService moves the cursor with moveNext and movePrevious and uses matches to decide whether
 * a newly loaded copy replaces the one playing. Expander and file carry a volatile state so
 * another thread can cancel them between steps.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index) and the shuffle and repeat modes.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC, MANUAL }

	// MANUAL: the user asked for the next track; AUTOMATIC: the last one ended
	public enum AdvanceType { MANUAL, AUTOMATIC }

	private static final String TYPE_M3U = "m3u";

	/**
	 * Identifies the playlist across copies; matches compares only this field.
	 */
	public String id;
	public String title;
	// Asset folder of the AUDIO tracks
	public String folder;
	public String artist;
	public String imageUrl;
	public String album;
	public String genre;
	// Class name of the screen that built the playlist
	public String ownerClass;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Mirrors AudioService's state; toJson does not write it, so a loaded copy starts Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 only while there are no tracks or after setCurrentIndex(-1); the first add moves it to 0.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	private void add(AudioItem item)
	{
		this.items.add(item);
		// The first track becomes current, so a filled playlist starts with a valid cursor.
		if (this.currentIndex == -1)
		{
			this.currentIndex = 0;
		}
	}

	public int size()
	{
		return this.items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < this.items.size());
	}

	public AudioItem getItem(int index)
	{
		// Out-of-range indexes, -1 included, give null instead of throwing.
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	// -1 clears the cursor; any other invalid index is ignored
	public void setCurrentIndex(int index)
	{
		// Example: with 5 tracks, 3 and -1 are taken, while 5 or -2 leave the cursor as it was.
		if ((index == -1) || isValidIndex(index))
		{
			this.currentIndex = index;
		}
	}

	public AudioItem getCurrentItem()
	{
		return getItem(this.currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// False while the cursor is -1, since -1 is not a valid index.
		return isValidIndex(index) && (index == this.currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			// The first track that AudioItem.matches accepts wins; -1 when none does.
			if (this.items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			// A null url finds nothing.
			if ((url != null) && url.equals(this.items.get(i).url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor to the next track. An automatic advance in ONE_TRACK mode stays on the
	 * track; ALL_TRACKS wraps to the first. Returns false, with the cursor unchanged, when there is
	 * no next track.
	 */
	public boolean moveNext(AdvanceType advance)
	{
		if (this.items.isEmpty())
		{
			return false;
		}
		// Repeat-one needs a valid cursor; with -1 the normal advance runs.
		if ((advance == AdvanceType.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(this.currentIndex))
		{
			return true;
		}
		// Example with 3 tracks and cursor 2: OFF returns false, ALL_TRACKS wraps to 0, and
		// ONE_TRACK stays on 2 for AUTOMATIC but returns false for MANUAL. With cursor -1 the next
		// index is 0.
		int next = this.currentIndex + 1;
		if (next >= this.items.size())
		{
			if (this.repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			next = 0;
		}
		this.currentIndex = next;
		return true;
	}

	// Moves the cursor back one track; ALL_TRACKS wraps to the last. False when there is none.
	public boolean movePrevious()
	{
		if (this.items.isEmpty())
		{
			return false;
		}
		int previous = this.currentIndex - 1;
		// ONE_TRACK does not wrap backwards. Example with 3 tracks: cursor 0 returns false unless
		// ALL_TRACKS, which moves to 2; a cursor of -1 behaves the same way.
		if (previous < 0)
		{
			if (this.repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			previous = this.items.size() - 1;
		}
		this.currentIndex = previous;
		return true;
	}

	// Reorders the tracks randomly; the current track stays current at its new index
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(this.items);
		if (current != null)
		{
			// The same object is looked up after the shuffle, so the cursor follows it; with no
			// current track the cursor is unchanged.
			this.currentIndex = this.items.indexOf(current);
		}
	}

	// Same playlist: same id (tracks and order may differ)
	public boolean matches(Playlist other)
	{
		// Two null ids count as the same playlist.
		return (other != null) && ((this.id == null) ? (other.id == null) : this.id.equals(other.id));
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Different sizes fail at once; otherwise AudioItem.areSame decides position by position.
		if ((other == null) || (other.size() != size()))
		{
			return false;
		}
		for (int i = 0; i < this.items.size(); i++)
		{
			if (!AudioItem.areSame(this.items.get(i), other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	// Same content: same playlist, same tracks in the same order and the same current track
	public boolean isSameAs(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof Playlist))
		{
			return false;
		}
		Playlist playlist = (Playlist)other;
		return matches(playlist) && hasSameOrder(playlist) && (this.currentIndex == playlist.currentIndex);
	}

	// Called before isSameAs; the comparison needs no preparation
	public static void prepareComparison()
	{
	}

	// True when any track type is "m3u", i.e. the playlist must be expanded
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		// Scans only the types array; one m3u row is enough.
		for (String type : context.getResources().getStringArray(typesResId))
		{
			if (TYPE_M3U.equals(type))
			{
				return true;
			}
		}
		return false;
	}

	private static String at(String[] values, int index)
	{
		// A missing or short array gives "" past its end, so parallel arrays of unequal length
		// don't throw; the files array sets the count.
		return ((values != null) && (index < values.length)) ? values[index] : "";
	}

	// Adds an "audio", "url" or "stream" entry as a track; other types are left out
	private static void addEntry(List<AudioItem> list, String file, String title, String description, String type)
	{
		AudioItem.StreamType streamType = AudioItem.StreamType.fromString(type);
		// An entry whose type StreamType.fromString doesn't map is dropped without error.
		if (streamType != null)
		{
			list.add(new AudioItem(file, title, description, streamType));
		}
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		// Android's JSONObject.put removes a key whose value is null, so null fields are absent
		// from the file and come back as null through optString's fallback.
		json.put("id", this.id);
		json.put("title", this.title);
		json.put("folder", this.folder);
		json.put("artist", this.artist);
		json.put("imageUrl", this.imageUrl);
		json.put("album", this.album);
		json.put("genre", this.genre);
		json.put("ownerClass", this.ownerClass);
		json.put("shuffleMode", this.shuffleMode.name());
		json.put("repeatMode", this.repeatMode.name());
		// The cursor is saved; playerState is not.
		json.put("currentIndex", this.currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : this.items)
		{
			JSONObject track = new JSONObject();
			track.put("url", item.url);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("album", item.album);
			track.put("artist", item.artist);
			track.put("year", item.year);
			track.put("streamType", item.streamType.name());
			tracks.put(track);
		}
		json.put("items", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		// Missing keys come back as null through the fallback.
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
		playlist.folder = json.optString("folder", null);
		playlist.artist = json.optString("artist", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.album = json.optString("album", null);
		playlist.genre = json.optString("genre", null);
		playlist.ownerClass = json.optString("ownerClass", null);
		try
		{
			// Missing mode keys throw JSONException from getString; unknown names are turned into
			// JSONException too, so load reports them as an unreadable file.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		}
		catch (IllegalArgumentException e)
		{
			throw new JSONException(e.toString());
		}
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("url", null),
								track.optString("title", null),
								track.optString("description", null),
								AudioItem.StreamType.valueOf(track.getString("streamType")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			// add sets the cursor to 0 on the first track.
			playlist.add(item);
		}
		// Set after the tracks so the index can be checked. Example: a saved 7 with 5 tracks is
		// ignored and leaves the cursor at 0; a saved -1 clears it. A missing key throws
		// JSONException.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Builds a playlist from a screen's four string arrays. The cache name is the playlist's id
	 * and its asset folder. "m3u" entries are left for a PlaylistExpander.
	 */
	public static class Builder
	{
		/**
		 * Becomes both the id and the asset folder of the built playlist.
		 */
		public String cacheName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;

		/**
		 * Each fromResources call appends; build copies the entries into the new playlist, so the
		 * builder can build again.
		 */
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context)
		{
		}

		public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// The files array sets the length; rows past the end of titles, descriptions or types
			// get "".
			for (int i = 0; i < files.length; i++)
			{
				addEntry(this.items, files[i], at(titles, i), at(descriptions, i), at(types, i));
			}
			return this;
		}

		public Playlist build()
		{
			// The title stays null; only the expander sets one.
			Playlist playlist = new Playlist(this.cacheName, null);
			playlist.folder = this.cacheName;
			playlist.ownerClass = this.ownerClass;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			for (AudioItem item : this.items)
			{
				playlist.add(item);
			}
			if (this.shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Shuffled after the tracks are added, so the cursor stays 0 and whichever track
				// lands first is current.
				Collections.shuffle(playlist.items);
			}
			return playlist;
		}
	}

	/**
	 * Builds the expanded playlist: each "m3u" entry is fetched over HTTP and its entries become
	 * "url" tracks; other entries are copied. An M3U that cannot be fetched fails the expansion.
	 * cancel() may be called from another thread; the work stops between entries.
	 */
	public static class PlaylistExpander
	{
		public String artist;
		public String imageUrl;
		public String album;
		public String genre;

		private final String id;
		private final String title;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so cancel() from another thread is seen by the loops in addTracks and addM3u.
		 */
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
		/**
		 * Set by any failed M3U fetch; the remaining rows are still processed, but build then
		 * returns null.
		 */
		private boolean failed;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancel before the start skips all work; state stays CANCELLED.
			if (isCancelled())
			{
				return this;
			}
			this.state = PlaylistFile.State.RUNNING;
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
			{
				// Rows that are not m3u go through addEntry like Builder's.
				if (TYPE_M3U.equals(at(types, i)))
				{
					addM3u(files[i], at(descriptions, i));
				}
				else
				{
					addEntry(this.items, files[i], at(titles, i), at(descriptions, i), at(types, i));
				}
			}
			// DONE only if no cancel came in, so a cancelled run keeps reporting CANCELLED.
			if (!isCancelled())
			{
				this.state = PlaylistFile.State.DONE;
			}
			return this;
		}

		// Fetches an M3U; its entries take their #EXTINF title, else their file name
		private void addM3u(String address, String description)
		{
			// Entries collect here and join the items only after the whole file was read, so a
			// failed fetch adds nothing.
			ArrayList<AudioItem> found = new ArrayList<AudioItem>();
			HttpURLConnection connection = null;
			try
			{
				URL base = new URL(address);
				connection = (HttpURLConnection)base.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Any status other than 200 marks the expansion failed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					this.failed = true;
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String entryTitle = null;
				String line;
				while (((line = reader.readLine()) != null) && !isCancelled())
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						// Example: "#EXTINF:215,Artist - Song" gives "Artist - Song"; a line
						// without a comma gives no title.
						int comma = line.indexOf(',');
						entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					}
					else if ((line.length() > 0) && !line.startsWith("#"))
					{
						String url = new URL(base, line).toString();
						if ((entryTitle == null) || (entryTitle.length() == 0))
						{
							// Without a title, the URL's last path segment names the track, e.g.
							// "a.mp3".
							entryTitle = Uri.parse(url).getLastPathSegment();
						}
						found.add(new AudioItem(url, entryTitle, description, AudioItem.StreamType.URL));
						// A title applies to the next entry only.
						entryTitle = null;
					}
				}
				reader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.failed = true;
				return;
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			this.items.addAll(found);
		}

		// The expanded playlist, or null once cancelled or when an M3U could not be fetched
		public Playlist build()
		{
			// A cancelled or failed expansion yields no playlist, even if entries were collected.
			if (isCancelled() || this.failed)
			{
				return null;
			}
			Playlist playlist = new Playlist(this.id, this.title);
			// The id doubles as the asset folder, as in Builder.
			playlist.folder = this.id;
			playlist.artist = this.artist;
			playlist.imageUrl = this.imageUrl;
			playlist.album = this.album;
			playlist.genre = this.genre;
			for (AudioItem item : this.items)
			{
				playlist.add(item);
			}
			return playlist;
		}

		public boolean isPending()
		{
			return this.state == PlaylistFile.State.PENDING;
		}

		public boolean isRunning()
		{
			return this.state == PlaylistFile.State.RUNNING;
		}

		public boolean isCancelled()
		{
			return this.state == PlaylistFile.State.CANCELLED;
		}

		public void cancel()
		{
			this.state = PlaylistFile.State.CANCELLED;
		}
	}

	/**
	 * A playlist saved as JSON in app-private storage, with the time it was saved. Another thread
	 * may set state to CANCELLED while a load runs.
	 */
	public static class PlaylistFile
	{
		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * volatile so a CANCELLED set by another thread stops a running load.
		 */
		public volatile State state = State.PENDING;
		// When the file was saved (System.currentTimeMillis())
		public long savedTime;

		private Playlist playlist;
		private boolean error;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		// Reads the file; a missing file throws FileNotFoundException, an unreadable one sets hasError
		public void load(Context context, String name) throws IOException
		{
			// A load cancelled before it starts reads nothing and leaves state CANCELLED.
			if (isCancelled())
			{
				return;
			}
			this.state = State.RUNNING;
			StringBuilder text = new StringBuilder();
			InputStream in = context.openFileInput(name);
			try
			{
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				char[] buffer = new char[4096];
				int count;
				// Reading stops early on cancel, and a cancelled load returns before parsing.
				while (((count = reader.read(buffer)) > 0) && !isCancelled())
				{
					text.append(buffer, 0, count);
				}
			}
			finally
			{
				in.close();
			}
			if (isCancelled())
			{
				return;
			}
			try
			{
				// The file holds {"savedTime": ..., "playlist": {...}} as written by save.
				JSONObject json = new JSONObject(text.toString());
				this.playlist = fromJson(json.getJSONObject("playlist"));
				this.savedTime = json.getLong("savedTime");
				this.error = false;
			}
			catch (JSONException e)
			{
				// An unreadable file still ends in DONE, with hasError true and no playlist.
				this.playlist = null;
				this.error = true;
			}
			if (!isCancelled())
			{
				this.state = State.DONE;
			}
		}

		public Playlist getPlaylist(Context context)
		{
			// Null until a load succeeds, unless a playlist was given to the constructor.
			return this.playlist;
		}

		public void save(Context context, String name) throws IOException
		{
			// Needs a playlist from the constructor. The whole JSON is built before the file is
			// opened, so a JSON failure leaves the old file untouched.
			this.state = State.RUNNING;
			long now = System.currentTimeMillis();
			byte[] data;
			try
			{
				JSONObject json = new JSONObject();
				json.put("savedTime", now);
				json.put("playlist", this.playlist.toJson());
				data = json.toString().getBytes("UTF-8");
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			// savedTime changes only after the write succeeds.
			this.savedTime = now;
			this.state = State.DONE;
		}

		public boolean hasError()
		{
			return this.error;
		}

		public boolean isPending()
		{
			return this.state == State.PENDING;
		}

		public boolean isRunning()
		{
			return this.state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}
	}
}
