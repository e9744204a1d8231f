/*
 * Drives the offline cache from the Audio604458 screen by handing RoboMenuItems with a group and
 * row to onContextItemSelected, then checks the AudioCacheService and AudioService state held in
 * AppHarness. As the tests use them, group 11 is download and play, 12 download only, 13 cancel
 * and 19 delete. Row 2 is the track at localhost:8000/track1.wav, row 3 the live stream and row 0
 * a bundled tone. Downloads go to a local server on port 8000, because the playlist's URLs name
 * that host and port. Statics that outlive a test are reset in setUp, and tearDown destroys the
 * screen and both services.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1043837.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The offline cache through Audio604458 as the app joins it: the context menu's download
 * entries and the screen's CacheSyncTask, with the real AudioCacheService and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest
{
	/**
	 * Must match the playlist's track URL exactly, including the port the test servers listen on.
	 */
	private static final String URL = "http://localhost:8000/track1.wav";
	private static final String STREAM = "http://localhost:8000/stream";

	private AppHarness h;
	private ActivityController<Audio604458> controller;
	private Audio604458 screen;

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Statics outlive a test
		ConnectivityCheck.appContext = null;
		AudioCacheService.putCache("audio_cache.dat", null);
		// Cleared so no playlist handed over by an earlier test reaches the new screen.
		Audio604458_PlaylistManager.setLastPlaylist(null);
		h = new AppHarness();
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager outlives the test: every receiver must go
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		// Both services are destroyed directly because the harness does not go through a service
		// controller here.
		h.player.onDestroy();
		h.cache.onDestroy();
	}

	private void open()
	{
		controller = Robolectric.buildActivity(Audio604458.class).setup();
		screen = controller.get();
	}

	private void choose(int group, int row)
	{
		// The row is passed as the item id; the assert needs the screen to report that it handled
		// the choice.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
	}

	private void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			h.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the screen's CacheSyncTask has finished. */
	private void awaitSync() throws Exception
	{
		// The task is in a private field, so it is read by reflection; a task not yet created
		// counts as not finished.
		Field field = Audio604458.class.getDeclaredField("cacheSyncTask");
		field.setAccessible(true);
		await(() -> {
			try
			{
				AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>)field.get(screen);
				return (task != null) && (task.getStatus() == AsyncTask.Status.FINISHED);
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		});
	}

	/** The next start of a FileDownloader the app made, skipping others. */
	private Intent nextDownload()
	{
		h.idle();
		Intent intent;
		// Skipped intents are consumed, so an AudioService start queued earlier is lost to later
		// checks.
		while ((intent = shadowOf(h.app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
			{
				return intent;
			}
		}
		return null;
	}

	/** The playlist manager hands the screen a fresh copy of its playlist. */
	private void refresh()
	{
		Playlist.Builder builder = new Playlist.Builder(h.app);
		builder.cacheName = "Audio604458/playlist_1043837_781143_604458";
		builder.fromResources(h.app, R.array.Audio604458_track_files, R.array.Audio604458_track_titles,
				R.array.Audio604458_track_descriptions, R.array.Audio604458_track_types);
		// The screen's sync runs on the playlist that this broadcast announces, which is why a
		// fresh copy is set first.
		Audio604458_PlaylistManager.setLastPlaylist(builder.build());
		LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent(
				"com.mivorio.dev781143.app1043837.Audio604458.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		h.idle();
	}

	@Test
	public void downloadAndPlayKeepsTheTrackAndPlaysItFromTheCache() throws Exception
	{
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			open();
			h.drain();
			// Download and play on the Radio track row queues the item at once; the drain below
			// lets the download and autoplay finish.
			choose(11, 2);
			assertEquals(Status.QUEUED, h.cache.getItem(URL).status);
			h.drain();

			CacheItem item = h.cache.getItem(URL);
			assertEquals(Status.DOWNLOADED, item.status);
			assertTrue(item.cached);
			File file = new File(AudioCacheMap.getDirectory(), item.fileName);
			assertTrue(file.length() > 1000);
			// The autoplay intent played that track, from the file rather than the host
			assertEquals("Radio track", h.player.getCurrentItem().title);
			assertTrue(h.player.isPlaying());
			// Not streaming means the player opened the kept file instead of the URL.
			assertFalse(h.player.isStreaming());
		}
	}

	@Test
	public void downloadAndPlayPlaysAKeptTrack() throws Exception
	{
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			open();
			h.drain();
			// Download only keeps the file but leaves the player with no current item.
			choose(12, 2);
			h.drain();
			assertTrue(h.cache.isCached(URL));
			assertNull(h.player.getCurrentItem());

			choose(11, 2);
			h.drain();
			assertEquals("Radio track", h.player.getCurrentItem().title);
			assertTrue(h.player.isPlaying());
			assertFalse(h.player.isStreaming());
		}
	}

	@Test
	public void downloadOnlyThenDeleteAndRefusals() throws Exception
	{
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			open();
			h.drain();
			// The live stream and a bundled track are not downloaded
			choose(11, 3);
			choose(12, 0);
			// Peeking leaves the queue alone; nothing at all was started for the two refused
			// choices.
			assertNull(shadowOf(h.app).peekNextStartedService());
			assertFalse(h.cache.isTracked(STREAM));
			assertFalse(h.cache.isTracked("tone_e4.wav"));

			choose(12, 2);
			h.drain();
			assertTrue(h.cache.isCached(URL));
			File file = new File(h.cache.getCachePath(URL));
			assertTrue(file.exists());
			assertNull(h.player.getCurrentItem());

			// The delete runs asynchronously, so the test polls for both the file and the flag.
			choose(19, 2);
			await(() -> !file.exists() && !h.cache.isCached(URL));
			assertEquals(Status.READY, h.cache.getItem(URL).status);
		}
	}

	@Test
	public void cancelStopsAQueuedDownload() throws Exception
	{
		// The host sends 1 MiB of 4, then waits for the test
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Binds the fixed port 8000 because the menu row's URL names it.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		slow.createContext("/track1.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, 4 << 20);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[1 << 20]);
				out.flush();
				// Tells the test that the first MiB is sent and the downloader is mid-body.
				requested.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[3 << 20]);
			}
			catch (Exception e)
			{
			}
		});
		slow.start();
		try
		{
			open();
			h.drain();
			choose(12, 2);
			Intent download = nextDownload();
			IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
			downloader.get().onStartCommand(download, 0, 1);
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			File file = new File(h.cache.getCachePath(URL));
			// Still QUEUED: the downloader's DOWNLOADING broadcast waits on the main looper
			assertEquals(Status.QUEUED, h.cache.getItem(URL).status);

			// Cancel on the same row queues a FileDownloader start that carries the cancel
			// request.
			choose(13, 2);
			Intent cancel = nextDownload();
			assertNotNull(cancel);
			downloader.get().onStartCommand(cancel, 0, 2);
			// As the system does after its stopSelf: the queued cancel intent is dropped
			downloader.destroy();
			release.countDown();
			await(() -> !file.exists());
			h.idle();
			assertEquals(Status.CANCELLED, h.cache.getItem(URL).status);
			assertFalse(h.cache.isCached(URL));
		}
		finally
		{
			// Released again here so that a failed assert above does not leave the server thread
			// waiting out its 10 seconds.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void syncTaskCorrectsTheEntriesOnStartAndOnEachRefresh() throws Exception
	{
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			// Left from a session that ended with a download queued and the stream playing
			h.cache.selectFile("audio_cache.dat");
			h.drain();
			h.cache.setItemStatus(URL, Status.QUEUED);
			h.cache.setItemStatus(STREAM, Status.STREAMING);

			open();
			awaitSync();
			// On start the sync resets a STREAMING entry to STOPPED, since nothing is playing.
			assertEquals(Status.STOPPED, h.cache.getItem(STREAM).status);
			// The queued download was started
			h.drain();
			assertEquals(Status.DOWNLOADED, h.cache.getItem(URL).status);
			File file = new File(h.cache.getCachePath(URL));
			assertTrue(file.exists());

			// A finished download that lost its flag is cached again
			h.cache.setItemFlag(URL, false);
			refresh();
			awaitSync();
			assertTrue(h.cache.isCached(URL));

			// A cached entry whose file is gone is no longer cached
			assertTrue(file.delete());
			refresh();
			awaitSync();
			assertFalse(h.cache.isCached(URL));
		}
	}
}
