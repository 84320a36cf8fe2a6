/*
 * Runs one file download per queued intent on the IntentService worker thread: onHandleIntent
 * reads the source URI, target path, accept header, rejected MIME types and overwrite flag, then
 * downloadFile resolves the destination, holds a Wi-Fi lock and hands the connection to
 * HttpDownloader. Cancel intents are caught in onStartCommand on the main thread before they are
 * queued, and set both the service's cancelled flag and that of the current DownloadListener.
 * Because fromUri, cancelled and listener are touched from both threads they are volatile. Each
 * broadcast carries the source URI under EXTRA_FROM_URI so receivers can tell downloads apart.
 */
package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader downloads a file in a background thread. By maintaining the
 * logic in an IntentService, downloads can continue independent of the lifecycle of
 * an Activity and support downloading the file from the network.
 *
 * Broadcasts are sent when a download starts, makes progress, fails,
 * is cancelled or completes.
 *
 * @see IntentService
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by a cancel intent or onDestroy and read on the worker thread after
     * downloadFile returns; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download being handled, written by onHandleIntent and compared by onStartCommand
     * to decide whether a cancel request targets it.
     */
    private volatile String fromUri;
    /**
     * Replaced by downloadFile for each download; stays null until the first download gets that
     * far, which is why the cancel paths check it.
     */
    volatile DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Handle intents
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String mimeTypes = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final String pathName = intent.getStringExtra(EXTRA_TO_PATH);
        // Defaults to true, so an existing file is replaced unless the caller explicitly passes
        // false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // When either required extra is missing, an error is broadcast; fromUri may itself be null
        // here, so the error can arrive without a source URI.
        if (fromUri != null && pathName != null) {
            // download file
            File file = downloadFile(fromUri, pathName, mimeTypes, unacceptableTypes, overwrite);

            // broadcast cancellation or completed download
            if (cancelled) {
                // Cancellation takes precedence over a finished file, and broadcastCancelled sends
                // at most once, so a cancel already announced by onStartCommand is not repeated. A
                // null file without cancellation sends nothing more here, since downloadFile
                // already reported any error.
                broadcastCancelled(fromUri);
            } else if (file != null) {
                // Autoplay is only passed through from the request to the DOWNLOADED broadcast and
                // defaults to false.
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(fromUri, file.getAbsolutePath(), autoplay);
            }
        } else {
            broadcastError(fromUri, "Invalid Parameters");
        }
    }

    /**
     * Downloads a file to the specified location
     */
	private File downloadFile(String fromUri, String pathName, String acceptedTypes, Collection<String> unacceptableTypes, boolean overwrite) {
		if (fromUri == null || pathName == null)
            return null;

        File destination = new File(pathName);
        // For a directory target the file name is guessed from the URL, e.g. a directory
        // /sdcard/dl and a URL ending in /song.mp3 gives /sdcard/dl/song.mp3.
        if (destination.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException("Could not determine filename.");

            destination = new File(destination, fileName);
        }

        // With overwrite off, an existing file is returned as if downloaded, so onHandleIntent
        // broadcasts DOWNLOADED with no DOWNLOADING broadcast and no network access.
        if (!overwrite && destination.exists())
            return destination;

        WifiManager.WifiLock wifi = ((WifiManager)getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            // acquire lock
            if (wifi != null) {
            	// Not reference counted, so the single release in finally fully undoes the
            	// acquire.
            	wifi.setReferenceCounted(false);
            	try {
            		// If acquiring is unsupported the error is logged and the download goes on
            		// without the lock; the isHeld check in finally then skips the release.
            		wifi.acquire();
            	} catch (UnsupportedOperationException e) {
            		e.printStackTrace();
            	}
            }
            
            final String toPath = destination.getAbsolutePath();
            broadcastDownloading(fromUri, toPath);

            // Created before the connection is opened, so a cancel arriving while connecting
            // already reaches this download's listener.
            listener = new DownloadListener(this, fromUri);
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptedTypes, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before anything is written; a rejected type is
                // thrown as FileNotFoundException so it takes the IOException path and is
                // broadcast as an error.
                if (unacceptableTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpDownloader.download(connection, destination, listener);
            } else {
                // A null connection returns null without any error broadcast; the finally block
                // still releases the lock.
                return null;
            }
        } catch (IOException e) {
            // Any IOException, including one in the middle of the transfer, is broadcast as ERROR
            // with its message; a partly written destination file is left in place here.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
        	// release lock
            if (wifi != null && wifi.isHeld())
				wifi.release();
        }

        // Returned whenever a connection was opened and no IOException was thrown.
        return destination;
	}

    /**
     * Broadcast actions and extras used by this service
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev253178.app305041.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev253178.app305041.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev253178.app305041.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev253178.app305041.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.FileDownloader.broadcast.ERROR";

    public static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev253178.app305041.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev253178.app305041.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev253178.app305041.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev253178.app305041.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev253178.app305041.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev253178.app305041.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev253178.app305041.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev253178.app305041.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE";

    private void broadcastDownloading(String url, String toPath) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
	}

    private void broadcastDownloaded(String url, String toPath, boolean autoplay) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
	}

    private void broadcastError(String url, String message) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Guarded by this object's monitor; lets broadcastCancelled fire once even though
     * onStartCommand and onHandleIntent both call it for the same cancel.
     */
    private boolean cancelledBroadcast;

    /**
     * The check-and-set is synchronized because its two callers run on the main and worker
     * threads; only the first call sends the broadcast.
     */
    private void broadcastCancelled(String fromUri) {
    	synchronized (this) {
    		if (cancelledBroadcast)
    			return;
    		cancelledBroadcast = true;
    	}
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);  	
    }

    /**
     * Package-private rather than private, so other classes in this package can report progress
     * through the service.
     */
    final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    	sendBroadcast(intent);
    }

    /**
     * Handle action CANCEL in onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because the worker thread is occupied by
            // the running download and would only see a queued cancel after it ends.
            if (action != null && action.equals(ACTION_CANCEL)) {
            	final String toCancel = intent.getStringExtra(EXTRA_FROM_URI);
            	// A cancel naming another URI, or an empty string, is ignored, while one with no
            	// URI extra cancels whatever is current; e.g. with fromUri "a", a cancel for "b"
            	// returns here and a cancel without the extra proceeds.
            	if (toCancel != null && (toCancel.length() <= 0 || !toCancel.equals(fromUri)))
            		return START_NOT_STICKY;  // not this download
            	
            	cancelled = true;
            	if (listener != null)
            		listener.cancelled = true;
            	broadcastCancelled(fromUri);
            	stopSelf();
            	// Not queued: onHandleIntent would take it for a download without parameters.
            	return START_NOT_STICKY;
            }
        }
        // Every other intent goes to IntentService, which queues it for onHandleIntent one at a
        // time.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancel any downloads that have not been cancelled
     */
    @Override
    public void onDestroy() {
        // Flags the running download as cancelled when the service goes away, for example after
        // stopSelf from a cancel request.
        cancelled = true;
        if (listener != null)
    		listener.cancelled = true;
        super.onDestroy();
    }

}
