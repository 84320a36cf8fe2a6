package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44643_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the worker thread writes them and the main thread reads
     * them in onStartCommand and onDestroy.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the serializer reports
     * cancelled or failed. A failed load sets ERROR_LOADING. For a cancelled load no status is set
     * here, so the caller's LOADING status remains.
     */
    private Playlist loadSavedPlaylist(String filename, long freshPeriod) {

        String msg = "loadSavedPlaylist: \"" + filename + "\", " + freshPeriod;
        String TAG = "PlaylistManager";

        Playlist playlist = null;

        msg = "Checking for playlist: " + filename;

        // Create the serializer
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {

                // Read the saved file
                long now = System.currentTimeMillis();
                playlistSerializer.load(this, filename);

                if (!playlistSerializer.isCancelled() &&
                        !playlistSerializer.isFailed()) {
                    msg = "mPlaylistSerializer ID = " + playlistSerializer.id;

                    // Check if the playlist is fresh
                    long age = now - playlistSerializer.timestamp;
                    // A non-positive freshPeriod accepts any age. Otherwise the age must lie
                    // between 0 and freshPeriod inclusive, so a file whose saved time is in the
                    // future counts as stale. With the 86400000 ms default, an age of 3600000 ms
                    // is fresh, while 90000000 ms or -5000 ms is stale.
                    if (freshPeriod <= 0 || (age >= 0 && age <= freshPeriod)) {

                        // Create the playlist from the loaded data
                        playlist = playlistSerializer.readPlaylist(this);

                        msg = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
                        msg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        msg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistSerializer.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        String msg = "savePlaylist(), filename: " + filename;
        msg = "playlist: " + playlist;

        // A null playlist or a null or empty filename goes straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Flag that we are in the process of saving
            setStatus(PlaylistStatus.SAVING);

            msg = "Saving playlist to: \"" + filename + "\"";

            // Create the serializer
            playlistSerializer = new PlaylistSerializer(playlist);
            msg = "playlist ID = " + playlist.getId();
            msg = "mPlaylistSerializer ID = " + playlistSerializer.id;

            if (playlistSerializer == null) {
                return;
            }
            try {

                // Serialize the playlist to file
                playlistSerializer.save(this, filename);

                // Broadcast that the playlist has been saved
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path. An IOException falls through and reports
                // ERROR_SAVING.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in SharedPreferences as well as the field, so the static queries can read
     * it from another component. commit() writes synchronously, so the new value is stored before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status in SharedPreferences
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The receiver identifies the failure by the STATUS extra. FILENAME and PLAYLIST_ID are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String reference) {

        String msg = "broadcastError(), status: " + status;

        // Construct the intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add arguments to the intent
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        }
        if (reference != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", reference);
        }

        // Broadcast the intent
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING are both true only while that action runs on the worker thread. Every
     * path afterwards sets a different status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {

        PlaylistStatus status = getStatus(caller);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {

        PlaylistStatus status = getStatus(caller);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads the persisted value, not the field. It therefore works from any ContextWrapper,
     * and it still returns the last status after the service has stopped. UNKNOWN is returned when
     * nothing has been stored yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper caller) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = caller.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            // Renaming a PlaylistStatus constant therefore affects values that were already
            // stored.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            String msg = "got Status from prefs: " + status;
        }

        return status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio44643_PlaylistManager() {
        super("Radio44643_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel the serializer and the builder
        if (status != PlaylistStatus.SAVING &&
                playlistSerializer != null &&
                (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
            playlistSerializer.state = TaskState.CANCELLED;
        }
        if (playlistBuilder != null &&
            (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onHandleIntent() - action: " + action;
            if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.LOAD".equals(action)) {

                // Indicate PlaylistManager is loading
                setStatus(PlaylistStatus.LOADING);

                // Parse intent arguments
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, the freshness window used when the caller gives no
                // maximum age.
                final long freshPeriod = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Load the playlist
                if (filename != null && !"".equals(filename)) {
                    msg = "handleLoading: \"" + filename + "\", " + freshPeriod + ", mCancelled: " + cancelled;
                    Playlist playlist = loadSavedPlaylist(filename, freshPeriod);
                    // Cancellation can arrive on the main thread while the file is being read. All
                    // three flags are checked again afterwards, so a cancelled load never
                    // broadcasts a result.
                    if (!cancelled && (playlistSerializer == null || !playlistSerializer.isCancelled()) &&
                                      (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The not-loaded broadcast carries the current status, which is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        // Indicate PlaylistManager is no longer loading or expanding due to late cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Indicate PlaylistManager is no longer loading or expanding
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.EXPAND".equals(action)) {

                // Indicate PlaylistManager is expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Parse intent arguments
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // These ids default to 0 when the extra is absent. Resources.getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename does not, because
                    // "".equals(null) is false; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the playlist
                    msg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrives first skips
                    // building entirely.
                    if (cancelled) {
                        // Indicate PlaylistManager is no longer loading or expanding due to early cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (playlistBuilder != null) {
                                // Get the array of files from resources
                                String[] fileDescriptors = resources.getStringArray(filesResId);
                                // Get the array of titles
                                String[] titles = resources.getStringArray(titlesResId);
                                // Get the array of descriptions
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                // Get the array of types
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expandedPlaylist = playlistBuilder
                                        .setTitle(playlist.getTitle())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setOptions(playlist.getOptions())
                                        .setOptions(playlist.getOptions())
                                        .addTracks(fileDescriptors, titles, descriptions, trackTypes)
                                        .build();
                                msg = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                msg = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                                msg = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                            }
                        }
                    }

                    // A builder cancellation takes precedence even if build() returned a playlist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // Indicate PlaylistManager is no longer loading or expanding due to late cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Indicate the expanded playlist is ready
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);

                        // Saving happens only after the expanded broadcast, so the status moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save it to file
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Indicate PlaylistManager is no longer loading or expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.SAVE".equals(action)) {

                // Indicate PlaylistManager is saving
                setStatus(PlaylistStatus.SAVING);

                // Parse intent arguments
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");

                // Save the playlist to file
                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }

    }

    /**
     * This runs on the main thread before the intent is queued for the worker. That is why CANCEL
     * can interrupt a LOAD or EXPAND that is already running on the worker thread. The CANCEL
     * intent still reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onStartCommand() - action: " + action;
            if ("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistSerializer != null) {
                    playlistSerializer.state = TaskState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf() is called as soon as a cancel arrives.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Broadcast that the playlist could not be loaded
     */
    private void broadcastNotLoaded(String filename) {

        String msg = "broadcastNotLoaded(), status: " + status;

        // Construct the intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add arguments to the intent
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

        // Broadcast the intent
        sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {

        String msg = "broadcastLoaded(), status: " + status;

        // Broadcast the loaded playlist
        if (loadedPlaylist != null) {

            // Construct the intent
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Add arguments to the intent
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

            // Broadcast the intent
            sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {

        String msg = "broadcastExpanded(), status: " + status;
        if (expandedPlaylist != null) {

            // Construct the intent
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Add arguments to the intent
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

            // Broadcast the intent
            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {

        String msg = "broadcastSaved(), status: " + status;

        // Construct the intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add arguments to the intent
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

        // Broadcast the intent
        sendBroadcast(intent);
    }
}
