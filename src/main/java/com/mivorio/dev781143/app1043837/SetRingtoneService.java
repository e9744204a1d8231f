/*
 * Each request runs on the IntentService worker thread. It picks the public folder from the
 * ringtone type, copies the track there through openTrack and copy, then replaces any media-store
 * row for that path and sets the new row as the default sound of the type. The outcome broadcast
 * starts as success and is swapped for the error one if any step throws, so exactly one broadcast
 * is sent per intent.
 */
package com.mivorio.dev781143.app1043837;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR (with
 * EXTRA_ERROR_MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev781143.app1043837.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev781143.app1043837.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1043837.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
		try
		{
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// Any type other than notification or alarm falls through to the Ringtones folder, and
			// a missing type already defaults to ringtone.
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
								type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
								Environment.DIRECTORY_RINGTONES);
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is ignored: if the folder cannot be made, opening the output
			// file fails and the catch reports it.
			dir.mkdirs();
			String fileName = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
			// A file of the same name already in the folder is overwritten by the copy.
			File file = new File(dir, fileName);
			copy(openTrack(item, folder), file);

			String path = file.getAbsolutePath();
			String mimeType = URLConnection.guessContentTypeFromName(fileName);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null ? mimeType : "audio/*"));
			// At most one of the three flags is true, the one matching the type; for any other
			// type all three are false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			// A row left from an earlier copy of the same file is replaced.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			// insert returns null when the provider rejects the row, and throwing here turns that
			// into the ERROR broadcast.
			Uri uri = getContentResolver().insert(contentUri, values);
			if (uri == null)
			{
				throw new IOException("Media store insert failed: " + path);
			}
			// Writing the default sound needs permission to change system settings; a
			// SecurityException is caught and reported like any other failure.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			broadcast = new Intent(BROADCAST_ERROR);
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Every category on the intent must appear in a receiver's filter, so receivers must list
		// the default category to get either broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The bundled asset, else the offline copy when the shared cache holds one, else the URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// An asset url is relative to folder when folder is non-empty, e.g. folder "sounds"
			// and url "a.wav" open "sounds/a.wav".
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// The local copy is read only when the shared cache exists and holds this URL; otherwise
		// the track is downloaded again.
		if (cache != null && cache.isCached(item.url))
		{
			return new FileInputStream(cache.getPath(item.url));
		}
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, File file) throws IOException
	{
		// try-with-resources closes both streams even on failure, so copy takes ownership of the
		// stream passed in.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
		}
		catch (IOException e)
		{
			// The partly written file is removed, so no truncated sound is left behind, and the
			// error is rethrown to onHandleIntent's catch.
			file.delete();
			throw e;
		}
	}
}
