/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * IntentService, and reports each outcome to receivers as a broadcast. Callers start it with an
 * LOAD, EXPAND, SAVE or CANCEL action intent; CANCEL is caught in onStartCommand on the main
 * thread so it can flag work already running in onHandleIntent. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers can
 * check progress from any ContextWrapper without a service instance. An expand can chain into a
 * save through broadcastExpanded.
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
 * 
 * Playlist load and save manager, supports expanding playlists in a background thread.
 * 
 */
public class Radio44617_PlaylistManager extends IntentService {

    /**
     * Preferences file and key that hold the name of the latest PlaylistStatus; getStatus reads
     * the same pair, so the two must stay in step.
     */
    private static final String PREF_PATH = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions this service accepts; onHandleIntent handles the first three and
     * onStartCommand handles CANCEL.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.CANCEL";

    /**
     * Actions of the intents sent back to receivers, one per outcome, each with CATEGORY_DEFAULT
     * added.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; their prefix differs from
     * the action strings, so senders must use these exact values.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy, on the main
     * thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps; no code here
     * sets it back to false.
     */
    private volatile boolean cancelled;

	/**
	 * Hold the serializer or builder of the latest request so onDestroy and onStartCommand can
	 * cancel it from the main thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * The name passed to super names the worker thread.
     */
    public Radio44617_PlaylistManager() {
        super("Radio44617_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
 
    }/* endOf $method: onCreate() */

    @Override
    public void onDestroy() {
        // The serializer is only marked cancelled when the status is not SAVING, so a save under
        // way is left alone when the service is torn down.
        if ((status != PlaylistStatus.SAVING)
            && (playlistSerializer != null)
            && (playlistSerializer.isRunning() || playlistSerializer.isPending())) {
            playlistSerializer.state = TaskState.CANCELLED;
        }
        
        if ((playlistBuilder != null)
            && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    }/* endOf $method: onDestroy() */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            LOGD("onHandleIntent() - action: " + action);

            // The load result is chosen after loadSavedPlaylist returns: cancelled, loaded, or not
            // loaded, in that order of precedence.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86,400,000 ms, which is 24 × 60 × 60 × 1000,
                // one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                
                if ((filename != null) && !"".equals(filename)) {
                    LOGD("handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled);
                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis); 
                    // playlistBuilder may remain from an earlier expand handled by this instance,
                    // so a cancelled builder also turns this load into CANCELLED_LOADING.
                    if (cancelled
                        || ((playlistSerializer != null) && playlistSerializer.isCancelled())
                        || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status in this broadcast gives the reason: STALE, NOT_FOUND,
                            // ERROR_LOADING, FRESH if readPlaylist returned null, or still LOADING
                            // if the serializer failed without throwing.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename skips the serializer entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The compact playlist carries only settings and an id; its tracks come from the
                // string-array resources named by the extras below.
                final Playlist compactPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist expandedPlaylist = null;

                if (compactPlaylist != null) {
                    final String playlistId = compactPlaylist.getId();
                    
                    //Resolve the resource arrays into string arrays
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    LOGD("handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);

                    // Cancellation is checked only once, before the build; a cancel that arrives
                    // during the build is caught below through the builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, compactPlaylist.getId());
                    } else if (compactPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist; if a builder existed it is replaced.
                            playlistBuilder = new PlaylistBuilder(compactPlaylist.getId(),compactPlaylist.getActivityClassName());
                            if (playlistBuilder != null) {
                                // A missing resource-id extra is 0, and Resources.getStringArray
                                // throws Resources.NotFoundException for an id that does not
                                // resolve.
                                final String[] trackFiles = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
    
                                // The builder copies the title, repeat mode, playlist mode and
                                // current index from the compact playlist, then adds one track for
                                // each entry of the parallel arrays.
                                expandedPlaylist = playlistBuilder.setTitle(compactPlaylist.getTitle())
                                        .setRepeatMode(compactPlaylist.getRepeatMode())
                                        .setPlaylistMode(compactPlaylist.getPlaylistMode())
                                        .setStartIndex(compactPlaylist.getCurrentIndex())
                                    .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();
    
                                LOGD("playlist ID = " + compactPlaylist.getId() + ", activityClassName = " + compactPlaylist.getActivityClassName());
                                LOGD("mPlaylistBuilder ID = " + playlistBuilder.getId());
                                LOGD("expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + compactPlaylist.getActivityClassName());
                            }
                        }
                    }

                    // Exactly one broadcast is sent for each expand; this first branch stops a
                    // second error broadcast after the early cancel above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as CANCELLED_EXPANDING before the build.
                    } else if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    } else if (expandedPlaylist != null) {
                        broadcastExpanded(expandedPlaylist, filename, saveAfterExpanding);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, null);
                }
    
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // savePlaylist sends its own saved or error broadcast, so nothing more is done
                // here.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }/* endOf if: (intent != null) */
    }/* endOf $method: onHandleIntent(Intent) */

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while an
     * earlier intent is still being handled on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            LOGD("onStartCommand() - action: " + action);

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
    
                if (playlistSerializer != null) {
                    playlistSerializer.state = TaskState.CANCELLED;
                }
                
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
    
                // Calling stopSelf() with no start id stops the service even if further intents
                // are queued.
                stopSelf();
            }
        }/* endOf if: (intent != null) */
        // The superclass call is still needed for CANCEL, because it queues the intent;
        // onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }/* endOf $method: onStartCommand(Intent,int,int) */
    
    /**
     * Returns the saved playlist only if it loads without cancellation or failure and passes the
     * age check; otherwise it returns null and the status tells why.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        LOGD("loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis);

        LOGD("Checking for playlist: " + filename);
        playlistSerializer = new PlaylistSerializer();

        if (playlistSerializer != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request rather than its end.
                long now = System.currentTimeMillis();
                playlistSerializer.load(this, filename);
                if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {
                    LOGD("mPlaylistSerializer ID = " + playlistSerializer.id);
                    // Check the file is not stale
                    long age = now - playlistSerializer.timestamp;
                    // Zero or a negative max age turns the check off, and a negative age, from a
                    // timestamp in the future, counts as stale. Example: with the default of
                    // 86,400,000 ms, a file written 3,600,000 ms earlier is fresh, while one
                    // written 90,000,000 ms earlier is stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistSerializer.readPlaylist(this);
                        LOGD("playlist ID = " + ((playlist != null) ? playlist.getId() : null));
                        LOGD("Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        LOGD("Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file ends as NOT_FOUND; other I/O errors end as ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }/* endOf if: (mPlaylistSerializer != null) */

        return playlist;
    }/* endOf $method: loadSavedPlaylist(String, long) */

    /**
     * Every path sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status
     * ERROR_SAVING for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        LOGD("savePlaylist(), filename: " + filename);
        LOGD("playlist: " + playlist);

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            LOGD("Saving playlist to: \"" + filename + "\"");
            playlistSerializer = new PlaylistSerializer(playlist);
        
            LOGD("playlist ID = " + playlist.getId());
            LOGD("mPlaylistSerializer ID = " + playlistSerializer.id);
            
            if (playlistSerializer == null) {
                return;
            }
            try {
                // The status is set to SAVED before the broadcast, because nothing else sends one
                // for a save.
                playlistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;
            } catch (IOException e) { //fall-thru
                e.printStackTrace();
            }/* endOf try-catch */
        }/* endOf if: ((playlist != null) && (filename != null) && !"".equals(filename)) */
            
        // Reached both when the input check fails and when the save throws; the catch does not
        // return.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }/* endOf $method: savePlaylist(Playlist, String) */
    
    /** Custom APIs ********************************************************* */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each of these helpers reads the persisted status, so they reflect the latest step even
        // from outside the service process state.
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) 
             || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) 
             || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus newPlaylistStatus) {
        // Callers must call this before any broadcast method, because broadcastError and
        // broadcastNotLoaded copy the status field into EXTRA_STATUS.
        status = newPlaylistStatus;
        
        SharedPreferences preferences = getSharedPreferences(PREF_PATH, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newPlaylistStatus.name());
                // commit() writes synchronously, so the stored status is already on disk when the
                // broadcast that follows is sent.
                editor.commit();
            }/* endOf if: (editor != null) */
        }/* endOf if: (preferences != null) */
    }/* endOf $method: setStatus(PlaylistStatus) */

    // Debug output is disabled; messages are built but not written.
    private static void LOGD(String message) {
    }
    
    /**
     * Null arguments are left out of the intent; receivers tell which operation failed from
     * EXTRA_STATUS, for example CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        LOGD("broadcastError(), status: " + status);
        
        // Tell receivers that the operation failed
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Sets EXPANDED before the broadcast; when saving follows, the status moves on to SAVING and
     * then to SAVED or ERROR_SAVING, and a second broadcast is sent.
     */
    private void broadcastExpanded(Playlist playlist, String filename, boolean shouldSaveFile) {
        LOGD("broadcastExpanded(), status: " + status);
        
        setStatus(PlaylistStatus.EXPANDED);

        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            expandedIntent.putExtra(EXTRA_PLAYLIST, playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(expandedIntent);
        }/* endOf if: (playlist != null) */
        
        if (shouldSaveFile) {
            savePlaylist(playlist, filename);
        }
    }/* endOf $method: broadcastExpanded(Playlist, String, boolean) */

    /**
     * Sends nothing for a null playlist; onHandleIntent only calls it with a non-null one.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        LOGD("broadcastLoaded(), status: " + status);
        
        // Tell receivers that the playlist was loaded
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
        }/* endOf if: (playlist != null) */
    }/* endOf $method: broadcastLoaded(Playlist, String) */

    /**
     * Unlike broadcastError, the filename is always put in, even when it is null.
     */
    private void broadcastNotLoaded(String filename) {
        LOGD("broadcastNotLoaded(), status: " + status);
        
        // Tell receivers that no playlist was loaded
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(errorIntent);
    }/* endOf $method: broadcastNotLoaded(String) */

    /**
     * Only the filename is sent; receivers get no playlist or status with this broadcast.
     */
    private void broadcastSaved(String filename) {
        LOGD("broadcastSaved(), status: " + status);
        
        // Tell receivers that the playlist was saved
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savedIntent);
    }/* endOf $method: broadcastSaved(String) */

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Read the status from the SharedPreferences file
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_PATH, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored text is not the name
                // of a PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
                LOGD("got Status from prefs: " + playlistStatus);
            }/* endOf if: preferences.contains(PREF_STATUS) */
        }/* endOf if: (preferences != null) */
        return playlistStatus;
    }/* endOf $method: getStatus(ContextWrapper) */
}
