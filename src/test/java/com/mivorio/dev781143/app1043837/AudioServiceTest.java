/*
 * Plays the app's bundled playlist through a real AudioService held by AppHarness, with
 * ShadowMediaPlayer in place of the media player so every source lasts 2000 ms unless a test sets
 * otherwise. Commands are start intents built by action and passed straight to onStartCommand,
 * each followed by h.drain. Playback time moves only when advance moves the main looper clock,
 * which is what ends tracks and fires scheduled errors. Error broadcasts are collected in errors.
 * The bundled order, as the tests show it, is Tone E4, Tone F4, Radio track (track1.wav on
 * localhost:8000) and the live stream at index 3.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the real AudioService (MediaPlayer shadowed: every track lasts 2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by every extra key the service reads, such as TRACK_INDEX and ERROR_MESSAGE.
	 */
	private static final String EXTRA = "com.mivorio.dev781143.app1043837.extra.";
	/**
	 * Used both as the playlist's cache name and as the id that the loaded playlist must report.
	 */
	private static final String PLAYLIST_ID = "Audio604458/playlist_1043837_781143_604458";
	private static final String STREAM_URL = "http://localhost:8000/stream";

	private AppHarness h;
	private final List<Intent> errors = new ArrayList<Intent>();

	@Before
	public void setUp()
	{
		// MediaInfo takes a duration and a preparation delay: 2000 ms of audio, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		h = new AppHarness();
		LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent);
			}
		}, filter("com.mivorio.dev781143.app1043837.broadcast.ERROR"));
		h.idle();
	}

	private static IntentFilter filter(String action)
	{
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private Playlist playlist(String id, Playlist.RepeatMode repeat)
	{
		Playlist.Builder builder = new Playlist.Builder(h.app);
		builder.cacheName = id;
		builder.fromResources(h.app, R.array.Audio604458_track_files, R.array.Audio604458_track_titles,
				R.array.Audio604458_track_descriptions, R.array.Audio604458_track_types);
		builder.repeatMode = repeat;
		return builder.build();
	}

	private Intent action(String name)
	{
		return new Intent("com.mivorio.dev781143.app1043837.audio.action." + name, null, h.app, AudioService.class);
	}

	private void send(String name) throws Exception
	{
		// Start id 1 for every command; the tests never rely on the id.
		h.player.onStartCommand(action(name), 0, 1);
		h.drain();
	}

	private void play(Playlist playlist, int index) throws Exception
	{
		h.player.setPlaylist(playlist);
		h.player.onStartCommand(action("PLAY").putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		h.drain();
	}

	private void advance(int millis)
	{
		// Moves the looper clock forward and runs every task that falls due, which includes track
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(Audio604458 screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	@Test
	public void screenPlaysPausesSkipsAndSeeks() throws Exception
	{
		ActivityController<Audio604458> controller = Robolectric.buildActivity(Audio604458.class).setup();
		Audio604458 screen = controller.get();
		h.drain();

		screen.findViewById(R.id.play).performClick();
		h.drain();
		assertTrue(h.player.isPlaying());
		assertEquals("Tone E4", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		h.drain();
		assertTrue(h.player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.next).performClick();
		h.drain();
		assertTrue(h.player.isPlaying());
		assertEquals("Tone F4", text(screen, R.id.track_title));

		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 1500 ms shows as 0:01
		// and the 2000 ms total as 0:02, because seconds are truncated.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		h.idle();
		assertEquals(1500, h.player.getPosition());
		assertEquals("0:01", text(screen, R.id.time_current));
		assertEquals("0:02", text(screen, R.id.time_total));

		// Paused, the time blinks only while the screen is started
		screen.findViewById(R.id.pause).performClick();
		h.drain();
		View time = screen.findViewById(R.id.time_current);
		// The activity goes to stopped, so three half-second steps must leave the time visible.
		controller.pause().stop();
		for (int i = 0; i < 3; i++)
		{
			advance(500);
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		controller.start();
		h.drain();
		int shown = time.getVisibility();
		advance(500);
		// One 500 ms step after the restart must toggle the visibility, so the blink period is
		// half a second or less.
		assertNotEquals(shown, time.getVisibility());
	}

	@Test
	public void autoPlayTrackStartsOnlyWhenNothingElsePlays() throws Exception
	{
		// Extra value 1 selects the second track, Tone F4.
		Intent intent = new Intent(h.app, Audio604458.class).putExtra("AutoPlayTrack", 1);
		Robolectric.buildActivity(Audio604458.class, intent).setup();
		h.drain();
		assertEquals("Tone F4", h.player.getCurrentItem().title);
		assertTrue(h.player.isPlaying());

		// Another playlist playing is not interrupted
		Playlist other = playlist("other", Playlist.RepeatMode.OFF);
		play(other, 2);
		Robolectric.buildActivity(Audio604458.class, intent).setup();
		h.drain();
		// Reference comparison: the service must still hold the very same playlist object.
		assertTrue(h.player.getPlaylist() == other);
		assertEquals("Radio track", h.player.getCurrentItem().title);
	}

	@Test
	public void endOfListFollowsRepeatAndShuffle() throws Exception
	{
		Playlist off = playlist(PLAYLIST_ID, Playlist.RepeatMode.OFF);
		play(off, 1);
		// 2100 ms passes the 2000 ms duration, so each step ends exactly one track. OFF from index
		// 1 goes F4, then Radio, then the stream at 3, and then stops at 3.
		advance(2100);
		assertEquals("Radio track", h.player.getCurrentItem().title);
		advance(2100);
		assertTrue(h.player.isPlaying());
		advance(2100);
		assertTrue(h.player.isStopped());
		assertEquals(3, off.getCurrentIndex());

		Playlist all = playlist(PLAYLIST_ID, Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS starting at the last index wraps to 0; ONE_TRACK below replays index 1.
		play(all, 3);
		advance(2100);
		assertTrue(h.player.isPlaying());
		assertEquals(0, all.getCurrentIndex());
		assertEquals("Tone E4", h.player.getCurrentItem().title);

		Playlist one = playlist(PLAYLIST_ID, Playlist.RepeatMode.ONE_TRACK);
		play(one, 1);
		advance(2100);
		assertTrue(h.player.isPlaying());
		assertEquals(1, one.getCurrentIndex());
		assertEquals("Tone F4", h.player.getCurrentItem().title);

		// Shuffled: the wrap goes to the first track of the shuffled order
		send("STOP");
		Playlist shuffled = playlist(PLAYLIST_ID, Playlist.RepeatMode.ALL_TRACKS);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.shuffle();
		play(shuffled, 3);
		advance(2100);
		assertTrue(h.player.isPlaying());
		assertEquals(shuffled.getItem(0), h.player.getCurrentItem());
	}

	@Test
	public void unplayableTrackSendsError() throws Exception
	{
		// Setting this data source throws, so playing index 2 fails at once with one error
		// broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/track1.wav"), new IOException("unreachable"));
		final ShadowMediaPlayer.MediaInfo droppingStream = new ShadowMediaPlayer.MediaInfo(2000, 0);
		// The stream errors 500 ms in, so advancing 600 ms passes that point while it plays.
		droppingStream.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(STREAM_URL)) ?
				droppingStream : new ShadowMediaPlayer.MediaInfo(2000, 0));
		String message = h.app.getString(R.string.unable_to_play_track);

		play(playlist(PLAYLIST_ID, Playlist.RepeatMode.OFF), 2);
		assertEquals(1, errors.size());
		assertEquals(message, errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(h.player.isStopped());
		assertEquals(1, h.player.errorCount);

		// A MediaPlayer error while playing (the stream drops)
		play(h.player.getPlaylist(), 3);
		assertTrue(h.player.isPlaying());
		advance(600);
		assertEquals(2, errors.size());
		assertTrue(h.player.isStopped());
		assertEquals(2, h.player.errorCount);
	}

	@Test
	public void trackResumesWhereItWasLeft() throws Exception
	{
		Playlist playlist = playlist(PLAYLIST_ID, Playlist.RepeatMode.OFF);
		String url = playlist.getUrl(0);
		play(playlist, 0);
		advance(700);
		// The pause stores the 700 ms position as the item's progress in the cache.
		send("PAUSE");
		assertEquals(700, h.cache.getItem(url).progress);

		send("STOP");
		play(playlist, 0);
		assertTrue(h.player.isPlaying());
		assertEquals(700, h.player.getPosition());

		// A finished track starts over next time
		advance(1400);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(0, h.cache.getItem(url).progress);
	}

	@Test
	public void downloadAndPlayLoadsItsPlaylistFirst() throws Exception
	{
		// The screen's playlist is saved; the service holds another one
		new Playlist.PlaylistFile(playlist(PLAYLIST_ID, Playlist.RepeatMode.OFF)).save(h.app, "Audio604458_playlist.json");
		h.player.setPlaylist(playlist("other", Playlist.RepeatMode.OFF));

		// The intent the cache service sends after the download (context group 11)
		Intent load = Audio604458_PlaylistManager.createLoadIntent(h.app, "Audio604458_playlist.json");
		Intent play = action("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", PLAYLIST_ID)
				.putExtra(EXTRA + "TITLE", "Tone F4")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(h.app, 1, load, 0));
		// Robolectric delivers a sent service PendingIntent as a start of AudioService.
		PendingIntent.getService(h.app, 2, play, 0).send();
		h.drain();

		// The track with that title plays from the loaded playlist
		assertEquals(PLAYLIST_ID, h.player.getPlaylist().id);
		// Index 0 of this playlist is Tone E4, so Tone F4 playing shows that the title chooses the
		// track once the playlist is loaded.
		assertEquals("Tone F4", h.player.getCurrentItem().title);
		assertTrue(h.player.isPlaying());
	}

	@Test
	public void timeFormatting()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:05", TimeFormatter.format(65000));
		// 720999 ms is 12 min 0.999 s, which shows that part seconds are dropped, not rounded.
		assertEquals("12:00", TimeFormatter.format(720999));
	}
}
