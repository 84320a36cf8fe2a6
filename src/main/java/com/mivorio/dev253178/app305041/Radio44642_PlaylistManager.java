/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. onStartCommand sees every intent first on the
 * main thread; a cancel request sets the shared volatile flag and marks the current serializer or
 * builder cancelled, so the worker's running job can stop. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, which lets the static isLoading, isSaving and
 * isExpanding checks read progress from other components. Loading rejects saved playlists older
 * than a maximum age. Expanding builds a full playlist from four string-array resources and may
 * then save it.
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

import static java.util.concurrent.TimeUnit.DAYS;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio44642_PlaylistManager extends IntentService {
    /**
     * Action strings pick the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.action.CANCEL";

    /**
     * Keys for intent extras; the four resource-id extras name string arrays read in the expand
     * branch, and EXTRA_STATUS carries a PlaylistStatus name in outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    // broadcast messages
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every failure and cancellation is sent under this one action; receivers tell them apart by
     * the EXTRA_STATUS value.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041." +
            "Radio44642.PlaylistManager.broadcast.ERROR";

    private static final String TAG = "PlaylistManager";
    // debug logging switch
    private static final boolean LOGD = false;
    /**
     * Used when a load request has no max-age extra: one day, which is 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DAYS.toMillis(1);

    // status persistence
    private static final String PREFS_FILE = "com.mivorio.dev253178.app305041.Radio44642.PlaylistManager";
    /**
     * Holds the status enum's name(); getStatus turns it back with valueOf, so only names of
     * existing constants may be stored here.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written by setStatus; the expand branch reads it to see whether a
     * cancellation was already reported.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save and kept in a field so a cancel request or onDestroy can mark
     * the running task CANCELLED.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;

    public Radio44642_PlaylistManager() {
        super("Radio44642_PlaylistManager");
    }


    /**
     * Returns the stored playlist only when it loaded without failure or cancellation and passed
     * the age check. Otherwise it returns null and leaves the reason in the status (STALE,
     * NOT_FOUND or ERROR_LOADING), or leaves LOADING unchanged if the serializer was cancelled.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        if (LOGD) Log.d(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillisecs);
        if (LOGD) Log.d(TAG, "Checking for playlist: " + filename);
        playlistSerializer = new PlaylistSerializer();

        if (playlistSerializer != null) {
            try {
                // Taken before loading, so time spent reading the file is not counted as age.
                long now = System.currentTimeMillis();

                playlistSerializer.load(this, filename);
                if (!playlistSerializer.isCancelled()
                        && !playlistSerializer.isFailed()) {
                    if (LOGD) Log.d(TAG, "mPlaylistSerializer ID = " +
                            playlistSerializer.id);

                    // got something, check age
                    long age = now - playlistSerializer.timestamp;

                    // check for timeout
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        // A max age of zero or below turns the check off. With the one-day
                        // default, a playlist saved two days ago has age 172,800,000 ms, which is
                        // more than 86,400,000, and lands here. A negative age, meaning a
                        // timestamp later than now, is rejected too.
                        if (LOGD) Log.d(TAG, "Playlist deemed stale, age: " +
                                age + "ms, rejected: " + filename);
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // ...and returned to the requester if success & no errors
                        playlist = playlistSerializer.readPlaylist(this);
                        if (LOGD) Log.d(TAG, "playlist ID = " + ((playlist != null) ? playlist.getId() : null));
                        if (LOGD) Log.d(TAG, "Playlist deemed fresh, age: " + age +
                                "ms, loaded: " + filename);
                        // FRESH is set even if readPlaylist returned null, so the caller decides
                        // between loaded and not loaded from the returned value, not from the
                        // status.
                        setStatus(PlaylistStatus.FRESH);
                    }

                } else if (playlistSerializer.isFailed()) {
                    // A cancelled serializer that has not failed falls through both branches and
                    // leaves the status at LOADING; onHandleIntent then records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                // Caught before the general IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR
     * with status ERROR_SAVING when the playlist is null, the filename is null or empty, or the
     * write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if (LOGD) Log.d(TAG, "savePlaylist(), filename: " + filename);
        if (LOGD) Log.d(TAG, "playlist: " + playlist);

        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            if (LOGD) Log.d(TAG, "Saving playlist to: \"" + filename + "\"");
            playlistSerializer = new PlaylistSerializer(playlist);

            if (LOGD) Log.d(TAG, "playlist ID = " + playlist.getId());
            if (LOGD) Log.d(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);

            if (playlistSerializer != null) {
                try {
                    playlistSerializer.save(this, filename);
                    // Status becomes SAVED only after save returns without throwing; an
                    // IOException leaves success false.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success)
            broadcastSaved(filename);

        else {
            // Set before broadcasting because broadcastError reads the status field into
            // EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field and the stored preference together. commit() writes synchronously, so the
     * stored status is in place before the broadcast that usually follows is sent.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }


    /**
     * Sends nothing for a null playlist; receivers get the playlist as a Parcelable together with
     * the filename it came from.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (LOGD) Log.d(TAG, "broadcastLoaded(), status: " + status);

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }


    /**
     * Sent when loading produced no playlist; EXTRA_STATUS tells receivers why, for example STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(final String filename) {
        if (LOGD) Log.d(TAG, "broadcastNotLoaded(), status: " + status);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }


    /**
     * Carries the playlist id as its own extra beside the playlist itself.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (LOGD) Log.d(TAG, "broadcastExpanded(), status: " + status);

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }


    private void broadcastSaved(final String filename) {
        if (LOGD) Log.d(TAG, "broadcastSaved(), status: " + status);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }


    /**
     * The filename is passed for load and save failures and the playlist id for expand failures; a
     * null argument is left out of the intent rather than added as an extra.
     */
    private void broadcastError(final String filename, final String playlistId) {
        if (LOGD) Log.d(TAG, "broadcastError(), status: " + status);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }


    /**
     * These static checks read the persisted status, so any ContextWrapper in the app can ask
     * without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING makes both isLoading and isSaving return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it converts the stored name, and
     * valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            if (LOGD) Log.d(TAG, "got Status from prefs: " + status);
        }
        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * The serializer is left alone while SAVING so a write in progress is not cut short; a load,
     * or a builder that is still pending or running, is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel serializer or builder
        if (status != PlaylistStatus.SAVING && playlistSerializer != null) {
            if (playlistSerializer.isPending() || playlistSerializer.isRunning()) {
                playlistSerializer.state = TaskState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Each branch
     * sets a starting status, does the work, and then sets a final status before broadcasting the
     * outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOGD) Log.d(TAG, "onHandleIntent() - action: " + action);

            if (ACTION_LOAD.equals(action)) {
                // Recorded first, so isLoading is true for the whole request, including when the
                // filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day; a value of zero or below turns off the age check
                // in loadSavedPlaylist.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    if (LOGD) Log.d(TAG, "handleLoading: \"" + filename + "\", "
                            + maxAgeInMillis + ", mCancelled: " + cancelled);

                    playlist = loadSavedPlaylist(filename, maxAgeInMillis);

                    // Cancellation wins over any result: a playlist that was read before the
                    // cancel arrived is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (playlistSerializer != null
                            && playlistSerializer.isCancelled())
                            || (playlistBuilder != null
                            && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);

                    } else
                        broadcastNotLoaded(filename);

                } else {
                    // A null or empty filename never reaches the serializer.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // Each id defaults to 0 when its extra is absent; all four arrays are read
                    // from resources, so callers must supply valid ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (LOGD) Log.d(TAG, "handleExpanding: \"" + filename
                            + "\", mCancelled: " + cancelled);

                    // A cancel that arrived before this point skips building. The status set here
                    // is checked again below so the error is broadcast only once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());

                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // build() runs.
                            playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the title, both modes and the current index from the
                                // incoming playlist, then adds tracks from the four resource
                                // arrays.
                                expandedPlaylist = playlistBuilder
                                        .setTitle(playlist.getTitle())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .setStartIndex(playlist.getCurrentIndex())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                                if (LOGD) Log.d(TAG, "playlist ID = " + playlist.getId()
                                        + ", activityClassName = " + playlist.getActivityClassName());
                                if (LOGD) Log.d(TAG, "mPlaylistBuilder ID = " + playlistBuilder.getId());
                                if (LOGD) Log.d(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId()
                                        + ", activityClassName = " + playlist.getActivityClassName());
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // A builder cancelled during build() is reported with the incoming
                        // playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());

                    } else if (expandedPlaylist != null) {
                        // The EXPANDED broadcast goes out before the optional save, so receivers
                        // get the playlist even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist in the intent nothing identifies the request, so the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the inputs are checked; savePlaylist replaces it with
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOGD) Log.d(TAG, "onStartCommand() - action: " + action);

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // stop anything in progress
                if (playlistSerializer != null) {
                    // Only the task currently stored in the field is marked; the worker sees it
                    // through isCancelled after the task returns.
                    playlistSerializer.state = TaskState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf() without a start id asks the service to stop regardless of other
                // pending starts.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
