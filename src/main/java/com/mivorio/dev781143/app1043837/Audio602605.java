/*
 * Drives the audio list screen: it shows the playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService, and keeps the controls and title in step with the service. An
 * expandable playlist comes from Audio602605_PlaylistManager, which answers through local
 * broadcasts to PlaylistManagerReceiver; otherwise the playlist is built from resource arrays at
 * once. Commands reach the player as started service intents, and AudioServiceReceiver mirrors
 * player state only while the service plays this screen's list. Bindings and receivers are set up
 * in onStart and released in onStop; shuffle and repeat modes persist in named preferences, list
 * position and current track in activity preferences.
 */
package com.mivorio.dev781143.app1043837;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Implementation of the Audio activity
public class Audio602605 extends MivorioActivity
										implements
											View.OnClickListener,
											AudioListAdapter.OnTrackClickListener,
											AudioListAdapter.OnTrackContextMenuListener
{
	/**
	 * Name of the saved playlist file; the same name goes to the manager's LOAD, SAVE and EXPAND
	 * requests and to the reload intent bundled with a download-and-play request, so all of them
	 * address one file.
	 */
	private static final String					PLAYLIST_FILENAME = "Audio602605_playlist.json";
	/**
	 * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * activity preferences that savePlaybackState writes and onCreate reads.
	 */
	private static final String 				SETTINGS_NAME = "com.mivorio.dev781143.app1043837.AudioActivity";
	/**
	 * Passed to selectFile as soon as the cache service connects, before the load request is made.
	 */
	private static final String 				CACHE_FILENAME = "audio_cache.dat";

	private static boolean						enabled = true;
	private static MivorioActivity.ParentChecker	parentChecker = new MivorioActivity.ParentChecker();

	// Activity-specific data
	private Playlist							playlist;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means no request, and handleAutoPlay sets it
	 * back to -1 once it has acted so the request runs at most once.
	 */
	private int									autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, handleAutoPlay starts at track 0; onCreate sets it
	 * false.
	 */
	private boolean								autoPlayPending;
	/**
	 * True when the track list must be expanded by the playlist manager; it survives recreation
	 * through the PlaylistIsExpandable key and decides whether onStop saves the playlist.
	 */
	private boolean								playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved as
	 * NeedRefreshAction.
	 */
	private boolean								needRefresh;
	/**
	 * Starts at -1 so onCreate fills it once from AppBranding.getDefault; the share code passes it
	 * to AppBranding.getName to get the app's name.
	 */
	int											accentColor = -1;
	private int									toolbarColor;

	/**
	 * At most one sync exists: startCacheSync makes a new task only when this is null or finished,
	 * and onStop cancels and drops it.
	 */
	private CacheSyncTask						cacheSyncTask;

	/**
	 * Last text given to setTrackTitle, kept even when the view is not found yet; compared with
	 * the no_track string to decide whether a title may be replaced, and saved as StatusText.
	 */
	private String								statusText;

	// Textview resource for the track title
	private TextView							trackTitleView;

	// Textview resource for the current time
	private TextView							currentTimeView;

	// Textview resource for the total track time
	private TextView							totalTimeView;

	// Buttons for play and pause
	private ImageButton							playButton;
	private ImageButton							pauseButton;

	// Progress bar
	private SeekBar 							seekBar;

	// References to the player service
	private AudioService						playerService;
	/**
	 * Set from the binder in cacheConnection; while it is null, download and delete actions fall
	 * back to started service intents and no cache sync runs.
	 */
	private AudioCacheService					audioCacheService;

	// List-related references
	protected RecyclerView						recyclerView;
	protected LinearLayoutManager 				layoutManager;

	// Offline caching resources
	private boolean								cacheBound;
	/**
	 * Set when bindService is called for the cache so onStop unbinds it exactly once; onStop
	 * resets it.
	 */
	private boolean								cacheBindRequested = false;
	private AudioCacheController						audioCacheController;

	// Player service receiver
	private AudioServiceReceiver 				audioServiceReceiver;

	// Ringtone set service receiver
	private SetRingtoneReceiver					ringtoneReceiver;

	// Playlist manager service receiver
	private PlaylistManagerReceiver				playlistManagerReceiver;

	private LocalBroadcastManager				localBroadcastManager;

	// Track info dialog
	boolean										showingTrackInfo;
	/**
	 * The content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog is first built.
	 */
	private View								trackInfoView;
	/**
	 * Text shown by the track info dialog; setTrackInfo fills these and they are saved and
	 * restored with the instance state so a recreated dialog shows the same details.
	 */
	String										infoTitle;
	String										infoAlbum;
	String										infoArtist;
	String										infoYear;
	String										infoShoutcast;
	String										infoDescription;
	/**
	 * Scroll offset of the info text: read from the scroll view in onSaveInstanceState, applied
	 * after layout in onPrepareDialog, and reset to 0 whenever new info arrives.
	 */
	int											trackInfoScrollY;
	/**
	 * Track whose info is being fetched; non-null means dialog 3 is waiting, and it is saved as
	 * GettingTrackInfo so a recreated activity still knows the request.
	 */
	AudioItem									pendingTrackItem;
	/**
	 * The running fetch; cancelled when dialog 3 is cancelled or the activity is destroyed, and
	 * nulled when results arrive.
	 */
	TrackInfoTask								trackInfoTask;
	/**
	 * Url compared by isNewHtml: a live stream whose url equals it skips the status fetch and
	 * shows basic info. Declared volatile so a value written on another thread is seen on the UI
	 * thread.
	 */
	volatile String 							lastBadHtml;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, as applySoundSetting maps them) and track
	 * index waiting on a permission answer; -1 for both when nothing waits.
	 */
	private int									pendingRequestCode = -1;
	private int									pendingTrackIndex = -1;

	// Mode we are in
	private PlayerType							streamMode = PlayerType.STREAM;

	// Retained instance stuff
	private boolean								retainedInstance;

	// Options menu
	private MenuItem							refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it. Saved as StartProgressWhenActionReady.
	 */
	private boolean								progressWhenReady;

	/**
	 * A single Toast reused by showToast, so quick mode changes replace its text rather than
	 * stacking several toasts.
	 */
	private Toast								toast = null;

	// Text/icon tint colors
	private int									normalTintColor = 0xdfffffff;
	/**
	 * Both tints start at the same constant and are replaced by applyThemeColors; the normal tint
	 * marks active controls and the inactive tint marks modes that are off.
	 */
	private int									inactiveTintColor = 0xdfffffff;

	// Whether the media player service is bound
	private boolean								serviceBound = false;

	/**
	 * True once bindService has been called but before a connection is reported, so onStart does
	 * not bind twice and onStop still unbinds a binding that has not connected yet.
	 */
	private boolean								bindRequested = false;

	// Options menu items
	private boolean								ringtoneMenuEnabled = true;
	/**
	 * Switches for the context menu entries; each is checked both when the menu is built and again
	 * when an item is chosen.
	 */
	private boolean								notificationMenuEnabled = true;
	private boolean								alarmMenuEnabled = true;
	private boolean								shareMenuEnabled = true;
	/**
	 * Decides whether the share item is forced onto the action bar or removed from the menu.
	 */
	private boolean								shareActionEnabled = true;

	/**
	 * Visibility the next blink step gives the current time; it is flipped after every step.
	 */
	private boolean								blinkVisible = false;

	/**
	 * Posts track info results and error runnables onto the UI thread, where dialogs may be
	 * changed.
	 */
	private final Handler						handler = new Handler();

	// Current display rotation
	private int									displayRotation = -1;

	/**
	 * Runs when AudioService binds: it caches the service, redraws the controls, restarts the
	 * blink for a paused track, then reconciles playlists so the activity and the service work on
	 * one list, and finally tries autoplay and refreshes the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Audio602605.this.playerService = (AudioService)serviceBinder.serviceRef.get();
			Audio602605.this.serviceBound = true;

			// Set up the UI properly
			updatePlayerUi();
			
			// onStop stops blinking, so a paused track of this playlist starts blinking again here
			// after a restart.
			if ((Audio602605.this.playerService != null) && Audio602605.this.isPlayingCurrentPlaylist())
			{
				if (Audio602605.this.playerService.getState() == AudioService.State.Paused)
				{
					if (Audio602605.this.blinker != null)
					{
						Audio602605.this.blinker.start();
					}
				}
			}
			
			if ((Audio602605.this.playlist != null) && (Audio602605.this.playerService != null))
			{
				Playlist playlist = Audio602605.this.playerService.getPlaylist();
				if ((playlist != null) && (playlist.size() != 0))
				{
					// When the service already holds a non-empty playlist for the same list, the
					// activity adopts the service's instance so later index and shuffle changes
					// act on one object; a different list in the service is left alone and keeps
					// playing.
					if (Audio602605.this.playlist.matches(playlist))
					{
						Audio602605.this.playlist = playlist;
						Audio602605.this.playerService.errorCount = 0;
						Audio602605.this.playerService.setAutoResume(false);
	
						AudioListAdapter adapter = (AudioListAdapter)Audio602605.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				else
				{
			    	// Set the playlist reference in the service
			    	Audio602605.this.playerService.setPlaylist(Audio602605.this.playlist);
					// With no usable playlist in the service, ours becomes its playlist, with the
					// error count and auto resume reset as for a fresh start.
					Audio602605.this.playerService.errorCount = 0;
					Audio602605.this.playerService.setAutoResume(false);
				}

				// Autoplay without interrupting other playback
				handleAutoPlay();
			}

			// The indicators read the saved modes, so they are refreshed whether or not a playlist
			// was reconciled.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; playerService keeps its last reference until onDestroy.
			Audio602605.this.serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService binds: selects the cache file, asks for it to load, then tries a
	 * cache sync. The sync also needs the playlist and is tried from refreshPlaylistAdapter too,
	 * so whichever of the two arrives last starts it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Audio602605.this.audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			Audio602605.this.cacheBound = true;
			
        	Audio602605.this.audioCacheService.selectFile(CACHE_FILENAME);
        	Audio602605.this.audioCacheService.requestLoad("Audio602605_cache.dat");
        	startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio602605.this.cacheBound = false;
			Audio602605.this.audioCacheController = null;
		}
	};

	// Blinks the current time while paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the current time between visible and hidden; because the field
			// records the state to apply next, stopBlinking has to force the view visible
			// afterwards.
			if (Audio602605.this.currentTimeView != null)
			{
				if (Audio602605.this.blinkVisible)
				{
					Audio602605.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio602605.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio602605.this.blinkVisible = !Audio602605.this.blinkVisible;
			}
		}
	});

	// Handle seek bar updates
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Shows the service position on the seek bar and clock, then reposts itself after 1000
			// ms while the service is playing; once playback stops the chain ends. updatePlayerUi
			// posts the first run.
			if (Audio602605.this.playerService != null)
			{
				if (Audio602605.this.seekBar != null)
				{
					int curTime = Audio602605.this.playerService.getPosition();
					// -1 means the service has no position to report, and the clock then reads
					// 0:00.
					if (curTime != -1)
					{
						Audio602605.this.seekBar.setProgress(curTime);
						
						String curTimeText = TimeFormatter.format(curTime);
						setCurrentTimeText(curTimeText);
					}
					else
					{
						Audio602605.this.seekBar.setProgress(curTime);

						setCurrentTimeText("0:00");
					}
					if (Audio602605.this.playerService.isPlaying())
					{
						Audio602605.this.seekBar.postDelayed(Audio602605.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Redraws the controls from the service. The seek bar is looked up on every call because
	 * onStop drops it. With this playlist active it enables seeking and copies duration, position
	 * and title; otherwise it resets bar, clocks, buttons and title to the no-track state and
	 * redraws the rows.
	 */
	private void updatePlayerUi()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((this.playerService != null) && isPlayingCurrentPlaylist())
			{
				// This is our playlist and we are in charge
				seekBar.setEnabled(true);

				if (this.playerService.isPrepared())
				{
					int max = this.playerService.getDuration();
					this.seekBar.setMax(max);

					// The title is replaced only when no title view is cached yet, no status
					// exists, or the status is the no_track text, so an error message or an
					// existing title survives a redraw; playTrackAt nulls the view to force a
					// replacement.
					if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(this.playerService.getNowPlayingText());
					}

					int curTime = this.playerService.getPosition();
					String curTimeText = "0:00";
					if (curTime != -1)
					{
						this.seekBar.setProgress(curTime);
						curTimeText = TimeFormatter.format(curTime);
					}
					else
					{
						this.seekBar.setProgress(0);
					}
					setCurrentTimeText(curTimeText);
					
					int iTotalTime = this.playerService.getDuration();
					String totalTime = iTotalTime != -1 ? TimeFormatter.format(iTotalTime) : "0:00";
					this.setTotalTimeText(totalTime);

					// Only a playing service starts the periodic updater; a paused one keeps a
					// fixed position on screen.
					if (this.playerService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// A new listener is set on every redraw and replaces the previous one.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	                {
	                	// Only drags by the user seek; progress set from code also calls this
	                	// method, with fromUser false, and must not send the player back to that
	                	// position.
	                	if (fromUser)
	                	{
	                		if (Audio602605.this.playerService != null)
	                		{
		                		// The clock follows the drag even while another playlist plays,
		                		// but only a service playing this list is told to seek.
		                		if (Audio602605.this.isPlayingCurrentPlaylist())
		                		{
		                			Audio602605.this.playerService.seekTo(progress);
		                		}
		                		
		                		String curTimeText = TimeFormatter.format(progress);
		                		setCurrentTimeText(curTimeText);
	                		}
	                	}
	                }

	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar)
	                {
	                }

	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar)
	                {
	                }
	            });

				updatePlayPauseButtons(this.playerService.isPlaying());
			}
			else
			{
				// Without a bound service playing this list, the bar is disabled and zeroed and
				// the rows are redrawn against the new state.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause: pause only when the caller says playing and the
	 * service's playlist is this one. For example, forPlaying true while the service plays another
	 * list still shows play.
	 */
	private void updatePlayPauseButtons(boolean forPlaying)
	{
		boolean showPause = forPlaying && isPlayingCurrentPlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks the view up once and caches it; unlike the title view and seek bar, onStop does not
	 * drop this reference.
	 */
	private void setCurrentTimeText(String time)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * The text is recorded before the view lookup, so statusText holds the latest title even when
	 * the layout has no title view yet.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the time view has been found; otherwise stops the blinker and leaves the
	 * time visible, since a blink step may have hidden it.
	 */
	private void stopBlinking()
	{
		if ((this.blinker != null) && (this.currentTimeView != null))
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators read their modes from preferences, so they show what was saved rather than
	 * the playlist's own fields.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Dispatches the transport buttons. Play, pause and stop act only with a bound service;
	 * previous and next move the service's track when it plays this list, and otherwise just move
	 * this list's cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int vid = v.getId();

			if (vid == R.id.play)
			{
				if (this.playerService != null)
				{
					// The service receives this playlist before the play intent, so the index sent
					// below refers to it; without a playlist the index falls back to 0.
					this.playerService.setPlaylist(this.playlist);
					this.playerService.errorCount = 0;
					// attempt to play the track
					Intent intent = new Intent(this.playerService.getPlayAction(),
											null,
											this,
											this.playerService.getClass());
					int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vid == R.id.pause)
			{
				if (this.playerService != null)
				{
					Intent intent = new Intent(this.playerService.getPauseAction(),
											null,
											this,
											this.playerService.getClass());
					this.startService(intent);
				}
			}
			else if (vid == R.id.stop)
			{
				if (this.playerService != null)
				{
					Intent intent = new Intent(this.playerService.getStopAction(),
											null,
											this,
											this.playerService.getClass());
					this.startService(intent);
				}
			}
			else if (vid == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(this.playerService.getPreviousAction(),
											null,
											this,
											this.playerService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						// With the service not on this list, only the local cursor moves and the
						// rows redraw; nothing starts playing.
						this.playlist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio602605.this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
				}
	    	}
			else if (vid == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(this.playerService.getNextAction(),
											null,
											this,
											this.playerService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.moveNext(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio602605.this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
				}
	    	}
			else if (vid == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vid == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
				// by a toast.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			// No track selected
			return;
		}

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Every item's id is the track index and its group id
	 * names the action, which onContextItemSelected reads back: group 6 is track info, 1 to 3 the
	 * sound settings and 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if ((this.playlist != null) && this.playlist.isValidIndex(index))
		{
			AudioItem ai = this.playlist.getItem(index);
			// Without an item at the index, track info is not offered and a generic header is
			// shown.
			if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A device without a phone radio gets no ringtone entry.
			if (this.ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists, and matches reports the service's
	 * playlist as the same list; most UI updates and all player broadcast handling depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (this.playerService != null) &&
					(this.playlist != null) &&
					this.playlist.matches(this.playerService.getPlaylist());
	}

	/**
	 * Moves the cursor to index, then asks the service to play that index with this playlist. The
	 * item is taken from the adapter, so with no adapter or no item there nothing is sent; without
	 * a service only the cursor moves.
	 */
	private void playTrackAt(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}

		AudioItem selectedAudio = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			selectedAudio = adapter.getItem(index);
		}

		if (selectedAudio != null)
		{
			// Attempt to play the track
			if (this.playerService != null)
			{
				// Update the service playlist
				this.playerService.setPlaylist(this.playlist);
				this.playerService.errorCount = 0;
				this.playerService.setAutoResume(false);

				// Start the player service
				Intent intent = new Intent(this.playerService.getPlayAction(),
												null,
												this,
												this.playerService.getClass());
				intent.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX", index);
				
				startService(intent);

				// Update the UI so it doesn't show the old track details
				this.trackTitleView = null;
				// An unbound activity binds with the same play intent and redraws later in
				// onServiceConnected; a bound one redraws now.
				if (this.serviceBound == false)
				{
					this.bindRequested = true;
					
					this.bindService(intent,
										this.playerConnection,
										Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio602605_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			// The stub is replaced by the control bar layout; NO_ID leaves the inflated bar with
			// the id given in its own layout.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
	        View inflated = musicControls.inflate();
	        if (inflated == null)
	        {
	        	musicControls.setVisibility(View.GONE);
	        }
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the list that changes to the adapter's contents do not change the
		// list's own size.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent color as not yet set.
		if (this.accentColor == -1)
		{
			this.accentColor = AppBranding.getDefault(this);
		}

		// Dialog/activity state trackers
		boolean showingDialog;

		// Restore instance state
		if (savedInstanceState != null)
		{
			showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingDialog;
			
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// Pick up any pending track info request
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request counts as a showing dialog, which sets the playlist max age
			// to 0 below.
			if (this.pendingTrackItem != null)
			{
				showingDialog = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			// Options menu items
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			// Playlist refresh state
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingDialog = false;
		}

		// See if there is a track specified for autoplay
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning no autoplay was asked for.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// Initialize the play list
		if (Audio602605_PlaylistManager.isLoading(this) == false)
		{
			// A new load is asked for only when the manager is idle; an expandable list is loaded
			// from the saved file and answered by a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			// broadcast, while a plain list is built right here.
			this.playlistExpandable = Playlist.isExpandable(this,
													R.array.Audio602605_track_types,
													R.array.Audio602605_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				
				// The value sent as MAX_AGE_MILLISECS: 0 while the info dialog is up or pending,
				// otherwise DateUtils.DAY_IN_MILLIS for a normal start.
				long maxAgeMillis = 0;
				if (!this.showingTrackInfo && !showingDialog)
				{
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}

				// Prime the playlist with any cached data
				Intent serviceIntent = new Intent("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.LOAD",
													null,
													this,
													Audio602605_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME",
										Audio602605.PLAYLIST_FILENAME);
				serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

				startService(serviceIntent);
			}
			else
			{
				// Create non-expandable playlist right away
				Playlist.Builder builder = new Playlist.Builder(this);
				// The cache name must match the one in expandPlaylist.
				builder.cacheName = "Audio602605/playlist_1043837_781143_602605";
				builder = builder.fromResources(this,
										R.array.Audio602605_track_files,
										R.array.Audio602605_track_titles,
										R.array.Audio602605_track_descriptions,
										R.array.Audio602605_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = this.getClass().getName();
	
				this.playlist = builder.build();
				// Back to the track savePlaybackState stored
				int currentTrack = getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
				// A saved index outside this list, or the -1 default, fails isValidIndex and
				// leaves the builder's default position.
				if (this.playlist.isValidIndex(currentTrack))
				{
					this.playlist.setCurrentIndex(currentTrack);
				}
	
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The callback won't come if we were already loading...
				this.playlistExpandable = Playlist.isExpandable(this,
														R.array.Audio602605_track_types,
														R.array.Audio602605_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// A running expansion shows the refresh animation; if the menu is not built yet, it
			// starts once it is.
			if (Audio602605_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdController.refresh();

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.displayRotation = defaultDisplay.getRotation();
		}

		// -1 asks for tints from the toolbar theme; onToolbarSwatchReady later repaints the
		// controls with a real color.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio602605_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Called when a fetch ends: clears the task and pending item at once, then on the UI thread
	 * closes the progress dialog, stores the text and shows dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem track, final ResolvedTrack trackInfo)
	{
		Audio602605.this.trackInfoTask = null;
		Audio602605.this.pendingTrackItem = null;

		if (Audio602605.this.handler != null)
		{
			Audio602605.this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio602605.this.removeDialog(3);
					
					Audio602605.this.setTrackInfo(track, trackInfo);
					// New info always starts scrolled to the top.
					Audio602605.this.trackInfoScrollY = 0;
					
					Audio602605.this.showingTrackInfo = true;
					// removeDialog drops the cached info dialog, so showDialog rebuilds it through
					// onCreateDialog and onPrepareDialog with the new text.
					Audio602605.this.refreshTrackInfoView();
					Audio602605.this.showDialog(2);

					Audio602605.this.isNewHtml(track.url);
				}
			});
		}
	}

	/**
	 * Forgets the running fetch and its item, so onDestroy has nothing to cancel and
	 * onSaveInstanceState stores no pending request.
	 */
	void clearLoadingState()
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	void resetTrackInfoState()
	{
		this.trackInfoScrollY = 0;
	}

	void refreshTrackInfoView()
	{
		removeDialog(2);
	}

	/**
	 * Fills the dialog fields. With stream data the title gains the current song and the stream
	 * section lists status, current listeners with slots, peak, maximum and bitrate, one per line;
	 * otherwise only the track title and description remain.
	 */
	private void setTrackInfo(AudioItem track, ResolvedTrack trackInfo)
	{
		String shoutcastText;
		// The comparison with ResolvedTrack.empty() is by reference, so only that exact instance
		// counts as no data.
		if ((trackInfo != null) && (trackInfo != ResolvedTrack.empty()))
		{
			String NEWLINE = System.getProperty("line.separator");
			// For example, track title Radio with song title Tune gives Radio, two line
			// separators, then Tune; an empty song title leaves just Radio.
			if (trackInfo.getSongTitle().length() > 0)
			{
				this.infoTitle = track.title + NEWLINE + NEWLINE + trackInfo.getSongTitle();
			}
			else
			{
				this.infoTitle = track.title;
			}
			shoutcastText = 	getString((trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + NEWLINE +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.listenerSlots) + NEWLINE +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NEWLINE +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NEWLINE +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			this.infoTitle = track.title;
			shoutcastText = "";
		}

		this.infoShoutcast = shoutcastText;
		// Artist, album and year are set empty, which makes onPrepareDialog hide their sections.
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoDescription = track.description;
	}
	
	/**
	 * True for a non-null url that differs from lastBadHtml; null never counts as new.
	 */
	private boolean isNewHtml(String item)
	{
		return (item != null) && (item.equals(this.lastBadHtml) == false);
	}

	/**
	 * Needs the cache service to build the path; a null or empty name, or an unbound service,
	 * gives false without touching the file system.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (this.audioCacheService != null) &&
					(fileName != null) &&
					(fileName.length() > 0) &&
					new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the two managed dialogs: 2 shows the track info and 3 shows progress while it is
	 * fetched. Both are built again after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// Inflate the track info view
				final LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Clearing the flag stops onPrepareDialog from filling the view and
							// onSaveInstanceState from saving a scroll offset.
							Audio602605.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio602605.this.showingTrackInfo = false;
						}
					})
					;

				return alertBuilder.create();
			}

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch and forgets the item, so its info is never
						// shown and it is not saved as a pending request.
						if (Audio602605.this.trackInfoTask != null)
						{
							Audio602605.this.trackInfoTask.cancel(true);
							Audio602605.this.trackInfoTask = null;
							Audio602605.this.pendingTrackItem = null;
							
							Audio602605.this.removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu, keeps share on the action bar when enabled, and keeps refresh
	 * only for playlists that need it, starting an animation that was asked for before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh)
		{
			// Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
			// action view.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdController.refresh();
	}

	/**
	 * Each time the menu opens, checks the shuffle and repeat submenu entries matching the saved
	 * modes; any repeat mode other than the two named cases checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
		    SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
		    if (shuffleModeSubMenu != null)
		    {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem checkedItem = shuffleModeSubMenu.findItem(shuffleModeId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
		    SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
		    if (repeatModeSubMenu != null)
		    {
				int repeatModeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					default:
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = repeatModeSubMenu.findItem(repeatModeId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
		    }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the option items; an item not marked handled goes to the superclass, whose answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				// Shuffle choices leave handled false, so after the mode is set the item still
				// goes to the superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat changes from the menu need a loaded playlist.
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first; refreshPlaylistAdapter scrolls back to it when
				// the expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				// Share text prefers the service's now playing text plus the item url when the
				// item allows it, then the current item of this list, and finally a line naming
				// the app.
				String shareText = "";
				if ((this.playerService != null) && this.playerService.isPrepared())
				{
					String shareTrack = this.playerService.getNowPlayingText();
					if ((shareTrack != null) && (shareTrack.length() > 0) && !shareTrack.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, shareTrack);
					}
					
					AudioItem shareAudioItem = this.playerService.getCurrentItem();
					if ((shareAudioItem != null) && shareAudioItem.includeUrlInShare())
					{
						// A space separates the text and the url only when both exist.
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += shareAudioItem.url;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					shareText = describeNowPlaying(this.playlist.getCurrentItem());
				}
				// With nothing to describe, the share text names the app.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppBranding.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (this.playerService != null)
				{
					Intent intent = new Intent(this.playerService.getStopAction(),
											null,
											this,
											this.playerService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Reverses the encoding of onCreateTrackContextMenu: the item id is the track index and the
	 * group id the action. Id -1 and unknown groups go to the superclass; handled groups return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info
			if (this.playlist != null)
			{
		    	// Dialog 3 starts the fetch in onPrepareDialog from pendingTrackItem, so the field
		    	// must be set before showDialog.
		    	AudioItem ai = this.playlist.getItem(trackIndex);
		    	if (ai != null)
		    	{
		    		ai.streamType.isLiveStream();
					this.pendingTrackItem = ai;
					showDialog(3);
		    	}
			}
			return true;
		}

		switch (groupId)
		{
		    case 1:
		    {
		    	// Sound choices need the write-settings permission first; without it a dialog
		    	// leads to the system screen, and onActivityResult resumes with the stored type
		    	// and track.
		    	if (this.ringtoneMenuEnabled)
		    	{
		    		// Set the selected track as the device ringtone
		    		if (canWriteSettings())
		    		{
		    			applySoundSetting(1, trackIndex);
		    		}
		    		else
		    		{
			    		requestWriteSettingsPermission(1, trackIndex);
		    		}
		    	}
		    	break;
		    }

		    case 2:
		    {
		    	if (this.notificationMenuEnabled)
		    	{
		    		// Set the selected track as the notification sound
		    		if (canWriteSettings())
		    		{
		    			applySoundSetting(2, trackIndex);
		    		}
		    		else
		    		{
			    		requestWriteSettingsPermission(2, trackIndex);
		    		}
		    	}
		    	break;
		    }

		    case 3:
		    {
		    	if (this.alarmMenuEnabled)
		    	{
		    		// Set the selected track as the alarm sound
		    		if (canWriteSettings())
		    		{
		    			applySoundSetting(3, trackIndex);
		    		}
		    		else
		    		{
			    		requestWriteSettingsPermission(3, trackIndex);
		    		}
		    	}
		    	break;
		    }

		    case 4:
		    {
		    	if (this.shareMenuEnabled)
		    	{
		    		Intent sendIntent = null;
		    		if (this.playlist != null)
		    		{
			    		// Share the selected track
				    	AudioItem ai = this.playlist.getItem(trackIndex);
				    	if (ai != null)
				    	{
							String shareTrack = describeNowPlaying(ai);
							if (shareTrack.length() == 0)
							{
								shareTrack = getString(R.string.listening_to, AppBranding.getName(Audio602605.this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
				    	}
				    	else
				    	{
				    		Toast.makeText(Audio602605.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				    	}
		    		}
		    		else
		    		{
						Toast.makeText(Audio602605.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
		    		}
		    		if (sendIntent != null)
		    		{
						startActivity(sendIntent);
		    		}
		    	}
		    	break;
		    }

		    case 11:
		    {
		    	// Download and then play
		    	if (this.playlist != null)
		    	{
			    	AudioItem ai = this.playlist.getItem(trackIndex);
			    	// Only downloadable items that are not live streams are fetched.
			    	if ((ai != null) && ai.isDownloadable() && !ai.streamType.isLiveStream())
			    	{
		    			// PendingIntent matching ignores extras, so a fresh request code keeps an
		    			// earlier pending intent with other extras from being returned in place of
		    			// this one.
		    			int requestCode = IdGenerator.next();
			    		Playlist currentPlaylist = this.playlist;
						String trackTitle = ai.title;
						
						// Set up an autoplay service intent
						Intent serviceIntent = new Intent("com.mivorio.dev781143.app1043837.audio.action.PLAY",
													null,
													this,
													AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							serviceIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYLIST_MANAGER_PREFIX", Audio602605_PlaylistManager.getActionPrefix());

						if ((trackTitle != null) && !trackTitle.isEmpty())
						{
							serviceIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TITLE", trackTitle);
						}

						// The play intent also carries a pending LOAD request for the saved
						// playlist file, with its own fresh request code.
						Intent loadIntent = Audio602605_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Generate the autoplay pendingIntent
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
			    		// If no pending intent is made, the user is told and no download starts.
			    		if (autoPlayPendingIntent == null)
			    		{
							Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
							
							return true;
			    		}

						// A bound cache service gets the download directly; otherwise a DOWNLOAD
						// intent starts the service with the same autoplay intent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(ai.url, false, true, autoPlayPendingIntent);
						}
						else
						{
							// Start the download and autoplay
							Intent cacheIntent = new Intent("com.mivorio.dev781143.app1043837.AudioCache.action.DOWNLOAD",
														null,
														this.getApplicationContext(),
														AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", ai.url);
							cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
			    			startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
			    	}
		    	}
		    	break;
		    }

		    case 12:
		    {
		    	// Download only
		    	if (this.playlist != null)
		    	{
			    	AudioItem ai = this.playlist.getItem(trackIndex);
			    	if ((ai != null) && ai.isDownloadable() && !ai.streamType.isLiveStream())
			    	{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.startDownload(ai.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev781143.app1043837.AudioCache.action.DOWNLOAD",
															null,
															this.getApplicationContext(),
															AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", ai.url);
							cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
			    	}
		    	}
		    	break;
		    }

		    case 13:
		    {
		        // Cancel a queued download
		    	if ((this.playlist != null) && (this.audioCacheService != null))
		    	{
			    	AudioItem ai = this.playlist.getItem(trackIndex);
			    	if (ai != null)
			    	{
			    		this.audioCacheService.cancelDownload(ai.url);
			    	}
		    	}
		    	break;
		    }

		    case 14:
		    // Both groups just play the chosen track.
		    case 15:
		    {
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
		    }

		    case 16:
		    {
		    	// Pause, and stop below, apply only when the chosen row is the current track of
		    	// the list the service is playing; other rows are ignored.
		    	if ((this.playerService != null) && (this.playlist != null) &&
		    			this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
		    	{
					// Playing current position
					this.playerService.errorCount = 0;
		    		this.playerService.setAutoResume(false);

					Intent pauseIntent = new Intent(this.playerService.getPauseAction(),
										null,
										this,
										this.playerService.getClass());
					this.startService(pauseIntent);
		    	}
				break;
		    }

		    case 17:
		    {
		    	if ((this.playerService != null) && (this.playlist != null) &&
		    			this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
		    	{
					// Playing current position
					this.playerService.errorCount = 0;
		    		this.playerService.setAutoResume(false);

					Intent stopIntent = new Intent(this.playerService.getStopAction(),
										null,
										this,
										this.playerService.getClass());
					this.startService(stopIntent);
		    	}
				break;
		    }

		    case 18:
		    {
		    	if ((this.playerService != null) && (this.playlist != null))
		    	{
					boolean redraw = false;
					// Resets a track to its start: the track now playing seeks to 0 and has its
					// stored progress zeroed; any other track only has its progress zeroed, and
					// only with a bound cache service. Rows redraw only when something changed.
					boolean currentTrack = (this.playlist.matches(this.playerService.getPlaylist()) && (this.playlist.isCurrentIndex(trackIndex)));
					if (currentTrack)
					{
						// Process the current track
						this.playerService.errorCount = 0;
			    		this.playerService.setAutoResume(false);

			    		// Reset the playback position to the start
						this.playerService.seekTo(0);

						if (this.audioCacheService != null)
						{
				    		this.audioCacheService.setItemProgress(this.playlist.getUrl(trackIndex), 0);
						}
					
						redraw = true;
					}
					else if (this.audioCacheService != null)
					{
			    		this.audioCacheService.setItemProgress(this.playlist.getUrl(trackIndex), 0);
					
						redraw = true;
					}
					
					if (redraw)
					{
						// Update the UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
		    	}
				break;
		    }

		    case 19:
		    {
		    	// Delete a cached file
		    	if (this.playlist != null)
		    	{
			    	AudioItem ai = this.playlist.getItem(trackIndex);
			    	if (ai != null)
			    	{
						// As with downloads, a bound service deletes directly and an unbound one
						// is reached by a DELETE intent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(ai.url);
						}
						else
						{
							// Create a service intent for the delete
							Intent deleteIntent = new Intent("com.mivorio.dev781143.app1043837.AudioCache.action.DELETE",
																null,
																this.getApplicationContext(),
																AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", ai.url);
			
							// Now start the delete service
							startService(deleteIntent);
						}
		    		}
		    	}
		    	break;
		    }

		    default:
		    {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}
	
	/**
	 * Sets the chosen track as ringtone, notification or alarm (types 1 to 3) once storage write
	 * permission is held. The type doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set, and pendingTrackIndex carries the
	 * track.
	 */
	private void applySoundSetting(int type, int trackIndex)
	{
		this.pendingRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		
		int permissionCheck = ContextCompat.checkSelfPermission(Audio602605.this,
                												"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio602605.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
            	String explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation,
										new DialogInterface.OnClickListener()
										{
											@Override
									        public void onClick(DialogInterface dialog, int which)
									        {
									            switch (which)
									            {
										            case DialogInterface.BUTTON_POSITIVE:
											        	// Requests with the stored type as code; cancel or
											        	// dismissal clears the pending pair instead.
											        	ActivityCompat.requestPermissions(Audio602605.this,
											            									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
																		                Audio602605.this.pendingRequestCode);
											        	break;

										            case DialogInterface.BUTTON_NEGATIVE:
										            default:
									                	Audio602605.this.pendingRequestCode = -1;
									                	Audio602605.this.pendingTrackIndex = -1;
										            	break;
									            }
									        }
									    },
									    new DialogInterface.OnCancelListener()
									    {
											@Override
								            public void onCancel(DialogInterface dialogInterface)
								            {
								            	Audio602605.this.pendingRequestCode = -1;
								            	Audio602605.this.pendingTrackIndex = -1;
								            }
									    });
            }
            else
            {
                // No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(Audio602605.this,
            										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    				type);
            }
		}
		else
		{
			switch (type)
			{
		        case 1:
		        	startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
		        	break;

		        case 2:
		        	startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        	break;

		        case 3:
		        	startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
		        	break;

				default:
					break;
			}

			// Clear down the pending items
        	this.pendingRequestCode = -1;
        	this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks that storage is mounted, the index is valid, the item is not a live stream and, for a
	 * ringtone, that the device has a phone, with a toast for each failure; otherwise passes item,
	 * folder and type to SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int type)
	{
    	// Check external storage for write state
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
			// External storage is writable
	    	if (this.playlist != null)
	    	{
		    	AudioItem ai = null;
		    	if (this.playlist.isValidIndex(trackIndex))
		    	{
		    		ai = this.playlist.getItem(trackIndex);
		    	}
		    	if (ai != null)
		    	{
		    		if (ai.streamType.isLiveStream())
		    		{
		    			// Live streams can't be used as ringtones
				    	String message = getString(R.string.unable_to_set_live_stream,
														getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();

						return;
		    		}
		    		
		    		if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE))
		    		{
		    			// No phone, can't set ringtones
						Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
		    			return;
		    		}
		    		
		    		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		    		ringtoneIntent.putExtra("com.mivorio.dev781143.app1043837.SetRingtoneService.AUDIO_ITEM", ai);
		    		ringtoneIntent.putExtra("com.mivorio.dev781143.app1043837.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_TYPE", type);
		    		startService(ringtoneIntent);
		    	}
		    	else
		    	{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
													getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds share text: the title with any album, artist and year in brackets, plus the url when
	 * the item allows it, or the url alone when there is no title, all wrapped in the listening_to
	 * string. For example, title Song, no album, artist Band and year 1999 gives Song (Band,
	 * 1999).
	 */
	private String describeNowPlaying(AudioItem shareAudioItem)
	{
		String shareTrack = "";
		if (shareAudioItem != null)
		{
			String tt = shareAudioItem.title;
			if ((tt != null) && (tt.length() > 0))
			{
				// Build a description
				String album = shareAudioItem.album;
				String artist = shareAudioItem.artist;
				String year = shareAudioItem.year;
				
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear= ((year != null) && (year.length() > 0));
				
				if (haveAlbum || haveArtist || haveYear)
				{
					String description = tt + " (";
					if (haveAlbum)
					{
						description += album;
						if (haveArtist)
						{
							description += ", " + artist;
						}
						if (haveYear)
						{
							description += ", " + year;
						}
					}
					else if (haveArtist)
					{
						description += artist;
						if (haveYear)
						{
							description += ", " + year;
						}
					}
					else if (haveYear)
					{
						description += year;
					}
					tt = description + ")";
				}

				if (shareAudioItem.includeUrlInShare())
				{
					// tt cannot be empty here because a non-empty title was required, so a space
					// always comes before the url.
					shareTrack = (tt.length() > 0 ? tt + " " : tt) + shareAudioItem.url;
				}
				else
				{
					shareTrack = tt;
				}
			}
			else
			{
				// Without a title the url stands alone; a null or empty url leaves an empty string
				// before wrapping.
				tt = shareAudioItem.url;
				if ((tt != null) && (tt.length() > 0))
				{
					shareTrack = shareAudioItem.url;
				}
			}
		}
		// Even an empty description is wrapped, so the result is the listening_to text with an
		// empty insertion.
		shareTrack = getString(R.string.listening_to, shareTrack);
		
		return shareTrack;
	}

	/**
	 * Fills dialog 2 from the info fields and, for dialog 3, starts the fetch for
	 * pendingTrackItem. showDialog calls this every time, so each showing of dialog 3 starts a new
	 * task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Filled only while the info is meant to show and the view exists; each section's
				// heading, rule and text appear only for a non-empty value and are hidden
				// otherwise.
				if (this.showingTrackInfo && (this.trackInfoView != null))
				{
					TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null)
					{
						// Set the selected item title here
						String title = (this.infoTitle != null && this.infoTitle.length() > 0 ?
														this.infoTitle :
														getString(R.string.track_has_no_title));

						trackTitle.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((this.infoArtist != null) && (this.infoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((this.infoYear != null) && (this.infoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((this.infoDescription != null) && (this.infoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(this.infoDescription);
							tv.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the new text has been laid
							// out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio602605.this.trackInfoScrollY);
									}
						        });
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				final AudioItem item = this.pendingTrackItem;
				if (item != null)
				{
					// Live streams get status data through PlaybackCallbacks unless their url is
					// the one in lastBadHtml, in which case the basic info shows at once.
					if (item.streamType.isLiveStream())
					{
						if (isNewHtml(item.url))
						{
							this.pendingTrackItem = item;
							PlaybackCallbacks task = new PlaybackCallbacks(new Audio602605_StreamStatusListener(this, item));
							this.trackInfoTask = task;
							task.execute(new String[] {item.url});
						}
						else
						{
							showTrackInfo(item, ResolvedTrack.empty());
						}
					}
					else
					{
						this.pendingTrackItem = item;
						TrackInfoCallback callback = new Audio602605_TrackInfoHandler(this, item);

						// Bundled files are opened from the assets, under the playlist folder when
						// one is set; for example folder audio and url a.mp3 open audio/a.mp3.
						// Other items are read through RemoteTrackInfoTask.
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							this.trackInfoTask = task;
							try
							{
								// Build up the asset path
								String path = item.url;
								String mainFolder = (this.playlist != null ? this.playlist.folder : null);
								if ((mainFolder != null) && !"".equals(mainFolder))
								{
									path = mainFolder + "/" + path;
								}
								
								task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// An asset that cannot be opened clears the request and posts
								// basic info instead.
								e.printStackTrace();
								
								this.trackInfoTask = null;
								this.pendingTrackItem = null;
								
								if (Audio602605.this.handler != null)
								{
									Audio602605.this.handler.post(new Audio602605_BasicInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							this.trackInfoTask = task;
							task.execute(new String[] {item.url});
						}
					}
				}
				else
				{
					// Dialog 3 shown without a pending item posts the error runnable.
					if (Audio602605.this.handler != null)
					{
						Audio602605.this.handler.post(new Audio602605_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then saves it as
	 * REPEAT_MODE. A toast appears only for a non-empty title, so menu choices, which pass null,
	 * stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String title)
	{
		if (this.playerService != null)
		{
			this.playerService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				// commit writes the preference before returning.
				prefsEditor.commit();
			}
		}

		if ((title != null) && (title.length() > 0))
		{
			showToast(title);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * normal tint, and ALL_TRACKS the plain icon in the normal tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode)
			{
				case OFF:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getColor(Audio602605.this, R.attr.colorPrimary));
					iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Prefers the saved name; valueOf throws for a stored name that is not a RepeatMode. The
	 * playlist, the service and OFF are fallbacks used only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE",
											Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (this.playerService != null)
			{
				mode = this.playerService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Sets the mode on the local and service playlists, reshuffling for SHUFFLE, then updates the
	 * indicator, saves PLAYLIST_MODE and shows the optional toast. Turning shuffle off only
	 * changes the mode field; no earlier order is restored here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String title)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist playerPlaylist = null;
		if (this.playerService != null)
		{
			playerPlaylist = this.playerService.getPlaylist();
		}
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = mode;
			
			boolean shuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
			if (shuffle)
			{
				boolean needShuffle = false;
				if (this.playlist != null)
				{
					// A service playlist that already has the local order, as when both share one
					// object, is not shuffled a second time; a differing one is shuffled on its
					// own.
					needShuffle = !playerPlaylist.hasSameOrder(this.playlist);
				}
				else
				{
					needShuffle = true;
				}
				if (needShuffle)
				{
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if ((title != null) && (title.length() > 0))
		{
			showToast(title);
		}
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE",
											Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (this.playerService != null)
			{
				mode = this.playerService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Joins the parts and lower-cases them, giving audio_event.
	 */
	private static String getEventName()
	{
		final String EVENT_NAME = "Audio" + "_" + "event";
		
		return EVENT_NAME.toLowerCase();
	}

	/**
	 * Saves list position and current track whenever the screen leaves the foreground, and clears
	 * the retained-instance flag.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save playback state to shared preferences
		savePlaybackState();
		
		if (this.retainedInstance)
		{
			this.retainedInstance = false;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Resets the ad controller when the screen returns with an expandable playlist.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (this.playlistExpandable)
		{
			AdController.reset();
		}
	}

	/**
	 * Cancels any info fetch so it cannot post results after the activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;

		this.playerService = null;
		
		super.onDestroy();
	}

	/**
	 * Releases what onStart set up: saves an expandable playlist unless a save is running, cancels
	 * the cache sync, unbinds both services, unregisters the three receivers and stops both
	 * animations.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio602605_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindRequested covers a binding whose connection has not arrived yet, which must still be
		// unbound.
		if (this.serviceBound || this.bindRequested)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBindRequested)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
		}
		
		// Unregister receivers
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Views are dropped here and looked up again after restart.
		this.trackTitleView = null;
		
		this.seekBar = null;

		stopRefreshAnimation();
		// Started again in onServiceConnected if still paused
		stopBlinking();
	}

	/**
	 * SHUFFLE keeps the drawable already set and only applies the normal tint; other modes reset
	 * the icon and dim it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call and otherwise hands it the new playlist; then scrolls
	 * to the saved listIndex, 0 if none, and retries autoplay and cache sync, which both wait for
	 * a playlist.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this,
											this,
											this,
											this.playlist,
											R.layout.audio_list_row_audio602605);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		
		handleAutoPlay();
		startCacheSync();
	}

	/**
	 * Starts a sync only with a bound cache service and a playlist, and only when no earlier task
	 * is still pending or running.
	 */
	private void startCacheSync()
	{
		if ((this.audioCacheService != null) && (this.playlist != null) &&
				((this.cacheSyncTask == null) || (this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)))
		{
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}
	
	/**
	 * Needs both playlist and service, so it runs from onServiceConnected and
	 * refreshPlaylistAdapter. A requested track plays only when the service is stopped, or paused
	 * on another list; the request is dropped either way, so it acts once.
	 */
	private void handleAutoPlay()
	{
		if ((this.playlist != null) && (this.playerService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean currentPlaylist = this.playlist.matches(this.playerService.getPlaylist());
				if (this.playerService.isStopped() || (this.playerService.isPaused() && !currentPlaylist))
				{
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayPending)
				{
					return;
				}

				boolean currentPlaylist = this.playlist.matches(this.playerService.getPlaylist());
				if (this.playerService.isStopped() || (this.playerService.isPaused() && !currentPlaylist))
				{
					// Start at track 1
					playTrackAt(0);
				}
			}
			
			this.autoPlayPending = false;
		}
	}

	/**
	 * Hands the manager a playlist with the same cache name, modes and owner as onCreate's, then
	 * asks it to expand the resource arrays and save the result. The refresh animation runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.EXPAND",
											null,
											this.getApplicationContext(),
											Audio602605_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.cacheName = "Audio602605/playlist_1043837_781143_602605";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		
		Audio602605_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602605_track_files);
		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602605_track_titles);
		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602605_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602605_track_types);
		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshAnimation();
	}

	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// NO_POSITION, as for an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						prefsEditor.putString("playerState", this.playlist.playerState.name());
						int currentTrack = this.playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", currentTrack);
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Puts the new playlist's cursor on the track the service is playing, copies the service state
	 * and makes it the service's playlist. If the service's list is a different one, nothing
	 * changes. The index comes from the service's list while it still points at the playing item,
	 * else from searching the new list by item and then by url.
	 */
	private void syncPlayerPlaylist(Playlist playlist)
	{
		if ((this.playerService != null) && (playlist != null))
		{
			Playlist playerPlaylist = this.playerService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepareComparison();
				if (!playerPlaylist.isSameAs(this.playlist))
				{
					if (!playerPlaylist.matches(playlist))
					{
						return;
					}

					// Attempt to get position using track in player service
					int currentTrack = playerPlaylist.getCurrentIndex();
					if ((currentTrack == -1) || !AudioItem.areSame(playerPlaylist.getItem(currentTrack), this.playerService.getCurrentItem()))
					{
						AudioItem playerTrack = this.playerService.getCurrentItem();
						if (playerTrack != null)
						{
							currentTrack = playlist.indexOf(playerTrack);
							if (currentTrack == -1)
							{
								currentTrack = playlist.indexOf(playerTrack.url);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					if (playlist.isValidIndex(currentTrack))
					{
						playlist.setCurrentIndex(currentTrack);
					}
				}
				
				// Keep the player state from the service
				playlist.playerState = this.playerService.getState();
			}

			this.playerService.setPlaylist(playlist);
			this.playerService.errorCount = 0;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors player broadcasts in the controls and ignores all of them while the service plays
	 * another list. State changes also redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev781143.app1043837.broadcast.STATE_CHANGED".equals(action))
				{
					final String state = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.STATE");
					intent.getIntExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);
					// The STATE extra must name an AudioService.State constant; valueOf throws
					// otherwise.
					switch (AudioService.State.valueOf(state))
					{
			            case Preparing:
					    	if (Audio602605.this.playerService != null)
					    	{
					    		setTrackTitle(Audio602605.this.playerService.getNowPlayingText());
					    	}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (Audio602605.this.seekBar != null)
							{
								Audio602605.this.seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
			        		break;

		                case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
					    	stopBlinking();
			        		break;

			            case Paused:
			            	updatePlayPauseButtons(false);
			            	if (Audio602605.this.blinker != null)
			            	{
			            		Audio602605.this.blinker.start();
			            	}
			        		break;

			            case Stopped:
					    	if (Audio602605.this.seekBar == null)
					    	{
					    		Audio602605.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
					    	}
					    	if (Audio602605.this.seekBar != null)
					    	{
					    		Audio602605.this.seekBar.setProgress(0);
					    	}
					    	setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
			    			stopBlinking();
			            	// A stopped player blanks a real title but leaves the no_track text.
			            	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
			        		break;

		                default:
			    			break;
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev781143.app1043837.broadcast.POSITION_CHANGED".equals(action))
				{
			    	if (Audio602605.this.seekBar != null)
			    	{
			    		final int seekPosition = intent.getIntExtra("com.mivorio.dev781143.app1043837.extra.SEEK_POSITION", 0);
			    		seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
			    	}
				}
				else if ("com.mivorio.dev781143.app1043837.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while stopped, a real title already shown is
					// blanked instead of replaced.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (Audio602605.this.playerService != null)
					{
						if (Audio602605.this.playerService.getState() == AudioService.State.Stopped)
						{
						    if (Audio602605.this.statusText != null && !Audio602605.this.statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
					
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev781143.app1043837.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev781143.app1043837.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Takes loaded or expanded playlists from the manager. Whether the service should switch is
	 * decided before the swap, by comparing its list with the old one; saved modes override the
	 * file's, the service is synced and the list redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Is the cached playlist active in the player?
				boolean updatePlayer = false;
				if ((Audio602605.this.playerService != null) &&
					((Audio602605.this.playerService.getPlaylist() == null) ||
						Audio602605.this.playerService.getPlaylist().matches(Audio602605.this.playlist)))
				{
					updatePlayer = true;
				}

				// Save the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = Audio602605.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio602605.this.getShuffleMode();

				// Get the loaded playlist
				final Playlist playlist = Audio602605_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio602605.this.playlist = playlist;
					Audio602605.this.playlist.repeatMode = repeatMode;
					Audio602605.this.playlist.shuffleMode = shuffleMode;

					Audio602605.this.syncPlayerPlaylist(Audio602605.this.playlist);

					// Update the list
					Audio602605.this.refreshPlaylistAdapter();
					Audio602605.this.updateModeIndicators();
	
					// A loaded playlist is written back at once; an expanded one is saved by the
					// manager because EXPAND asked for it.
					Audio602605.this.savePlaylist();

					if (updatePlayer)
					{
						// Now notify the service that the playlist has changed
						Audio602605.this.playerService.setPlaylist(Audio602605.this.playlist);
						Audio602605.this.playerService.errorCount = 0;
					}
	
					Audio602605.this.updatePlayerUi();
					
					if ((Audio602605.this.playerService != null) && Audio602605.this.isPlayingCurrentPlaylist())
					{
						if (Audio602605.this.playerService.getState() == AudioService.State.Paused)
						{
							if (Audio602605.this.blinker != null)
							{
								Audio602605.this.blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a saved playlist, the list is built by expansion.
				Audio602605.this.expandPlaylist();
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Is the cached playlist active in the player?
				boolean updatePlayer = false;
				if ((Audio602605.this.playerService != null) &&
					((Audio602605.this.playerService.getPlaylist() == null) ||
						Audio602605.this.playerService.getPlaylist().matches(Audio602605.this.playlist)))
				{
					updatePlayer = true;
				}

				// Save the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = Audio602605.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio602605.this.getShuffleMode();

				// Get the expanded playlist
				Playlist playlist = Audio602605_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio602605.this.playlist = playlist;
					Audio602605.this.playlist.repeatMode = repeatMode;
					Audio602605.this.playlist.shuffleMode = shuffleMode;

					Audio602605.this.syncPlayerPlaylist(Audio602605.this.playlist);

					// Update the list
					Audio602605.this.refreshPlaylistAdapter();
					Audio602605.this.updateModeIndicators();
	
					if (updatePlayer)
					{
						// Now notify the service that the playlist has changed
						Audio602605.this.playerService.setPlaylist(Audio602605.this.playlist);
						Audio602605.this.playerService.errorCount = 0;
					}
				}

				// Turn off the refresh animation in the options menu
				Audio602605.this.stopRefreshAnimation();
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect: it stops the refresh animation.
				final String statusString = intent.getStringExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							Audio602605.this.stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev781143.app1043837.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the sound types sent by applySoundSetting; a grant sets that sound
	 * for pendingTrackIndex. An empty result array, as after cancellation, counts as denial, and
	 * the pending pair is cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }

	        case 2:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        
	        case 3:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }

        // Clear down the pending items
    	this.pendingRequestCode = -1;
    	this.pendingTrackIndex = -1;
    }

	/**
	 * Runs on a background thread, reading the activity's fields, and brings cache records in line
	 * with files and the player: cached flags are cleared for missing files, downloaded items
	 * flagged or reset, queued items started when downloads are allowed, and playing or streaming
	 * marks on other rows set to stopped.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio602605 activity;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist playlist = this.activity.playlist;
			boolean updated = false;
			
			if ((playlist != null) && (this.activity.audioCacheService != null))
		    {
				boolean storageAvailable = ConnectivityCheck.isStorageAvailable();
				boolean downloadAllowed = ConnectivityCheck.isDownloadAllowed();
				
		    	if (this.activity.playerService != null)
		    	{
			        boolean isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.playerService.getPlaylist());
			        // With another list playing, rows are compared against AudioItem.empty(), and
			        // the marking step below is skipped because it requires this list to be
			        // playing.
			        AudioItem currentTrackItem = (isPlayingThisPlaylist ? this.activity.playerService.getCurrentItem() : AudioItem.empty());

			        // Update the playlist item offline states
					final int SIZE = this.activity.playlist.size();
					for (int trackIndex = 0; trackIndex < SIZE; trackIndex++)
				    {
				        if (isCancelled())
				        {
				        	break;
				        }
						
						AudioItem listItem = this.activity.playlist.getItem(trackIndex);
			        	if (listItem != null)
			        	{
				            String songUrl = listItem.url;
						    boolean isCurrentItem = listItem.matches(currentTrackItem);

						    if (this.activity.audioCacheService.isTracked(songUrl))
						    {
							    CacheItem cacheItem = this.activity.audioCacheService.getItem(songUrl);
				
							    if (cacheItem.cached)
								{
									// A missing file or unavailable storage clears the cached
									// flag.
									if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)))
									{
										// The cached file has gone
										this.activity.audioCacheService.setItemFlag(songUrl, false);
										updated = true;
									} 
							    }
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A finished download is flagged cached when its file exists,
									// else its status drops to NONE; either way the row changes.
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))
								    {
									    this.activity.audioCacheService.setItemFlag(songUrl, true);
								    }
								    else
									{
									    this.activity.audioCacheService.setItemStatus(songUrl, CacheItem.Status.NONE);
									}
						
									updated = true;
								}
								
							    CacheItem.Status cacheStatus = cacheItem.status;
							    if (downloadAllowed && (cacheStatus == CacheItem.Status.QUEUED))
							    {
							        if (listItem.isDownloadable() && !listItem.streamType.isLiveStream())
							        {
							        	this.activity.audioCacheService.startDownload(listItem.url);
							        }
							    }
							    else if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) &&
							    			(!isPlayingThisPlaylist || !isCurrentItem))
							    {
							    	// Marked as playing or streaming, but not the current track
							    	this.activity.audioCacheService.setItemStatus(songUrl, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							
							// The row of the playing track is marked STREAMING or PLAYING, or
							// PAUSED, so the list shows the live state.
							if (isPlayingThisPlaylist && isCurrentItem)
							{
								if (this.activity.playerService.isPlaying())
								{
									if (this.activity.playerService.isStreaming())
										this.activity.audioCacheService.setItemStatus(songUrl, CacheItem.Status.STREAMING);
									else
										this.activity.audioCacheService.setItemStatus(songUrl, CacheItem.Status.PLAYING);

									updated = true;
								}
								else if (this.activity.playerService.isPaused())
								{
									this.activity.audioCacheService.setItemStatus(songUrl, CacheItem.Status.PAUSED);
								
									updated = true;
								}
				            }
				        }
				    }
		    	}
		    	else
		    	{
					// Without a player only file presence is reconciled; no playback status
					// changes.
					final int SIZE = this.activity.playlist.size();
					for (int trackIndex = 0; trackIndex < SIZE; trackIndex++)
				    {
				        if (isCancelled())
				        {
				        	break;
				        }

				        AudioItem listItem = this.activity.playlist.getItem(trackIndex);
		            	if (listItem != null)
			        	{
		            		String songUrl = listItem.url;
						    if (this.activity.audioCacheService.isTracked(songUrl))
						    {
							    CacheItem cacheItem = this.activity.audioCacheService.getItem(songUrl);
				
							    if (cacheItem.cached)
							    {
									if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setItemFlag(songUrl, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										this.activity.audioCacheService.setItemFlag(songUrl, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(songUrl, CacheItem.Status.NONE);
									}
								
									updated = true;
								}
							}
						}
				    }
			    }
		    }
		    else if (this.activity.playlist != null)
		    {
		    	AudioCacheService service = this.activity.audioCacheService;
		    }
			
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() 
		{
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			// A cancelled task never redraws, and nothing redraws when no record changed.
			if (!isCancelled())
			{
				if (updated.booleanValue() == true)
				{
					if (this.activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog, title and menu flags under the keys onCreate reads; the scroll offset
	 * is stored only while the dialog shows and its view exists, so otherwise onCreate falls back
	 * to 0.
	 */
	@Override public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Store any pending track info request
		if (this.pendingTrackItem != null)
		{
			// These keys must match the ones read in onCreate.
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		
		bundle.putString("LastBad7Html", this.lastBadHtml);

		// Pick up details of the current track info
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				this.trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.infoTitle);
		bundle.putString("TrackInfoAlbum", this.infoAlbum);
		bundle.putString("TrackInfoArtist", this.infoArtist);
		bundle.putString("TrackInfoYear", this.infoYear);
		bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
		bundle.putString("TrackInfoDescription", this.infoDescription);

		// Options menu items
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);

		// Playlist management
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		// Status text
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means no toolbar color, so the control bar keeps its background, but the text color still
	 * repaints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int tcolor, int textColor)
	{
		if (tcolor != -1)
		{
			this.toolbarColor = tcolor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Sets the normal tint from textColor, or from the toolbar theme when it is -1, and takes the
	 * inactive tint from the theme's secondary text color. Shuffle and repeat start inactive until
	 * their indicator methods retint them.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			// Get a default color from the toolbar theme
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				normalTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			normalTintColor = textColor;
		}

		inactiveTintColor = normalTintColor;
		int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), normalTintColor);
		}

		// Play button
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Horizontal title section
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(normalTintColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(normalTintColor);
		}

		// Previous button
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			// Shuffle - inactive initially
			iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// Repeat - inactive initially
			iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(normalTintColor);
		}
	}

	/**
	 * Binds the player and cache services and registers the three local receivers, each guarded so
	 * a repeated start does not bind or register twice; updatePlayerUi then shows the no-track
	 * state until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if needed
		if ((this.serviceBound == false) && (this.bindRequested == false))
		{
			this.bindRequested = true;
			// The START action with player type 0 is the intent used to create the service through
			// BIND_AUTO_CREATE.
			Intent intent = new Intent("com.mivorio.dev781143.app1043837.audio.action.START",
										null,
										this,
										AudioService.class);
			intent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);
			
			this.bindService(intent,
									this.playerConnection,
									Context.BIND_AUTO_CREATE);
		}
		
		if (this.cacheBindRequested == false)
		{
			this.cacheBindRequested = true;
			this.bindService(new Intent(this, AudioCacheService.class),
									this.cacheConnection,
									Context.BIND_AUTO_CREATE);
		}

		// Register receivers
		if (this.audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev781143.app1043837.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev781143.app1043837.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev781143.app1043837.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev781143.app1043837.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev781143.app1043837.broadcast.ERROR");
	
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev781143.app1043837.SetRingtoneService.ERROR");
			
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.ERROR");
			
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		
		// Ensure UI is up-to-date
		updatePlayerUi();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The playlist reaches the manager through a static setter rather than the intent, so it is
	 * set before the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.SAVE",
											null,
											this,
											Audio602605_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// Pass the playlist directly to the service
		Audio602605_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(serviceIntent);
	}
	
	/**
	 * Expands the refresh item's action view as a busy indicator when the menu item exists.
	 */
	void startRefreshAnimation()
	{
		boolean handled = false;
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			handled = true;
		}

		// Without a menu item yet, start once the menu is created
		this.progressWhenReady = !handled;
	}

	/**
	 * Collapses the action view if the item exists and cancels any deferred start.
	 */
	void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * PHONE_TYPE_NONE means no telephony radio; this hides the ringtone entry and refuses ringtone
	 * setting.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			// Assume we have one
			return true;
		}
		
		int phoneType = telephonyManager.getPhoneType();
		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Request 50 returns from the system write-settings screen; if the permission now holds and a
	 * sound request waits, it is retried, else the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Permission granted
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
				{
					applySoundSetting(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request, explains it, and on OK opens the system write-settings page for this
	 * package with request code 50; cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
    	// Set the pending items
    	this.pendingRequestCode = type;
    	this.pendingTrackIndex = trackIndex;
    	
		String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation,
									new DialogInterface.OnClickListener()
									{
										@Override
								        public void onClick(DialogInterface dialog, int which)
								        {
								            switch (which)
								            {
									            case DialogInterface.BUTTON_POSITIVE:
									            {
													Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
													startIntent.setData(Uri.parse("package:com.mivorio.dev781143.app1043837"));
													startActivityForResult(startIntent, 50);
										        	
										        	break;
									            }
	
									            case DialogInterface.BUTTON_NEGATIVE:
									            default:
								                	Audio602605.this.pendingRequestCode = -1;
								                	Audio602605.this.pendingTrackIndex = -1;
								                	break;
								            }
								        }
								    },
								    new DialogInterface.OnCancelListener()
								    {
										@Override
							            public void onCancel(DialogInterface dialogInterface)
							            {
							            	Audio602605.this.pendingRequestCode = -1;
							            	Audio602605.this.pendingTrackIndex = -1;
							            }
								    });
	}
	
	/**
	 * Before Android M no runtime grant is needed, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
    		return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Empty text shows nothing; otherwise the single cached Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String toastText)
	{
		if ((toastText == null) || (toastText.length() == 0))
		{
			return;
		}
		
		if (this.toast == null)
		{
			this.toast = Toast.makeText(Audio602605.this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null)
		{
			this.toast.setText(toastText);
			this.toast.show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String dialogMsg,
						DialogInterface.OnClickListener clickListener,
						DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio602605.this)
			.setMessage(dialogMsg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Maps RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return typeName;
	}
}
