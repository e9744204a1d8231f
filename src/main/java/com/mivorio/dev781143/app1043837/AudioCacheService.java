/*
 * Keeps the download bookkeeping for audio files in an AudioCacheMap tied to a named cache file,
 * and drives the worker services that download, load and save it, reacting to their local
 * broadcasts and rebroadcasting results under AudioCache actions. Callers choose a file with
 * selectFile, which saves the outgoing map and swaps in the map for the new name, loading it
 * through AudioCacheLoader when none is registered. download starts FileDownloader while the
 * service runs in the foreground. FileDownloaderReceiver and AudioCacheUpdaterReceiver then update
 * entry status, the progress notification and the activeDownloads count, and when that count falls
 * to zero they save unsaved changes and leave the foreground. Maps are registered in the static
 * cacheMaps registry under their file name, and worker intents carry only that name. Status
 * changes stamp lastChangeTime and successful saves stamp lastSaveTime, and comparing the two
 * decides whether a save is needed.
 */
package com.mivorio.dev781143.app1043837;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev781143.app1043837.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service through ServiceBinder, and started clients send actions to
 * onStartCommand. Both routes end in the same methods, which act on the map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheController
{

    /**
     * Name of the cache file whose entries are in cache, empty until the first selectFile.
     * download sends it with each request and the downloader echoes it back, so
     * FileDownloaderReceiver can tell results for this file from results for a file selected
     * earlier.
     */
    private String currentFile = "";
    /**
     * URIs whose downloads this service is still waiting on. The set is created on first add and
     * set back to null whenever it becomes empty, so isQueued treats null as an empty queue.
     * ArraySet keeps a URI once even when it is added by both download and the DOWNLOADING result.
     */
    private Set<String> queuedFiles;

    /**
     * Attached to each map the service adopts (the field initializer, selectCache, onCreate and
     * the merge branch of the loader receiver), so deletions reported by AudioCacheMap reach
     * listeners as a DELETED broadcast or as an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted)
        {
            if (deleted == true)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. It starts with the delete callback but no status listener; onCreate
     * adds the listener and replaces the map if it is null or the shared EMPTY map. onDestroy sets
     * it to null, and the service's methods that use it check for that.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Installed on the current map. Each status change stamps lastChangeTime, which keeps
     * hasUnsavedChanges true until the next successful save. It then sends a STATUS_CHANGE local
     * broadcast with the status enum name and the entry's key, and finally calls externalListener
     * if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change event
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            // Notify listener of status change
            if (externalListener != null)
            {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };
    private StatusListener externalListener;

    /**
     * The four receivers are registered with the local broadcast manager in onCreate and
     * unregistered in onDestroy; the null checks there limit registration to once per instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is running, or empty. startSaver skips a second save of the same
     * name, and the saver receiver ignores results for any other name before clearing it.
     */
    private String savingFile;
    /**
     * Name of the file whose regular load is running, or empty. startLoader skips a second load of
     * the same name. The loader receiver clears it on LOADED for the current file, or on
     * CANCELLED, FILE_NOT_FOUND or ERROR for this name. Merge loads from requestLoad never set it.
     */
    private String loadingFile;

    /**
     * A load waiting for the running save. When a save ends with SAVED, CANCELLED or ERROR and
     * this is non-empty, its load starts and it is cleared. startLoader and a LOADED result for
     * the same name also clear it.
     */
    private String nextFile = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started by download() that have not been released yet. Each release path
     * decrements it, clamps it at zero, and on reaching zero saves unsaved changes and calls
     * stopForeground(true), which also removes the notification.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last status change and of the last SAVED result for
     * savingFile; both start at 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Process-wide registry of maps by cache file name, shared by all instances, so worker intents
     * carry a name instead of a map. It is created on the first putCache and is a
     * ConcurrentHashMap, which rejects null keys and values; the guards in putCache and getCache
     * keep those out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /***
     * Stores the specified cache map by key, or deletes
     * the map for the specified key if it is null
     *
     * @param key
     * @param cache AudioCacheMap to store under key, or null to delete
     */
    public static void putCache(String key, AudioCacheMap cache)
    {
        // Null or empty keys are ignored, so callers can pass an unset file name.
        if (key == null || key.length() <= 0)
        {
            return;
        }
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
        {
            return;
        }
        // Passing null removes the entry, because the map cannot store a null value.
        if (cache != null)
        {
            cacheMaps.put(key, cache);
        }
        else
        {
            cacheMaps.remove(key);
        }
    }

    /***
     * Retrieves the cache map by the specified key
     *
     * @param key
     * @return the AudioCacheMap if found, otherwise null
     */
    public static AudioCacheMap getCache(String key)
    {
        // Also null before the first putCache has created the registry.
        if (key == null || key.length() <= 0 || cacheMaps == null)
        {
            return null;
        }

        return cacheMaps.get(key);
    }

    /**
     * Saves the map of currentFile only when a status change came after the last successful save,
     * for example a change stamped at 5000 ms against a save stamped at 4000 ms. Called when the
     * download count reaches zero and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges() == true)
        {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records in the private AudioCacheService preferences that filename was merged away or
     * missing; requestLoad reads the notfound_ key and never loads that file again. apply writes
     * to disk in the background but updates the in-memory preferences at once, so later reads in
     * this process see the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null)
        {
            edit.putBoolean("notfound_" + filename, true);
            edit.apply();
        }
    }

    /**
     * The worker gets only the file name, so the map is first registered under that name. A save
     * already running for the same name is not repeated; a save for another name replaces
     * savingFile, and the saver receiver then ignores the earlier save's result.
     * ContextCompat.startForegroundService on Android O and later requires the worker to call
     * startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            if (filename.equals(savingFile) == false)
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCache(filename, cache);
                saveIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Selects the map for filename. If none is registered, a placeholder is registered and a load
     * is started: the current map itself when wasModified is true (the first selection), else an
     * empty one. When that load reports LOADED for the still-current file, this runs again
     * with wasModified true. Entries added to the placeholder are then merged into whatever map is
     * registered under the name by that time.
     */
    private void selectCache(String filename, boolean wasModified)
    {
        // Retrieve cache map for the selected file, loading it if necessary
        AudioCacheMap selectedMap = getCache(filename);
        if (selectedMap == null)
        {
            // Only the first selection keeps the current map as the placeholder, so entries added
            // before any file was chosen become part of that file; later selections start from an
            // empty map.
            if (wasModified == false || this.cache == null)
            {
                this.cache = new AudioCacheMap(this.deleteCallback);
            }
            this.cache.statusListener = this.cacheStatusListener;
            AudioCacheService.putCache(filename, this.cache);
            // startLoader does nothing if this name is already loading, so selecting a, then b,
            // then a again while a loads starts no second load of a.
            startLoader(filename);
        }
        else
        {
            // A map from the registry may carry no hooks or another instance's hooks, so both are
            // reattached before it becomes current.
            selectedMap.deleteCallback = this.deleteCallback;
            selectedMap.statusListener = this.cacheStatusListener;
            // Merges the placeholder's entries into the loaded map; skipped on a plain switch or
            // when the registry still holds the placeholder itself.
            if (wasModified == true && this.cache != null && selectedMap != this.cache)
            {
                selectedMap.merge(this.cache);
            }
            this.cache = selectedMap;
        }
        // Set after the load has been started; the loader's LOADED result is used only while this
        // still equals its file name.
        this.currentFile = filename;
    }

    private boolean hasUnsavedChanges()
    {
        // Both stamps start at 0, so this is false until the first status change. A change and a
        // save in the same millisecond count as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /***
     * Gets (and creates if necessary) the NotificationCompat.Builder that is used to create the audio
     * download notification.
     *
     * @return NotificationCompat.Builder for the audio download notification
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused; its channel id matches the channel created in onCreate. The
        // progress handler sets the file name and progress on this same builder, and download
        // resets the text to empty before each startForeground.
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Always saves the current map, registering it under filename, so onStartCommand can store the
     * current entries under a name other than currentFile.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, this.cache);
    }

    /**
     * Created on demand because the release paths set the set to null when it empties.
     */
    private void addQueued(String key)
    {
        if (this.queuedFiles == null)
        {
            this.queuedFiles = new ArraySet<>();
        }
        this.queuedFiles.add(key);
    }

    /**
     * Generic failure with an empty FILE and no message, used for load and save failures and for
     * download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILE", "");
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Regular loads only; merge loads are started directly by requestLoad. A load for the name
     * already loading is skipped. A pending nextFile with the same name is cleared so the saver
     * receiver does not start it a second time. loadingFile is set before the worker starts and is
     * cleared by the loader receiver.
     */
    final void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFile) == true)
        {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
        this.loadingFile = filename;
        startService(loadIntent);
        if (filename.equals(this.nextFile) == true)
        {
            this.nextFile = "";
        }
    }

    /**
     * These setters act on whichever map is current at the call, and each does nothing once
     * onDestroy has cleared cache.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (this.cache != null)
        {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (this.cache != null)
        {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * Announces a finished file; used by both the downloader and the updater result paths.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Writes the map's downloaded flag for the key, not its status.
     */
    public final void setItemFlag(String key, boolean flag)
    {
        if (this.cache != null)
        {
            this.cache.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true at once for a URI already queued, so no second download starts. Each download
     * it queues adds one to activeDownloads and goes foreground. The receivers take the one off
     * when a queued download completes, is cancelled or fails.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean playAfterDownload, PendingIntent playAfterDownloadIntent)
    {
        if (isQueued(fromUri) == true)
        {
            return true;
        }

        if (this.cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // Mark file as ready if it is already in the cache
        if (overwrite == false && this.cache.isCached(fromUri) == true)
        {
            String toPath = this.cache.getPath(fromUri);
            File f = new File(toPath);
            if (f.exists() == true)
            {
                this.cache.setStatus(fromUri, Status.READY);
                Intent alreadyCachedIntent = new Intent();
                alreadyCachedIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyCachedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", fromUri);
                alreadyCachedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH", toPath);
                this.broadcastManager.sendBroadcast(alreadyCachedIntent);
                if (playAfterDownload == true && playAfterDownloadIntent != null)
                {
                    try
                    {
                        // A cancelled PendingIntent is ignored and true is still returned.
                        playAfterDownloadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                    }
                }
                return true;
            }
        }

        // When offline, returns false without changing the entry's status.
        if (ConnectivityCheck.isAvailable() == true)
        {
            // Mark file as being queued and ensure the cache paths exist
            this.cache.setStatus(fromUri, Status.QUEUED);
            // The result of mkdirs is ignored; it is false when the folder already exists.
            new File(this.cache.getDirectory()).mkdirs();

            // Assign a filename for the download
            String newFilename = this.cache.createFilename(fromUri);
            this.cache.setFilename(fromUri, newFilename);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH", this.cache.getPath(fromUri));
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", playAfterDownload);
            // Lets the result handlers tell whether the download belongs to the file that is
            // current when the result arrives.
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.TIMESTAMP", System.currentTimeMillis());
            if (playAfterDownloadIntent != null)
            {
                intent.putExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
            }
            intent.putExtra("com.mivorio.dev781143.app1043837.extra.OVERWRITE", false);
            // Only audio types are requested, and text/html is passed as a type for the downloader
            // to reject.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev781143.app1043837.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Start this as a foreground service
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count rises before startForeground. Each queued download calls startForeground
            // with the same id, which replaces the one notification rather than adding another.
            this.activeDownloads++;
            startForeground(R.id.audio_download_notification, n);
            startService(intent);
            // Queued after the worker is started; the DOWNLOADING result adds the URI too, and the
            // set keeps it once.
            addQueued(fromUri);
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Merges another saved cache file into the current map. The load is flagged MERGE_AND_DELETE
     * and leaves loadingFile alone, so it neither blocks nor is blocked by a regular load. The
     * loader receiver then merges the file, deletes it and marks it not found.
     */
    public final void requestLoad(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        // Marker in preferences used to remember if this file was not found
        boolean notFound = false;
        // A file already merged or found missing is remembered under notfound_ plus its name and
        // is never requested again.
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound == true)
        {
            return;
        }

        // No need to try to merge the active cache map back in
        if (filename.equals(this.currentFile) == true)
        {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev781143.app1043837.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }

    final void broadcastDeleteError(String fromUri, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * With currentFile a, selecting b registers the current map under a, starts its save, then
     * selects b, which loads into an empty placeholder if b is not registered. An empty
     * currentFile means no file was chosen yet, so nothing is saved and the current entries carry
     * over into b. With cache null, saving is skipped and b is selected directly.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        if (this.cache != null)
        {
            if (filename.equals(this.currentFile) == true)
            {
                return;
            }

            if (this.currentFile == null || this.currentFile.length() <= 0)
            {
                selectCache(filename, true);
                return;
            }

            AudioCacheService.putCache(this.currentFile, this.cache);
            saveCache(this.currentFile);
        }

        selectCache(filename, false);
    }

    /**
     * False when the set is null, which is how an empty queue is stored.
     */
    final boolean isQueued(String fileId)
    {
        return this.queuedFiles != null && fileId != null && this.queuedFiles.contains(fileId);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean startDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry of the current map is cancelled. Nothing is released
     * here; the queue entry and count are released when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (this.cache != null)
        {
            if (fromUri == null || fromUri.length() <= 0)
            {
                return;
            }
            Status status = this.cache.getStatus(fromUri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.mivorio.dev781143.app1043837.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline or the key is
     * not cached. Otherwise it returns true, even though the deletion finishes later. An empty
     * path returns true with no change, and a file already gone is marked not downloaded and READY
     * without a broadcast.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (this.cache == null || key == null || key.length() <= 0)
        {
            return false;
        }
        if (ConnectivityCheck.isAvailable() == false)
        {
            return false;
        }
        if (this.cache.isCached(key) == false)
        {
            return false;
        }
        final String path = this.cache.getPath(key);
        if (path == null || path.length() <= 0)
        {
            return true;
        }
        File f = new File(path);
        if (f.exists() == false)
        {
            this.cache.setDownloaded(key, false);
            this.cache.setStatus(key, Status.READY);
            return true;
        }
        // The listener reads the service's cache field when the task completes, so it updates
        // whichever map is current by then, not necessarily the one checked above.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskResultListener()
        {
            @Override
            public final void onComplete(boolean deleted)
            {
                if (deleted == true)
                {
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, Status.READY);
                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleteTask.execute(new String[]{path});
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key)
    {
        if (this.cache != null)
        {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * isTracked asks whether the map knows the key at all, isCached whether it records the key as
     * cached; both are false without a map.
     */
    public final boolean isTracked(String key)
    {
        if (this.cache != null)
        {
            return this.cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (this.cache != null)
        {
            return this.cache.isCached(key);
        }
        return false;
    }

    /**
     * The full path of a file name in the cache folder.
     */
    public final String getFilePath(String fileName)
    {
        // Joins the static cache folder and the name with a slash; the file is not checked for
        // existence.
        return AudioCacheMap.getDirectory() + "/" + fileName;
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getCachePath(String key)
    {
        if (this.cache != null)
        {
            return this.cache.getPath(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both load and save cancellations; FILENAME names the cache file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file that was not current. SAVED announces the download and, if the URI
     * is still queued here, releases it; CANCELLED and ERROR only release it, without a broadcast.
     * The isQueued checks stop a URI that the downloader result already released from being
     * counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean savedFile = false;
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast.SAVED".equals(action) == true)
            {
                savedFile = true;
            }
            if (savedFile == false)
            {
                if ("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true)
                {
                    String key = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        if (isQueued(key) == true)
                        {
                            if (queuedFiles != null)
                            {
                                queuedFiles.remove(key);
                                if (queuedFiles.isEmpty() == true)
                                {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            // Clamped so an extra release cannot drive the count negative.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                else if ("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast.ERROR".equals(action) == true)
                {
                    String key = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        if (isQueued(key) == true)
                        {
                            if (queuedFiles != null)
                            {
                                queuedFiles.remove(key);
                                if (queuedFiles.isEmpty() == true)
                                {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            String key = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.KEY");
            if (key == null || key.length() <= 0)
            {
                return;
            }
            String path = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.PATH");
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", false);
            // The updater receives the downloader's AUTOPLAY and AUTOPLAY_INTENT extras because
            // FileDownloaderReceiver copies all extras into its intent.
            if (autoplay == true)
            {
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null)
                {
                    try
                    {
                        autoplayIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                    }
                }
            }
            // Unlike the downloader path, this leaves the current map's entry alone, since the
            // download belongs to another file.
            if (isQueued(key) == true)
            {
                if (queuedFiles != null)
                {
                    queuedFiles.remove(key);
                    if (queuedFiles.isEmpty() == true)
                    {
                        queuedFiles = null;
                    }
                }
                broadcastDownloaded(key, path);
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
            else
            {
                broadcastDownloaded(key, path);
            }
        }
    }

    /**
     * Handles the five FileDownloader broadcasts. Status changes are written to the current map,
     * progress goes only to the notification, and finished, cancelled or failed downloads release
     * their queue entry and count. Each branch returns except DOWNLOADING, which falls through to
     * checks that cannot match its action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the cache file that was current when the download was
            // queued. Results for URIs that are neither from the current file nor present in the
            // current map are ignored, except that a cancel or error still releases a URI queued
            // here.
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFile);
            // A download reported as running is added to the queue even if download() here did not
            // start it, so a later result can release it; the count is not raised.
            if ("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.DOWNLOADING".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile == false && AudioCacheService.this.cache.contains(fromUri) == false)
                    {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, Status.DOWNLOADING);
                    addQueued(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.DOWNLOADED".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Entries are updated only when the download belongs to the current file or
                    // the URI is in the current map.
                    if (isCurrentFile == true || AudioCacheService.this.cache.contains(fromUri) == true)
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", false);
                        if (autoplay == true)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        boolean reduceCount = false;
                        // Worked out before the URI is removed from the queue below, since
                        // isQueued would be false afterwards. A download for the current file
                        // counts down even when it is no longer queued.
                        if (isCurrentFile == true || isQueued(fromUri) == true)
                        {
                            reduceCount = true;
                        }
                        // The queue entry is removed whenever this block runs, even when the count
                        // is left alone.
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty() == true)
                            {
                                queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (reduceCount == true)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download queued for another cache file is also recorded in that file
                    // through AudioCacheUpdater. If the block above already released the URI, the
                    // updater's later SAVED only announces it; if the URI was not in the current
                    // map, the release happens when the updater reports SAVED, CANCELLED or ERROR.
                    if (isCurrentFile == false)
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.isEmpty() == false && fromUri != null && fromUri.isEmpty() == false && toPath != null && toPath.isEmpty() == false)
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev781143.app1043837.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All downloader extras are copied, and KEY and PATH are added for
                                // the updater.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev781143.app1043837.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.mivorio.dev781143.app1043837.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev781143.app1043837.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.PROGRESS".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile == false && AudioCacheService.this.cache.contains(fromUri) == false)
                    {
                        return;
                    }
                    // Both counts default to 0 when missing and are cast to int for setProgress.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev781143.app1043837.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev781143.app1043837.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.TO_PATH");
                    String downloadingFilename = "";
                    if (toPath != null)
                    {
                        // The shown name is the part after the last slash or, if there is none,
                        // the last backslash; /cache/a1.mp3 gives a1.mp3, and a path with no
                        // separator is shown whole.
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0)
                        {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx >= 0)
                        {
                            downloadingFilename = toPath.substring(idx + 1);
                        }
                        else
                        {
                            downloadingFilename = toPath;
                        }
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(downloadingFilename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Updates the foreground notification in place under the same id. No status
                    // changes, so progress does not mark the map as changed.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.CANCELLED".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Unlike DOWNLOADING and PROGRESS, a URI that is only queued here is still
                    // handled, so a download started before a file switch releases its count.
                    if (isCurrentFile == false && AudioCacheService.this.cache.contains(fromUri) == false && isQueued(fromUri) == false)
                    {
                        return;
                    }
                    AudioCacheService.this.cache.setStatus(fromUri, Status.CANCELLED);
                    boolean reduceCount = false;
                    // Only a download for the current file or one still queued is counted down.
                    if (isCurrentFile == true || isQueued(fromUri) == true)
                    {
                        reduceCount = true;
                    }
                    if (reduceCount == true)
                    {
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty() == true)
                            {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.ERROR".equals(action) == true)
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile == false && AudioCacheService.this.cache.contains(fromUri) == false && isQueued(fromUri) == false)
                    {
                        return;
                    }
                    AudioCacheService.this.cache.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is sent in the ERROR_MESSAGE extra. With no
                        // message, broadcastError sends an empty FILE instead.
                        errorIntent.putExtra("com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }
                    // Released on the same terms as a cancellation.
                    boolean reduceCount = false;
                    if (isCurrentFile == true || isQueued(fromUri) == true)
                    {
                        reduceCount = true;
                    }
                    if (reduceCount == true)
                    {
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty() == true)
                            {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for regular loads, started by startLoader, and for merge
     * loads, started by requestLoad and flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete == false)
                    {
                        // A regular LOADED is used only while the file is still current; results
                        // for a file no longer current are dropped, and loadingFile keeps its
                        // value.
                        if (filename.equals(AudioCacheService.this.currentFile) == true)
                        {
                            // Adopts the map the loader left in the registry and merges in entries
                            // added to the placeholder while loading.
                            AudioCacheService.this.selectCache(filename, true);
                            if (filename.equals(AudioCacheService.this.nextFile) == true)
                            {
                                AudioCacheService.this.nextFile = "";
                            }
                            // Marks the map as changed so the merged result is written by the next
                            // saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                    else
                    {
                        // Merge load: the loaded file's map takes in the current map's entries and
                        // then becomes the current map, registered under currentFile, so its
                        // entries join the current file.
                        if (filename != null && filename.length() > 0 && filename.equals(AudioCacheService.this.currentFile) == false)
                        {
                            AudioCacheMap otherCache = AudioCacheService.getCache(filename);
                            if (otherCache != null)
                            {
                                otherCache.deleteCallback = AudioCacheService.this.deleteCallback;
                                otherCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                if (otherCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                {
                                    otherCache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = otherCache;
                                AudioCacheService.putCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                // The source file sits in the app's private files folder. It is
                                // deleted in the background, marked not found so requestLoad skips
                                // it, and its registry entry is dropped, so it cannot be loaded or
                                // merged again.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String fullPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists() == true)
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskResultListener()
                                    {
                                        @Override
                                        public final void onComplete(boolean deleted)
                                        {
                                            // The result of deleting the merged file is ignored
                                        }
                                    });
                                    deleteTask.execute(new String[]{fullPath});
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                // LOADED carries the merged file's name, not currentFile.
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    }
                }
                return;
            }
            // Cancellation is announced only for the running regular load.
            if ("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile) == true)
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so it is not requested again; a missing regular
                // load reports a generic error and frees loadingFile.
                if (isMergeAndDelete == true)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile) == true)
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without a broadcast or marker, so a later
                // requestLoad may try that file again.
                if (isMergeAndDelete == false)
                {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile) == true)
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for savingFile count, and each one ends the
     * save and starts a pending nextFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile) == true)
                {
                    // Stamps the save, so hasUnsavedChanges stays false until a newer status
                    // change. CANCELLED and ERROR leave the stamp alone, so the changes stay
                    // unsaved and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev781143.app1043837.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.mivorio.dev781143.app1043837.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saveIntent);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile) == true)
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile) == true)
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
                return;
            }
        }
    }

/*****************************************************************
 * Service Implementation
 */

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START only brings the service up, which runs onCreate and registers the receivers.
        if (action.equals("com.mivorio.dev781143.app1043837.AudioCache.action.START") == true)
        {
            return START_NOT_STICKY;
        }

        String filename;

        if (action.equals("com.mivorio.dev781143.app1043837.AudioCache.action.SAVE_CACHE") == true)
        {
            filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED, the save happens
            // only when there are unsaved changes.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
            {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || hasUnsavedChanges() == true)
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev781143.app1043837.AudioCache.action.LOAD_CACHE") == true)
        {
            filename = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FILENAME");
            // Same fallback; startLoader ignores an empty name or one already loading.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
            {
                filename = this.currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev781143.app1043837.AudioCache.action.SET_ITEM") == true)
        {
        }
        else if (action.equals("com.mivorio.dev781143.app1043837.AudioCache.action.DOWNLOAD") == true)
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1043837.extra.AUTOPLAY_INTENT");
            // The return value of download is dropped; results reach callers through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev781143.app1043837.AudioCache.action.DELETE") == true)
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1043837.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // The system does not restart the service after its process is killed unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first because every receiver below and every broadcast use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and the id matches the one in
        // getNotificationBuilder. Low importance with lights and vibration off keeps the download
        // notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the listener below is not set on the
        // shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
        {
            this.cache = new AudioCacheMap(this.deleteCallback);
        }
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is created and registered once, and each filter lists exactly the actions
        // its onReceive handles.
        if (this.downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1043837.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1043837.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so results arriving after this point are no longer handled.
        if (this.downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save still starts the saver with the map registered by name, but its result is
        // no longer received here.
        saveIfChanged();
        if (this.cache != null)
        {
            // The hooks are removed because the map stays reachable through the static registry
            // after the service is gone.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}
