/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Loading reads a saved file through PlaylistSerializer
 * and rejects it when it is older than a maximum age. Expanding fills a partial playlist with
 * tracks from four string-array resources using PlaylistBuilder, and can then save the result.
 * Every step records its PlaylistStatus in a private SharedPreferences file, so isLoading,
 * isSaving and isExpanding can query progress from any context. A CANCEL intent is handled in
 * onStartCommand instead, so it can cancel the serializer or builder while a queued request is
 * still running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio44614_PlaylistManager extends IntentService {
    /**
     * Intent actions: LOAD, EXPAND and SAVE are queued to onHandleIntent, while CANCEL is acted on
     * immediately in onStartCommand.
     */
    public static final String ACTION_LOAD     = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND   = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE     = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL   = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.CANCEL";

    /**
     * Results go out as plain broadcasts with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the
     * current status name in EXTRA_STATUS so receivers can tell why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                 = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST              = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME              = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource-id extras must name string arrays; EXPAND passes them straight to
     * Resources.getStringArray, and a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit in milliseconds for LOAD; zero or negative turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file and key under which setStatus stores the status enum name, read back by
     * getStatus.
     */
    public static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;
    /**
     * Set by a CANCEL intent and never cleared here, so later requests handled by this same
     * instance also report as cancelled.
     */
    private volatile boolean mCancelled;
    /**
     * Mirror of the last setStatus value; the broadcast helpers read it, so status must be set
     * before they are called.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    public Radio44614_PlaylistManager() {
        super("Radio44614_PlaylistManager");
    }

    // Return null if not found
    private Playlist loadSavedPlaylist(String aFilename, long aMaxAgeMilliseconds) {
        Playlist retVal = null;
        long playlistCreated;

        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "loadSavedPlaylist: \"" + aFilename + "\", " + aMaxAgeMilliseconds);

        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "Checking for playlist: " + aFilename);
        // A fresh serializer for each load, kept in the field so a CANCEL or onDestroy can mark it
        // cancelled mid-read.
        mPlaylistSerializer = new PlaylistSerializer();

        if (null != mPlaylistSerializer) {
            try {
                // Time is taken before the read so a slow load does not inflate the computed age.
                long now = System.currentTimeMillis();

                mPlaylistSerializer.load(this, aFilename);

                // If the header read was cancelled or failed without throwing, the status is set
                // to ERROR_LOADING here, and null is returned.
                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isFailed()) {
                    if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "mPlaylistSerializer ID = " + mPlaylistSerializer.id);
                    // Age is now minus the saved timestamp. With a 24-hour limit (86400000) and a
                    // file written 90000000 ms ago, the age exceeds the limit and the file is
                    // stale; a timestamp in the future gives a negative age and is also rejected.
                    playlistCreated = now - mPlaylistSerializer.timestamp;
                    if ( (0 < aMaxAgeMilliseconds) && ( (0 > playlistCreated) || (aMaxAgeMilliseconds < playlistCreated) ) ) {
                        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "Playlist deemed stale, age: " + playlistCreated + "ms, rejected: " + aFilename);
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // readPlaylist can still return null, in which case the status is FRESH
                        // but the caller gets null and sends a NOT_LOADED broadcast.
                        retVal = mPlaylistSerializer.readPlaylist(this);

                        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "playlist ID = " + ((retVal != null) ? retVal.getId() : null));
                        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "Playlist deemed fresh, age: " + playlistCreated + "ms, loaded: " + aFilename);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + aFilename);
                // NOT_FOUND is kept apart from ERROR_LOADING so the NOT_LOADED broadcast can tell
                // a missing file from a bad one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Saves a playlist with a new serializer and ends in a SAVED or ERROR broadcast. A null
     * playlist or a null or empty path never reaches the serializer.
     */
    private void savePlaylist10(Playlist aPlaylist, String aFilepath) {
        String filepath = aFilepath;

        if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "savePlaylist(), filename: " + aFilepath);
        if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "playlist: " + aPlaylist);
        if ( (null == aPlaylist) || (aFilepath == null) || ("".equals(aFilepath)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the path as given, which may be null or empty here, and
            // no playlist id.
            broadcastError10(filepath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist
            if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "Saving playlist to: \"" + aFilepath + "\"");
            // The serializer is replaced so a pending load's serializer is no longer referenced;
            // onDestroy skips cancelling it while the status is SAVING.
            mPlaylistSerializer = new PlaylistSerializer(aPlaylist);
            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "playlist ID = " + aPlaylist.getId());
            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "mPlaylistSerializer ID = " + mPlaylistSerializer.id);
            if (null != mPlaylistSerializer) {
                try {
                    mPlaylistSerializer.save(this, aFilepath);
                    // Status is set before broadcasting so that receivers querying isSaving
                    // already see the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(aFilepath);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError10(filepath, null);
                }
            }
        }
        return;
    }

    /**
     * Stores the status both in mStatus for this instance and in shared preferences for the static
     * query methods.
     */
    private void setStatus(PlaylistStatus aStatus) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        mStatus = aStatus;
        settings = getSharedPreferences(Radio44614_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            editor = settings.edit();
            if (null != editor) {
                editor.putString(Radio44614_PlaylistManager.PREF_STATUS, aStatus.name());
                // commit writes synchronously, so a later getStatus from another component sees
                // the new value at once.
                editor.commit();
            }
        }
    }

    /**
     * Announces a successful save; only the file path is sent, not the playlist.
     */
    private void broadcastSaved(String aFilename) {
        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "broadcastSaved(), status: " + mStatus);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
            sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error broadcast whose EXTRA_STATUS is the current mStatus; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError10(String aFilename, String aPlaylistId) {
        if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "broadcastError(), status: " + mStatus);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (null != aFilename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (null != aPlaylistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * True only while an EXPAND request is in progress, as last recorded in preferences.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return (PlaylistStatus.EXPANDING == getStatus(aContext));
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for a playlist also wait during
     * expansion.
     */
    static boolean isLoading(ContextWrapper aContext) {
        PlaylistStatus status = getStatus(aContext);

        return ( (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status) );
    }

    /**
     * EXPANDING counts as saving as well, because an expand may be followed by a save before the
     * status changes again.
     */
    static boolean isSaving(ContextWrapper aContext) {
        PlaylistStatus status = getStatus(aContext);

        return ( (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status) );
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the stored name, which
     * setStatus always writes with name().
     */
    private static PlaylistStatus getStatus(ContextWrapper aContext) {
        SharedPreferences settings;
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        settings = aContext.getSharedPreferences(Radio44614_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if ( (null != settings) && settings.contains(PREF_STATUS) ) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus constant.
            retVal = PlaylistStatus.valueOf(settings.getString(Radio44614_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            if (BuildConfig.DEBUG) Log.d(Radio44614_PlaylistManager.class.getSimpleName(), "got Status from prefs: " + retVal);
        }
        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending serializer is marked cancelled on shutdown unless a save is in
        // progress, so an interrupted load reports CANCELLED_LOADING rather than a result.
        if ( (PlaylistStatus.SAVING != mStatus) && (null != mPlaylistSerializer) && (mPlaylistSerializer.isRunning() || (mPlaylistSerializer.isPending())) ) {
            mPlaylistSerializer.state = TaskState.CANCELLED;
        }
        // The builder is cancelled on shutdown so an expansion in progress stops.
        if ( (null != mPlaylistBuilder) && (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending()) ) {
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
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a CANCEL intent also arrives here after
        // onStartCommand and matches none of the branches.
        if (null != intent) {
            String action = intent.getAction();

            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "onHandleIntent() - action: " + action);

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to 24 hours.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l /*Default max age: 24 hours*/);
                Playlist playlist;

                if ( (null == filename) || ("".equals(filename)) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError10(filename, null);
                } else {
                    if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "handleLoading: \"" + filename + "\", " + maxAgeMilliseconds + ", mCancelled: " + mCancelled);
                    playlist = loadSavedPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns, covering a CANCEL that
                    // arrived during the read or a builder left cancelled by an earlier expand in
                    // this instance; any playlist that was read is then discarded.
                    if (mCancelled || ( (null != mPlaylistSerializer) && (mPlaylistSerializer.isCancelled()) ) || ( (null != mPlaylistBuilder) && (mPlaylistBuilder.isCancelled())) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError10(filename, null);
                    } else {
                        if (null != playlist) {
                            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "broadcastLoaded(), status: " + mStatus);
                            if (null != playlist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Sent for stale, not-found, failed and null-read cases; EXTRA_STATUS
                            // tells them apart.
                            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "broadcastNotLoaded(), status: " + mStatus);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The incoming playlist supplies only the header fields (id, activity class name,
                // title, image, description, category); the tracks come from resources.
                Playlist tempPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                Playlist expandedPlaylist;

                if (null != tempPlaylist) {
                    playlistId = tempPlaylist.getId();
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a missing filename does not: the flag
                    // then comes from the extras, and savePlaylist10 turns the null path into
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled);
                    expandedPlaylist = null;
                    // A CANCEL received before this point skips building entirely and reports
                    // against the incoming playlist id.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError10(null, tempPlaylist.getId());
                    } else {
                        if (null == tempPlaylist) {
                            expandedPlaylist = null;
                        } else {
                            Resources resources = getResources();
                            if (null == resources) {
                                expandedPlaylist = null;
                            } else {
                                // The builder is kept in the field so onStartCommand or onDestroy
                                // can cancel it while addTracks runs.
                                mPlaylistBuilder = new PlaylistBuilder(tempPlaylist.getId(), tempPlaylist.getActivityClassName());
                                if (null == mPlaylistBuilder) {
                                    expandedPlaylist = null;
                                } else {
                                    // The four arrays are read whole and handed to addTracks
                                    // together, which pairs their entries into tracks.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expandedPlaylist = mPlaylistBuilder.setTitle(tempPlaylist.getTitle())
                                            .setImage(tempPlaylist.getImage())
                                            .setDescription(tempPlaylist.getDescription())
                                            .setCategory(tempPlaylist.getCategory())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                    if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "playlist ID = " + tempPlaylist.getId() + ", activityClassName = " + tempPlaylist.getActivityClassName());
                                    if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "mPlaylistBuilder ID = " + mPlaylistBuilder.getId());
                                    if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + tempPlaylist.getActivityClassName());
                                }
                            }
                        }
                    }
                    // A builder cancelled during build wins over any result. The else branch also
                    // skips the case where the mCancelled path already set CANCELLED_EXPANDING and
                    // broadcast it, so that error is not reported twice.
                    if ( (null != mPlaylistBuilder) && mPlaylistBuilder.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError10(null, playlistId);
                    } else if (PlaylistStatus.CANCELLED_EXPANDING != mStatus) {
                        if (null != expandedPlaylist) {
                            // EXPANDED is stored before the broadcast so receivers querying status
                            // no longer see EXPANDING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "broadcastExpanded(), status: " + mStatus);

                            if (null != expandedPlaylist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the EXPANDED broadcast, so receivers get that
                            // first and then a SAVED or ERROR broadcast; the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist10(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError10(null, playlistId);
                        }
                    }
                } else {
                    // With no playlist in the extras there is no id to report, so both the
                    // filename and the id are left out of the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError10(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the payload is checked; savePlaylist10 replaces it with
                // ERROR_SAVING when the playlist or path is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist10((Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST),
                               intent.getStringExtra(EXTRA_FILENAME)
                              );
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // Runs on the main thread as each intent arrives, before the worker reaches it, which lets
        // CANCEL act on the request currently being handled.
        if (null != aIntent) {
            String action = aIntent.getAction();

            if (BuildConfig.DEBUG) Log.d(this.getClass().getSimpleName(), "onStartCommand() - action: " + action);
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (null != mPlaylistSerializer) {
                    // The serializer's state is set directly; the load code and onHandleIntent
                    // then see isCancelled and report CANCELLED_LOADING.
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
                if (null != mPlaylistBuilder) {
                    mPlaylistBuilder.cancel();
                }
                // Stops the service; onDestroy then cancels whatever is still running or pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on so IntentService queues it for
        // onHandleIntent and returns its usual restart mode.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }
}
