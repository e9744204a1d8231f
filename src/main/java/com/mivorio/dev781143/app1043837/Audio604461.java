/*
 * Drives one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and turns play, pause, stop, seek and skip requests into intents
 * started on AudioService. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them again. AudioServiceReceiver
 * carries playback state back into the seek bar, time labels, title and play/pause buttons.
 * PlaylistManagerReceiver swaps in playlists that Audio604461_PlaylistManager loaded or expanded
 * and passes them on to the service. CacheSyncTask checks each track's cache record against the
 * files on disk and the playback state, then refreshes the list. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local and the service playlist.
 */
package com.mivorio.dev781143.app1043837;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * row context-menu requests from AudioListAdapter through the two adapter callback interfaces.
 */
public class Audio604461 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean sEnabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	/**
	 * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR actions, and unregistered in onStop, so it only updates the screen
	 * while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service holds a different playlist or none, so
			// playback started from another screen never moves this screen's controls.
			if(!isPlaylistActive()) {
				return;
			}
			if("com.mivorio.dev781143.app1043837.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.STATE");
				intent.getIntExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to be the exact name of an AudioService.State
				// constant; a missing extra or an unknown name throws instead of reaching the
				// default branch.
				AudioService.State playerState = AudioService.State.valueOf(state);
				switch(playerState) {
					// A new track is loading: show its title, switch to the pause button, end any
					// paused blinking and reset the position to 0:00.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// The position is kept and the blinker starts flashing the current-time label;
					// stopBlink in the other states makes the label visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast that arrives before
						// updateControls has run looks the view up again.
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is cleared only when it does not already read no_track, so the
						// no_track text stays on screen after a stop.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every row is redrawn so the adapter can show the new state on the active track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev781143.app1043837.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The progress uses the same unit as AudioService.getPosition, matching the
					// max that updateControls takes from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev781143.app1043837.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev781143.app1043837.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. Otherwise, if the service is Stopped and
				// the title is not already no_track, the new text is replaced by an empty string
				// so a stopped screen shows no title. For example, after a stop that left "Track
				// A" on screen, a new "Track B" broadcast results in an empty title.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					//Don't show new title when stopped
					if(audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if("com.mivorio.dev781143.app1043837.broadcast.TRACK_CHANGED".equals(action)) {

			} else if("com.mivorio.dev781143.app1043837.broadcast.ERROR".equals(action)) {
				// The error text from the service takes the place of the title; a broadcast
				// without a message leaves the title unchanged.
				String errorMsg = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE");
				if(errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}

	}
	/**
	 * Runs over currentPlaylist on a background thread and brings each tracked URL's CacheItem in
	 * line with the files on disk and with what the service is playing. It returns Boolean true
	 * when any record changed, so onPostExecute redraws the list once rather than once per item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be set before execute, as startCacheSync does, because doInBackground reads it
		 * straight away.
		 */
		Audio604461 activity = null;
		@Override
		protected final Object doInBackground(Object... params) {
			boolean needNotifyChange = false;
			if(activity.currentPlaylist != null && activity.cacheService != null) {
				// When storage is not available, every record flagged cached gets its flag
				// cleared, because the file checks below never run.
				boolean cacheEnabled = ConnectivityCheck.isStorageAvailable();
				boolean downloadEnabled = ConnectivityCheck.isDownloadAllowed();
				if(activity.audioService != null) {
					// Computed once per run. When another playlist is playing, currentTrack is
					// AudioItem.empty(), so no item counts as current.
					boolean isPlaylistActive = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					for(int i = 0; i < count; ++i) {
						// The cancel check runs before each item, so cancel(true) from onStop ends
						// the loop after at most one more item.
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if(item != null) {
							String uri = item.url;
							boolean isCurrentTrack = item.matches(currentTrack);
							if(activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record flagged cached keeps the flag only if storage is
								// available, its fileName is non-empty and that file exists under
								// getFilePath. For example, a file deleted from storage makes
								// setItemFlag(uri, false) run and asks for a list refresh.
								if(cacheItem.cached) {
									boolean isItemCached = false;
									if(cacheEnabled && activity.cacheService != null) {
										isItemCached = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if(isItemCached) {
											isItemCached = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if(!isItemCached) {
										activity.cacheService.setItemFlag(uri, false);
										needNotifyChange = true;
									}
								} else {
									// A finished download that is not yet flagged gets the flag
									// when its file is present; when the file is absent its status
									// goes back to NONE. Either outcome asks for a refresh.
									if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
										boolean isItemCached = false;
										if(cacheEnabled && activity.cacheService != null) {
											isItemCached = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
											if(isItemCached) {
												isItemCached = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
											}
										}
										if(isItemCached) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
										}
										needNotifyChange = true;
									}

								}
								// Queued items start downloading only when downloads are allowed
								// and the item is a downloadable, non-live file. A PLAYING or
								// STREAMING mark on a track that is no longer the current track of
								// the active playlist becomes STOPPED.
								CacheItem.Status status = cacheItem.status;
								if(downloadEnabled && status == CacheItem.Status.QUEUED) {
									if(item.isDownloadable() && !item.streamType.isLiveStream()) {
										activity.cacheService.startDownload(item.url);
									}
								} else if(status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if(!isPlaylistActive || !isCurrentTrack) {
										//playlist has been removed or this item is no longer current
										activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										needNotifyChange = true;
									}
								}
							}
							// The current track of the active playlist then mirrors the service:
							// STREAMING or PLAYING while it plays, PAUSED while it is paused. This
							// step runs even for URLs the cache does not track.
							if(isPlaylistActive && isCurrentTrack) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									needNotifyChange = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									needNotifyChange = true;
								}
							}
						}
					}
				} else {
					// With no AudioService bound, only the disk checks run and playback statuses
					// are left as they are.
					String uri;
					int count = activity.currentPlaylist.size();
					for(int i = 0; i < count; ++i) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if(item != null) {
							uri = item.url;
							boolean isItemCached = false;
							if(activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.cacheService != null) {
										isItemCached = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if(isItemCached) {
											isItemCached = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (!isItemCached) {
										activity.cacheService.setItemFlag(uri, false);
										needNotifyChange = true;
									}
								} else {
									if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if(cacheEnabled && activity.cacheService != null) {
											isItemCached = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
											if(isItemCached) {
												isItemCached = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
											}
										}
										if(isItemCached) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
										}
										needNotifyChange = true;
									}
								}
							}
						}
					}
				}
			} else if(activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is boxed into the Object result that onPostExecute casts back to
			// Boolean.
			return needNotifyChange;
		}
		@Override
		protected final void onCancelled() {

		}
		/**
		 * Runs on the main thread. A cancelled task never redraws, so work interrupted by onStop
		 * does not touch the list.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean needNotifyChange = (Boolean) result;
			if(!isCancelled()) {
				if(needNotifyChange && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Handles results from Audio604461_PlaylistManager. The loaded playlist is fetched through the
	 * static getCurrentPlaylist, not read from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before currentPlaylist is replaced. The service receives the new
				// playlist only if it held none or was playing a version of this one, so playback
				// of an unrelated playlist is left alone.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(currentPlaylist));
				// The modes come from the preferences, so the user's saved shuffle and repeat
				// choices override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio604461_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first so the new playlist takes over the service's
					// current track position before the list is drawn and saved.
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIndicators();
					// The freshly loaded playlist, now carrying the current modes and position, is
					// written back through the manager.
					savePlaylistFile();
					if(updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
					updateControls();
					//If still paused on current track
					if(audioService != null && isPlaylistActive() &&
						audioService.getState() == AudioService.State.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from resources; that ends
				// in a PLAYLIST_EXPANDED broadcast handled below.
				expandPlaylist();
			} else if("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED but without saving here, because
				// expandPlaylist asks the manager to save after expanding. stopRefresh runs even
				// when no playlist came back.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio604461_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIndicators();
					//switch to this version of playlist
					if(updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
				}
				stopRefresh();
			} else if("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus constant name; a
					// missing extra skips the switch.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion failure needs handling: it ends the refresh indicator
						// that expandPlaylist started.
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; both
	 * actions currently leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if("com.mivorio.dev781143.app1043837.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing and
     * saved as StatusText, and several checks compare it with the no_track string.
     */
    private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts only reach receivers in this process; all three receivers are registered
	 * through this manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView = null;
	private CacheSyncTask cacheTask = null;
	/**
	 * True while the info dialog is meant to be open; both its OK button and cancelling it set
	 * this back to false.
	 */
	boolean showingTrackInfo = false;
	/**
	 * Scroll offset of the description in the info dialog, restored after recreation through a
	 * posted scrollTo.
	 */
	int trackInfoScrollY = 0;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose information dialog 3 is fetching. It is set from the context menu, saved as
	 * GettingTrackInfo, and cleared when results arrive or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem = null;
	/**
	 * The running metadata fetch. Cancelling dialog 3 or destroying the activity cancels it.
	 */
	TrackInfoTask metadataTask = null;
	/**
	 * Compared against item URLs by isNotLastBad and saved as LastBad7Html. Being volatile, a
	 * write on one thread is visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether the playlist goes through Audio604461_PlaylistManager (load, expand, save)
	 * or is built directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are present. It is cleared
	 * after one attempt, and onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu has none or has not been built yet.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh indicator should be showing but there was no menu item to expand yet;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshInProgress;
	/**
	 * The options menu keeps the refresh item only while this is true.
	 */
	private boolean refreshNeeded;
	private Playlist currentPlaylist;
	private AudioCacheController audioCacheController;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * -1 until onCreate fills in AppBranding.getDefault; used as the fallback name in share text.
	 */
	int appNameRes = -1;
	/**
	 * -1 means no sound assignment is waiting. pendingType and pendingTrack carry the chosen type
	 * and playlist position across the permission and write-settings round trips.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColor, which onCreate calls at its end.
	 */
	private int accentColor = -536870913;
	private int mutedColor = -536870913;
	private boolean serviceBound;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while
	 * the connection is still pending.
	 */
	private boolean bindRequested;
	private int swatchColor;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Same guard for the cache service binding.
	 */
	private boolean cacheBindRequested;
	/**
	 * Feature switches for the context-menu entries; each is also checked again when its menu
	 * action is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by the blinker on each tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it update views safely.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * AutoPlayTrack from the starting intent, or -1. It is cleared after one attempt in
	 * onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Builds share text: the title, then in parentheses whichever of album, artist and year are
	 * non-empty, joined by commas, then the URL if the item allows it. An untitled item gives just
	 * its URL. Example: title "Song", album "Live", artist "Band", no year gives "Song (Live,
	 * Band)". The result is always wrapped in listening_to, even when it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null ? album.length() > 0 : false;
				boolean hasArtist = artist != null ? artist.length() > 0 : false;
				boolean hasYear = year != null ? year.length() > 0 : false;
				if(hasAlbum || hasArtist || hasYear) {
					text += " (";
					if(hasAlbum) {
						text += album;
						if(hasArtist) {
							text += ", " + artist;
						}
						if(hasYear) {
							text += ", " + year;
						}
					} else if(hasArtist) {
						text += artist;
						if(hasYear) {
							text += ", " + year;
						}
					} else if(hasYear) {
						text += year;
					}
					text += ")";
				}
				// The URL follows the title after one space, for example "Song (Band) " followed
				// by the item's URL.
				if(item.includeUrlInShare()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else if(item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance. audioService is null-checked
			// below before its playlist is touched.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// onStop stopped the blinker, so it resumes here when playback is still paused on this
			// playlist.
			if(audioService != null && isPlaylistActive() &&
					audioService.getState() == AudioService.State.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's object so both share one current index and state. If the
			// service holds none or an empty one, ours is handed over. A different non-empty
			// playlist keeps playing untouched.
			if(currentPlaylist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if(svcPlaylist != null && svcPlaylist.size() != 0) {
					if(currentPlaylist.matches(svcPlaylist)) {
						currentPlaylist = svcPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					//Set our loaded playlist to the service
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				// An explicit AutoPlayTrack from the starting intent wins over autoPlayFirst. Both
				// are cleared after one use so a later reconnect does not start playback again.
				// As in refreshPlaylistView, it plays only when that interrupts nothing.
				boolean canPlay = audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
				if(autoPlayTrack >= 0) {
					if(canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if(autoPlayFirst) {
					if(canPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			// The indicators are redrawn once the service is known.
			updateModeIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * The cache service picks its data file and starts loading records before the first sync.
	 * startCacheSync does nothing while currentPlaylist is still null, and refreshPlaylistView
	 * starts it again later.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Audio604461_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioCacheController is dropped because the cache service it relates to is gone.
			cacheBound = false;
			audioCacheController = null;
		}
	};
	/**
	 * audioType 1, 2 and 3 stand for ringtone, notification and alarm. The same number is used as
	 * the permission request code, which onRequestPermissionsResult maps back the same way. With
	 * storage permission already granted the sound is set at once and the pending values are
	 * cleared; otherwise a rationale dialog or the system prompt comes first.
	 */
	private void setSoundWithPermission(int audioType, int position) {
		pendingType = audioType;
		pendingTrack = position;
		boolean needPrompt = false;
		int permCheckResult = ContextCompat.checkSelfPermission(Audio604461.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permCheckResult != PackageManager.PERMISSION_GRANTED) {
			needPrompt = true;
		}
		if(!needPrompt) {
			switch (audioType) {
				case 1:
					startSetSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio604461.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog comes first when the user has already refused once; only OK
				// continues to the system prompt.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio604461.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;

									// Cancel clears the pending choice, so a later permission
									// result does not act on it.
									default:
										pendingType = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio604461.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						audioType);
			}
		}
	}

	/**
	 * Forgets the running fetch and its track without cancelling the task.
	 */
	void clearLoadingState() {
		metadataTask = null;
		pendingTrackItem = null;
	}

	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the old info dialog, so the next showDialog(2) builds and fills a fresh one.
	 */
	void refreshTrackInfoView() {
		removeDialog(2);
	}

	/**
	 * The work is posted to handler, so the dialog changes run on the main thread whichever thread
	 * calls this. It closes progress dialog 3, fills the trackInfo fields and rebuilds dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
		metadataTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			Runnable showTrackInfoCommand = new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// A null track, or the very ResolvedTrack.empty() instance (compared by
					// reference), means no stream data: only the item title shows and the stream
					// section stays empty.
					if(track == null || track == ResolvedTrack.empty()) {
						trackInfoTitle = item.title;
					} else {
						String ls = System.getProperty("line.separator");
						// The song title goes below the item title after a blank line, so
						// "Station" and "Song" show on separate lines with an empty line between
						// them.
						if(track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + ls + ls + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero online value counts as online; the lines that follow list
						// current/slots, peak and max listeners and the bitrate.
						int status = track.online;
						shoutcast = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls
								+ getString(R.string.metadata_current_listeners,
								track.currentListeners, track.listenerSlots) + ls
								+ getString(R.string.metadata_peak_listeners,
								track.peakListeners) + ls
								+ getString(R.string.metadata_max_listeners,
								track.maxListeners) + ls
								+ getString(R.string.metadata_bitrate,
								track.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// These fields are cleared so values from an earlier track do not reappear;
					// onPrepareDialog then hides the artist, album and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// removeDialog comes before showDialog so onCreateDialog inflates a new view
					// and onPrepareDialog fills it with these values.
					refreshTrackInfoView();
					showDialog(2);
					isNotLastBad(item.url);
				}
			};
			handler.post(showTrackInfoCommand);
		}
	}
	/**
	 * Sets the mode on the local playlist and on the service's playlist, and reshuffles when
	 * shuffle is being turned on. The service copy is reshuffled only when hasSameOrder reports an
	 * order different from the local playlist, or when there is no local playlist. The mode is
	 * then saved and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(currentPlaylist != null ? !svcPlaylist.hasSameOrder(currentPlaylist) : true) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSettings();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				// Saved under PLAYLIST_MODE, which getShuffleMode reads first, so this choice wins
				// over the modes stored in the playlist itself.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Only the three RingtoneManager types are allowed; any other value throws, so callers must
	 * map 1 to 3 to these constants first.
	 */
	private String getSoundTypeName(int typeId) {
		String name = null;
		switch(typeId) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + 
					typeId);
		}

		return name;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleBtn =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleBtn != null) {
			// SHUFFLE is drawn in accentColor and SEQUENTIAL in mutedColor. Unknown modes are
			// reset to the plain icon in the muted color and return early.
			int color = mutedColor;
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = mutedColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleBtn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleBtn
				.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one icon. The colorPrimary filter set for ALL_TRACKS is
	 * replaced by the SRC_IN accentColor filter at the end of the method, so every mode except OFF
	 * ends up in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatBtn =
				(ImageView) findViewById(R.id.indicator_repeat);
		if(repeatBtn != null) {
			int color = mutedColor;
			switch(repeatMode) {
				case OFF:
					repeatBtn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mutedColor;
					break;
				case ONE_TRACK:
					repeatBtn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatBtn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatBtn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatBtn
				.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both indicators read their modes from preferences through the getters, not from the
	 * playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Sets the mode on the service and on the local playlist, saves it as REPEAT_MODE and
	 * optionally shows a toast. Playback continues without a restart.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSettings();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alertDialog  = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create();
		
		alertDialog.show();
	}
	/**
	 * -1 means no swatch: accentColor comes from the toolbar theme's text color, and stays as it
	 * was when that attribute is missing. mutedColor is the theme's secondary text color derived
	 * from the accent, or the accent itself without a toolbar theme.
	 */
	private void applyToolbarColor(int swatchColor) {
		if(swatchColor == -1) {
			//No swatch color given - use theme defaults
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = swatchColor;
		}

		mutedColor = accentColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playBtn =
			(ImageView) findViewById(R.id.play);
		if(playBtn != null) {
			playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn =
			(ImageView) findViewById(R.id.pause);
		if(pauseBtn != null) {
			pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text =
			(TextView) findViewById(R.id.track_title);
		if(text != null) {
			text.setTextColor(accentColor);
		}
		text = 
			(TextView) findViewById(R.id.time_current);
		if(text != null) {
			text.setTextColor(accentColor);
		}
		ImageView prevBtn = 
			(ImageView) findViewById(R.id.prev);
		if(prevBtn != null) {
			prevBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBtn =
			(ImageView) findViewById(R.id.next);
		if(nextBtn != null) {
			nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleBtn =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleBtn != null) {
			shuffleBtn.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatBtn =
			(ImageView) findViewById(R.id.indicator_repeat);
		if(repeatBtn != null) {
			repeatBtn.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		text =
			(TextView) findViewById(R.id.time_total);
		if(text != null) {
			text.setTextColor(accentColor);
		}
	}
	/**
	 * true means playing: play is hidden and pause shown. That happens only while this screen's
	 * playlist is the active one, so another playlist's playback always leaves the play button
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean goneWhenPlaying) {
		goneWhenPlaying = goneWhenPlaying && isPlaylistActive();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(goneWhenPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(goneWhenPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True for a non-null URL that differs from the one last recorded as failing; while
	 * lastBadHtml is null, any non-null URL passes.
	 */
	private boolean isNotLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then continues with the pending type and track if permission was given.
	 */
	private void requestWriteSettings(final int audioType, final int position) {
		pendingType = audioType;
		pendingTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse(
										"package:com.mivorio.dev781143.app1043837"));
								startActivityForResult(settingsIntent, 50);
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				}
		);
	}
	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a ringtone needs phone service. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type; its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void startSetSound(int position, int audioType) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
		} else {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if(currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				}
				if (item != null) {
					if (item.streamType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && audioType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						serviceIntent.putExtra("com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_TYPE",
								audioType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Moves the local playlist to the position, hands the whole playlist to the service and starts
	 * playback with the same position as TRACK_INDEX. The item comes from the adapter, so nothing
	 * plays when the position is outside it or no service is bound.
	 */
	private void playTrack(int position) {
		if(currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached view makes the next setTrackTitle look the title view up again.
			this.titleView = null;
			if(!serviceBound) {
				bindRequested = true;
				// Not yet bound: bind with the same intent, and onServiceConnected refreshes the
				// controls. When bound, they refresh right away.
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Before a newly loaded playlist reaches the service, carries over the position of the track
	 * the service is on. Example: the service plays item X at index 3, and the new list has X at
	 * index 5, so the new playlist's current index becomes 5. When the service holds an unrelated
	 * playlist it returns early and the service keeps its own.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if(audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if(svcPlaylist != null) {
				Playlist.prepareComparison();
				// When isSameAs reports the service's playlist as currentPlaylist, the index
				// resync is skipped and only the state is copied.
				if(!svcPlaylist.isSameAs(currentPlaylist)) {
					if(!svcPlaylist.matches(playlist)) {
						return;
					}
					// The service's index is trusted only while the item there is still the one
					// playing; otherwise the playing item is searched for in the new list, first
					// as an item and then by URL.
					int position = svcPlaylist.getCurrentIndex();
					//check if current playlist's position is the same
					if(position == -1 || !AudioItem.areSame(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
						//location has changed - try finding current item
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							position = playlist.indexOf(item);
							if(position == -1) {
								position = playlist.indexOf(item.url);
							}
						} else {
							position = -1;
						}
					}
					// An item not found leaves -1, which isValidIndex rejects, so the new playlist
					// keeps its own index.
					if(playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}
				// The new playlist records the service's current state so savePositionState stores
				// it as playerState.
				playlist.playerState = audioService.getState();
			}
			//set current or same playlist copy to the service
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Request 50 is the write-settings screen. If the user granted it and a choice is
			// pending, the storage-permission step runs next; otherwise the choice is dropped.
			case 50:
				if(canWriteSettings()) {
					if(pendingType != -1 && pendingTrack != -1) {
						setSoundWithPermission(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			if(viewId == R.id.play) {
				// Play always gives the service this screen's playlist and starts at its current
				// index, or 0 without a playlist, so it also takes over from a different playlist
				// that was playing.
				if(audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(viewId == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(viewId == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(viewId == R.id.prev) {
				// With the active playlist the service moves the track; otherwise only the local
				// cursor moves and the list is redrawn, without starting playback.
				if(isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(currentPlaylist != null) {
					currentPlaylist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.next) {
				if(isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(currentPlaylist != null) {
					currentPlaylist.moveNext(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if(viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}

	}
	/**
	 * Group ids pick the action and item ids carry the playlist position. onCreateTrackContextMenu
	 * in this class adds groups 6 (info), 1 to 3 (sounds) and 4 (share); groups 11 to 19 cover
	 * download and play, download, cancel download, play, pause, stop, rewind and delete of the
	 * cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}
		if(item.getGroupId() == 6) {
			if(currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
				if(audioItem != null) {
					audioItem.streamType.isLiveStream();
					// The item is stored and dialog 3 shown; onPrepareDialog starts the metadata
					// fetch for pendingTrackItem.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent sendIntent = null;
		switch(item.getGroupId()) {
			case 1:
				// Each sound type needs write-settings access first; setSoundWithPermission then
				// checks storage permission.
				if(ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, item.getItemId());
					} else {
						requestWriteSettings(1, item.getItemId());
					}
				}
				break;
			case 2:
				if(notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, item.getItemId());
					} else {
						requestWriteSettings(2, item.getItemId());
					}
				}
				break;
			case 3:
				if(alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, item.getItemId());
					} else {
						requestWriteSettings(3, item.getItemId());
					}
				}
				break;
			case 4:
				if(shareEnabled) {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// Falls back to the app name inside listening_to when the description
							// comes out empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppBranding.getName(this, appNameRes));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Builds a PendingIntent that plays this track in AudioService, carrying the playlist
			// id, manager prefix, title and a second PendingIntent that reloads the playlist file.
			// It goes along with the download request, either to the bound cache service or,
			// unbound, as a DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if(currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
					if(audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
							// Separate request codes keep the two PendingIntents from collapsing
							// into one, because the system compares PendingIntents by request code
							// and by the intent's action, data and component, not by its extras.
							int pendingId = IdGenerator.next();
							String title = audioItem.title;
							Intent playIntent = new Intent(
									"com.mivorio.dev781143.app1043837.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TRACK_INDEX",
									item.getItemId());
							playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYLIST_MANAGER_PREFIX",
									Audio604461_PlaylistManager.getPrefix());
							if(title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TITLE", title);
							Intent loadIntent =
									Audio604461_PlaylistManager.createLoadIntent(this,
											"Audio604461_playlist.json");
							playIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadIntent, 0));
							PendingIntent playPendingIntent =
									PendingIntent.getService(this,
											pendingId, playIntent, 0);
							if(playPendingIntent != null) {
								if(cacheService != null) {
									cacheService.download(audioItem.url,
											false, true, playPendingIntent);
								} else {
									Intent cacheIntent =
											new Intent("com.mivorio.dev781143.app1043837.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI",
											audioItem.url);
									cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(cacheIntent);
								}
							} else {
								// Without a PendingIntent nothing is downloaded; the toast reports
								// it and the menu event still counts as handled.
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if(currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
					if(audioItem != null) {
						// Plain download with no autoplay; live streams and non-downloadable items
						// are skipped without a message.
						if (audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
							if(cacheService != null) {
								cacheService.startDownload(audioItem.url);
							} else {
								Intent cacheIntent =
										new Intent("com.mivorio.dev781143.app1043837.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				if(currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(item.getItemId());
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the active
			// playlist; any other row does nothing.
			case 16:
				if(audioService != null && currentPlaylist != null) {
					boolean updateService = false;
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean isPlaylistActive = currentPlaylist.matches(svcPlaylist);
					if(isPlaylistActive) {
						if(currentPlaylist.isCurrentIndex(item.getItemId())) {
							updateService = true;
						}
					}
					if(updateService) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if(audioService != null && currentPlaylist != null) {
					boolean updateService = false;
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean isPlaylistActive = currentPlaylist.matches(svcPlaylist);
					if(isPlaylistActive) {
						if(currentPlaylist.isCurrentIndex(item.getItemId())) {
							updateService = true;
						}
					}
					if(updateService) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// The current track of the active playlist is seeked to 0. The saved cache progress
			// for the row's URL is reset either way when the cache service is bound, and the list
			// is redrawn.
			case 18:
				if(audioService != null && currentPlaylist != null) {
					boolean updateAdapter = false;
					boolean updateService = false;
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean isPlaylistActive = currentPlaylist.matches(svcPlaylist);
					if(isPlaylistActive) {
						if(currentPlaylist.isCurrentIndex(item.getItemId())) {
							updateService = true;
						}
					}
					if(updateService) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemProgress(currentPlaylist.getUrl(item.getItemId()), 0);
						}
						updateAdapter = true;
					} else if(cacheService != null) {
						cacheService.setItemProgress(currentPlaylist.getUrl(item.getItemId()), 0);
						updateAdapter = true;
					}
					if(updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19:
				if(currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent cacheIntent =
								new Intent("com.mivorio.dev781143.app1043837.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio604461_activity_title);
		// The control panel is inflated into the stub. View.NO_ID leaves the inflated root with
		// the id from its own layout instead of assigning a new one.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if(musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if(btn != null) {
			btn.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since it is used without a null check.
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoShown = false;
		if(appNameRes == -1) {
			appNameRes = AppBranding.getDefault(this);
		}
		// Restores the dialog, title and refresh state saved by onSaveInstanceState; a pending
		// track-info fetch counts as the dialog being open.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				trackInfoShown = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if(startingIntent != null) {
			// AutoPlayTrack picks a row to start once the service is connected; -1 means none.
			this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON by the manager and arrives later through PlaylistManagerReceiver. Otherwise the
		// playlist is built here from the resource arrays.
		if(!Audio604461_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio604461_track_types, R.array.Audio604461_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// A saved file up to one day old is accepted normally. With the info dialog open
				// or a fetch pending, maxAge is 0.
				long maxAge = !showingTrackInfo && !trackInfoShown ? DateUtils.DAY_IN_MILLIS : 0L;

				Intent intent = new Intent("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.action.LOAD",
					null, this, Audio604461_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME",
					"Audio604461_playlist.json");
				intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.cacheName = "Audio604461/playlist_1043837_781143_604461";
				builder = builder.fromResources(this,
					R.array.Audio604461_track_files,
					R.array.Audio604461_track_titles,
					R.array.Audio604461_track_descriptions,
					R.array.Audio604461_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				currentPlaylist = builder.build();
				// Back to the track savePositionState stored
				int currentTrack = getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1);
				// isValidIndex rejects the -1 default and any saved index past the end of a
				// shorter list.
				if(currentPlaylist.isValidIndex(currentTrack)) {
					currentPlaylist.setCurrentIndex(currentTrack);
				}

				refreshPlaylistView();
			}
		} else {
			// A load is already running, for example after a rotation; its result still arrives as
			// a broadcast, so only the refresh flags are set here.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio604461_track_types, R.array.Audio604461_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio604461_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdController.refresh();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColor(-1);
	}
	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
	 * fetched. Both are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: //Track info alert dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: //Getting track info progress dialog
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next request builds a
				// fresh one; with no task running the dialog is only dismissed.
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return d;
		}
		return super.onCreateDialog(id);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown in the action bar when enabled and removed from the menu
		// otherwise.
		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for playlists that can be expanded; a refresh started before
		// the menu existed is shown now.
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshInProgress) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdController.refresh();
	}
	@Override
	protected void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, because refreshPlaylistView scrolls back to
				// listIndex when the expanded playlist arrives.
				savePositionState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Share text comes from the prepared service's now-playing text, otherwise from
				// the local current item, and finally from the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.includeUrlInShare()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					text = describeTrack(currentPlaylist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						AppBranding.getName(Audio604461.this, appNameRes));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			// handled stays false for the shuffle items, so the superclass still sees them
			// afterwards.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if(!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and current track each time the screen leaves the
		// foreground.
		savePositionState();
		retainingInstance = false;
	}
	/**
	 * Runs each time showDialog opens a dialog. Case 2 fills the info view from the trackInfo
	 * fields, and case 3 starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: //Track info dialog
				// Each section, made of heading, divider and text, is hidden when its field is
				// empty.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(R.string.track_has_no_title);
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scroll != null) {
								// Posted so the scroll happens after the new text has been laid
								// out; before layout the offset could not be reached.
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: //Getting track info
				if(pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// Non-live items read file metadata, from assets or remotely; live streams
					// query stream status through PlaybackCallbacks unless that URL failed before.
					if (!item.streamType.isLiveStream()) {
						pendingTrackItem = item;
						AudioItemResultHandler callback = new AudioItemResultHandler(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							metadataTask = task;
							try {
								String fileName = item.url;
								// Asset items sit under the playlist's audioFolder when one is
								// set, for example "sounds/track.mp3" (none while currentPlaylist is still loading).
								String audioFolder = (currentPlaylist != null ? currentPlaylist.folder : null);
								if(audioFolder != null && !"".equals(audioFolder)) {
									fileName = audioFolder + "/" + fileName;
								}
								task.execute(getAssets().openFd(fileName));
							} catch (final IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new AudioItemDialogRunnable(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							metadataTask = task;
							task.execute(item.url);
						}
					} else {
						if(isNotLastBad(item.url)) {
							pendingTrackItem = item;
							AudioItemCallback callback =
									new AudioItemCallback(this, item);
							PlaybackCallbacks task = new PlaybackCallbacks(callback);
							metadataTask = task;
							task.execute(item.url);
						} else {
							//URL already failed the stream status check: show track info without it
							showTrackInfo(item, ResolvedTrack.empty());
						}
					}
				} else if(handler != null) {
					// Opened without a pending track, for example restored after the fetch had
					// finished, so an error runnable is posted.
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOpts =
				menu.findItem(R.id.shuffle_mode);
		if(shuffleOpts != null) {
			SubMenu shuffleOptsMenu = shuffleOpts.getSubMenu();
			if(shuffleOptsMenu != null) {
				// Checks the submenu entries that match the saved shuffle and repeat modes each
				// time the menu is shown.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mode = shuffleOptsMenu.findItem(id);
				if(mode != null) {
					mode.setChecked(true);
				}
			}
		}
		MenuItem repeatOpts =
				menu.findItem(R.id.repeat_mode);
		if(repeatOpts != null) {
			SubMenu submenu = repeatOpts.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF: id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK: id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS: id = R.id.repeat_mode_all;
						break;
				}
				MenuItem mode = submenu.findItem(id);
				if(mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the audioType passed by setSoundWithPermission; each maps to
		// its RingtoneManager type. A denied result only clears the pending values.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared after every result, including codes handled by the superclass.
		pendingType = -1;
		pendingTrack = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdController.reset();
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog, so a reopened dialog scrolls back to
		// it.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed, but does not deliver the
		// START action to onStartCommand, because only startService does that.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startService = new Intent("com.mivorio.dev781143.app1043837.audio.action.START", null, this,
					AudioService.class);
			startService.putExtra("com.mivorio.dev781143.app1043837.extra.PLAYER_TYPE", 0);
			bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, and onStop sets it back to
		// null, so starts and stops stay paired.
		if(audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev781143.app1043837.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1043837.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1043837.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1043837.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1043837.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev781143.app1043837.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev781143.app1043837.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The controls are redrawn right away; the service state shows once the connection
		// callback runs.
		updateControls();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the expandable playlist unless the manager is already saving.
		if(playlistExpandable && !Audio604461_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if(cacheTask != null) {
			// The cache sync is cancelled so it no longer runs against a stopped screen.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService throws IllegalArgumentException for a connection that is not bound, so
		// both flags are checked before calling it.
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefresh();
		// Started again in onServiceConnected if still paused
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchLight, int swatchDark) {
		// A light swatch colors the control panel background, and the dark swatch, or -1, becomes
		// the accent through applyToolbarColor.
		if(swatchLight != -1) {
			this.swatchColor = swatchLight;
			LinearLayout musicControlsPanel =
				(LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsPanel != null) {
				musicControlsPanel.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(swatchDark);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
	 * intent starts, so it must be set first.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.action.SAVE",
				null, this, Audio604461_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", "Audio604461_playlist.json");
		Audio604461_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	/**
	 * The saved preference wins and defaults to OFF when the key is absent. The playlist and
	 * service fallbacks only apply when getSettings returns null. valueOf throws if the stored
	 * text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSettings();
		if(settings != null) {
			repeatMode = Playlist.RepeatMode
				.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as its default,
	 * then the local playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences settings = getSettings();
		if(settings != null) {
			playlistMode = Playlist.ShuffleMode
				.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(currentPlaylist != null) {
				playlistMode = currentPlaylist.shuffleMode;
			} else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Hands the manager an empty playlist carrying the name, modes and owner, together with the
	 * resource array ids to fill it from. With SAVE_AFTER_EXPANDING the result is saved as well,
	 * and PLAYLIST_EXPANDED arrives when it is done. The refresh indicator starts at once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio604461_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.cacheName = "Audio604461/playlist_1043837_781143_604461";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio604461_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio604461_track_files);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio604461_track_titles);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio604461_track_descriptions);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio604461_track_types);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", "Audio604461_playlist.json");
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604461_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Modes are kept in this named preferences file, separate from getPreferences, which holds
	 * per-activity list and track positions.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.mivorio.dev781143.app1043837.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * True only when the service's playlist matches this screen's playlist; most control updates
	 * are gated on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && currentPlaylist != null &&
				currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		}
		return hasPhone;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current track. Nothing is stored before the layout manager exists.
	 */
	private void savePositionState() {
		int position = -1;
		if(layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * With the menu item present its action view expands now; without it, refreshInProgress stays
	 * true so onCreateOptionsMenu can start it later.
	 */
	private void startRefresh() {
		boolean showRefresh = true;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			showRefresh = false;
		}
		refreshInProgress = showRefresh;
	}
	private void stopRefresh() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}
	/**
	 * Redraws seek bar, times, title and buttons from the service. With another playlist active,
	 * or no service, everything resets to 0:00 and no_track.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is set, or the
					// text still reads no_track, so a title already shown is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))
					) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime = "0:00";
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					String duration = "0:00";
					int dur = audioService.getDuration();
					if (dur != -1) {
						duration = TimeFormatter.format(dur);
					}
					setTotalTime(duration);
					if (audioService.isPlaying()) {
						// progressUpdater starts a one-second refresh loop that keeps going while
						// playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is active; a drag still
				// updates the time label even when it does not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean trackingTouch) {
						if (trackingTouch && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState still has it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * Only acts once currentTimeView has been looked up; the label is then left visible.
	 */
	private void stopBlink() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each tick shows or hides the current-time label according to blinkOn, then flips it, making
	 * the paused time flash.
	 */
	private Blinker blinker =
	new Blinker(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Updates position and time each second and reschedules itself only while playing. A -1
	 * position shows 0:00, and SeekBar clamps the -1 progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	@Override
	public void onTrackClick(int position){
		// Negative positions, such as a row click with no valid position, are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Item ids are the row position, which onContextItemSelected uses as the playlist index.
		// The ringtone entry needs phone service, and an item without data still gets the generic
		// header and the sound and share entries.
		if(currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
	 * the saved row, applies the one-time autoplay rules of onServiceConnected, and starts a cache
	 * sync.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			AudioListAdapter adapter =
					new AudioListAdapter(this, this, this,
							currentPlaylist, R.layout.audio_list_row_audio604461);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// listIndex is the row that savePositionState stored, or 0 the first time.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(currentPlaylist != null && audioService != null) {
			// Plays only when the service is stopped or paused on a different playlist, so running
			// playback is never interrupted.
			if(autoPlayTrack >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = currentPlaylist.matches(svcPlaylist);
				if(audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if(autoPlayFirst) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = currentPlaylist.matches(svcPlaylist);
				if(audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
		startCacheSync();
	}

	/**
	 * Runs the CacheSyncTask once both the cache service and the playlist are there.
	 */
	private void startCacheSync() {
		// A task that is pending or still running is not replaced, so a second call during a sync
		// does nothing.
		if(cacheService != null && currentPlaylist != null
				&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always builds "audio_event" from the activity type.
	 */
	private static String getEventName() {
		String name = "Audio".toLowerCase();
		name += "_event";
		return name;
	}
}
