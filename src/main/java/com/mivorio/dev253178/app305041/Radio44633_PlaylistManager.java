/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. onHandleIntent dispatches on the intent action. LOAD reads
 * a saved playlist through a PlaylistSerializer and rejects it when it is too old. EXPAND builds a
 * full playlist from string-array resources through a PlaylistBuilder and can then save it, while
 * SAVE writes a given playlist to a file. Every status change goes through setStatus, which also
 * commits it to private shared preferences for the static helpers, and CANCEL is handled on the
 * main thread in onStartCommand by flagging the shared fields.
 */
package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
// PlaylistManager implemented as a service
///////////////////////////////////////////////////////////////////////////////
public class Radio44633_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus. It is read back when building the not-loaded and error
     * broadcasts. It is volatile because the worker thread writes it and onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND this instance
     * handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Most recent serializer and builder, replaced for each job and kept in fields so that
     * cancellation from the main thread can reach the task the worker is running.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running serializer is marked cancelled unless the status is SAVING, so a
        // save under way is not flagged, while the builder is cancelled in every such case.
        if (status != PlaylistStatus.SAVING && serializer != null  &&  (serializer.isPending() || serializer.isRunning())) {
            serializer.state = TaskState.CANCELLED;
        }
        if (builder != null  &&  (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String s ="onStartCommand() - action: " + action;
            // Cancellation runs here rather than in onHandleIntent because the worker handles
            // queued intents one at a time, so a queued CANCEL would only be seen after the
            // current job ends.
            if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The name given to the superclass names the worker thread.
     */
    public Radio44633_PlaylistManager() {
        super("Radio44633_PlaylistManager");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String s = "onHandleIntent() - action: " + action;
            if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms, one day, and a value of zero or less
                // turns the staleness check in loadSavedPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    s = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;
                    loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns, so a cancelled job
                    // reports CANCELLED_LOADING even when a playlist was read.
                    if ( cancelled  ||  ((serializer  != null  &&  serializer.isCancelled())  ||  (builder != null  &&  builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError28(filename, null);
                    } else
                    if (loadedPlaylist != null) {
                        s = "broadcastLoaded(), status: " + status;

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
                        loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(loadedIntent);
                    } else {
                        s = "broadcastNotLoaded(), status: " + status;

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError28(filename, null);
                }

            } else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    // An absent resource extra defaults to 0, which names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // still passes this test, but savePlaylist28 then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)  &&  !"".equals(filename);
                    s = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    // A cancel that arrived earlier ends expansion here, before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError28(null, playlist.getId());
                        return;
                    } else
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building so that onDestroy
                            // or a CANCEL can call cancel on it during the build.
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (builder != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                // Title, playlist mode and repeat mode come from the incoming
                                // playlist, and tracks from the four parallel string arrays.
                                expandedPlaylist = builder
                                        .setTitle(playlist.getTitle())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                s = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                s = "mPlaylistBuilder ID = " + builder.getId();
                                s = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                            }
                        }
                    }

                    // A builder cancelled during the build outranks any playlist it returned.
                    if (builder != null  &&  builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError28(null, playlistId);
                    } else
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        s = "broadcastExpanded(), status: " + status;

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                        expandedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                        sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so receivers get the
                        // playlist first; savePlaylist28 then moves the status to SAVING and on to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist28(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError28(null, playlistId);
                    }
                } else {
                    // Without a playlist extra there is no ID, so the error broadcast carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError28(null, null);
                }

            } else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Extras are passed through unchecked; savePlaylist28 does the null and empty
                // checks.
                savePlaylist28((Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST"), intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * Returns a playlist only when the file loads, the serializer is neither cancelled nor failed,
     * and the data is fresh. Every path leaves a status describing the outcome. The serializer
     * goes into the field before load so cancellation can reach it.
     */
    private Playlist loadSavedPlaylist(String filename, final long maxAgeMillis) {
        String s = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
        Playlist loadedPlaylist = null;
        s = "Checking for playlist: " + filename;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is captured before load, so time spent loading does not count toward
                // the age.
                final long nowTimeMillis = System.currentTimeMillis();
                serializer.load(this, filename);
                if (!serializer.isCancelled()  &&  !serializer.isFailed()) {
                    s = "mPlaylistSerializer ID = " + serializer.id;
                    final long playlistAge = nowTimeMillis - serializer.timestamp;
                    // With the one-day default, data saved 90000000 ms ago gives an age above
                    // 86400000, so the status is STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also stale, while a maximum of 0 always
                    // reads the playlist.
                    if (maxAgeMillis > 0  &&  (playlistAge < 0  ||  playlistAge > maxAgeMillis)) {
                        s = "Playlist deemed stale, age: " + playlistAge + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = serializer.readPlaylist(this);
                        s = "playlist ID = " + ((loadedPlaylist != null) ? loadedPlaylist.getId() : null);
                        s = "Playlist deemed fresh, age: " + playlistAge + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Needs a playlist and a filename that is not empty. On success it broadcasts SAVED and
     * returns early, so the error steps at the end run only for invalid input or an IOException.
     */
    private void savePlaylist28(Playlist playlist, String filename) {
        String s = "savePlaylist(), filename: " + filename;
        s = "playlist: " + playlist;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            s = "Saving playlist to: \"" + filename + "\"";
            // Replacing the field while status is SAVING keeps onDestroy from marking this
            // serializer cancelled.
            serializer = new PlaylistSerializer(playlist);
            s = "playlist ID = " + playlist.getId();
            s = "mPlaylistSerializer ID = " + serializer.id;
            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                s = "broadcastSaved(), status: " + status;

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError28(filename, null);
    }


    /**
     * commit writes synchronously, so the stored status is current before the following broadcast.
     * The static helpers read only the preferences, never this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * Always carries the current status name. Filename and playlist ID are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError28(String filename, String playlistId) {
        String s;
        s = "broadcastError(), status: " + status;

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }


    // Static Helper Methods
    /////////////////////////////////

    static boolean isExpanding(final ContextWrapper ctx) {
        // Each helper reads the status stored in preferences, so it reflects the last setStatus
        // call even after the service has stopped.
        final boolean isExpanding = getStatus(ctx) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus playlistStatus = getStatus(ctx);
        // EXPANDING counts as loading as well as LOADING.
        final boolean isLoading = playlistStatus == PlaylistStatus.LOADING  ||  playlistStatus == PlaylistStatus.EXPANDING;
        return isLoading;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus playlistStatus = getStatus(ctx);
        // EXPANDING also counts as saving, because an expand job can end with a save.
        final boolean isSaving = playlistStatus == PlaylistStatus.SAVING  ||  playlistStatus == PlaylistStatus.EXPANDING;
        return isSaving;
    }


    /**
     * Returns UNKNOWN when no status was stored. Values are written only by setStatus using
     * name(), which matches what valueOf expects.
     */
    private static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager", MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            String s = "got Status from prefs: " + status;
        }

        return status;
    }

}
