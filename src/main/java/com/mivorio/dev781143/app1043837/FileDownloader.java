/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * reporting each stage as a local broadcast that carries the request's own extras plus the URI and
 * path. onHandleIntent reads the extras. downloadFile holds a Wi-Fi lock, announces DOWNLOADING
 * and hands a ProgressListener to Downloader.download, and onHandleIntent then broadcasts
 * DOWNLOADED or CANCELLED. Cancel intents are matched in onStartCommand on the main thread against
 * the volatile fromUri and timestamp of the current download. A match sets the cancelled flags
 * that the listener returns from onProgress.
 */
package com.mivorio.dev781143.app1043837;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Actions of the outgoing local broadcasts; each uses the DEFAULT category and carries
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1043837.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1043837.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev781143.app1043837.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1043837.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1043837.FileDownloader.broadcast.ERROR";
    /**
     * Handled in onStartCommand: with no EXTRA_FROM_URI it cancels whatever is running, otherwise
     * it must match the current URI and timestamp.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev781143.app1043837.FileDownloader.action.CANCEL";
    /**
     * Request extras; whenever the request intent is non-null, its extras are copied into the
     * broadcasts about it.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1043837.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1043837.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1043837.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1043837.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1043837.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1043837.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1043837.extra.ERROR_MESSAGE";
    /**
     * Used only to match cancels; the default 0 on either side disables the time check.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1043837.extra.TIMESTAMP";
    /**
     * Read with a default of true, so an existing file is replaced unless the caller passes false.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1043837.extra.OVERWRITE";

    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the download in progress, or null before the first one; cancel paths set its own
     * flag too.
     */
    ProgressListener progressListener;

    private final class ProgressListener implements Downloader.DownloadListener {
        /**
         * Returned from every onProgress call, so a cancel is reported to the downloader at its
         * next progress step.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Chunk size of 5% of the total, with a minimum of 2 MiB.
        @Override
        public final int getBufferSize() {
            // Example: a 100 MiB total gives 5 MiB, while 10 MiB gives 512 KiB and so falls to the
            // 2 MiB floor; an unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, but the flag is still returned.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) { progressListener.cancelled = true; }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing source or target yields an ERROR broadcast, in which the URI may be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file, so a download cancelled midway reports CANCELLED even if a file
        // came back; a null file without a cancel means downloadFile already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String queryFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long queryTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // No URI cancels unconditionally; otherwise the URI must match and the request must not predate the download
                if (queryFromUri == null || (queryFromUri.length() > 0 && queryFromUri.equals(fromUri)
                        && (queryTimestamp == 0 || timestamp == 0 || queryTimestamp >= timestamp))) {
                    cancelled = true;
                    if (progressListener != null) { progressListener.cancelled = true; }
                    // Reported at once on the main thread; if a download is running,
                    // onHandleIntent reports CANCELLED again when it returns.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent still goes through the superclass, which queues it for onHandleIntent;
        // that is why onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in /a.pdf
        // saves as a.pdf inside it.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // With overwrite off, an existing file is returned unchanged, so onHandleIntent still
        // broadcasts DOWNLOADED without any transfer.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio on during the transfer; it is not
            // reference-counted, so the single release in finally frees it.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A device that can't take the lock still downloads; the failure is only
                    // logged.
                    e.printStackTrace();
                }
            }

            String normalizedToPath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, normalizedToPath);
            broadcastManager.sendBroadcast(broadcast);
            // A fresh listener per download holds a copy of the request intent for its extras; it
            // is stored in the field so cancel paths can reach it.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Checked in finally so the lock is dropped on success, on IOException and on any
            // other exception thrown by the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies the original request's extras, so receivers can tell which request was
            // cancelled.
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        // The message is the exception text or a string resource, and may be null when an
        // exception has none.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }
}
