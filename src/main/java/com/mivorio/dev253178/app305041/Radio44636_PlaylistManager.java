/*
 * Runs playlist load, expand and save requests as an IntentService, handling each queued intent on
 * its worker thread and reporting every outcome as a broadcast. A load reads a saved playlist
 * through a PlaylistSerializer and rejects it when too old. An expand fills a playlist with tracks
 * from string-array resources through a PlaylistBuilder, optionally followed by a save. Each step
 * records a PlaylistStatus both in memory and in private SharedPreferences, and the static helpers
 * read that persisted value for other components. A cancel request is caught in onStartCommand on
 * the main thread, where it sets a flag and marks the current serializer and builder cancelled;
 * the load and expand paths check these before broadcasting.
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

public class Radio44636_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus. It is read when building broadcasts and in onDestroy, and
     * is volatile because the worker thread writes it while main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


// Constants

    //  Service and its intents
    final String ACTION_LOAD   = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.LOAD";
    final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.EXPAND";
    final String ACTION_SAVE   = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.SAVE";
    /**
     * onHandleIntent matches these actions against the incoming intent. ACTION_CANCEL is also
     * intercepted earlier in onStartCommand, which is where it has its effect.
     */
    final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.CANCEL";

    //  Intent extra data
    final String EXTRA_FILES_RES_ID                 = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource-id extras name string arrays read during expansion, and each defaults to 0
     * when absent.
     */
    final String EXTRA_TITLES_RES_ID                = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    final String EXTRA_DESCRIPTIONS_RES_ID          = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final String EXTRA_TRACK_TYPES_RES_ID           = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final String EXTRA_PLAYLIST                     = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    /**
     * Read as a long. When it is missing, PLAYLIST_MAX_AGE_MILLISECS applies, and a value of zero
     * or below turns the age check off.
     */
    final String EXTRA_MAX_AGE_MILLISECS            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final String EXTRA_PLAYLIST_ID                  = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    final String EXTRA_STATUS                       = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    final String EXTRA_FILENAME                     = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    final String EXTRA_SAVE_AFTER_EXPANDING         = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //  Default maximum age of a saved playlist: one day
    final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    //  Preferences file holding the current status
    private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager";


    //  Broadcast notifications
    final String PLAYLIST_LOADED     = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. ERROR always carries the status name and adds
     * the filename or playlist id only when one is given.
     */
    final String PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final String PLAYLIST_EXPANDED   = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final String PLAYLIST_SAVED      = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final String ERROR               = "com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.ERROR";


// Class variables

    private volatile boolean                                cancelled;
    /**
     * A new serializer is made for each load or save. onStartCommand and onDestroy set its state
     * to CANCELLED from the main thread.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Set only by an expand and kept afterwards, so a later load also checks whether this earlier
     * builder was cancelled.
     */
    private volatile PlaylistBuilder    builder;


