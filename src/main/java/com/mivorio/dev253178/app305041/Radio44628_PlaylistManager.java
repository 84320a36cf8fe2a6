/*
 * Runs playlist loading, expanding and saving on the single background worker thread of an
 * IntentService, driven by LOAD, EXPAND, SAVE and CANCEL action intents. Results go back to
 * callers only as broadcasts, whose extras carry the playlist, filename, playlist id or a status
 * name. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static helpers can ask from any context whether work is in progress.
 * Cancellation arrives on the main thread in onStartCommand and reaches the worker through the
 * shared volatile serializer, builder and cancel flag.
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
 * IntentService hands intents to onHandleIntent one at a time on its own worker thread, so a LOAD,
 * EXPAND or SAVE runs only after the earlier request finishes, while onStartCommand and onDestroy
 * run on the main thread.
 */
public class Radio44628_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the last status, written by setStatus and read
     * by getStatus.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev253178.app305041.Radio44628.PlaylistManager";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcast intents.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev253178.app305041.PlaylistManager.extra";
    private static final String EXTRA_PLAYLIST            = EXTRA_PREFIX + ".PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS              = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILENAME            = EXTRA_PREFIX + ".FILENAME";

    /**
     * Keys for the string-array resource ids that EXPAND turns into tracks, plus the flag asking
     * EXPAND to save its result.
     */
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Key inside the preferences file that holds the PlaylistStatus name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions of the broadcasts sent back with results; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Actions a caller puts on the intent that starts this service.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    /**
     * Optional long extra for LOAD; when it is absent, MILLIS_PER_DAY is used instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the default maximum age of a saved playlist.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Set on the main thread by a CANCEL request and read on the worker thread; volatile makes the
     * write visible there. Nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean mCancelled = false;

    /**
     * Replaced with a fresh instance at each load or save, so a cancel always targets the task
     * currently in use.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * In-memory copy of the last status set; onDestroy and the broadcast methods read it, while
     * other components read the copy kept in preferences.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


    public Radio44628_PlaylistManager() {
        super("Radio44628_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Cancels a pending or running serializer task only when the status is not SAVING, so a save
     * in progress can run to its end. A pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {

        // Cancel any currently running tasks:
        if (
                mStatus
                != PlaylistStatus.SAVING
        ) {
            if (mPlaylistSerializer != null) {
                if (
                        mPlaylistSerializer.isPending()
                        || mPlaylistSerializer.isRunning()
                ) {
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
            }
        }
        if (
                mPlaylistBuilder != null
        ) {
            if (
                    mPlaylistBuilder.isPending()
                    || mPlaylistBuilder.isRunning()
            ) {
                mPlaylistBuilder.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Handles a cancel request as soon as it arrives: marks the service as cancelled,
     * cancels any running tasks and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String logMsg = "onStartCommand() - action: " + action;

            // Cancel is acted on here because onStartCommand runs on the main thread even while
            // onHandleIntent is busy, so it can flag a task that is already running instead of
            // waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                // Cancel any currently running tasks:
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }

                // Asks the service to stop. onDestroy then runs the same cancel checks for the
                // serializer and builder.
                stopSelf();
            }
        }

        // The superclass call also queues the intent, so a CANCEL intent reaches onHandleIntent
        // too, where it matches the empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        boolean doSave = false;
        if (intent != null) {
            final String action = intent.getAction();
            final String logMsg = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a LOAD without the extra accepts a file saved 23 hours ago and
                // marks one saved 25 hours ago STALE.
                final long max_age = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MILLIS_PER_DAY);
                if (
                        filename != null
                        && !"".equals(filename)
                ) {
                    final String logMsg1 = "handleLoading: \"" + filename + "\", " + max_age + ", mCancelled: " + mCancelled;
                    final Playlist loadedPlaylist = loadSavedPlaylist(filename, max_age);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel came in is still reported as an error with
                    // CANCELLED_LOADING.
                    if (
                            mCancelled
                            || (
                                    mPlaylistSerializer != null
                                    && mPlaylistSerializer.isCancelled()
                            )
                            || (
                                    mPlaylistBuilder != null
                                    && mPlaylistBuilder.isCancelled()
                            )
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (
                            loadedPlaylist != null
                    ) {
                        // Sends BROADCAST_LOADED carrying the playlist. loadSavedPlaylist has
                        // already set the status to FRESH.
                        broadcastLoaded(loadedPlaylist, filename);
                    } else {
                        // Reached when loading returned no playlist. The status that
                        // loadSavedPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, goes
                        // along in the broadcast as the reason.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // An id extra that is absent reads as 0, and that 0 is passed as is to
                    // getStringArray in handleExpanding.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so doSave can be true. In that
                    // case savePlaylist rejects the null name and reports ERROR_SAVING after the
                    // expand succeeds.
                    doSave = !"".equals(filename)
                             && intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false
                                     );
                    expandedPlaylist
                            = handleExpanding(playlist, filename, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                    // If handleExpanding saw mCancelled, it has already set this status and
                    // broadcast the error, so this branch sends nothing, which prevents a second
                    // error broadcast.
                    if (
                            mStatus == PlaylistStatus.CANCELLED_EXPANDING
                    ) {
                        // Already reported by handleExpanding().
                    } else if (
                            mPlaylistBuilder != null
                            && mPlaylistBuilder.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (
                            expandedPlaylist != null
                    ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist, expandedPlaylist.getId());

                        // The save runs only after BROADCAST_EXPANDED has been sent, so listeners
                        // get the expanded playlist even if the save then fails.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // If the intent has no playlist, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist checks the playlist and filename itself and reports ERROR_SAVING if
                // either is missing.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }


    private void broadcastLoaded(Playlist playlist, String filename) {
        final String logMsg = "broadcastLoaded(), status: " + mStatus;

        // If the playlist is null, no broadcast is sent at all.
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(broadcastIntent);
        }
    }


    private void broadcastNotLoaded(String filename) {
        final String logMsg = "broadcastNotLoaded(), status: " + mStatus;

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the status as an enum name string, not as a parcelable.
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(broadcastIntent);
    }


    private void broadcastExpanded(Playlist playlist, String playlistId) {
        final String logMsg = "broadcastExpanded(), status: " + mStatus;

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

            sendBroadcast(broadcastIntent);
        }
    }


    /**
     * The status name is always included. The filename and the playlist id are added only when
     * they are non-null, so a receiver has to check for each one.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final String logMsg = "broadcastError(), status: " + mStatus;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }


    private Playlist loadSavedPlaylist(final String filename, final long max_age) {
        final String logMsg
                = "loadSavedPlaylist: \"" + filename + "\", " + max_age;

        final String logMsg1 = "Checking for playlist: " + filename;

        Playlist playlist = null;

        // A new serializer is assigned to the shared field before loading starts, so a CANCEL
        // arriving during load() marks this instance, and the caller's cancel check sees it.
        if (
                ( mPlaylistSerializer
                  = new PlaylistSerializer()
                )
                != null
        ) {
            try {
                // The time is taken before load() so that the time spent loading does not count
                // toward the playlist's age.
                final long current_time = System.currentTimeMillis();
                mPlaylistSerializer.load(
                        this,
                        filename
                );
                // A serializer that was cancelled or failed leaves the playlist null and keeps the
                // status unchanged, still LOADING.
                if (!(
                        mPlaylistSerializer.isCancelled()
                        || mPlaylistSerializer.isFailed()
                )) {
                    final String logMsg2 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    // Age is the current time minus the timestamp stored with the file. For
                    // example, 90,000,000 − 0 = 90,000,000 ms is over the default 86,400,000, so
                    // the playlist is STALE.
                    final long age = current_time - mPlaylistSerializer.timestamp;
                    // A max_age of 0 or less turns off the age check. A negative age, meaning a
                    // timestamp later than now, is treated as stale whenever the check is on.
                    if (
                            max_age > 0
                            && (
                                    age < 0
                                    || age > max_age
                            )
                    ) {
                        final String logMsg3 = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read from the serializer only after it has passed the
                        // age check. A stale file is never turned into a Playlist.
                        playlist = mPlaylistSerializer.readPlaylist(this);
                        final String logMsg4 = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
                        final String logMsg5 = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes the NOT_FOUND status, which the caller sends in
                // BROADCAST_NOT_LOADED rather than as an error.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O failure becomes ERROR_LOADING, which is also sent in
                // BROADCAST_NOT_LOADED because the playlist is null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private Playlist handleExpanding(Playlist playlist,
                                     final String filename,
                                     final int filesResId,
                                     final int titlesResId,
                                     final int descriptionsResId,
                                     final int trackTypesResId) {
        final String logMsg = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;

        Playlist expandedPlaylist = null;

        // When the cancel flag is already set, no builder is made, and this method broadcasts the
        // error itself. onHandleIntent then recognises the CANCELLED_EXPANDING status and stays
        // silent.
        if (mCancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
        } else if (playlist != null) {
            // A null Resources leaves the result null, which onHandleIntent reports as
            // ERROR_EXPANDING.
            final Resources resources = getResources();
            if (
                    resources != null
                    && (
                            mPlaylistBuilder = new PlaylistBuilder(
                                    playlist.getId(),
                                    playlist.getActivityClassName()
                            )
                    ) != null) {

                // All four arrays are read from the resource ids sent in the intent. addTracks
                // gets them side by side, as parallel lists of track data.
                final String[] filesData        = resources.getStringArray(filesResId);
                final String[] titlesData       = resources.getStringArray(titlesResId);
                final String[] descriptionsData = resources.getStringArray(descriptionsResId);
                final String[] trackTypesData   = resources.getStringArray(trackTypesResId);

                // The expanded playlist takes its id and activity class name from the builder's
                // constructor and its title, description, image and category from the input
                // playlist. The tracks come from the resource arrays.
                expandedPlaylist
                        = mPlaylistBuilder
                            .setTitle(playlist.getTitle())
                            .setDescription(playlist.getDescription())
                            .setImage(playlist.getImage())
                            .setCategory(playlist.getCategory())
                            .addTracks(
                                    filesData,
                                    titlesData,
                                    descriptionsData,
                                    trackTypesData
                            )
                            .build();
                final String logMsg1 = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                final String logMsg2 = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                final String logMsg3 = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
            }
        }

        return expandedPlaylist;
    }


    private void savePlaylist(Playlist playlist, final String filename) {
        final String logMsg = "savePlaylist(), filename: " + filename;
        final String logMsg1 = "playlist: " + playlist;

        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path at the end of this method.
        if (
                playlist != null
                && filename != null
                && !"".equals(filename)
        ) {
            // The status is set to SAVING here again because this method is also called after
            // EXPAND. While the status is SAVING, onDestroy leaves this serializer running.
            setStatus(PlaylistStatus.SAVING);

            final String logMsg2 = "Saving playlist to: \"" + filename + "\"";
            // A new serializer wraps the playlist and replaces the field, so a later cancel
            // affects this save.
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            final String logMsg3 = "playlist ID = " + playlist.getId();
            final String logMsg4 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            if (mPlaylistSerializer == null) {
                return;
            }

            try {
                // Switched off; when on, it simulates a failed save.
                final boolean beWild = false;
                if (beWild) {
                    throw new IOException();
                }

                mPlaylistSerializer.save(
                        this,
                        filename
                );
                // SAVED is set and the success broadcast is sent only after save() has returned
                // without an exception. The return then skips the error path below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the input is rejected or save() throws IOException. Both cases send the
        // same error broadcast, with the filename when there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastSaved(final String filename) {
        final String logMsg = "broadcastSaved(), status: " + mStatus;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(broadcastIntent);
    }


    /**
     * The status is written to the field first and then to preferences. commit() writes
     * synchronously on the worker thread, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        SharedPreferences watsitsprefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (watsitsprefs != null) {
            SharedPreferences.Editor editor = watsitsprefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * These static checks read the status saved in preferences, not the field, so any component
     * holding a context can ask about this service without binding to it.
     */
    static boolean isExpanding(ContextWrapper context_wrapper) {
        return PlaylistStatus.EXPANDING == getStatus(context_wrapper);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        final PlaylistStatus status = getStatus(context_wrapper);
        return PlaylistStatus.LOADING == status
               || PlaylistStatus.EXPANDING == status;
    }


    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        final PlaylistStatus status = getStatus(context_wrapper);
        return PlaylistStatus.SAVING == status
               || PlaylistStatus.EXPANDING == status;
    }


    /**
     * With no saved preferences or no stored key, this returns UNKNOWN, so a fresh install reports
     * no work in progress.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context_wrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences watsitsprefs = context_wrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (
                watsitsprefs != null
                && watsitsprefs.contains(PREF_STATUS)
        ) {
            // Enum.valueOf needs the stored string to match a PlaylistStatus constant name
            // exactly, and setStatus writes that string with status.name().
            status
                    = PlaylistStatus
                            .valueOf(
                                    watsitsprefs.getString(PREF_STATUS,
                                            PlaylistStatus.UNKNOWN.name()
                                    )
                            );

            final String logMsg = "got Status from prefs: " + status;
        }

        return status;
    }


}
