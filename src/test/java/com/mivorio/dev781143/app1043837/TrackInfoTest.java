/*
 * Tests the background pieces behind the screens one at a time, with no activity involved.
 * PlaybackCallbacks fetches a stream server's /7.html status page and reports either a
 * ResolvedTrack or the URL and a failure code to its listener. AssetTrackInfoTask and
 * RemoteTrackInfoTask read tags through MediaMetadataRetriever and hand a TrackInfo, or null, to
 * their callback. SetRingtoneService copies a bundled asset, inserts it into the media store and
 * broadcasts the outcome locally. Both anonymous listeners append what they receive to one shared
 * list, so tests assert the order and content of the callbacks.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final String ASSET_FOLDER = "Audio604458/playlist_1043837_781143_604458";
	private static final String ASSET = "tone_e4.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A failure adds two entries, the URL and then the code, so results can be compared against a
	 * flat list.
	 */
	private final List<Object> results = new ArrayList<>();

	private final PlaybackCallbacks.Listener listener = new PlaybackCallbacks.Listener()
	{
		@Override
		public void onTrackResolved(ResolvedTrack resolvedTrack)
		{
			results.add(resolvedTrack);
		}

		@Override
		public void onFailure(String url, int code)
		{
			results.add(url);
			results.add(code);
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			results.add(trackInfo);
		}
	};

	@After
	public void tearDown()
	{
		ShadowMediaMetadataRetriever.reset();
	}

	/** Runs the task to its onPostExecute on the main looper. */
	@SafeVarargs
	private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception
	{
		task.execute(params);
		// get() waits for the background work, with a limit so that a hung fetch fails the test;
		// onPostExecute is posted to the main looper, so idle() is still needed to deliver it.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusIsReadFromTheServersSevenHtml() throws Exception
	{
		// Port 0 lets the system pick a free port, unlike the screen tests, which need 8000.
		try (LocalHttpServer server = new LocalHttpServer(0))
		{
			server.serve("/7.html", "text/html",
					"<html><body>12,1,40,100,8,128,Artist - Song, Part 1, Live</body></html>");
			// The stream URL is passed, not the status page; the status is read from /7.html on
			// the same server.
			run(new PlaybackCallbacks(listener), server.url("/stream;"));
		}
		ResolvedTrack track = (ResolvedTrack)results.get(0);
		// The six numeric fields 12,1,40,100,8,128 map in order to current, online, peak, max,
		// slots and bitrate, and everything after the sixth comma is the song title, commas
		// included.
		assertEquals(12, track.currentListeners);
		assertEquals(1, track.online);
		assertEquals(40, track.peakListeners);
		assertEquals(100, track.maxListeners);
		assertEquals(8, track.listenerSlots);
		assertEquals(128, track.bitrate);
		assertEquals("Artist - Song, Part 1, Live", track.getSongTitle());
	}

	@Test
	public void statusPageParsingRules()
	{
		ResolvedTrack offline = PlaybackCallbacks.parse("<html><body>0,0,3,50,0,64,</body></html>");
		assertEquals(0, offline.online);
		assertEquals(64, offline.bitrate);
		// A trailing comma with nothing after it gives an empty title, not null.
		assertEquals("", offline.getSongTitle());
		// Five fields are too few, so parsing returns null.
		assertNull(PlaybackCallbacks.parse("<html><body>12,1,40,100,8</body></html>"));
		// A non-numeric field also makes the whole line unparsable.
		assertNull(PlaybackCallbacks.parse("<html><body>12,x,40,100,8,128,Song</body></html>"));
	}

	@Test
	public void statusFailuresReportTheStreamUrlAndCode() throws Exception
	{
		// -3: the page is not a status line.
		String badPage;
		try (LocalHttpServer server = new LocalHttpServer(0))
		{
			server.serve("/7.html", "text/html", "<html><body>Not found</body></html>");
			// The URL is kept for a second run after the server has closed.
			badPage = server.url("/;stream.mp3");
			run(new PlaybackCallbacks(listener), badPage);
		}
		// -1: nothing listens any more on the port.
		run(new PlaybackCallbacks(listener), badPage);
		// -2: the server answers 404.
		HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A bare server that answers every path with 404 and no body.
		missing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		missing.start();
		String notFound = "http://127.0.0.1:" + missing.getAddress().getPort() + "/live";
		try
		{
			run(new PlaybackCallbacks(listener), notFound);
		}
		finally
		{
			missing.stop(0);
		}
		// Each failure contributes its URL and code in the order the three runs happened.
		assertEquals(List.of(badPage, -3, badPage, -1, notFound, -2), results);
	}

	@Test
	public void assetTagsAreReadThroughTheFileDescriptor() throws Exception
	{
		AssetFileDescriptor fd = context.getAssets().openFd(ASSET_FOLDER + "/" + ASSET);
		// The key is built from the same descriptor, offset and length the task receives, so the
		// stubbed tags match.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		run(new AssetTrackInfoTask(callback), fd);
		TrackInfo info = (TrackInfo)results.get(0);
		assertEquals("Tone Maker", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("2024", info.year);
	}

	@Test
	public void remoteTagsAreReadFromTheUrlAndAFailureGivesNull() throws Exception
	{
		String url = "http://localhost:8000/track1.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		String broken = "http://localhost:8000/broken.wav";
		// The stubbed exception stands for a retriever failure, which must reach the callback as
		// null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		run(new RemoteTrackInfoTask(callback), url);
		run(new RemoteTrackInfoTask(callback), broken);
		assertEquals("Remote Artist", ((TrackInfo)results.get(0)).artist);
		// Tags that are not stubbed come back null.
		assertNull(((TrackInfo)results.get(0)).album);
		assertNull(results.get(1));
	}

	private List<Intent> setRingtone(String url, int type)
	{
		// Robolectric's fake media provider refuses _data inserts as scoped storage does; the app
		// targets SDK 28 (legacy storage), so the resolver's recording fallback stands in for it.
		ShadowContentResolver.registerProviderInternal("media", null);
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
				new AudioItem(url, "Tone", "", AudioItem.StreamType.AUDIO));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, ASSET_FOLDER);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// onHandleIntent runs on the calling thread, so the copy and insert finish here, and
		// idle() then delivers the local broadcasts it posted.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	@Test
	public void assetBecomesTheDefaultNotificationSound() throws Exception
	{
		List<Intent> received = setRingtone(ASSET, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, received.get(0).getAction());

		ContentResolver resolver = context.getContentResolver();
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		// A notification copy goes into a folder named Notifications.
		assertEquals("Notifications", copy.getParentFile().getName());
		try (InputStream in = context.getAssets().open(ASSET_FOLDER + "/" + ASSET))
		{
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		// The default URI must be a row under the table the service inserted into.
		assertTrue(uri.toString().startsWith(inserts.get(inserts.size() - 1).getUri() + "/"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingAssetBroadcastsError()
	{
		// Naming an asset that does not exist makes the service broadcast an error with a message
		// and set no alarm.
		List<Intent> received = setRingtone("missing.wav", RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, received.get(0).getAction());
		assertNotNull(received.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