// Local utility methods

    private Playlist loadSavedPlaylist(String filename, long currentMaxAgeMilliSecs) {
        // Returns the saved playlist only when the serializer ends neither cancelled nor failed
        // and the timestamp passes the age check; otherwise it returns null. Staleness, a missing
        // file or an IOException each set a status explaining why. If the serializer reports
        // cancelled or failed, no status is set here, so the caller's LOADING stays in place.
        String logHdrStr = "loadSavedPlaylist: \"" + filename + "\", " + currentMaxAgeMilliSecs;
        String logStr;
        Playlist playlist = null;

        logStr = "Checking for playlist: " + filename;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                long ageMilliSecs;
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long currentTimeMilliSecs = System.currentTimeMillis();
                serializer.load(this, filename);
                boolean bValid = ((!serializer.isCancelled())
                        &&  (!serializer.isFailed()));
                if (bValid) {
                    logStr = "mPlaylistSerializer ID = " + serializer.id;
                    // Example with max age 86400000: a timestamp 90000000 ms ago gives age
                    // 90000000, which is over the max, so STALE. A timestamp 1000 ms in the future
                    // gives -1000, also STALE.
                    ageMilliSecs = currentTimeMilliSecs - serializer.timestamp;
                    // A saved playlist older than the maximum age, or dated in the future, is rejected
                    if ((currentMaxAgeMilliSecs > 0)
                            &&  ((ageMilliSecs < 0)  ||  (ageMilliSecs > currentMaxAgeMilliSecs))) {
                        logStr = "Playlist deemed stale, age: " + ageMilliSecs + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // If this yields null, status is still FRESH and the caller sends
                        // PLAYLIST_NOT_LOADED carrying FRESH.
                        playlist = serializer.readPlaylist(this);
                        logStr = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
                        logStr = "Playlist deemed fresh, age: " + ageMilliSecs + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch sits ahead of the general IOException one, since
                // FileNotFoundException is a subclass of it; that order is what lets a missing
                // file report NOT_FOUND instead of ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * the filename; any rejected input or IOException ends in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist31(Playlist playlist, String filename) {
        String logHdrStr = "savePlaylist(), filename: " + filename;
        String logStr = "playlist: " + playlist;
        if ( (playlist != null)
                &&  (filename != null)  &&  (!filename.equals("")) ) {
            setStatus(PlaylistStatus.SAVING);
            logStr = "Saving playlist to: \"" + filename + "\"";
            serializer = new PlaylistSerializer(playlist);
            logStr = "playlist ID = " + playlist.getId();
            logStr = "mPlaylistSerializer ID = " + serializer.id;
            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError31(filename, null);
    }

    /**
     * Stores the enum name under "STATUS". commit() writes synchronously on the calling thread,
     * and readStatus parses the name back with valueOf.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        String logHdrStr = "broadcastSaved(), status: " + status;
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savedIntent);
    }

    /**
     * Takes the status from the field at send time, so callers set the failure status before
     * calling this.
     */
    private void broadcastError31(String filename, String expandedPlaylistId) {
        String logHdrStr = "broadcastError(), status: " + status;
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (expandedPlaylistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        sendBroadcast(errorIntent);
    }


// Static utility methods

    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read only the persisted value, which stays after a job finishes, for
        // example SAVED. Both isLoading and isSaving also return true during EXPANDING.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING));
    }

    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        String logStr = "";

        // Falls back to UNKNOWN when the preferences hold no "STATUS" key. valueOf throws
        // IllegalArgumentException for a stored string that is not a constant name.
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (   (prefs != null)
                &&  (prefs.contains("STATUS"))) {
            myStatus= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            logStr = "got Status from prefs: " + myStatus;
        }

        return myStatus;
    }


    public Radio44636_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio44636_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // The serializer is left alone while SAVING, so a save in progress is not marked
        // cancelled. A pending or running builder is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (serializer != null) {
                if ( (serializer.isPending())
                        ||  (serializer.isRunning()) ) {
                    serializer.state = TaskState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if ( (builder.isPending())
                    ||  (builder.isRunning()) ) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String logStr  = "";

        if (intent != null) {
            final String action = intent.getAction();

            logStr  = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long currentMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if ((filename != null)
                        &&  (!"".equals(filename))) {
                    logStr = "handleLoading: \"" + filename + "\", " + currentMaxAgeMilliSecs + ", mCancelled: " + cancelled;
                    Playlist playlist = loadSavedPlaylist(filename, currentMaxAgeMilliSecs);
                    // A cancel flag or a cancelled serializer or builder overrides the result. The
                    // outcome is then CANCELLED_LOADING and an error broadcast, even when a
                    // playlist was read.
                    if ( (!cancelled)
                            &&  ((serializer == null)  ||  (!serializer.isCancelled()))
                            &&  ((builder == null)  ||  (!builder.isCancelled())) ) {
                        if (playlist != null) {
                            logStr = "broadcastLoaded(), status: " + status;
                            if (playlist != null) {
                                // The playlist goes in as a parcelable extra, matching the
                                // getParcelableExtra reads in the expand and save branches. This
                                // broadcast carries no status.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            logStr = "broadcastNotLoaded(), status: " + status;
                            // The status tells receivers why nothing loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError31(filename, null);
                    }
                }
                else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError31(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    String expandedPlaylistId = playlist.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with a null filename and the flag true, "".equals(null) is false,
                    // so the save is still attempted, and savePlaylist31 then reports
                    // ERROR_SAVING.
                    boolean bSaveAfterExpanding = ( ("".equals(filename) == false)
                            &&  (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
                    Playlist expandedPlaylist = null;
                    logStr = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError31(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while it builds.
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // The four arrays go to addTracks together, and build() returns
                                // the expanded playlist that the later checks inspect.
                                expandedPlaylist = builder.setTitle(playlist.getTitle())
                                        .setDescription(playlist.getDescription())
                                        .setImage(playlist.getImage())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                                logStr = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                logStr = "mPlaylistBuilder ID = " + builder.getId();
                                logStr = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                            } //else expandedPlaylist = null
                        } //else expandedPlaylist = null
                    }
                    // Cancellation is checked before the result, so a build cancelled partway
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if (   (builder != null)
                            &&  (builder.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError31(null, expandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before the optional save. Receivers
                        // therefore get PLAYLIST_EXPANDED first, then SAVED or an error, and the
                        // status moves on to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        logStr = "broadcastExpanded(), status: " + status;
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        if (bSaveAfterExpanding) {
                            savePlaylist31(expandedPlaylist, filename);
                        }
                    }
                    else {  //expandedPlaylist == null
                        // Reached when resources or the builder were unavailable, leaving
                        // expandedPlaylist null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError31(null, expandedPlaylistId);
                    }
                }
                else {
                    // Reached when the intent carries no playlist extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError31(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here so status reads SAVING even before savePlaylist31 validates its input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist31(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before the intent is queued, so a cancel
        // takes effect while another job is still running on the worker thread.
        String logStr  = "";

        if (intent != null) {
            final String action = intent.getAction();

            logStr  = "onStartCommand() - action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                // Only this line sets the flag and nothing in the class clears it, so it lasts for
                // the life of this service instance.
                cancelled = true;
                if (serializer != null)
                    serializer.state = TaskState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued; onHandleIntent then
        // ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
