/*
 * Drives the real screens and services through an AppHarness h built fresh for each test, with
 * MediaPlayer reporting a 2000 ms duration. setUp clears the two managers' static playlists, and
 * open builds and starts a screen and records its controller so tearDown can stop it. After each
 * click or menu call, the test drains the harness before reading h.player and h.cache. Context
 * entries are fed in as RoboMenuItems whose group selects the action and whose id is the row, so
 * onContextItemSelected is reached without a real menu. Screens that expand an M3U need the
 * LocalHttpServer on port 8000 open while they load.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens' playlist jobs (refresh, modes, cursor, saved position) and their menus (context
 * playback entries, share), through the real screens and services (MediaPlayer shadowed: 2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
	private AppHarness h;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Every data source gets a 2000 ms duration and no preparation delay, so a track is
		// prepared as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		h = new AppHarness();
		// These static playlists outlive a single test in the same runtime, so both are reset
		// before any screen opens.
		Audio604458_PlaylistManager.setLastPlaylist(null);
		Audio604461_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Stops the screens, so their receivers leave the shared LocalBroadcastManager. */
	@After
	public void tearDown()
	{
		for (ActivityController<? extends Activity> screen : screens)
		{
			screen.pause().stop().destroy();
		}
	}

	/**
	 * setup runs the full start-up lifecycle; the drain lets the harness run whatever services the
	 * screen started before the screen is handed back.
	 */
	private <T extends Activity> T open(Class<T> type) throws Exception
	{
		ActivityController<T> screen = Robolectric.buildActivity(type).setup();
		screens.add(screen);
		h.drain();
		return screen.get();
	}

	/**
	 * The group id picks the context action and the item id is the row index; below, groups 14,
	 * 16, 17, 18 and 4 are used for play, pause, stop, rewind and share.
	 */
	private static MenuItem item(int group, int index)
	{
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	// Another screen's playlist, as the service would hold it
	private Playlist otherPlaylist()
	{
		// Built from Audio604461's resource arrays under its cache name, so the player holds a
		// list that is not Audio604458's.
		Playlist.Builder builder = new Playlist.Builder(h.app);
		builder.cacheName = "Audio604461/playlist_1043837_781143_604461";
		return builder.fromResources(h.app, R.array.Audio604461_track_files, R.array.Audio604461_track_titles,
				R.array.Audio604461_track_descriptions, R.array.Audio604461_track_types).build();
	}

	private void playOther(Playlist other, int index) throws Exception
	{
		h.player.setPlaylist(other);
		// The play command goes straight to onStartCommand with start id 1, and TRACK_INDEX
		// chooses the track within the list just set.
		h.player.onStartCommand(new Intent(h.player.getPlayAction(), null, h.app, AudioService.class)
				.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX", index), 0, 1);
		h.drain();
	}

	private String title()
	{
		return h.player.getCurrentItem().title;
	}

	private static int rows(Activity screen)
	{
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void refreshExpandsAgainWithSpinner() throws Exception
	{
		// The screen fetches the M3U from this host during open, so the server must already be
		// listening.
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			Audio604461 screen = open(Audio604461.class);
			assertEquals(4, rows(screen));
			MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			assertFalse(refresh.isActionViewExpanded());

			// The host's M3U now lists one track: Refresh fetches it again
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Only\nhttp://localhost:8000/track2.wav\n");
			assertTrue(screen.onOptionsItemSelected(refresh));
			assertTrue(refresh.isActionViewExpanded());
			// Selecting Refresh only queues the EXPAND intent for the manager service; h.run then
			// handles it, and the idle delivers the result that collapses the spinner.
			Intent expand = shadowOf(h.app).getNextStartedService();
			assertEquals("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.action.EXPAND", expand.getAction());
			assertEquals(Audio604461_PlaylistManager.class.getName(), expand.getComponent().getClassName());

			h.run(expand);
			h.idle();
			assertFalse(refresh.isActionViewExpanded());
			// Four rows become three: the new M3U contributes a single track, and the M3U's
			// entries start at index 2, where "Only" now sits.
			assertEquals(3, rows(screen));
			assertEquals("Only", h.player.getPlaylist().getItem(2).title);
		}
	}

	@Test
	public void anExpansionEndingAfterTheScreenStopsReachesThePlayer() throws Exception
	{
		// Audio604458's manager hands the player its expanded copy
		Playlist.Builder builder = new Playlist.Builder(h.app);
		builder.cacheName = "Audio604458/playlist_1043837_781143_604458";
		Playlist built = builder.build();
		Audio604458_PlaylistManager.setLastPlaylist(built);
		h.player.setPlaylist(built);
		// The EXPAND intent names the four resource arrays the manager turns into tracks. run
		// handles it directly and idle delivers the result, after which the manager's last
		// playlist must be the very object the player holds.
		h.run(new Intent("com.mivorio.dev781143.app1043837.Audio604458.PlaylistManager.action.EXPAND", null, h.app, Audio604458_PlaylistManager.class)
				.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604458_track_files)
				.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604458_track_titles)
				.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604458_track_descriptions)
				.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604458_track_types));
		h.idle();
		assertSame(Audio604458_PlaylistManager.getLastPlaylist(), h.player.getPlaylist());

		// Play, Refresh, then leave before the M3U screens' managers expand
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(Audio602605.class, Audio604461.class))
			{
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
				h.drain();
				screen.get().findViewById(R.id.play).performClick();
				h.drain();
				// The title carries the screen's name, so one pass cannot be satisfied by the list
				// the previous pass left on the player.
				String only = "Only " + type.getSimpleName();
				server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1," + only + "\nhttp://localhost:8000/track2.wav\n");
				MenuItem refresh = ((Toolbar)screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
				assertTrue(screen.get().onOptionsItemSelected(refresh));
				// The screen is destroyed before the drain, so its manager's expansion finishes
				// only after the screen is gone; the player must still pick up the expanded list
				// and keep playing.
				screen.pause().stop().destroy();
				h.drain();
				assertEquals(only, h.player.getPlaylist().getItem(2).title);
				assertTrue(h.player.isPlaying());
			}
		}
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenusStoreTheModes() throws Exception
	{
		// The screens share this preference file for the shuffle and repeat modes.
		SharedPreferences settings = h.app.getSharedPreferences("com.mivorio.dev781143.app1043837.AudioActivity", 0);
		Audio604458 screen = open(Audio604458.class);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Each repeat click steps one mode: the first gives repeat-current, the second repeat-all.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.player.getRepeatMode());

		// A new screen builds its playlist with the stored modes and hands it to the idle service
		h.player.setPlaylist(null);
		// With the player's list cleared, this screen's build, made with the stored modes, becomes
		// the player's playlist.
		open(Audio604458.class);
		Playlist built = h.player.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, built.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, built.repeatMode);

		// The submenus set the modes without a toast
		h.player.setPlaylist(null);
		Audio604461 other;
		// The server is needed only while the screen loads; the mode menus afterwards do not use
		// it.
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			other = open(Audio604461.class);
		}
		int toasts = ShadowToast.shownToastCount();
		other.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertTrue(other.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single)));
		assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, h.player.getRepeatMode());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void shuffleRedrawsTheListSoATapPlaysTheRowShown() throws Exception
	{
		Audio604458 screen = open(Audio604458.class);
		Playlist playlist = h.player.getPlaylist();
		// Shuffled until another track leads
		while (playlist.getItem(0).title.equals("Tone E4"))
		{
			// The loop ends only when a pick puts another track in front, so each selection of
			// shuffle_mode_on must shuffle again; "Tone E4" leads the list in its stored order.
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		}
		// A relayout rebinds the first row after the shuffle; a stale row would show the old title
		// and the tap would not match.
		screen.getWindow().getDecorView().requestLayout();
		h.idle();
		View row = ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0);
		String shown = ((TextView)row.findViewById(R.id.row_title)).getText().toString();
		row.performClick();
		h.drain();
		// The tapped row's position maps into the shuffled list, so the player must play the title
		// that row showed.
		assertEquals(shown, title());
	}

	@Test
	public void aListBuiltWithShuffleOnComesOutShuffled() throws Exception
	{
		h.app.getSharedPreferences("com.mivorio.dev781143.app1043837.AudioActivity", 0)
				.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		List<String> inOrder = Arrays.asList(h.app.getResources().getStringArray(R.array.Audio604458_track_titles));
		List<String> built = inOrder;
		// One build in 24 keeps the order by chance
		for (int i = 0; (i < 10) && built.equals(inOrder); i++)
		{
			// Clearing the player's list makes each new screen build its own list with the stored
			// SHUFFLE mode; all ten builds keeping the order has odds of 1 in 24 to the tenth.
			h.player.setPlaylist(null);
			open(Audio604458.class);
			Playlist playlist = h.player.getPlaylist();
			built = new ArrayList<>();
			for (int j = 0; j < playlist.size(); j++)
			{
				built.add(playlist.getItem(j).title);
			}
		}
		assertNotEquals(inOrder, built);
	}

	@Test
	public void eachScreensTonesKeepTheirOwnPosition() throws Exception
	{
		// Audio604458's second tone paused at 0.7 s
		Audio604458 screen = open(Audio604458.class);
		// Group 14 plays row 1; after 700 ms of playback, group 16 pauses it, which stores its
		// position.
		screen.onContextItemSelected(item(14, 1));
		h.drain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		screen.onContextItemSelected(item(16, 1));
		h.drain();
		assertTrue(h.player.isPaused());

		// Audio604461's second tone, never played, starts from the beginning
		Audio604461 other;
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			other = open(Audio604461.class);
		}
		// Row 1 of the other list is a different track, so it starts near zero rather than from
		// the 700 ms stored for the first screen's tone.
		other.onContextItemSelected(item(14, 1));
		h.drain();
		assertEquals("Tone A4", title());
		assertTrue(h.player.getPosition() < 700);
	}

	@Test
	public void prevNextMoveOnlyThisListWhileAnotherPlays() throws Exception
	{
		Audio604458 screen = open(Audio604458.class);
		Playlist other = otherPlaylist();
		playOther(other, 1);

		// Two nexts and a prev leave this list's cursor at 0 + 2 − 1 = 1, without touching the
		// list that is playing.
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.prev).performClick();
		h.drain();
		assertSame(other, h.player.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertTrue(h.player.isPlaying());
		assertEquals("Tone A4", title());

		// This list's cursor moved to its second track, which Play now starts
		screen.findViewById(R.id.play).performClick();
		h.drain();
		assertEquals("Tone F4", title());

		// No playlist while the manager is still loading: both toast
		h.app.getSharedPreferences("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager", 0)
				.edit().putString("STATUS", "LOADING").commit();
		Audio604461 empty = open(Audio604461.class);
		int toasts = ShadowToast.shownToastCount();
		empty.findViewById(R.id.prev).performClick();
		empty.findViewById(R.id.next).performClick();
		// Prev and next each show one error toast, so the count rises by two.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(empty.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	// A short screen: the list shows one row at a time
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void listPositionAndTrackSavedOnPauseAndRestored() throws Exception
	{
		// The player holds the other screen's list, so next only moves this screen's own cursor,
		// from track 0 to track 1.
		h.player.setPlaylist(otherPlaylist());
		ActivityController<Audio604458> first = Robolectric.buildActivity(Audio604458.class).setup();
		h.drain();
		Audio604458 screen = first.get();
		screen.findViewById(R.id.next).performClick();
		// Scrolled to the third row, then paused, stopped and destroyed
		screen.layoutManager.scrollToPositionWithOffset(2, 0);
		// The relayout applies the scroll; on the short screen one row fills the list, so row 2
		// becomes the first visible one.
		screen.getWindow().getDecorView().requestLayout();
		h.idle();

		first.pause().stop().destroy();
		// getPreferences is keyed on the activity class, so the fresh instance reads the same
		// file.
		SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("currentTrack", -1));
		assertEquals(2, prefs.getInt("listIndex", -1));

		// A fresh screen scrolls back there and starts from the saved track
		Audio604458 fresh = open(Audio604458.class);
		fresh.getWindow().getDecorView().requestLayout();
		h.idle();
		assertEquals(2, fresh.layoutManager.findFirstVisibleItemPosition());
		fresh.findViewById(R.id.play).performClick();
		h.drain();
		// Track 1 is "Tone F4", the one saved as currentTrack.
		assertEquals("Tone F4", title());
	}

	@Test
	public void contextPlayPauseRewindAndStop() throws Exception
	{
		Audio604458 screen = open(Audio604458.class);
		String url = h.player.getPlaylist().getUrl(1);
		String firstUrl = h.player.getPlaylist().getUrl(0);

		// The call returns true because the entry was handled; the player then plays row 1.
		assertTrue(screen.onContextItemSelected(item(14, 1)));
		h.drain();
		assertTrue(h.player.isPlaying());
		assertEquals("Tone F4", title());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

		// Pause and stop act only on the current row
		screen.onContextItemSelected(item(16, 0));
		// These pause and stop entries target row 0, which is not the current row, so playback
		// keeps running.
		screen.onContextItemSelected(item(17, 0));
		h.drain();
		assertTrue(h.player.isPlaying());
		screen.onContextItemSelected(item(16, 1));
		h.drain();
		assertTrue(h.player.isPaused());
		// Pausing stores the position in the cache under the track's URL: at least the 700 ms
		// already played.
		assertTrue(h.cache.getItem(url).progress >= 700);

		// Rewind: the current track seeks to 0, another row only loses its stored position
		screen.onContextItemSelected(item(18, 1));
		// Rewinding the current row seeks the player to 0 and clears the stored position.
		h.idle();
		assertEquals(0, h.player.getPosition());
		assertEquals(0, h.cache.getItem(url).progress);
		h.cache.setItemProgress(firstUrl, 500);
		// Row 0 is not playing, so rewind clears its stored 500 ms without resuming the paused
		// player.
		screen.onContextItemSelected(item(18, 0));
		assertEquals(0, h.cache.getItem(firstUrl).progress);
		assertTrue(h.player.isPaused());

		// Group 17 on the current row stops the player.
		screen.onContextItemSelected(item(17, 1));
		h.drain();
		assertTrue(h.player.isStopped());
	}

	@Test
	public void shareSendsListeningToText() throws Exception
	{
		Audio604458 screen = open(Audio604458.class);
		// Before anything plays, the shared text names the list's first title.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone E4", sent.getStringExtra(Intent.EXTRA_TEXT));

		// A playing remote track: the now-playing text and its URL
		screen.onTrackClick(2);
		// Row 2 is a remote track, so the shared text adds its URL after the title.
		h.drain();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Radio track http://localhost:8000/track1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Context entry 4 shares the chosen row (Audio604461)
		Audio604461 other;
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			other = open(Audio604461.class);
		}
		// Group 4 shares row 1's title whatever is playing.
		assertTrue(other.onContextItemSelected(item(4, 1)));
		sent = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone A4", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
