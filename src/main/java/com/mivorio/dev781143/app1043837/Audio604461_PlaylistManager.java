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

/**
 * An {@link IntentService} that loads, expands and saves playlists.
 * <p>
 * Results are reported through local broadcasts, and the current {@link PlaylistStatus} is kept
 * in shared preferences.
 */
public class Audio604461_PlaylistManager extends IntentService {

    /**
     * Prefix for all actions, extras, broadcast, etc., to prevent conflict with other apps.
     *
     * @return  The prefix string.
     */
    public static String getPrefix() {
        // Also used to build the LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions.
        // Senders and receivers must use the same string.
        return "com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager.";
    }

    /**
     * Static so the playlist outlives this service, which IntentService destroys once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read on
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static final String STATUS = "STATUS";

    /**
     * Creates an {@link Intent} to load a playlist.
     *
     * @param context   The {@link Context} to use when creating the intent.
     * @param filename  The name of the playlist file to load.
     *
     * @return  The intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
                Audio604461_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms, which is 24 hours.
        intent.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the status of any current loading, expanding or saving activity.
     * <p>
     * NOTE: Not guaranteed to be in sync with any broadcasts sent. If the caller must change its
     * state based on the playlist status, it should listen for those broadcasts.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS)) {
            // valueOf throws if the stored string is not the name of a PlaylistStatus constant.
            // Only setStatus writes this key, and it always writes name().
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns true if this service is currently loading or expanding a playlist.
     * <p>
     * NOTE: Not guaranteed to be in sync with any broadcasts sent. If the caller must change its
     * state based on the playlist status, it should listen for those broadcasts.
     *
     * @return  See above.
     */
    /* package */ static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading because an expanded playlist is not ready until expansion
        // finishes.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this service is currently expanding a loaded playlist.
     * <p>
     * NOTE: Not guaranteed to be in sync with any broadcasts sent. If the caller must change its
     * state based on the playlist status, it should listen for those broadcasts.
     *
     * @return  See above.
     */
    /* package */ static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this service is currently expanding or saving a playlist.
     * <p>
     * NOTE: Not guaranteed to be in sync with any broadcasts sent. If the caller must change its
     * state based on the playlist status, it should listen for those broadcasts.
     *
     * @return  See above.
     */
    /* package */ static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving because an expand can be followed by a save of the result in
        // the same intent.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the current playlist.
     *
     * @return  See above.
     */
    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an instance of this class.
     */
    public Audio604461_PlaylistManager() {
        super("Audio604461_PlaylistManager");
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            //noinspection SpellCheckingInspection
            final String cmd = intent.getAction();
            // IntentService runs onHandleIntent one intent at a time on a worker thread, so a
            // queued CANCEL would only be seen after the current load or expand ends. Catching it
            // here on the main thread lets it reach the work already running.
            if ((getPrefix() + "action.CANCEL").equals(cmd)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Any intents still queued behind the current one are dropped along with this
                // instance, so the cancelled flag never outlives the cancel request.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loading and expanding are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            //noinspection SpellCheckingInspection
            final String cmd = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(cmd)) {
                setStatus(PlaylistStatus.LOADING);
                //noinspection SpellCheckingInspection
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // Reported as ERROR_LOADING without touching the loader, so loader keeps whatever
                // it held before.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // loadPlaylist returns null on cancellation, just as it does on failure, so these
                // checks decide the outcome. A cancel that lands after a successful load still
                // discards the result.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null)
                        && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistResults(getPrefix() + "broadcast.PLAYLIST_LOADED", playlist,
                            filename);
                } else {
                    final Intent response = new Intent();
                    response.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason for the missing playlist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.STATUS",
                            status.name());
                    response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(response);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(cmd)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so a LOAD must have succeeded first, or
                // setCurrentPlaylist must have been called.
                final Playlist intPlaylist = getCurrentPlaylist();

                if (intPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Save playlist ID for later use.
                final String playlistId = intPlaylist.id;

                // All four resource IDs default to 0 when the extra is absent. expandPlaylist
                // passes each one straight to getStringArray, so callers must supply all four.
                final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                //noinspection SpellCheckingInspection
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving after expansion, whatever the
                // SAVE_AFTER_EXPANDING extra says.
                final boolean saveAfterExpanding = ("".equals(filename) == false) &&
                        intent.getBooleanExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                final Playlist expdPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, intPlaylist.id);
                    return;
                } else {
                    expdPlaylist = expandPlaylist(intPlaylist, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expdPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expdPlaylist);
                    broadcastPlaylistResults(getPrefix() + "broadcast.PLAYLIST_EXPANDED",
                            expdPlaylist, null);

                    if (saveAfterExpanding) {
                        savePlaylist(expdPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getPrefix() + "action.SAVE").equals(cmd)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename is reported by savePlaylist as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        "com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(cmd)) {
                // Handled in onStartCommand().
            }
        }  // End if (intent != null).
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local so a CANCEL arriving in onStartCommand can mark
        // this loader cancelled mid-load.
        loader = new Playlist.PlaylistFile();
        //noinspection ConstantConditions
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load() so the time spent reading the file is not counted toward its
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Reject playlist files older than the maximum age.
            final long fileAge = (now - loader.savedTime);
            // A negative age means the file claims a creation time after now, and it is treated as
            // stale too. For example, now = 1000 and creationDate = 1500 give -500. With a limit
            // of 86400000, a file 90000000 ms old is also stale.
            if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only create playlist if file is OK.
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // Checked before IOException because FileNotFoundException is a subclass and would
            // otherwise be caught as a general load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Expands the playlist with the tracks listed in the given string array resources.
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist expdPlaylist = null;

