/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting every
 * outcome through broadcasts so callers never wait on disk or resource work. onHandleIntent picks
 * one of three paths by action: load goes through loadPlaylist, expand builds a playlist from four
 * string-array resources and can hand it to savePlaylist, and save calls savePlaylist directly.
 * Each step records a PlaylistStatus through updateStatus, which writes both a field and a private
 * shared preference, so the static helpers can read progress from any ContextWrapper. A cancel
 * intent is handled in onStartCommand, off the worker queue, by raising flags that the worker
 * checks after each long step.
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
 * Intents are queued and handled one at a time by onHandleIntent, so at most one load, expand or
 * save runs at once, while onStartCommand and onDestroy may run at the same time on the main
 * thread.
 */
public class Radio44630_PlaylistManager extends IntentService {
    /**
     * Actions a client puts on the start intent; onHandleIntent dispatches on these exact strings,
     * and CANCEL is intercepted earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.CANCEL";
    /**
     * Actions of the outgoing broadcasts; each is sent with CATEGORY_DEFAULT, so receivers filter
     * on the action plus that category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.ERROR";
    /**
     * Preference file and key that hold the last status name, shared between updateStatus and the
     * static readStatus.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    /**
     * Extra keys use a prefix without the class part the action strings carry, so clients must use
     * these constants rather than build keys from the action names.
     */
    private static final String extraPrefix = "com.mivorio.dev253178.app305041.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST = extraPrefix + "PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = extraPrefix + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread writes it; it mirrors the persisted status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once by a cancel intent and never reset, so every later intent delivered to this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields, not locals, so onStartCommand and onDestroy can reach the task in progress
     * and cancel it.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;

    public Radio44630_PlaylistManager() {
        super("Radio44630_PlaylistManager");
    }

    /**********************************************************************************
     * Helper methods                                                                 *
     **********************************************************************************/

    private Playlist loadPlaylist(String ppFilename, long maxAgeMilliseconds) {
        // Loads the named file and returns the playlist only when it is not cancelled and fresh
        // enough; every other outcome returns null and leaves the reason in status (STALE,
        // NOT_FOUND or ERROR_LOADING) for onHandleIntent to broadcast.
        Playlist loadedPlaylist = null;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // Compare the playlist's age with the maximum age specified
                long now = System.currentTimeMillis();
                // The current time is read before load, so a slow load does not count toward the
                // playlist's age.
                serializer.load(this, ppFilename);
                if (cancelled || serializer.isCancelled() ) {
                    // Loading was cancelled; there is nothing to return.
                } else {
                    // Example: a file written 25 hours ago gives an age of 90,000,000 ms, which
                    // exceeds the default one-day limit of 86,400,000 ms, so the playlist is
                    // marked STALE and not read.
                    long serializedAge = now - serializer.timestamp;
                    // A maxAge of zero or less turns the check off; a negative age, meaning a
                    // timestamp in the future, is treated as stale.
                    if (   maxAgeMilliseconds > 0 && (
                               serializedAge < 0
                            || serializedAge > maxAgeMilliseconds) ) {
                        // Don't load a stale playlist; it will have to be reported by broadcasting
                        // a suitable status update.
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is fresh; load it.
                        loadedPlaylist = serializer.readPlaylist(this);
                        // FRESH is set even if readPlaylist returns null; onHandleIntent then
                        // reports a not-loaded broadcast carrying FRESH.
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Nowt to load; simply report the situation.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + ppFilename);
                // A missing file is a normal case, so it gets its own status, separate from read
                // failures.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist and reports through broadcasts itself, so callers only need to call it;
     * a null playlist or a null or empty name skips the write and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist ppPlaylist, String ppFilename) {
        if (   ppPlaylist != null
                && ppFilename != null
                && !"".equals(ppFilename)) {
            // There's a playlist to save so save it.
            updateStatus(PlaylistStatus.SAVING);
            // The SAVING status set just above is what stops onStartCommand and onDestroy from
            // cancelling this serializer mid-write.
            serializer = new PlaylistSerializer(ppPlaylist);
            // Safety check.
            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, ppFilename);
                updateStatus(PlaylistStatus.SAVED);
                // Status is committed before the broadcast, so a receiver that calls isSaving sees
                // SAVED rather than SAVING.
                broadcastSaved(ppFilename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(ppFilename, null);
            }
        } else {
            // broadcastError includes the filename only when it is not null, so a missing name
            // yields an error broadcast with just the status.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(ppFilename, null);
        }
    }

