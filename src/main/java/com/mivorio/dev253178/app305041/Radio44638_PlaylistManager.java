/*
 * Runs playlist loading, expansion and saving as queued background jobs on an IntentService worker
 * thread, and reports each outcome as a broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents. onHandleIntent takes them one at a time, while onStartCommand sees CANCEL at once and
 * marks any running serializer or builder as cancelled. Each step records a PlaylistStatus both in
 * memory and in private SharedPreferences, so the static isLoading/isSaving/isExpanding checks can
 * read progress from any ContextWrapper. EXPAND can chain into a save of the built playlist when a
 * filename and the save flag are supplied.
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

public class Radio44638_PlaylistManager extends IntentService {

    /**
     * Incoming actions and their extras; LOAD reads FILENAME and an optional MAX_AGE_MILLISECS,
     * EXPAND reads PLAYLIST, the four string-array resource ids, FILENAME and
     * SAVE_AFTER_EXPANDING, and SAVE reads PLAYLIST and FILENAME.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.action.EXPAND";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcasts carry the status name under EXTRA_STATUS, plus FILENAME or PLAYLIST_ID
     * when known, so receivers can tell which request an error or result belongs to.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager.broadcast.ERROR";


    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread; the serializer and builder are replaced by each
     * new load, save or expand.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;
    /**
     * Only ever set to true, by a CANCEL, so once cancelled, every later LOAD or EXPAND handled by
     * this same service instance ends as cancelled.
     */
    private volatile boolean mCancelled;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


    private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44638.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";


    public Radio44638_PlaylistManager() {
        super(Radio44638_PlaylistManager.class.getSimpleName());

    }

    /**
     * Writes the status to memory first, then persists its enum name; commit() is synchronous, so
     * a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {

                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current mStatus (for example CANCELLED_LOADING or ERROR_SAVING) and adds
     * filename or playlistId only when non-null, so loads pass the filename and expansions pass
     * the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {

        String broadcastStr = "broadcastError(), status: " + mStatus;

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Reads the persisted status rather than mStatus, so it works from any context without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and isSaving likewise counts it as saving, since an expand
     * may end in a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has ever been written; otherwise the stored enum name
     * is turned back into the constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);

            String getStatusStr = "got Status from prefs: " + status;
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A serializer is left alone while saving so that destroying the service does not mark a write
     * in progress as cancelled; a running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (mStatus != PlaylistStatus.SAVING &&
                mPlaylistSerializer != null &&
                (mPlaylistSerializer.isRunning() || mPlaylistSerializer.isPending())) {
            mPlaylistSerializer.state = TaskState.CANCELLED;
        }
        if (mPlaylistBuilder != null &&
                (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so a LOAD queued
     * behind an EXPAND does not start until the expand, and any save it triggers, has finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            String onHandleIntentStr = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24 × 60 × 60 × 1000 ms, when the caller gives no maximum
                // age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final String handleLoadingStr = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + mCancelled;
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A result is only reported if no cancel arrived during the load, whether
                    // through the flag, the serializer or a builder left over from an earlier
                    // expand.
                    if (!mCancelled &&
                            (mPlaylistSerializer == null || !mPlaylistSerializer.isCancelled()) &&
                            (mPlaylistBuilder == null || !mPlaylistBuilder.isCancelled())) {

                        // A null playlist still gets NOT_LOADED with the status loadPlaylist left
                        // behind: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                        // serializer reported failure without throwing.
                        if (loadedPlaylist != null) {
                            final String broadcastStr = "broadcastLoaded(), status: " + mStatus;

                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedIntent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            final String broadcastStr = "broadcastNotLoaded(), status: " + mStatus;

                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename never reaches the serializer and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist unexpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.getId();
                    // Missing ids default to 0, so the caller must supply all four array resources
                    // for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test; if the flag is true,
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final String handleExpandingStr = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;

                    Playlist expandedPlaylist = null;

                    if (!mCancelled) {
                        if (unexpandedPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field before building, so a CANCEL
                                // arriving on the main thread during addTracks can reach it.
                                mPlaylistBuilder = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getActivityClassName());
                                if (mPlaylistBuilder != null) {
                                    final String[] playlistFiles = res.getStringArray(filesResId);
                                    final String[] playlistTitles = res.getStringArray(titlesResId);
                                    final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] playlistTrackTypesStr = res.getStringArray(trackTypesResId);

                                    expandedPlaylist = mPlaylistBuilder
                                            .setTitle(unexpandedPlaylist.getTitle())
                                            .setDescription(unexpandedPlaylist.getDescription())
                                            .setImage(unexpandedPlaylist.getImage())
                                            .setRepeatMode(unexpandedPlaylist.getRepeatMode())
                                            .addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypesStr)
                                            .build();

                                    final String expandedPlaylistStr1 = "playlist ID = " + unexpandedPlaylist.getId() + ", activityClassName = " + unexpandedPlaylist.getActivityClassName();
                                    final String expandedPlaylistStr2 = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                                    final String expandedPlaylistStr3 = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + unexpandedPlaylist.getActivityClassName();
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                        return;
                    }

                    // The builder is checked after build() because a CANCEL may land mid-build; a
                    // cancelled builder wins even if a playlist came back.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        final String broadcastStr = "broadcastExpanded(), status: " + mStatus;

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    // No playlist parcel arrived, so the id stays null and the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Validation and the actual write happen in savePlaylist, which also sends the
                // SAVED or error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }



    /**
     * Runs on the main thread before the intent is queued, which is what lets CANCEL interrupt a
     * job that is already in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            String onStartCommandStr = "onStartCommand() - action: " + action;

            // Flags the service, marks the current serializer and builder as cancelled, and asks
            // the service to stop; the running job notices these flags when it next checks them.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // Still queues the intent, including CANCEL, so onHandleIntent sees it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh;
     * every other path returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final String loadSavedPlaylistStr = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
        Playlist playlist = null;

        final String checkingStr = "Checking for playlist: " + filename;

        // A fresh serializer per load, kept in the field so onStartCommand and onDestroy can
        // cancel it.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The time is taken before load() so the age reflects when the request started,
                // not how long reading took.
                long now = System.currentTimeMillis();

                mPlaylistSerializer.load(this, filename);

                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isFailed()) {
                    final String mPlaylistSerializerStr = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

                    long age = now - mPlaylistSerializer.timestamp;
                    // A maxAgeMillis of 0 or less turns the age check off; a timestamp in the
                    // future (negative age) counts as stale. Example: now 10,000, timestamp 4,000,
                    // max 5,000 gives age 6,000 > 5,000, so STALE and null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        final String staleStr = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = mPlaylistSerializer.readPlaylist(this);

                        final String playlistStr = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
                        final String freshStr = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs, writes through a new serializer, and broadcasts SAVED. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final String savePlaylistFilenameStr = "savePlaylist(), filename: " + filename;
        final String playlistArgStr = "playlist: " + playlist;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path calls this directly while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            final String savePlaylistStr = "Saving playlist to: \"" + filename + "\"";
            mPlaylistSerializer = new PlaylistSerializer(playlist);

            final String playlistStr = "playlist ID = " + playlist.getId();
            final String mPlaylistSerializerStr = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            if (mPlaylistSerializer == null) {
                return;
            }
            try {

                    mPlaylistSerializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final String broadcastStr = "broadcastSaved(), status: " + mStatus;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);

                    // Returning here skips the shared error handling below, which every other path
                    // reaches.
                    return;
                }

            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or a failed write; the broadcast includes the filename when
        // one was given.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