        if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
                // Kept in a field so that onStartCommand and onDestroy can call cancelExpand()
                // while expand() runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (expander != null) {
                    final String[] playlistFiles = res.getStringArray(filesResId);
                    final String[] playlistTitles = res.getStringArray(titlesResId);
                    final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                    final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                    final Playlist.PlaylistExpander playlistExpander = expander;
                    playlistExpander.artist = playlist.artist;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.album = playlist.album;
                    playlistExpander.genre = playlist.genre;

                    expdPlaylist = playlistExpander.addTracks(playlistFiles, playlistTitles,
                            playlistDescriptions, playlistTrackTypes).build();
                }  // End if ((expander != null)).
            }  // End if ((res != null)).
        }  // End if ((playlist != null)).

        return expdPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts true so that every path that does not reach a finished save reports ERROR_SAVING.
        // That covers a null playlist, a null or empty filename, and an IOException.
        boolean isError = true;

        if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
            setStatus(PlaylistStatus.SAVING);

            // Overwrite existing loader; that one is done with.
            loader = new Playlist.PlaylistFile(playlist);

            //noinspection ConstantConditions
            if (loader == null) {
                return;
            }

            try {
                //noinspection SpellCheckingInspection
                loader.save(this, filename);
                isError = false;
                setStatus(PlaylistStatus.SAVED);

                final Intent response = new Intent();
                response.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                //noinspection SpellCheckingInspection
                response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(response);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }  // End if ((playlist != null) && (filename != null) && ("".equals(filename) == false)).

        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev781143.app1043837.Audio604461.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, playlistStatus.name());
                // commit() writes synchronously, so once setStatus returns, readStatus on any
                // thread sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Makes the playlist current and broadcasts it.
     *
     * @param action    The broadcast action.
     * @param playlist  The playlist to report.
     * @param filename  The filename to report, or null if no filename applies.
     */
    private void broadcastPlaylistResults(final String action, final Playlist playlist,
                                          final String filename) {
        if (playlist != null) {
            final Intent response = new Intent();
            response.setAction(action);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist() on this broadcast
            // gets the playlist it announces.
            Audio604461_PlaylistManager.setCurrentPlaylist(playlist);
            if (filename != null) {
                //noinspection SpellCheckingInspection
                response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME",
                        filename);
            }
            response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(response);
        }
    }

    /**
     * Sends a broadcast message when there's an error.
     *
     * @param filename  The filename to report, or null if no filename applies.
     * @param playlistId    The playlist ID to report, or null if no playlist ID applies.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The STATUS extra holds whatever status was last set, so callers must call setStatus
        // before broadcastError.
        final Intent response = new Intent();
        response.setAction(getPrefix() + "broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            response.putExtra("com.mivorio.dev781143.app1043837.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }
}
