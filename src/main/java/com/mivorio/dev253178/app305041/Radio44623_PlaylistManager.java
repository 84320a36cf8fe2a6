/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService, and
 * reports outcomes to the rest of the app as broadcasts. The action of each incoming Intent picks
 * the path. LOAD reads a saved playlist through a PlaylistSerializer and rejects it when it is too
 * old. EXPAND builds a full playlist with a PlaylistBuilder from string-array resources and can
 * save the result afterwards. SAVE writes a playlist through a new serializer. Each step records a
 * PlaylistStatus in a field and in shared preferences, so static helpers can read progress from
 * any context. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * current serializer and builder so the worker sees the cancellation when its call returns.
 */
package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44623_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so once set, every later EXPAND in this instance is refused at once.
     */
    private volatile boolean mCancelled;
    /**
     * Last status passed to setStatus. broadcastNotLoaded and broadcastError send its name, so it
     * must be set before those calls.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Serializer of the most recent load or save, replaced on each call. onStartCommand and
     * onDestroy reach it through this field to mark it cancelled.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * Builder of the most recent expansion, kept here so a cancel from the main thread can reach
     * it while build runs.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    public Radio44623_PlaylistManager() {
        super("Radio44623_PlaylistManager");
    }

    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A serializer that is pending or running is marked cancelled unless the status is SAVING, so
     * a save under way is not cancelled at teardown. A live builder is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {

        if (mStatus != PlaylistStatus.SAVING &&
                mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
            mPlaylistSerializer.state = TaskState.CANCELLED;
        }

        if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            // Null intents and unknown actions fall through and do nothing.
            final String action = workIntent.getAction();
            String s = "onHandleIntent() - action: " + action;
            if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. loadPlaylist applies no age limit
                // when this is zero or negative.
                final long maxStaleMillis = workIntent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any serializer is created. A null filename
                // is left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    s = "handleLoading: \"" + filename + "\", " + maxStaleMillis + ", mCancelled: " + mCancelled;
                    final Playlist expandedPlaylist = loadPlaylist(filename, maxStaleMillis);
                    // Cancellation is checked after loading, from three sources: the service flag,
                    // the serializer and the builder. It overrides any status that loadPlaylist
                    // set, and an error is broadcast even if a playlist was read.
                    if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) ||
                            (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (expandedPlaylist != null) {
                        broadcastLoaded(expandedPlaylist, filename);
                    } else {
                        // Receivers get the status that loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or FRESH if readPlaylist returned null.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = workIntent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistID = playlist.getId();
                    final int filesID = workIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID = workIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsID = workIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesID = workIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = workIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(filename) && workIntent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    s = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;
                    final Playlist expandedPlaylist = expandPlaylist(playlist, filesID, titlesID, descriptionsID, trackTypesID);
                    // If expandPlaylist refused the work because mCancelled was already set, it
                    // has already set CANCELLED_EXPANDING and broadcast. The last branch checks
                    // that status to avoid a second error broadcast.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast before any save, so listeners get the playlist
                        // even if the save fails. The save then moves the status through SAVING to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (mStatus != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before any validation. savePlaylist replaces it with ERROR_SAVING
                // for a null playlist or an empty filename. onDestroy relies on this status to
                // leave the serializer alone.
                setStatus(PlaylistStatus.SAVING);
                final Playlist expandedPlaylist = workIntent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                final String filename = workIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                savePlaylist(expandedPlaylist, filename);
            } else if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null after broadcasting when already cancelled, when the playlist is null, or when
     * resources are unavailable. Otherwise it makes a builder with the source's ID and activity
     * class name, copies title, description, image and options, adds tracks from four string
     * arrays named by resource IDs, and builds. The builder is stored in the field first, so a
     * CANCEL arriving during the build can reach it.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesID, final int titlesID,
                                    final int descriptionsID, final int trackTypesID) {
        Playlist expandedPlaylist = null;
        if (mCancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                if (mPlaylistBuilder != null) {
                    String[] files = resources.getStringArray(filesID);
                    String[] titles = resources.getStringArray(titlesID);
                    String[] descriptions = resources.getStringArray(descriptionsID);
                    String[] trackTypes = resources.getStringArray(trackTypesID);
                    expandedPlaylist = mPlaylistBuilder.setTitle(playlist.getTitle())
                            .setDescription(playlist.getDescription())
                            .setImage(playlist.getImage())
                            .setOptions(playlist.getOptions())
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    String s = "playlist ID = " + playlist.getId() + ", activityClassName = "
                            + playlist.getActivityClassName();
                    s = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                    s = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = "
                            + playlist.getActivityClassName();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * The field is updated first, then the name is stored under "STATUS" in a private preferences
     * file (mode 0). commit() writes synchronously, so a getStatus call after this returns sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        SharedPreferences pmPrefs = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager", 0);
        if (pmPrefs != null) {
            SharedPreferences.Editor editor = pmPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too, since an expansion can end in
     * a save. These helpers read the persisted status, which outlives the service, so they report
     * the last recorded state, not whether the service is running.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text names no constant, so renaming a PlaylistStatus constant breaks values
     * written earlier.
     */
    private static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String s;

        SharedPreferences pmPrefs = ctx.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager", 0);
        if (pmPrefs != null) {
            if (pmPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pmPrefs.getString("STATUS", PlaylistStatus.UNKNOWN
                        .name()));
                s = "got Status from prefs: " + status;
            }
        }
        return status;
    }

    /**
     * Sends the playlist as a parcel with its filename. Does nothing when the playlist is null.
     */
    private void broadcastLoaded(final Playlist loadedPlaylist, final String filename) {
        final String s = "broadcastLoaded(), status: " + mStatus;
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the status name instead of a playlist, so receivers can tell stale, missing and
     * failed loads apart.
     */
    private void broadcastNotLoaded(final String filename) {
        final String s = "broadcastNotLoaded(), status: " + mStatus;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", mStatus.name());
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The ID is sent separately from the parcel, so receivers can match a request without
     * unpacking the playlist.
     */
    private void broadcastExpanded(final Playlist expandedPlaylist) {
        final String s = "broadcastExpanded(), status: " + mStatus;
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Always sent once a save completes; it carries only the filename.
     */
    private void broadcastSaved(final String filename) {
        final String s = "broadcastSaved(), status: " + mStatus;
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status name is always included. Filename and playlist ID are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        final String s = "broadcastError(), status: " + mStatus;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", mStatus.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Creates a new serializer for each call and keeps it in the field for cancellation. After
     * load returns, cancelled or failed results set a status and return null. Otherwise the saved
     * timestamp is checked against maxStaleMillis, and only a fresh file is read into a playlist.
     */
    private Playlist loadPlaylist(final String filename, long maxStaleMillis) {
        Playlist loadedPlaylist = null;

        String s = "loadSavedPlaylist: \"" + filename + "\", " + maxStaleMillis;

        s = "Checking for playlist: " + filename;

        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // Taken before load, so time spent loading does not count towards the playlist's
                // age.
                final long now = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);

                // A cancelled or failed load leaves loadedPlaylist null and records the outcome
                // in the status.
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.isFailed()) {
                    // cancelled or failed, nothing to load
                    setStatus(mPlaylistSerializer.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    s = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    // Example: with maxStaleMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms before now, age exceeds the limit, so the status becomes STALE and null
                    // is returned. A negative age, from a timestamp later than now, is also
                    // treated as stale.
                    long age = now - mPlaylistSerializer.timestamp;
                    if (maxStaleMillis > 0
                            && (age < 0 || age > maxStaleMillis)) {
                        s = "Playlist deemed stale, age: " + age
                                + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // readPlaylist may return null. The status is still FRESH, and
                        // onHandleIntent then broadcasts not-loaded.
                        loadedPlaylist = mPlaylistSerializer.readPlaylist(this);
                        s = "playlist ID = " + ((loadedPlaylist != null) ? loadedPlaylist.getId() : null);
                        s = "Playlist deemed fresh, age: " + age
                                + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch comes before the one for IOException, its superclass, so a missing
                // file is reported as NOT_FOUND and not as ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: "
                        + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it sets SAVING, wraps the playlist in a new serializer and writes it to
     * the file.
     */
    private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
        String s = "savePlaylist(), filename: " + filename;
        s = "playlist: " + expandedPlaylist;
        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            s = "Saving playlist to: \"" + filename + "\"";

            // Replaces the field, so onDestroy sees this serializer while the status is SAVING and
            // does not cancel it.
            mPlaylistSerializer = new PlaylistSerializer(expandedPlaylist);

            s = "playlist ID = " + expandedPlaylist.getId();
            s = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            if (mPlaylistSerializer == null) return;
            try {
                mPlaylistSerializer.save(this, filename);
                // SAVED is recorded and broadcast only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. CANCEL therefore takes
     * effect at once and does not wait behind queued work. It sets the flag, marks the serializer
     * cancelled, cancels the builder and asks the service to stop. onDestroy then cancels any task
     * still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String s;

        if (intent != null) {
            String action = intent.getAction();
            s = "onStartCommand() - action: " + action;
            if ("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.CANCEL".equals(action)) {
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
        // Hands every intent, CANCEL included, to the worker queue. onHandleIntent does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
