/*
 * Runs playlist work (loading a saved playlist file, expanding a playlist from string-array
 * resources, and saving one) one request at a time on the IntentService worker thread, and reports
 * each outcome by a broadcast carrying the EXTRA_* values. Every step records a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can ask, through the static is*
 * helpers, whether work is under way without binding to the service. A cancel request arrives
 * through onStartCommand on the main thread and flags the running serializer and builder, which
 * the worker checks after each load or expand. Result broadcasts read the current status, so
 * setStatus must run before any broadcast that reports it.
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

/**
 * Callers pick the operation by Intent action; a LOAD or EXPAND result broadcast tells whether a
 * follow-up SAVE makes sense, and EXPAND can chain a save itself.
 */
public class Radio44612_PlaylistManager extends IntentService {

    // SharedPreferences info for storing PlaylistManager state
    static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager";

    // Preferences for remembering current Status of PlaylistManager
    static final String PREF_STATUS = "STATUS";


    // IntentService actions
    public static final String ACTION_CANCEL
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.SAVE";

    // IntentService result Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
            = "com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.ERROR";

    // IntentService input Intent extras (also used for result Broadcasts)
    public static final String EXTRA_PLAYLIST
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_FILENAME
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // additional result Broadcast extras
    public static final String EXTRA_STATUS
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Set only by a CANCEL intent; since an IntentService keeps one instance while its queue
     * drains, the flag stays set for every later request handled by that instance.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker thread in loadPlaylist and savePlaylist and read or flagged from the
     * main thread in onStartCommand and onDestroy, hence volatile; it holds only the most recent
     * serializer.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    /**
     * Mirrors the value persisted under PREF_STATUS; the broadcast helpers put its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Radio44612_PlaylistManager() {
        super("Radio44612_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save already in progress is left to finish so a partly written file is less likely; only a
     * loading serializer is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // mark serializer CANCELLED if it is still at work and not saving
        if (status != PlaylistStatus.SAVING
                && serializer != null
                && (serializer.isRunning() || serializer.isPending()))
            serializer.state = TaskState.CANCELLED;
        // cancel builder if it was started
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        // Runs after the flags are set so the superclass can stop its worker while the tasks see
        // they are cancelled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status untouched.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no age is given the default is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24*60*60*1000);
                Playlist loadedPlaylist = null;
                // handle request
                if (filename == null || "".equals(filename)) {
                    // error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error broadcast carries ERROR_LOADING and, when filename is null, no
                    // EXTRA_FILENAME at all.
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself, so the
                    // not-loaded broadcast below can report why nothing was returned.
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so even a playlist that did load is dropped
                    // and reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
                    if (cancelled
                            || (serializer != null && serializer.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        // The status stays FRESH here; no separate loaded status is written.
                        broadcastLoaded(loadedPlaylist, filename);
                    }
                    else {
                        // Reached for a stale, missing or failed file, with the reason already in
                        // status.
                        broadcastNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean isSaveRequested = false;
                // Without a playlist extra the request falls to the ERROR_EXPANDING branch at the
                // end with no id or filename.
                Playlist playlist2Expand = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String oRetPlaylistFileName = null;
                Playlist expandedPlaylist = null;
                // handle request
                if (playlist2Expand != null) {
                    String playlistId = playlist2Expand.getId();
                    // Each array resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    oRetPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the chained save; a null one still lets the flag
                    // through, and savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(oRetPlaylistFileName))
                        isSaveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this request was handled skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2Expand.getId());
                    }
                    else if (playlist2Expand != null) {
                        // A new builder replaces any earlier one, so onStartCommand and onDestroy
                        // only ever cancel the latest.
                        Resources rs = this.getResources();
                        if (rs != null) {
                            // create builder
                            builder = new PlaylistBuilder(
                                    playlist2Expand.getId(),
                                    playlist2Expand.getActivityClassName());
                            // The four arrays are passed side by side to addTracks, so the same
                            // index in each describes one track; start index, title, category and
                            // description are copied from the incoming playlist.
                            if (builder != null) {
                                String[] files = rs.getStringArray(filesResId);
                                String[] titles = rs.getStringArray(titlesResId);
                                String[] descriptions = rs.getStringArray(descriptionsResId);
                                String[] trackTypes = rs.getStringArray(trackTypesResId);
                                expandedPlaylist = builder.setTitle(playlist2Expand.getTitle())
                                        .setCategory(playlist2Expand.getCategory())
                                        .setDescription(playlist2Expand.getDescription())
                                        .setStartIndex(playlist2Expand.getCurrentIndex())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Prevents a second error broadcast for the early-cancel case, which already
                    // set CANCELLED_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported as cancelled above
                    }
                    else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is written before the broadcast so receivers that query the
                        // status see the finished state.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // The chained save sends its own SAVED or ERROR broadcast after the
                        // EXPANDED one, moving the status on to SAVED or ERROR_SAVING.
                        if (isSaveRequested)
                            savePlaylist(expandedPlaylist, oRetPlaylistFileName);
                    }
                    else {
                        // Covers a missing Resources object or a build that returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id is available because the playlist extra itself was absent.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist so a null playlist or filename still
                // passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist2Save = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist2Save, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand, shouldn't get here
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the queue, which is why
        // cancellation can reach work already running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marks the serializer state directly and cancels the builder, the same flags that
                // the LOAD and EXPAND branches test afterwards.
                cancelled = true;
                if (serializer != null) {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for tasks
                // still running or pending.
                this.stopSelf();
            }
        }

        // The superclass enqueues the intent, so a CANCEL also reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Try to load a playlist file containing a Playlist
     * Will return null if file was not found, or too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for every outcome except a fresh, readable file; the caller tells the cases
        // apart through status.
        Playlist ret = null;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is sampled before loading so a slow read does not make the file look
                // older than it was at request time.
                long now = System.currentTimeMillis();
                serializer.load(this, filename);
                // make sure the playlist wasn't cancelled or failed
                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    // check timestamp of playlist
                    long age = now - serializer.timestamp;
                    // A maxAgeMillis of 0 or less turns the age check off; a timestamp in the
                    // future (negative age) also counts as stale. Example: with the default
                    // 86,400,000 ms, a file saved 90,000,000 ms ago gives age 90,000,000 and is
                    // STALE, while one saved 1,000 ms ago is FRESH.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // use playlist
                        ret = serializer.readPlaylist(this);
                        // all ok
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (serializer.isFailed()) {
                    // error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // no file found
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                // A missing file is an expected case, logged as a warning rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // Other read errors end as ERROR_LOADING with no playlist.
                e.printStackTrace();
                // error loading
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist2Save, String filename) {
        // Stays false on invalid input or an IOException, and both cases fall through to the
        // single error report at the end.
        boolean isSaved = false;
        if (playlist2Save != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new serializer built around the playlist replaces any loading serializer, so a
            // later cancel targets this save.
            serializer = new PlaylistSerializer(playlist2Save);
            if (serializer != null) {
                try {
                    serializer.save(this, filename);
                    isSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The error broadcast carries the filename only when it is non-null, and no playlist id.
        if (!isSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Convenience method for updating the PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences so a broadcast sent right after reads the
        // new value even if the write fails.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so by the time a broadcast goes out a reader in
                // another component already sees the new status.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works from any component that has a ContextWrapper, with or
     * without the service running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    /**
     * True while a request of either kind is still in progress; a finished or failed request
     * leaves another status and gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pmStatus = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == pmStatus
                || PlaylistStatus.EXPANDING == pmStatus;
    }

    /**
     * Same persisted check as the other helpers, for the two operations that can end in a file
     * write.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pmStatus = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == pmStatus
                || PlaylistStatus.EXPANDING == pmStatus;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the service's first
     * request.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Sends nothing for a null playlist, though the LOAD branch calls it only with a non-null one.
     */
    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * The receiver learns the reason only from EXTRA_STATUS (STALE, NOT_FOUND or ERROR_LOADING)
     * since no playlist is attached.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The id is sent as its own extra so receivers can match the result to their request without
     * unparcelling the playlist.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Sent only after save returned without an IOException, with the status already at SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Shared by all three operations; a null filename or id is left out, so receivers must check
     * for missing extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the specific error or cancelled status first, since this value is how
        // receivers tell the failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

}