    /**********************************************************************************
     * Broadcast methods.                                                             *
     **********************************************************************************/

    private void broadcastLoaded(Playlist ppPlaylist, String ppFilename) {
        // A null playlist sends nothing; onHandleIntent calls this only with a non-null result and
        // uses broadcastNotLoaded otherwise.
        if (ppPlaylist != null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            serviceIntent.putExtra(EXTRA_PLAYLIST, ppPlaylist);
            serviceIntent.putExtra(EXTRA_FILENAME, ppFilename);
            sendBroadcast(serviceIntent);
        }
    }

    /**
     * Carries the status name so receivers can tell a stale file from a missing or unreadable one.
     */
    private void broadcastNotLoaded(String ppFilename) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceIntent.putExtra(EXTRA_STATUS, status.name());
        serviceIntent.putExtra(EXTRA_FILENAME, ppFilename);
        sendBroadcast(serviceIntent);
    }

    /**
     * The id travels alongside the playlist so receivers can match the result to the EXPAND
     * request without unpacking the parcel.
     */
    private void broadcastExpanded(Playlist ppPlaylist) {
        if (ppPlaylist != null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            serviceIntent.putExtra(EXTRA_PLAYLIST, ppPlaylist);
            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, ppPlaylist.getId());
            sendBroadcast(serviceIntent);
        }
    }

    /**
     * Only the filename is sent; the saved playlist is the one the caller already holds.
     */
    private void broadcastSaved(String ppFilename) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceIntent.putExtra(EXTRA_FILENAME, ppFilename);
        sendBroadcast(serviceIntent);
    }

    /**
     * Sends the current status name with whichever of filename and playlist id is known; load
     * paths pass a filename, expand paths pass an id.
     */
    private void broadcastError(String ppFilename, String ppPlaylistId) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(BROADCAST_ERROR);
        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceIntent.putExtra(EXTRA_STATUS, status.name());
        if (ppFilename != null) {
            serviceIntent.putExtra(EXTRA_FILENAME, ppFilename);
        }
        if (ppPlaylistId != null) {
            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, ppPlaylistId);
        }
        sendBroadcast(serviceIntent);
    }

    /**********************************************************************************
     * Convenience API for clients.                                                   *
     **********************************************************************************/

    /*
     * Returns true if this service is expanding a user playlist, else false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reflects the last status written by any instance of
        // this service, including one that has since stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*
     * Returns true if this service is loading or expanding a user playlist,
     * else false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING also counts as loading because expansion produces a playlist the caller is
        // waiting for.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Returns true if this service is saving or expanding a user playlist, else false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        // EXPANDING also counts as saving because an expansion may end in a save.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static and context-based so clients can query status without binding to the service; with no
     * stored value it returns UNKNOWN.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        /**
         * Fetches the status purely from the shared preferences, the same prefs that are updated
         * by updateStatus() in this service; to simplify matters, the updateStatus() method does
         * double duty by updating both the instance variable and the shared preferences.
         */
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (    prefs != null
                && prefs.contains(PREFERENCES_STATUS) ) {
            // valueOf needs the stored text to be exactly a PlaylistStatus constant name, which
            // holds for values written by updateStatus.
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**********************************************************************************
     * Lifecycle methods.                                                             *
     **********************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels only unfinished work: the serializer, unless status is SAVING, and the builder, each
     * when it is pending or running.
     */
    @Override
    public void onDestroy() {
        // Don't cancel a save if onDestroy() is called while one is in progress because to do so
        // would result in a partial and corrupt MivorioPlaylist file.
        if (   status != PlaylistStatus.SAVING
            && serializer != null
                && (   serializer.isPending()
                    || serializer.isRunning() )) {
            // The serializer is stopped by setting its state field directly, the same way
            // onStartCommand does.
            serializer.state = TaskState.CANCELLED;
        }
        if (    builder != null
            && (builder.isPending()
                || builder.isRunning() )) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sets LOADING, EXPANDING or SAVING on entry, so isLoading and isSaving turn true before
        // any file or resource work starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                // Load a playlist & broadcast the result...
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the freshness limit defaults to one day, 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ( filename != null
                        && !"".equals(filename)) {
                    // A filename has been passed in.
                    // Attempt to load the caller's file from internal storage, then broadcast the result.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns because a cancel can arrive while the
                    // worker is blocked in load or read; a cancelled result is reported as an
                    // error, never as loaded.
                    if (   cancelled
                        || (   serializer != null
                            && serializer.isCancelled() )
                        || (   builder != null
                            && builder.isCancelled() )) {
                        // This service has been explicitly stopped/killed and should therefore not be
                        // broadcasting the result.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The nominated playlist supplies the id, activity class name, title and
                // description; its tracks come from the resource arrays.
                updateStatus(PlaylistStatus.EXPANDING);
                // Expand a playlist from its string-array resources & broadcast the result...
                    Playlist nominatedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                    if (nominatedPlaylist != null) {
                        final String nominatedPlaylistId = nominatedPlaylist.getId();
                        // The four resource ids default to 0 when absent, and getStringArray
                        // throws Resources.NotFoundException for an id it cannot resolve, so
                        // callers must send all four.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename still passes this test when the save flag is set, and
                        // savePlaylist then reports ERROR_SAVING after the expanded broadcast.
                        final boolean saveAfterExpanding = (   !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before this intent ran skips the build entirely.
                        if (cancelled) {
                            // The service has been cancelled; report it.
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, nominatedPlaylist.getId());
                        } else {
                            // Expand the passed playlist.
                            if (nominatedPlaylist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    builder = new PlaylistBuilder(nominatedPlaylist.getId(), nominatedPlaylist.getActivityClassName());
                                    if (builder != null) {
                                        // Build the expanded playlist from the files, titles, descriptions
                                        // & track types string arrays.
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expandedPlaylist = builder
                                                .setTitle(nominatedPlaylist.getTitle())
                                                .setDescription(nominatedPlaylist.getDescription())
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                                    }
                                }
                            }
                        }

                        // Status doubles as a marker here: CANCELLED_EXPANDING set by the early
                        // branch above prevents a second error broadcast.
                        if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // The cancellation has already been reported above.
                        } else if (   builder != null
                                && builder.isCancelled() ) {
                            // The expansion has been explicitly cancelled; report it.
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, nominatedPlaylistId);
                        } else {
                            if (expandedPlaylist != null) {
                                // Broadcast the expanded playlist & save it if asked to.
                                updateStatus(PlaylistStatus.EXPANDED);
                                broadcastExpanded(expandedPlaylist);
                                // The expanded broadcast goes out before saving, so receivers get
                                // the playlist even if the save then fails.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, nominatedPlaylistId);
                            }
                        }
                    } else {
                        // There's nothing to work on; simply report the situation.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set here, before the arguments are checked, so isSaving turns true as
                // soon as the intent is handled.
                updateStatus(PlaylistStatus.SAVING);
                // Save a named playlist...
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for every start intent, before the intent is queued, so a cancel
     * takes effect while the worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is read by onHandleIntent and loadPlaylist on the worker thread;
                // volatile makes the change visible there.
                cancelled = true;
                // Make sure all current or pending tasks are also cancelled...
                if (serializer != null && status != PlaylistStatus.SAVING) {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    // Cancel any expansion in progress.
                    builder.cancel();
                }
                // Kill it dead...
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**********************************************************************************
     * Misc.                                                                          *
     **********************************************************************************/

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first so the broadcast helpers, which read it, see the new value.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, newStatus.name());
                // commit writes synchronously, so the status is on disk before the next broadcast
                // and readStatus in another component sees it.
                editor.commit();
            }
        }
    }
}
