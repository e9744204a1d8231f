/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from the last one plus four string-array
 * resources, and SAVE writes the last playlist to a file. Results go out as local broadcasts. Each
 * step's status is kept both in a field and in SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it from any Context. The static lastPlaylist links the
 * actions: LOAD and EXPAND set it, while EXPAND and SAVE read it, so a LOAD or setLastPlaylist
 * must come first. CANCEL is acted on in onStartCommand by flagging the current loader or
 * expander.
 */
package com.mivorio.dev781143.app1043837;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604458_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1043837.Audio604458.PlaylistManager.";
	private static final String ACTION_BASE = ACTION_PREFIX + "action.";
	private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1043837.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * ACTION_PREFIX without its trailing dot; setStatus writes under this name and getStatus reads
	 * under it, so both always use the same preferences file.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy mark these cancelled on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a single service instance; it is the input for both EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Mirrors the value setStatus last wrote; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;


	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	public Audio604458_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio604458_PlaylistManager");
	} // end constructor method


	// static method to create an intent to load a playlist
	static Intent createLoadIntent(Context host, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, host, Audio604458_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 makes loadPlaylist accept the saved file whatever its age; without this
		// extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	} // end createLoadIntent method
	
	// check for and load cached playlist
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {

		// Stays null unless the file loads cleanly and is fresh enough; every other outcome leaves
		// its reason in status.
		Playlist playlist = null;
			
		this.loader = new Playlist.PlaylistFile();
		
		if (this.loader != null) {

			try
			{

				// Taken before load, so time spent reading the file does not count toward its age.
				long now = System.currentTimeMillis();

				this.loader.load(this, playlistFileName);

				// A cancelled load that does not throw leaves status unchanged and returns null;
				// a failed one is ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					
					long age = now - this.loader.savedTime;
					
					// A maxAge of 0 or less skips the age test. With one day (86,400,000 ms), a
					// file saved 90,000,000 ms ago is STALE. A negative age, where savedTime is
					// after now, is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// The fresh playlist reaches AudioService before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					} // end else maxAge <= 0... if

				} else if (this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} // end if !loader.isCancelled() && !loader.hasError()
				
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} // end try

		} // end if loader != null
		
		return playlist;

	} // end loadPlaylist method


	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}


	// this method is for reseting the last-loaded list
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	} // end setLastPlaylist method


	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		// Starts true so a null playlist or a null or empty name skips the write and falls through
		// to ERROR_SAVING and an error broadcast.
		boolean error = true;
				
		if (playlist != null  && playlistFileName != null && !"".equals(playlistFileName)) {

			// SAVING is set before writing, so onDestroy leaves this loader running instead of
			// marking it cancelled.
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistFile(playlist);
			
			if (this.loader != null) {
				
				try {
					
					this.loader.save(this, playlistFileName);

					this.setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);

					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);

					error = false;
					
					broadcastManager.sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				} // end try/catch
				
			} else {
				return;
			} // end if/else
			
		} // end if

		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFileName, null);
		} // end if
		
	} // end savePlaylist method


	private void setStatus(PlaylistStatus newStatus)
	{
		// The field serves this instance, while the committed preference lets the static getters
		// see the status from any Context; commit writes synchronously, so the value is stored
		// before the next step.
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, newStatus.name());
				edit.commit();
			} // end if
			
		} // end if
	} // end setStatus method


	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set just before, so callers call setStatus first.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}	

		broadcastManager.sendBroadcast(broadcast);
	} // end broadcastError method


	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	} // end isExpanding method


	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	} // end getLastPlaylist method


	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus lStatus = getStatus(context);

		// EXPANDING counts as loading here, and as saving in isSaving.
		return (lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus lStatus = getStatus(context);

		return (lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING);
	}


	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// With no stored key the result stays UNKNOWN; a stored string that names no
			// PlaylistStatus constant would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	} // end getStatus method


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below goes through this LocalBroadcastManager, so it is delivered only
		// inside the app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end onCreate method
	

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; loads still pending or running are marked
		// cancelled, and so are expansions.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	} // end onDestroy method
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty file name is reported as ERROR_LOADING with no load attempted.
			if (playlistFileName == null || "".equals(playlistFileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistFileName, null);
			} else {
				Playlist playlist = this.loadPlaylist(playlistFileName, maxAge); 
	
				// Cancellation wins over any result loadPlaylist returned, so a playlist read
				// before the cancel is dropped.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
	
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast so a receiver that calls getLastPlaylist gets
						// this playlist.
						lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} // end if
				} else {
					Intent broadcast = new Intent();
	
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the load was cancelled without throwing.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
	
					broadcastManager.sendBroadcast(broadcast);
				} // end if/else
	
			} // end if/else
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// If lastPlaylist is null here, the outer else reports ERROR_EXPANDING with neither
			// file name nor id.
			Playlist currentPlaylist = lastPlaylist;
			Playlist expandedPlaylist = null;
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent; the four arrays are
				// fetched and passed to addTracks together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null filePath passes the empty-string test, so with the flag set savePlaylist
				// receives null and reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and title and copies
						// its artist, image URL, album and genre, so the built playlist keeps
						// them.
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.artist = currentPlaylist.artist;
							this.expander.imageUrl = currentPlaylist.imageUrl;
							this.expander.album = currentPlaylist.album;
							this.expander.genre = currentPlaylist.genre;
							
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						} // end this.expander != null if
					} // end if
				} // end if
	
				// Checked after build, so a cancel that arrived during addTracks yields
				// CANCELLED_EXPANDING even when a playlist was built.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told first; then lastPlaylist is replaced, so later EXPAND
					// and SAVE requests use the expanded version.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
		
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						lastPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					} // end if
	
					// save after expanding, if requested
					if (saveAfter) {
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save
						// the stored status no longer reads EXPANDED.
						this.savePlaylist(expandedPlaylist, filePath);
					} // end if
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, playlistId);
				} // end if/else (in)complete expansion
				
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				
			} // end if/else currentPlaylist != null
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			// savePlaylist sets SAVING again and treats a null playlist or a null or empty name as
			// ERROR_SAVING.
			Playlist playlist = lastPlaylist;
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			
			this.savePlaylist(playlist, playlistFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		} // end if/elseif/else
	} // end onHandleIntent method


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if (intent != null) {

			String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so it can flag
			// the loader or expander while onHandleIntent is still using them on the worker
			// thread.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
				} // end if
				if (this.expander != null) {
					this.expander.cancel();
				} // end if
				
				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				this.stopSelf();

			} // end if

		} // end if

		// The CANCEL intent is still handed to super and queued, and onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);

	} // end onStartCommand method

} // end Audio604458_PlaylistManager class
