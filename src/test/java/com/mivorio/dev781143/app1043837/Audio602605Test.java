/*
 * Robolectric tests of the Audio602605 screen against the real playlist manager. open builds and
 * records each screen, and runManager replays only the queued playlist-manager starts and returns
 * their action suffixes. titles and text read the list adapter and the dialog fields. Each test
 * starts from a fresh AppHarness with no current playlist. A LocalHttpServer on port 8000 runs
 * only around the manager calls that need the remote M3U, so closing it stands for the host going
 * down.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio602605Test
{
	/**
	 * This prefix is stripped from manager actions so tests can compare short names such as LOAD
	 * and EXPAND.
	 */
	private static final String ACTION = "com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.";

	private AppHarness h;
	private final List<ActivityController<Audio602605>> screens = new ArrayList<>();

	@Before
	public void setUp()
	{
		h = new AppHarness();
		// Resets the static current playlist so one test's playlist cannot carry into the next
		// through that field.
		Audio602605_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Stops the screens, so their receivers leave the shared LocalBroadcastManager. */
	@After
	public void tearDown()
	{
		for (ActivityController<Audio602605> screen : screens)
		{
			screen.pause().stop().destroy();
		}
	}

	private Audio602605 open()
	{
		// setup takes the activity through create, start, resume and visible before the test sees
		// it.
		ActivityController<Audio602605> screen = Robolectric.buildActivity(Audio602605.class).setup();
		screens.add(screen);
		return screen.get();
	}

	/** Runs the started playlist-manager intents (others are skipped); returns their actions. */
	private List<String> runManager() throws Exception
	{
		List<String> actions = new ArrayList<>();
		h.idle();
		Intent intent;
		// Starts of other services are taken off the queue and dropped, so they never run here.
		while ((intent = shadowOf(h.app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(Audio602605_PlaylistManager.class.getName()))
			{
				actions.add(intent.getAction().replace(ACTION, ""));
				h.run(intent);
				h.idle();
			}
		}
		return actions;
	}

	private static List<String> titles(Audio602605 screen)
	{
		AudioListAdapter adapter = (AudioListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// A screen with no adapter yields an empty list rather than a failure.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
		{
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void expandsTheM3uOnFirstStartThenLoadsTheSavedPlaylist() throws Exception
	{
		List<String> expanded = Arrays.asList("Tone C4", "Tone D4", "Radio Tone C5", "Radio Tone E5");
		// The server lives only for the first screen, so the second screen must work from the
		// saved file alone.
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			Audio602605 screen = open();
			assertEquals("Low Tones", screen.getSupportActionBar().getTitle().toString());
			assertTrue(titles(screen).isEmpty());

			// No saved file yet: LOAD reports not loaded, so the screen asks for an EXPAND
			assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
			assertEquals(expanded, titles(screen));
			assertTrue(h.app.getFileStreamPath("Audio602605_playlist.json").isFile());
		}

		// With the host gone, a new screen still shows the expanded tracks from the saved file
		Audio602605_PlaylistManager.setCurrentPlaylist(null);
		Audio602605 again = open();
		List<String> actions = runManager();
		assertEquals("LOAD", actions.get(0));
		// With the host closed an EXPAND would fail, so its absence shows the titles came from the
		// saved file.
		assertFalse(actions.contains("EXPAND"));
		assertEquals(expanded, titles(again));
	}

	@Test
	public void anM3uThatCannotBeFetchedReplacesNoSavedPlaylist() throws Exception
	{
		// First start with the host down: the expansion fails and nothing is saved
		open();
		assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
		File saved = h.app.getFileStreamPath("Audio602605_playlist.json");
		assertFalse(saved.exists());
		// The first screen is destroyed now so its receivers do not also react to the next
		// screen's manager results.
		screens.remove(0).pause().stop().destroy();

		// Next start with the host up: the remote tracks show without a Refresh
		List<String> expanded = Arrays.asList("Tone C4", "Tone D4", "Radio Tone C5", "Radio Tone E5");
		Audio602605 screen = open();
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			runManager();
		}
		assertEquals(expanded, titles(screen));
		// The file's bytes are kept to show that the failed refresh below leaves the file
		// untouched.
		byte[] content = Files.readAllBytes(saved.toPath());

		// Refresh with the host down keeps the rows and the saved file, and stops the spinner
		MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(screen.onOptionsItemSelected(refresh));
		// Refresh queues only an EXPAND, which fails because the server is closed.
		assertEquals(Arrays.asList("EXPAND"), runManager());
		// A collapsed action view means the refresh spinner has stopped.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(expanded, titles(screen));
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void trackInfoReadsTheAssetOrFallsBackToTitleAndDescription() throws Exception
	{
		Audio602605 screen = open();
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			runManager();
		}
		RoboMenu menu = new RoboMenu(screen);

		// The item id picks the row: id 0 is Tone C4 here, and id 1 below is Tone D4.
		screen.onContextItemSelected(menu.add(6, 0, 0, "info"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Waiting on the task lets the background read finish; the result dialog is posted to the
		// main looper, hence the idle() that follows.
		screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		h.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertFalse(info instanceof ProgressDialog);
		assertTrue(info.isShowing());
		assertEquals("Tone C4", text(info, R.id.title_text));
		assertTrue(screen.showingTrackInfo);
		assertNull(screen.trackInfoTask);

		// An asset that cannot be opened shows only title and description (Audio602605_BasicInfoRunnable)
		((AudioListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).url = "missing.wav";
		screen.onContextItemSelected(menu.add(6, 1, 0, "info"));
		// With no task and no pending item, the fallback dialog is posted instead and shows only
		// after idle.
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingTrackItem);
		h.idle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone D4", text(info, R.id.title_text));
		assertEquals("A one second tone at 294 Hz", text(info, R.id.description_text));
		// With no artist tag, the artist line is hidden and the stored artist is empty rather than
		// null.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("", screen.infoArtist);
	}
}
