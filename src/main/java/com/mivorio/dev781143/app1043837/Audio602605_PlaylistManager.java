/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time.
 * Results go out as local broadcasts, and each status change is written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries work without a
 * service instance. A static currentPlaylist links the actions: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded copy, and SAVE writes it out. EXPAND and SAVE therefore need an
 * earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand,
 * which flags the in-flight file or expander that the worker checks after each step.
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

public class Audio602605_PlaylistManager extends IntentService
{	
	public Audio602605_PlaylistManager()
	{
		// The string names the worker thread.
		super("Audio602605_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means any saved age is accepted in loadPlaylist. An intent without that extra
	 * gets one day instead (see onHandleIntent).
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.LOAD", null, context, Audio602605_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads without cancellation or error and its age is
	 * within the limit. Otherwise it returns null, and the status tells why. Example: with a
	 * one-day limit and a file saved two days earlier, fileAge exceeds the limit, so the status is
	 * STALE and the result is null. A saved time in the future gives a negative age, which is also
	 * STALE under a positive limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		
		// The object is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
		// while load runs.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long timeNow = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled file returns null and leaves the status as LOADING; an invalid one
				// is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasError())
				{
					long fileAge = timeNow - playlistFile.savedTime;
					
					if (maxAgeInMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliSecs))
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.";
	}
	
	/**
	 * This seeds the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
    
    /**
     * A null playlist or a null or empty filename skips to ERROR_SAVING and an error broadcast.
     * Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns. An IOException
     * falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
	    if (playlist != null && filename != null && !("".equals(filename)))
		{
		    setStatus(PlaylistStatus.SAVING);

		    playlistFile = new Playlist.PlaylistFile(playlist);
		    if (playlistFile != null)
		    {
			    try
			    {
				    playlistFile.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
			    	Intent intent = new Intent();
			    	intent.setAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", filename);
			    	broadcastManager.sendBroadcast(intent);
				    return;
			    }
			    catch (IOException e)
			    {
				    e.printStackTrace();
			    }
		    }
		    else
		    {
			    return;
		    }
	    }
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
    
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The enum name is stored under "STATUS" for readStatus to parse. commit writes
		// synchronously, so other components see the new status once this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * These queries read the persisted status rather than the field, because callers hold only a
	 * context, not the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here, just as it counts as saving in isSaving.
		return (status == PlaylistStatus.LOADING) ||
			    status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// Expanding counts as saving as well
		return (status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return (status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so only receivers registered in
		// this app process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is not interrupted: the file is cancelled only when the status is not SAVING.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME");
				// A LOAD intent without a max age gets one day, unlike createLoadIntent, which
				// passes 0 for no limit.
				long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (fileName != null && !("".equals(fileName)))
				{
					playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
					
					// Cancellation is checked only after loadPlaylist returns. In that case any
					// playlist it produced is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so receivers can
						// read it through getCurrentPlaylist.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", fileName);
						i.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the file was cancelled.
					i.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on the static current playlist. If none exists, it ends at
				// ERROR_EXPANDING with an error broadcast that carries no filename or id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// The four ids default to 0, so the caller must supply every one of them
					// before getStringArray can resolve them.
					int filesResId = intent.getIntExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME");
					// Saving runs only when the flag is set and FILENAME is not empty. A missing
					// FILENAME passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander lives in a field so a CANCEL arriving on the main
							// thread can reach it mid-build. It copies the source playlist's id,
							// title and metadata.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null)
							{
								String[] entryFileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.artist = playlist.artist;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.album = playlist.album;
								playlistExpander.genre = playlist.genre;
								
								// The four arrays are passed to addTracks as parallel lists of
								// file names, titles, descriptions and track types.
								expandedPlaylist = playlistExpander.addTracks(entryFileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives while the tracks are being built is caught here, and
					// any result is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist switches to
						// it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// The save runs last, so the status moves on from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			}
			else if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the intent being handled.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev781143.app1043837.Audio602605.PlaylistManager.action.CANCEL".equals(action))
			{
				// The worker reads this flag after loading and before expanding. stopSelf then
				// ends the service, and IntentService's onDestroy quits its queue, so intents not
				// yet handled are dropped.
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * currentPlaylist is static, so it outlives each service instance and is shared by every
	 * caller in the process.
	 */
	private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread and the main thread both read and write
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
}
