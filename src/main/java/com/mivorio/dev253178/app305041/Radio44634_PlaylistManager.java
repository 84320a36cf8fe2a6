/*
 * Runs playlist jobs (loading from a file, expanding a compact playlist into a full one from
 * string-array resources, and saving) on the IntentService worker thread, one intent at a time.
 * Each job moves through PlaylistStatus values with setStatus(), which keeps the current value in
 * a field and also commits it to private SharedPreferences. The static isLoading(), isSaving() and
 * isExpanding() helpers read that stored value from any context. Every job ends in a broadcast,
 * either a success action or ERROR or PLAYLIST_NOT_LOADED carrying the status name. A CANCEL
 * intent is handled in onStartCommand() on the main thread, while a job may still be running.
 */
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

/**
 * Because onHandleIntent() runs on a worker thread and onStartCommand() and onDestroy() run on the
 * main thread, the fields below are volatile, so writes from either side are visible to the other.
 */
public class Radio44634_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus(); broadcasts and the expand flow read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the load and expand flows check it after, or instead of, doing
     * their work.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load or save, so onDestroy() and onStartCommand() cancel whichever
     * serializer the latest job created.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;

    /**
     * Returns a playlist only when the file loads and is fresh, setting FRESH; otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the serializer reports
     * cancelled without failing, it returns null and leaves the status at LOADING, so the caller's
     * cancel check decides the outcome.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
        Playlist playlist = null;
        msg = "Checking for playlist: " + filename;
        long now;
        serializer = new PlaylistSerializer();

        if (serializer != null) {
            try {
                // The time is taken before load() runs, so the time spent loading is not counted
                // in the age.
                now = System.currentTimeMillis();
                serializer.load(Radio44634_PlaylistManager.this, filename);

                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    msg = "mPlaylistSerializer ID = " + serializer.id;

                    // Example: the file was saved at 1000 and now is 5000, so age is 4000 ms; with
                    // the default maxAgeMillis of 86400000 it is fresh. A timestamp later than now
                    // gives a negative age, which counts as stale.
                    long age = now - serializer.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off, so any file that
                    // loads is accepted.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        msg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.readPlaylist(Radio44634_PlaylistManager.this);
                        msg = "playlist ID = " + playlist.getId();
                        msg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    // Reached only when load() returned without throwing but marked the serializer
                    // failed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with an
     * ERROR broadcast, the same as an IOException during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String msg = "savePlaylist(), filename: " + filename;
        msg = "playlist: " + playlist;
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            msg = "Saving playlist to: \"" + filename + "\"";

            serializer = new PlaylistSerializer(playlist);
            msg = "playlist ID = " + playlist.getId();
            msg = "mPlaylistSerializer ID = " + serializer.id;

            if (serializer == null)
                return;

            try {
                serializer.save(Radio44634_PlaylistManager.this, filename);
                success = true;
                // SAVED is set before the broadcast, so receivers that query isSaving() already
                // see that saving has ended.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // success stays false on every path except a completed save(), which makes this the single
        // error exit.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * commit() writes synchronously on the calling thread, so the stored status is current before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        String msg = "broadcastSaved(), status: " + status;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        String msg = "broadcastError(), status: " + status;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it reflects the service's last state even after the service
        // has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, because an expand can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws on a name that is not a constant. Renaming PlaylistStatus
            // constants breaks any status already stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

            String msg = "got Status from prefs: " + status;
        }
        return status;
    }

    public Radio44634_PlaylistManager() {
        super("Radio44634_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A serializer is not cancelled while SAVING, so a write that is in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning())) {
            serializer.state = TaskState.CANCELLED;
        }

        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. The LOAD, EXPAND and SAVE branches each set
     * their starting status first, so the static helpers report the job while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onHandleIntent() - action: " + action;

            if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved file may be up to one day old (86400000 ms).
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    msg = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;

                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over a loaded playlist, so a playlist read
                    // before the CANCEL arrived is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        msg = "broadcastLoaded(), status: " + status;
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Playlist travels as a Parcelable extra; receivers read it under the
                            // PLAYLIST key together with the filename.
                            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
                            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This carries whatever status loadSavedPlaylist() left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        msg = "broadcastNotLoaded(), status: " + status;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename never touches the serializer and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A null playlist extra skips the whole expansion and goes to the ERROR_EXPANDING
                // branch at the end.
                Playlist compressedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

                if (compressedPlaylist != null) {
                    String playlistId = compressedPlaylist.getId();
                    // Each resource id defaults to 0 when its extra is missing; the four ids are
                    // passed straight to getStringArray().
                    int filesArrayId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the extra is true and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist() then rejects it and
                    // reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean saved = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    msg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    Playlist expandedPlaylist = null;

                    // When a CANCEL came in earlier, nothing is built and the error is broadcast
                    // at once, identified by playlist id because no filename applies.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError((String)null, compressedPlaylist.getId());
                    } else if (compressedPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder keeps the compact playlist's id and activity class name,
                            // so the expanded playlist answers to the same id in the broadcast.
                            builder = new PlaylistBuilder(compressedPlaylist.getId(), compressedPlaylist.getActivityClassName());

                            if (builder != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // Title, repeat mode, playlist mode and the current index as start
                                // index are copied from the compact playlist; the tracks come from
                                // the four resource arrays, in files, titles, descriptions,
                                // track-types order.
                                expandedPlaylist = builder.setTitle(compressedPlaylist.getTitle()).setRepeatMode(compressedPlaylist.getRepeatMode()).setPlaylistMode(compressedPlaylist.getPlaylistMode()).setStartIndex(compressedPlaylist.getCurrentIndex()).addTracks(files, titles, descriptions, trackTypes).build();
                                msg = "playlist ID = " + compressedPlaylist.getId() + ", activityClassName = " + compressedPlaylist.getActivityClassName();
                                msg = "mPlaylistBuilder ID = " + builder.getId();
                                msg = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + compressedPlaylist.getActivityClassName();
                            }
                        }
                    }

                    // This test relies on the status field set in the cancelled branch above; it
                    // stops a second error broadcast for the same cancel.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        msg = "broadcastExpanded(), status: " + status;
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners get the
                        // expanded playlist without waiting for the write.
                        if (saved)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist there is neither a filename nor an id to report, so the
                    // ERROR broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist() sets SAVING again itself; setting it here also covers the case
                // where it rejects its arguments before doing so.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist((Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST"), intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier job is still in onHandleIntent(). The work in progress sees the flags set here, or
     * the cancelled serializer or builder, and reports a cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onStartCommand() - action: " + action;

            if ("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (serializer != null)
                    serializer.state = TaskState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                // Stops the service, which leads to onDestroy(); the intent is still handed to the
                // superclass below.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on here for queuing; CANCEL reaches
        // onHandleIntent() as an empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
