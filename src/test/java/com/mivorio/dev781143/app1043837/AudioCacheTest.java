/*
 * Checks AudioCacheService against a local HTTP server under Robolectric, running the
 * IntentServices it starts (AudioCacheLoader, FileDownloader, AudioCacheSaver, AudioCacheUpdater)
 * by hand instead of on a worker thread. Each test selects a cache file and runs the loader that
 * selection queues. It then calls the service, pulls the next started-service intent off the
 * shadow application and runs it. Finally it checks item status, files on disk and the local
 * broadcasts gathered in setUp. Cache maps and ConnectivityCheck.appContext are static, so setUp
 * clears them before every test, and tearDown destroys the service and closes the server.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1043837.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Cache map files kept in the app's private files directory: SHARED is the one selectFile
	 * picks, and OWN is a second map that requestLoad merges into it.
	 */
	private static final String SHARED = "audio_cache.dat";
	private static final String OWN = "Audio604458_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every matching local broadcast in arrival order; broadcast(action) returns only the first
	 * one whose action ends with the given suffix.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private LocalHttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// Statics outlive a test: no context handed over, no registered maps
		ConnectivityCheck.appContext = null;
		// other.dat is cleared as well because two tests switch to it while a download is pending.
		for (String name : new String[] {SHARED, OWN, "other.dat"})
		{
			AudioCacheService.putCache(name, null);
		}
		// Port 0 lets the OS choose a free port, so tests build their URLs with server.url instead
		// of a fixed number.
		server = new LocalHttpServer(0);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"})
		{
			filter.addAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast." + action);
		}
		filter.addAction(FileDownloader.BROADCAST_PROGRESS);
		// An intent matches only if the filter holds all of its categories, so DEFAULT must be
		// added for broadcasts that carry it; intents with no category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager outlives the test: its receivers must go
		controller.destroy();
		server.close();
	}

	private void idle()
	{
		// Runs the tasks queued on the main looper, which is where local broadcasts and service
		// callbacks are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds, idling between tries so results
		// posted back from background threads can arrive; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The next start of the given service the app made, skipping others. */
	private Intent next(Class<?> type)
	{
		idle();
		Intent intent;
		// Started-service intents are consumed from the shadow queue until one matches, so skipped
		// intents are gone for later calls.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(type.getName()))
			{
				return intent;
			}
		}
		return null;
	}

	/** Runs the next start of an IntentService as its worker thread would. */
	private <T extends IntentService> T run(Class<T> type) throws Exception
	{
		Intent intent = next(type);
		assertNotNull(type.getSimpleName() + " not started", intent);
		T instance = Robolectric.buildIntentService(type, intent).create().get();
		// getDeclaredMethod finds only a method the class itself declares, so each type passed
		// here must override onHandleIntent; this call runs the work synchronously on the test
		// thread.
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(instance, intent);
		// Delivers the broadcasts and service starts that the handler posted.
		idle();
		return instance;
	}

	private void write(String cacheFile, String json) throws Exception
	{
		// MODE_PRIVATE writes to the same files directory that read and the service look in
		// through getFileStreamPath.
		try (OutputStream out = app.openFileOutput(cacheFile, Context.MODE_PRIVATE))
		{
			out.write(json.getBytes("UTF-8"));
		}
	}

	private String read(String cacheFile) throws Exception
	{
		return new String(Files.readAllBytes(app.getFileStreamPath(cacheFile).toPath()), "UTF-8");
	}

	private Intent broadcast(String action)
	{
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().endsWith(action))
			{
				return intent;
			}
		}
		return null;
	}

	@Test
	public void downloadAndPlayFetchesIntoTheCacheAndSavesTheMap() throws Exception
	{
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		String url = server.url("/track1.wav");
		// The service is expected to fire this PendingIntent, as an AudioService start with action
		// PLAY, once the track is kept.
		PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class).setAction("PLAY"), PendingIntent.FLAG_IMMUTABLE);

		assertTrue(service.download(url, false, true, play));
		assertEquals(Status.QUEUED, service.getItem(url).status);
		// Runs the queued FileDownloader against the local server on this thread, so the file is
		// complete when the call returns.
		run(FileDownloader.class);

		CacheItem item = service.getItem(url);
		assertEquals(Status.DOWNLOADED, item.status);
		assertTrue(item.cached);
		File file = new File(service.getFilePath(item.fileName));
		assertEquals(file.getPath(), service.getCachePath(url));
		assertTrue(Files.readAllBytes(file.toPath()).length > 1000);
		// The downloader must ask for audio in its Accept header; the server records that header
		// per path.
		assertEquals("audio/*", server.acceptHeaders.get("/track1.wav"));
		assertEquals("PLAY", next(AudioService.class).getAction());
		assertNotNull(broadcast("DOWNLOADED"));

		// The finished download saves the changed map
		run(AudioCacheSaver.class);
		assertTrue(read(SHARED).contains("\"DOWNLOADED\""));
		// A kept file plays at once, with no download notification left behind
		assertTrue(service.download(url, false, true, play));
		assertEquals("PLAY", next(AudioService.class).getAction());
		assertNull(shadowOf(service).getLastForegroundNotification());
		// A new service reads it back
		controller.destroy();
		// Without clearing the static map the new service would reuse it, and the test would not
		// show that the file was read back.
		AudioCacheService.putCache(SHARED, null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService fresh = controller.get();
		fresh.selectFile(SHARED);
		run(AudioCacheLoader.class);
		assertTrue(fresh.isCached(url));
		assertEquals(item.fileName, fresh.getItem(url).fileName);
	}

	@Test
	public void downloadRefusesHtmlAndNeedsANetwork() throws Exception
	{
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		String url = server.serve("/page", "text/html", "<html></html>").url("/page");

		service.startDownload(url);
		run(FileDownloader.class);
		assertEquals(Status.ERROR, service.getItem(url).status);
		assertFalse(new File(service.getCachePath(url)).exists());
		assertNotNull(broadcast("ERROR"));

		// With no active network the connectivity check fails, so the URL is never tracked and no
		// downloader start is queued.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String other = server.url("/track2.wav");
		assertFalse(service.startDownload(other));
		assertFalse(service.isTracked(other));
		assertNull(next(FileDownloader.class));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		// Sends 3 MiB of 6, then waits for the test
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// The declared length of 6 MiB is twice what is written before the latch, so the
			// download stays open in the middle of the body.
			exchange.sendResponseHeaders(200, 6 << 20);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[3 << 20]);
				out.flush();
				// The timeout stops the server thread from hanging if the test ends early.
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
			service.selectFile(SHARED);
			run(AudioCacheLoader.class);
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";
			service.startDownload(url);
			Intent intent = next(FileDownloader.class);
			IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
			// onStartCommand passes the intent to the IntentService's own worker thread, so here
			// the download really runs in the background, unlike with run.
			downloader.get().onStartCommand(intent, 0, 1);
			// A progress broadcast shows that bytes are flowing, so the cancel below reaches a
			// running download.
			await(() -> broadcast("PROGRESS") != null);
			assertEquals(Status.DOWNLOADING, service.getItem(url).status);
			File file = new File(service.getCachePath(url));
			assertTrue(file.exists());

			service.cancelDownload(url);
			// The cancel intent goes to the same instance so that it can reach the download in
			// progress.
			downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
			// As the system does after its stopSelf: the queued cancel intent is dropped
			downloader.destroy();
			// Lets the server finish writing, so its thread does not stay blocked.
			release.countDown();
			idle();
			assertEquals(Status.CANCELLED, service.getItem(url).status);
			// The partial file is removed asynchronously, which is why this polls instead of
			// asserting once.
			await(() -> !file.exists());
			assertNull(broadcast("DOWNLOADED"));
		}
		finally
		{
			slow.stop(0);
		}
	}

	@Test
	public void cancelRequestsAreNeverRunAsDownloads() throws Exception
	{
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		String url = server.url("/track1.wav");
		service.startDownload(url);
		// Takes the download intent off the queue before cancelling, so the next FileDownloader
		// start that run picks up is the cancel.
		Intent download = next(FileDownloader.class);
		// Nothing runs yet, so the cancel matches no download; its queued copy does nothing
		service.cancelDownload(url);
		run(FileDownloader.class);
		assertEquals(Status.QUEUED, service.getItem(url).status);

		// A cancel-all request carries no extras
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
		// The bare ACTION_CANCEL intent must make the instance call stopSelf, even though its own
		// download was never handled.
		downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 1);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
	}

	@Test
	public void downloadFailingUnderAnotherCacheFileIsReleased() throws Exception
	{
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		String url = server.serve("/page", "text/html", "<html></html>").url("/page");
		service.startDownload(url);
		Intent download = next(FileDownloader.class);
		// The selection changes before the download runs, so the failure happens while a different
		// map is selected.
		service.selectFile("other.dat");

		// onHandleIntent is protected, but the test shares its package and can call it directly.
		Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
		idle();
		assertNull(shadowOf(service).getLastForegroundNotification());
		// A second request is accepted and starts a downloader, which shows the failed URL was
		// released from the earlier attempt.
		service.startDownload(url);
		assertNotNull(next(FileDownloader.class));
	}

	@Test
	public void theFirstSelectionKeepsEntriesMadeBeforeIt() throws Exception
	{
		write(SHARED, "{\"http://h/a\":{\"fileName\":\"a.wav\",\"cached\":true,\"status\":\"DOWNLOADED\",\"progress\":5}}");
		// The player keeps a position before any screen selects a file
		service.setItemProgress("http://h/b", 7);
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		assertTrue(service.isCached("http://h/a"));
		assertEquals(7, service.getItem("http://h/b").progress);
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception
	{
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		String url = server.url("/track1.wav");
		service.startDownload(url);
		run(FileDownloader.class);
		File file = new File(service.getCachePath(url));
		assertTrue(file.exists());

		assertTrue(service.deleteCachedFile(url));
		await(() -> broadcast("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(Status.READY, service.getItem(url).status);
		// Nothing left to delete
		assertFalse(service.deleteCachedFile(url));
	}

	@Test
	public void requestLoadMergesTheScreensFileIntoTheSharedOne() throws Exception
	{
		// An empty own.wav in the cache directory gives the merge a duplicate file to delete.
		new File(AudioCacheMap.getDirectory()).mkdirs();
		File ownCopy = new File(AudioCacheMap.getDirectory(), "own.wav");
		new FileOutputStream(ownCopy).close();
		// Worked case: a is downloaded in both maps, so SHARED's a.wav wins and own.wav is
		// deleted; b is only PAUSED in SHARED but downloaded in OWN, so OWN's b.wav is kept; c
		// exists only in OWN and comes across as QUEUED.
		write(SHARED, "{\"http://h/a\":{\"fileName\":\"a.wav\",\"cached\":true,\"status\":\"DOWNLOADED\",\"progress\":5},"
				+ "\"http://h/b\":{\"fileName\":\"\",\"cached\":false,\"status\":\"PAUSED\",\"progress\":9}}");
		write(OWN, "{\"http://h/a\":{\"fileName\":\"own.wav\",\"cached\":true,\"status\":\"DOWNLOADED\",\"progress\":1},"
				+ "\"http://h/b\":{\"fileName\":\"b.wav\",\"cached\":true,\"status\":\"DOWNLOADED\",\"progress\":2},"
				+ "\"http://h/c\":{\"fileName\":\"\",\"cached\":false,\"status\":\"QUEUED\",\"progress\":3}}");

		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		assertEquals(9, service.getItem("http://h/b").progress);
		service.requestLoad(OWN);
		run(AudioCacheLoader.class);

		// The shared entries win, but a downloaded entry is kept over one that is not
		assertEquals("a.wav", service.getItem("http://h/a").fileName);
		assertEquals("b.wav", service.getItem("http://h/b").fileName);
		assertTrue(service.isCached("http://h/b"));
		assertEquals(Status.QUEUED, service.getItem("http://h/c").status);
		// The screen's duplicate copy of a and its cache file are deleted
		await(() -> !ownCopy.exists() && !app.getFileStreamPath(OWN).exists());
		// The DELETED broadcast names the removed file in its EXTRA_TO_PATH extra.
		assertEquals(ownCopy.getPath(), broadcast("DELETED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		service.requestLoad(OWN);
		assertNull(next(AudioCacheLoader.class));
	}

	@Test
	public void downloadFinishedUnderAnotherCacheFileIsRecordedThere() throws Exception
	{
		service.selectFile(SHARED);
		run(AudioCacheLoader.class);
		String url = server.url("/track2.wav");
		service.startDownload(url);
		Intent download = next(FileDownloader.class);
		// Switching maps before the downloader runs means the finished download has to be recorded
		// in SHARED and not in the map that is now selected.
		service.selectFile("other.dat");

		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		downloader.onHandleIntent(download);
		idle();
		assertFalse(service.isTracked(url));
		// The updater writes the result into SHARED's file, since other.dat's map does not track
		// this URL.
		run(AudioCacheUpdater.class);
		assertTrue(read(SHARED).contains("\"cached\":true"));
		assertEquals(url, broadcast("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_FROM_URI));

		// Selecting SHARED again shows the entry that the updater recorded.
		service.selectFile(SHARED);
		assertTrue(service.isCached(url));
		assertTrue(new File(service.getCachePath(url)).exists());
	}
}
