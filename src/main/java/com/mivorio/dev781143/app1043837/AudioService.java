/*
 * Plays one playlist at a time with a single MediaPlayer and reports every change to the screens
 * as local broadcasts. Commands arrive through onStartCommand as intent actions, while bound
 * screens read state directly. Both paths lead to playAt or startTrack, which save the old track's
 * position, replace the player and prepare the new source asynchronously. onPrepared restores the
 * stored position from AudioCacheService and starts playback, and onCompletion advances the
 * playlist or stops the service. Every state change goes through setState, which mirrors the state
 * into the held playlist. Playlists loaded on other threads reach the service through the static
 * instance and a post to the main looper.
 */
package com.mivorio.dev781143.app1043837;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. The screens bind it to read its state and
 * send it the actions below with startService; it reports back with local broadcasts.
 */
public class AudioService extends Service
								implements
									MediaPlayer.OnPreparedListener,
									MediaPlayer.OnCompletionListener,
									MediaPlayer.OnErrorListener,
									AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Preparing covers the gap between startTrack and onPrepared; isPrepared counts only Playing
	 * and Paused as having a usable player.
	 */
	public enum State
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * Actions, broadcasts and extras are these prefixes plus a short name, e.g. the play action is
	 * ACTION_PREFIX + "PLAY" and a state broadcast is BROADCAST_PREFIX + "STATE_CHANGED"; senders
	 * and receivers must build the same strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1043837.audio.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1043837.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1043837.extra.";

	// The running service, for the playlist managers' static calls
	private static AudioService instance;

	// Errors since a screen last reset the count
	public int errorCount;

	/**
	 * Null between tracks and after stop or fail; every track gets a new player instead of reusing
	 * the old one.
	 */
	private MediaPlayer player;
	/**
	 * Changed only through setState, so the playlist's playerState and the screens stay in step
	 * with it.
	 */
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Set only on the HTTP branch of startTrack and cleared by every releasePlayer.
	 */
	private boolean streaming;
	// Resume when audio focus comes back after a transient loss paused playback
	private boolean autoResume;

	// A download-and-play request waiting for its playlist to load
	private String pendingPlaylistId;
	/**
	 * -1 means no index was given; findTrack then relies on the title, and playAt falls back to
	 * the playlist's cursor.
	 */
	private int pendingIndex = -1;
	private String pendingTitle;

	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	// Keeps each track's play position
	private AudioCacheService cacheService;

	/**
	 * Bound in onCreate and unbound in onDestroy; until onServiceConnected runs, cacheService is
	 * null and positions are neither stored nor restored.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Only a ServiceBinder carries the service reference, so any other binder leaves
			// cacheService null.
			if (service instanceof ServiceBinder)
			{
				AudioService.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			AudioService.this.cacheService = null;
		}
	};

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public State getState()
	{
		return this.state;
	}

	public boolean isPlaying()
	{
		return this.state == State.Playing;
	}

	public boolean isPaused()
	{
		return this.state == State.Paused;
	}

	public boolean isStopped()
	{
		return this.state == State.Stopped;
	}

	/**
	 * True once the track is ready: while playing or paused.
	 */
	public boolean isPrepared()
	{
		return (this.player != null) && ((this.state == State.Playing) || (this.state == State.Paused));
	}

	/**
	 * True when the current track comes over HTTP rather than from the assets or the cache.
	 */
	public boolean isStreaming()
	{
		return this.streaming;
	}

	public Playlist getPlaylist()
	{
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * The track being played, paused or last played; null before the first one.
	 */
	public AudioItem getCurrentItem()
	{
		return this.currentItem;
	}

	public String getNowPlayingText()
	{
		if ((this.currentItem != null) && (this.currentItem.title != null))
		{
			return this.currentItem.title;
		}
		return "";
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	/**
	 * Position in ms, or -1 when no track is ready.
	 */
	public int getPosition()
	{
		// While Preparing this returns -1 even though a player exists.
		return isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, or -1 when no track is ready.
	 */
	public int getDuration()
	{
		return isPrepared() ? this.player.getDuration() : -1;
	}

	/**
	 * A seek before the track is ready is dropped, not queued. The POSITION_CHANGED broadcast
	 * carries the requested position, not one read back from the player.
	 */
	public void seekTo(int millis)
	{
		if (isPrepared())
		{
			this.player.seekTo(millis);

			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		// Without a playlist the mode is dropped; the getters below then report OFF and
		// SEQUENTIAL.
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Called by the playlist managers (on their worker thread) with a playlist read from file.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * Callers may be on any thread; posting to the main looper lets adoptPlaylist touch the
	 * service's fields on the same thread as the rest of the service. instance is read when the
	 * runnable runs, so a playlist that arrives after onDestroy is dropped.
	 */
	private static void handOver(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if ((instance != null) && (playlist != null))
				{
					instance.adoptPlaylist(playlist);
				}
			}
		});
	}

	/**
	 * A new copy of the held playlist (same id) that holds the current track replaces it, keeping
	 * that track current. A playlist that a download-and-play request waits for is adopted and its
	 * track played.
	 */
	private void adoptPlaylist(Playlist newPlaylist)
	{
		// True when a download-and-play request waits for exactly this playlist id.
		boolean pending = (this.pendingPlaylistId != null) && this.pendingPlaylistId.equals(newPlaylist.id);
		// Example: the current track sits at index 3 of the new copy, so index is 3 and the copy
		// will be adopted with its cursor on 3; with no current track yet, any non-empty copy
		// keeps the track.
		int index = (this.currentItem != null) ? newPlaylist.indexOf(this.currentItem) : -1;
		boolean keepsTrack = (this.currentItem != null) ? (index != -1) : (newPlaylist.size() > 0);
		// A copy with another id, or one that no longer holds the current track, is ignored unless
		// a request waits for it.
		if (pending || (keepsTrack && newPlaylist.matches(this.playlist)))
		{
			if (index != -1)
			{
				newPlaylist.setCurrentIndex(index);
			}
			// Loaded copies carry the default Stopped, so the live state is copied in before the
			// copy is held.
			newPlaylist.playerState = this.state;
			this.playlist = newPlaylist;
		}
		if (pending)
		{
			// Cleared before playAt so a second copy with the same id does not start playback
			// again.
			this.pendingPlaylistId = null;
			playAt(findTrack(newPlaylist, this.pendingIndex, this.pendingTitle));
		}
	}

	/**
	 * The index, unless a title is given and the track there has another one; then the index of
	 * the track with that title, if any.
	 */
	private static int findTrack(Playlist playlist, int index, String title)
	{
		AudioItem item = playlist.getItem(index);
		// Example: index 2 and title "B" with track 2 titled "C" searches from the start; "B" at 5
		// returns 5, no "B" returns 2. A null title returns the index unchanged, even -1.
		if ((title != null) && ((item == null) || !title.equals(item.title)))
		{
			for (int i = 0; i < playlist.size(); i++)
			{
				if (title.equals(playlist.getItem(i).title))
				{
					return i;
				}
			}
		}
		return index;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Lets the static onPlaylistLoaded and onPlaylistExpanded reach this service; onDestroy
		// clears it only if no newer service has replaced it.
		instance = this;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// BIND_AUTO_CREATE brings up AudioCacheService if needed; the connection arrives later, so
		// a track started before it runs without the cache.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service; screens read state through it
		// rather than through intents.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent falls through every branch and changes nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			handlePlay(intent);
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action))
		{
			// movePrevious returns false at the first track unless repeat is ALL_TRACKS, and then
			// nothing changes.
			if ((this.playlist != null) && this.playlist.movePrevious())
			{
				changeTrack();
			}
		}
		else if (getNextAction().equals(action))
		{
			// MANUAL ignores ONE_TRACK, so Next leaves the current track whenever one follows it.
			if ((this.playlist != null) && this.playlist.moveNext(Playlist.AdvanceType.MANUAL))
			{
				changeTrack();
			}
		}
		// START only brings the service up

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The position is saved before the player is released, because saveProgress needs a
		// prepared player.
		saveProgress();
		releasePlayer();
		this.audioManager.abandonAudioFocus(this);
		unbindService(this.cacheConnection);
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX of the held playlist (its current index when absent). With PLAYLIST_ID
	 * naming another playlist, that playlist is loaded first and played once it arrives.
	 */
	private void handlePlay(Intent intent)
	{
		// -1 when absent; playAt then plays the playlist's cursor.
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (playlistId != null)
		{
			String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
			// The request is parked until a playlist with this id arrives through onPlaylistLoaded
			// or onPlaylistExpanded; adoptPlaylist then plays it.
			if ((this.playlist == null) || !playlistId.equals(this.playlist.id))
			{
				this.pendingPlaylistId = playlistId;
				this.pendingIndex = index;
				this.pendingTitle = title;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null)
				{
					try
					{
						// Sending starts whatever load the caller packed into it; without one the
						// request still waits for a matching playlist.
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
						// A cancelled PendingIntent drops the request, so a later playlist with
						// that id is not played.
						this.pendingPlaylistId = null;
					}
				}
				return;
			}
			// The held playlist is the requested one: the title can correct a stale index.
			index = findTrack(this.playlist, index, title);
		}
		playAt(index);
	}

	/**
	 * A paused track resumes and a playing one goes on; any other track starts.
	 */
	private void playAt(int index)
	{
		// Example: index -1 with cursor 4 plays 4, and with cursor -1 plays 0. An index past the
		// end returns without changing anything.
		if (this.playlist == null)
		{
			return;
		}
		if (index < 0)
		{
			index = Math.max(this.playlist.getCurrentIndex(), 0);
		}
		AudioItem item = this.playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// The cursor moves even when the same track just continues below.
		this.playlist.setCurrentIndex(index);

		// Same track and not stopped: Paused resumes, while Playing and Preparing go on untouched,
		// so repeated Play requests do not restart it.
		if ((this.state != State.Stopped) && AudioItem.areSame(item, this.currentItem))
		{
			if (this.state == State.Paused)
			{
				startPlaying();
			}
			return;
		}
		startTrack(item);
	}

	/**
	 * After prev/next: a stopped player only redraws the screens; otherwise the new track plays.
	 */
	private void changeTrack()
	{
		// The cursor moved but nothing plays; rebroadcasting Stopped lets the screens show the new
		// current track.
		if (this.state == State.Stopped)
		{
			setState(State.Stopped);
		}
		else
		{
			startTrack(this.playlist.getCurrentItem());
		}
	}

	private void startTrack(AudioItem item)
	{
		// Save before release: saveProgress needs the old prepared player to read its position.
		saveProgress();
		releasePlayer();

		// Set before the broadcasts so receivers of TRACK_CHANGED read the new track.
		this.currentItem = item;
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);

		this.broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		setState(State.Preparing);

		try
		{
			// Source order: bundled asset under the playlist's folder, then the cached download,
			// then the URL over the network.
			if (item.isAsset())
			{
				AssetFileDescriptor afd = getAssets().openFd(this.playlist.folder + "/" + item.url);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed once setDataSource has returned.
				afd.close();
			}
			else if ((this.cacheService != null) && this.cacheService.isCached(item.url))
			{
				this.player.setDataSource(this.cacheService.getCachePath(item.url));
			}
			else
			{
				this.streaming = true;
				this.player.setDataSource(item.url);
			}
			// Preparation is asynchronous; onPrepared or onError finishes this track's setup.
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Any setup failure, including a missing asset, ends in the same path as a player
			// error.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Ignores callbacks from a player that has since been replaced.
		if (mp != this.player)
		{
			return;
		}
		// Resume where this track was left
		if ((this.cacheService != null) && !this.currentItem.streamType.isLiveStream())
		{
			// A stored position of 0, as left by a finished track, starts from the beginning; live
			// streams never seek.
			CacheItem cacheItem = this.cacheService.getItem(this.currentItem.url);
			if ((cacheItem != null) && (cacheItem.progress > 0))
			{
				mp.seekTo(cacheItem.progress);
			}
		}
		startPlaying();

		// The title goes out only once the track is ready, not with TRACK_CHANGED.
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A finished track starts from the beginning next time
		if ((this.cacheService != null) && (this.currentItem != null))
		{
			this.cacheService.setItemProgress(this.currentItem.url, 0);
		}
		// Released before advancing, so the saveProgress calls in stop and startTrack do nothing
		// and the 0 just stored stays.
		releasePlayer();

		// AUTOMATIC keeps a ONE_TRACK playlist on the same track, which then plays again from 0.
		if ((this.playlist != null) && this.playlist.moveNext(Playlist.AdvanceType.AUTOMATIC))
		{
			startTrack(this.playlist.getCurrentItem());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Any change other than a gain pauses a playing track, the can-duck loss included.
		// Example: a transient loss while playing pauses and sets autoResume; the next gain
		// resumes and clears it. A permanent loss pauses with autoResume false.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (this.autoResume && (this.state == State.Paused))
			{
				this.autoResume = false;
				startPlaying();
			}
		}
		else if (this.state == State.Playing)
		{
			pause();
			// Only a transient loss (a call, a notification) comes back by itself
			this.autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
		}
	}

	private void startPlaying()
	{
		// Focus is requested on every start, so onAudioFocusChange calls reach this service while
		// it plays.
		this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		this.player.start();
		setState(State.Playing);
	}

	private void pause()
	{
		if (this.state == State.Playing)
		{
			// Saved on pause so the position survives a later stop of the service.
			this.player.pause();
			saveProgress();
			setState(State.Paused);
		}
		else if (this.state == State.Preparing)
		{
			// A track still preparing cannot be paused, so it is dropped and the service stops.
			stop();
		}
	}

	private void stop()
	{
		saveProgress();
		releasePlayer();
		setState(State.Stopped);
		// stopSelf ends the started state; the service is destroyed once no screen is bound.
		stopSelf();
	}

	/**
	 * The track can't be played: the screens show the error message.
	 */
	private void fail()
	{
		// Releasing first makes stop()'s saveProgress do nothing, so a failed track keeps its
		// previous stored position.
		releasePlayer();
		this.errorCount++;
		stop();

		// The ERROR broadcast follows the Stopped state change.
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
		this.broadcastManager.sendBroadcast(intent);
	}

	// Stores the play position of the current track (not of live streams)
	private void saveProgress()
	{
		// Needs a prepared player, so nothing is saved while preparing or after release.
		if (isPrepared() && (this.cacheService != null) && !this.currentItem.streamType.isLiveStream())
		{
			this.cacheService.setItemProgress(this.currentItem.url, this.player.getCurrentPosition());
		}
	}

	private void releasePlayer()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
		// Cleared together with the player so the flag describes only the live player.
		this.streaming = false;
	}

	private void setState(State newState)
	{
		this.state = newState;
		if (this.playlist != null)
		{
			this.playlist.playerState = newState;
		}

		Intent intent = newBroadcast("STATE_CHANGED");
		// Carries the enum name, e.g. "Paused", which State.valueOf turns back into the constant.
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		this.broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		// With a category set, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
