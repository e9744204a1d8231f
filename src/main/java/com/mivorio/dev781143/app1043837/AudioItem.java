/*
 * A parcelable track record with public mutable fields. The stream type decides whether a track is
 * an asset, downloadable or live. Tracks count as the same when url and title match, and the
 * parcel carries every field in a fixed order.
 */
package com.mivorio.dev781143.app1043837;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An AUDIO track's url is a file name under the playlist's asset folder;
 * URL and STREAM tracks hold a remote address.
 */
public class AudioItem implements Parcelable
{
	public enum StreamType
	{
		AUDIO,
		URL,
		STREAM;

		/**
		 * Only STREAM counts as live.
		 */
		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		// Maps a track type from the *_track_types arrays; null for any other type (such as "m3u")
		public static StreamType fromString(String type)
		{
			if ("audio".equals(type))
			{
				return AUDIO;
			}
			else if ("url".equals(type))
			{
				return URL;
			}
			else if ("stream".equals(type))
			{
				return STREAM;
			}
			return null;
		}
	}

	/**
	 * empty() returns this one instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.AUDIO);

	public String url;
	public String title;
	public String description;
	/**
	 * album, artist and year are not set by the constructor and stay null until assigned.
	 */
	public String album;
	public String artist;
	public String year;
	public StreamType streamType;

	public AudioItem(String url, String title, String description, StreamType type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamType = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return this.streamType == StreamType.AUDIO;
	}

	public boolean isDownloadable()
	{
		// Only URL tracks can be downloaded. AUDIO and STREAM tracks cannot.
		return this.streamType == StreamType.URL;
	}

	public boolean includeUrlInShare()
	{
		// Every non-AUDIO track includes its url when shared, and so does a track with a null
		// stream type.
		return !isAsset();
	}

	// Same track: same url and title
	public boolean matches(AudioItem other)
	{
		// description, album, artist, year and type are ignored. Two null urls count as equal.
		return (other != null) && equal(this.url, other.url) && equal(this.title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same, while one null and one non-null never do.
		return (a == b) || ((a != null) && a.matches(b));
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.album);
		out.writeString(this.artist);
		out.writeString(this.year);
		// A null stream type is written as a null string and read back as null.
		out.writeString(this.streamType != null ? this.streamType.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The reads must follow writeToParcel's order: url, title, description, album, artist,
			// year, then type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// An unknown type name makes valueOf throw IllegalArgumentException.
			item.streamType = (type != null ? StreamType.valueOf(type) : null);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
