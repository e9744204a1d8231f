/*
 * Unit tests below the screens. They cover Playlist cursor moves under each repeat mode,
 * shuffling, PlaylistExpander's expansion of M3U entries against a LocalHttpServer on a free port,
 * and PlaylistFile's JSON round trip. The manager test calls Audio604458_PlaylistManager's handler
 * directly and reads its replies from LocalBroadcastManager through last. The adapter test lays
 * out a RecyclerView by hand to inspect its rows and their context menus.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Prefix of the manager's actions and broadcasts; a full name is this prefix plus "action." or
	 * "broadcast." and the name.
	 */
	private static final String MANAGER = "com.mivorio.dev781143.app1043837.Audio604458.PlaylistManager.";
	/**
	 * Prefix shared by the managers' intent extras.
	 */
	private static final String EXTRA = "com.mivorio.dev781143.app1043837.PlaylistManager.extra.";

	// A playlist of n bundled tracks, built without resources
	private static Playlist tracks(int n)
	{
		// The file names double as titles and descriptions, and every track is typed as bundled
		// audio, so build needs no network.
		String[] files = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++)
		{
			files[i] = "track" + i + ".wav";
			types[i] = "audio";
		}
		return new Playlist.PlaylistExpander("list", "List").addTracks(files, files, files, types).build();
	}

	@Test
	public void moveNextAndPreviousFollowRepeatMode()
	{
		Playlist p = tracks(3);
		assertEquals(0, p.getCurrentIndex());
		// At index 0 with repeat OFF there is no previous track; the steps below go manually to 1,
		// then automatically to 2.
		assertFalse(p.movePrevious());
		assertTrue(p.moveNext(Playlist.AdvanceType.MANUAL));
		assertTrue(p.moveNext(Playlist.AdvanceType.AUTOMATIC));
		// OFF: no track after the last one
		assertFalse(p.moveNext(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK: an automatic advance repeats the track, a manual one still stops at the end
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// From 1, an automatic advance stays on 1, a manual one goes to 2, and a second manual one
		// has nowhere to go.
		p.setCurrentIndex(1);
		assertTrue(p.moveNext(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.moveNext(Playlist.AdvanceType.MANUAL));
		assertFalse(p.moveNext(Playlist.AdvanceType.MANUAL));

		// ALL_TRACKS wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From 2, an automatic advance wraps to 0, and moving back from 0 wraps to 2.
		assertTrue(p.moveNext(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsCurrentTrackAndChangesOrder()
	{
		Playlist p = tracks(30);
		Playlist copy = tracks(30);
		// hasSameOrder compares only the order of the tracks; isSameAs also depends on the current
		// index, so moving to 7 breaks it.
		assertTrue(p.hasSameOrder(copy));
		assertTrue(p.isSameAs(copy));
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		assertFalse(p.isSameAs(copy));

		// With thirty tracks, a shuffle that leaves the order unchanged is practically impossible,
		// and matches confirms that the same tracks are still present.
		p.shuffle();
		assertSame(current, p.getCurrentItem());
		assertFalse(p.hasSameOrder(copy));
		assertTrue(p.matches(copy));
		// The current index follows the current track to wherever the shuffle put it.
		assertEquals(p.getCurrentIndex(), p.indexOf(current.url));
	}

	@Test
	public void expandFetchesM3uEntriesAndFailsOnMissingOne() throws Exception
	{
		// Port 0 binds a free port, and url builds addresses on it. /gone.m3u is neither
		// registered nor a file, so fetching it gets a 404.
		try (LocalHttpServer server = new LocalHttpServer(0))
		{
			// The M3U holds an EXTINF title for a relative entry, a blank line, and an
			// absolute-path entry with an escaped space and no EXTINF.
			server.serve("/list.m3u", "audio/x-mpegurl",
					"#EXTM3U\n#EXTINF:-1,First song\ntrack1.wav\n\n/dir/second%20song.wav\n");
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
			expander.genre = "Jazz";
			// Three source entries expand to four tracks: a.wav, the M3U's two entries, and the
			// live stream.
			Playlist p = expander.addTracks(
					new String[] {"a.wav", server.url("/list.m3u"), "http://x/live"},
					new String[] {"A", "M3U", "Live"},
					new String[] {"da", "from m3u", "dl"},
					new String[] {"audio", "m3u", "stream"}).build();

			assertFalse(expander.isRunning());
			assertEquals(4, p.size());
			assertEquals("a.wav", p.getUrl(0));
			assertTrue(p.getItem(0).isAsset());
			// A relative M3U entry resolves against the M3U's own URL.
			assertEquals(server.url("/track1.wav"), p.getUrl(1));
			assertEquals("First song", p.getItem(1).title);
			// Tracks from the M3U take the description given to the M3U entry.
			assertEquals("from m3u", p.getItem(1).description);
			assertTrue(p.getItem(1).isDownloadable());
			// Without an EXTINF line, the title is the decoded file name.
			assertEquals("second song.wav", p.getItem(2).title);
			assertTrue(p.getItem(3).streamType.isLiveStream());
			assertEquals("Jazz", p.genre);
			assertEquals("id", p.folder);

			// An M3U that cannot be fetched fails the whole expansion
			assertNull(new Playlist.PlaylistExpander("id", "Title").addTracks(new String[] {"a.wav", server.url("/gone.m3u")},
					new String[] {"A", "Gone"}, new String[] {"", ""}, new String[] {"audio", "m3u"}).build());
		}

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
		// A cancel before build makes it return null even with no M3U to fetch, just as one failed
		// fetch did above.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
				new String[] {"audio"}).build());
	}

	@Test
	public void playlistFileRoundTripAndBadFiles() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Playlist p = tracks(3);
		p.getItem(1).artist = "Artist";
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The saved file records the artist, the current index, both modes and the title, all of
		// which are compared after loading.
		new Playlist.PlaylistFile(p).save(app, "p.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "p.json");
		assertFalse(file.hasError());
		assertTrue(file.savedTime > 0);
		Playlist loaded = file.getPlaylist(app);
		assertTrue(loaded.isSameAs(p));
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("List", loaded.title);

		// An empty file loads with hasError set instead of throwing.
		try (OutputStream out = app.openFileOutput("empty.json", Context.MODE_PRIVATE))
		{
			out.write(new byte[0]);
		}
		file = new Playlist.PlaylistFile();
		file.load(app, "empty.json");
		assertTrue(file.hasError());

		try
		{
			// A file that does not exist makes load throw FileNotFoundException.
			new Playlist.PlaylistFile().load(app, "missing.json");
			throw new AssertionError("no FileNotFoundException");
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	@Test
	public void managerLoadsFreshFileAndReportsStaleMissingAndCancelled() throws Exception
	{
		// The handler is called directly on the test thread, while local broadcasts are delivered
		// through the main looper, which last runs before reading them.
		Audio604458_PlaylistManager manager = Robolectric.buildIntentService(Audio604458_PlaylistManager.class).create().get();
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver listens for the four reply broadcasts, with the default category.
		for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"})
		{
			filter.addAction(MANAGER + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);

		Playlist p = tracks(3);
		Audio604458_PlaylistManager.setLastPlaylist(p);
		// SAVE writes the manager's last playlist to the named file.
		manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
		assertEquals("PLAYLIST_SAVED", last(received, null));

		Audio604458_PlaylistManager.setLastPlaylist(null);
		// With the static playlist cleared, LOAD must restore an equal one from the file.
		manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
		assertEquals("PLAYLIST_LOADED", last(received, null));
		assertTrue(Audio604458_PlaylistManager.getLastPlaylist().isSameAs(p));

		// A file older than the maximum age is stale
		Thread.sleep(20);
		// The 20 ms sleep makes the file older than the 10 ms maximum age given here.
		manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "list.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last(received, EXTRA + "STATUS"));

		manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(received, EXTRA + "STATUS"));

		// CANCEL is taken on the main thread; the queued LOAD then reports a cancelled load
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(Audio604458_PlaylistManager.createLoadIntent(manager, "list.json"));
		assertEquals("ERROR CANCELLED_LOADING", last(received, EXTRA + "STATUS"));
		// After the cancelled load, the manager must no longer count as loading.
		assertFalse(Audio604458_PlaylistManager.isLoading(manager));
	}

	// The last broadcast's action name, with the given extra if any
	private static String last(List<Intent> received, String extra)
	{
		// Runs the main looper so that posted local broadcasts reach the receiver, then clears the
		// list so the next check sees only newer broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(received.isEmpty());
		Intent intent = received.get(received.size() - 1);
		received.clear();
		// Keeps everything after the last dot, so MANAGER + "broadcast.PLAYLIST_SAVED" becomes
		// "PLAYLIST_SAVED".
		String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
		return (extra == null) ? action : action + " " + intent.getStringExtra(extra);
	}

	@Test
	public void adapterMarksCurrentTrackAndReportsClicksAndMenus()
	{
		Context context = RuntimeEnvironment.getApplication();
		final int[] clicked = {-1};
		final int[] menuFor = {-1};
		// One bundled asset and one remote URL, with the cursor on the remote row.
		Playlist p = new Playlist.PlaylistExpander("id", "Title").addTracks(
				new String[] {"a.wav", "http://x/b.mp3"}, new String[] {"A", "B"},
				new String[] {"first", "second"}, new String[] {"audio", "url"}).build();
		p.setCurrentIndex(1);
		// The two lambdas record the row index passed to the click callback and to the
		// context-menu callback.
		AudioListAdapter adapter = new AudioListAdapter(context,
				index -> clicked[0] = index,
				(menu, index) -> menuFor[0] = index,
				p, R.layout.audio_list_row_audio604458);
		RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(adapter);
		// Measured and laid out by hand at 480 by 800 so both rows exist without a window.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		View row = recycler.getChildAt(1);
		assertNotNull(row);
		assertFalse(recycler.getChildAt(0).isActivated());
		// Only the current row is drawn activated.
		assertTrue(row.isActivated());
		assertEquals("second", ((android.widget.TextView)row.findViewById(R.id.row_description)).getText().toString());

		row.performClick();
		assertEquals(1, clicked[0]);

		// The asset row gets the playback entries only; the remote row also the download entries
		ContextMenuBuilder menu = new ContextMenuBuilder(context);
		recycler.getChildAt(0).createContextMenu(menu);
		// The asset row offers only the four playback entries; the remote row gets eight, the last
		// in group 19, and the menu callback receives its index.
		assertEquals(4, menu.size());
		menu = new ContextMenuBuilder(context);
		row.createContextMenu(menu);
		assertEquals(1, menuFor[0]);
		assertEquals(8, menu.size());
		assertNotNull(menu.findItem(1));
		assertEquals(19, menu.getItem(7).getGroupId());
	}
}
