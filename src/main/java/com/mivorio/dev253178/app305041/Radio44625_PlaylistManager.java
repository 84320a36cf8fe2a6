/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the intent action.
 * LOAD reads a saved playlist through a PlaylistSerializer and accepts it only if it is young
 * enough. EXPAND builds a full playlist with a PlaylistBuilder from four string-array resources
 * and may then save it, and SAVE writes a playlist through a PlaylistSerializer. A CANCEL action
 * is caught in onStartCommand on the calling thread, so it can flag or cancel the task the worker
 * is running, and every status change is written to SharedPreferences so the static isLoading,
 * isExpanding and isSaving helpers can read it through a ContextWrapper.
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

public class Radio44625_PlaylistManager extends IntentService {

    private static final String DEBUG_TAG = "PlaylistManager";
    /**
     * Preferences file name shared by setStatus and getStatus; both must use the same name so the
     * static helpers see what the service wrote.
     */
    private static final String SHARED_PREFS_KEY = "com.mivorio.dev253178.app305041.Radio44625.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    
    /**
     * In-memory copy of the last status passed to setStatus; it is volatile because the worker
     * writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Latest serializer created by loadSavedPlaylist or savePlaylist21; each call replaces it, so
     * cancellation from onDestroy or handleCancel reaches only the most recent one.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;
    
    /**
     * Set by handleCancel on the main thread and read by the worker; nothing in this class clears
     * it, so once set, every later LOAD or EXPAND handled by this instance is reported as
     * cancelled.
     */
    private volatile boolean mCancelled;
    
    public Radio44625_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Radio44625_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        
        // the serializer is not cancelled while it is saving
        if (status != PlaylistStatus.SAVING) {
            if (mPlaylistSerializer != null) {
                if (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning()) {
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, unlike the serializer above.
        if (mPlaylistBuilder != null) {
            if (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning()) {
                mPlaylistBuilder.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        if (intent != null) {
            final String action = intent.getAction();
            final String msg = "onStartCommand() - action: " + action;

            // CANCEL is handled here, before super queues the intent, because onHandleIntent runs
            // one intent at a time and would only see it after the current job finished.
            if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.CANCEL".equals(action)) {
                handleCancel(intent);
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flags cancellation for the worker, cancels whichever serializer and builder exist, then asks
     * the service to stop, which leads to onDestroy. Unlike onDestroy, it marks the serializer
     * cancelled even during a save.
     */
    private void handleCancel(Intent intent) {
        mCancelled = true;
        if (mPlaylistSerializer != null) {
            mPlaylistSerializer.state = TaskState.CANCELLED;        
        }
        if (mPlaylistBuilder != null) {
            mPlaylistBuilder.cancel();        
        }
        
        stopSelf();
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            final String msg = "onHandleIntent() - action: " + action;

            if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before reading, so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // Default age limit of one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long defaultExpires = 86400000L;
                final long maxAge = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultExpires);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final String msg2 = "handleLoading: \"" + filename + "\", " + maxAge +
                            ", mCancelled: " + mCancelled;
                    playlist = loadSavedPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a CANCEL arriving mid-load
                    // overrides whatever loadSavedPlaylist returned and whatever status it set.
                    if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) ||
                            (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError21(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);                        
                        } else {
                            // A null playlist with no cancellation goes out as NOT_LOADED carrying
                            // the status loadSavedPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING; LOADING when the serializer reported failure; FRESH
                            // when readPlaylist returned null.
                            broadcastNotLoaded(filename);                                                
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError21(filename, null);
                }

            } else if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = (Playlist) intent.getParcelableExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (playlist != null) {
                    // The ID is kept apart from the playlist so the error broadcasts below can
                    // name it.
                    final String playlistID = playlist.getId();
                    final int filesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename disables saving after expansion; a null filename still
                    // reads the flag, and savePlaylist21 then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    final String msg2 = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;
                    
                    Playlist expandedPlaylist = null;
                    
                    // A cancel already flagged before building skips the resource reads and
                    // reports CANCELLED_EXPANDING at once.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError21(null, playlist.getId());
                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so handleCancel
                            // and onDestroy can cancel it while build() runs on this thread.
                            mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (mPlaylistBuilder != null) {
                                // Each of the four resource IDs comes from an extra that defaults
                                // to 0, and all four arrays are handed to addTracks together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = mPlaylistBuilder
                                        .setTitle(playlist.getTitle())
                                        .setDescription(playlist.getDescription())
                                        .setImage(playlist.getImage())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                                final String msg4 = "playlist ID = " + playlist.getId() +
                                        ", activityClassName = " + playlist.getActivityClassName();
                                final String msg5 = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                                final String msg6 = "expandedPlaylist ID = " + expandedPlaylist.getId() + 
                                        ", activityClassName = " + playlist.getActivityClassName();
                            }
                        }
                    }
                    // The outcome is decided in order: early cancellation, the builder cancelled
                    // during build, a built playlist, otherwise an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancellation already reported above
                    } else if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError21(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // Saving after expanding moves the status from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING, and sends a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist21(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError21(null, playlistID);
                    }
                } else {
                    // A missing playlist extra gives an error broadcast with neither a filename
                    // nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError21(null, null);
                }

            } else if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist21 creates the serializer, so onDestroy leaves
                // that serializer running.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = (Playlist) intent.getParcelableExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                savePlaylist21(playlist, filename);

            } else if ("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the file through a new serializer and returns its playlist only when it is fresh;
     * otherwise it returns null with the reason left in status. A cancelled or failed serializer
     * returns null without changing status.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge) {

        final String msg2 = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;

        Playlist playlist = null;
        
	    final String msg3 = "Checking for playlist: " + filename;
	    mPlaylistSerializer = new PlaylistSerializer();
	    if (mPlaylistSerializer != null) {
	        try {
    	        final long before = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);
                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isFailed()) {
                    final String msg5 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    // Age runs from the serializer's timestamp to the moment just before the load
                    // began; for example, a file saved 2 h earlier gives 7,200,000 ms, within the
                    // one-day default of 86,400,000, so it is fresh.
                    final long age = before - mPlaylistSerializer.timestamp;
                    // A maxAge of 0 or less disables the age check; a negative age, meaning a
                    // timestamp later than the start of the load, counts as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = mPlaylistSerializer.readPlaylist(this);
                        final String msg7 = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
                        final String msg3a = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        final String msg6 = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
	        } catch (FileNotFoundException e) {
	            // A missing file is logged and reported as NOT_FOUND; other IO errors become
	            // ERROR_LOADING.
	            Log.w(DEBUG_TAG, "File not found, VAVAVOOM: " + filename);
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return playlist;
	}
        
    /**
     * Sends PLAYLIST_LOADED with the playlist and its filename; nothing is sent for a null
     * playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) { 
        final String msg = "broadcastLoaded(), status: " + status;
        
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
    }
    
    /**
     * Carries the status name so receivers can tell why no playlist came back.
     */
    private void broadcastNotLoaded(String filename) { 
        final String msg = "broadcastNotLoaded(), status: " + status;
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
	
    /**
     * Adds the playlist ID alongside the playlist itself; nothing is sent for a null playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        final String msg = "broadcastExpanded(), status: " + status;
        
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(broadcastIntent);
        }
    }
    
    /**
     * Writes the playlist with a new serializer and broadcasts SAVED. A null playlist, a null or
     * empty filename, or an IOException all end as ERROR_SAVING with an error broadcast carrying
     * the filename.
     */
    private void savePlaylist21(Playlist playlist, String filename) {
        final String msg = "savePlaylist(), filename: " + filename;
        final String msg3 = "playlist: " + playlist;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Status is set again here because EXPAND calls this method directly, without a SAVE
            // intent.
            setStatus(PlaylistStatus.SAVING);
            final String msg2 = "Saving playlist to: \"" + filename + "\"";
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            final String msg6 = "playlist ID = " + playlist.getId();
            final String msg5 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                mPlaylistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below, which every other route reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError21(filename, null);
    }

    private void broadcastSaved(String filename) {
        final String msg = "broadcastSaved(), status: " + status;
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
	
    /**
     * Every error broadcast carries the current status name; the filename and playlist ID extras
     * are added only when non-null, so callers pass null for what they lack.
     */
    private void broadcastError21(String filename, String playlistID) {
        
        final String msg = "broadcastError(), status: " + status;
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * getStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // save to SharedPreferences
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit(); 
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit(); 
            }
        }
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
        
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
        
    /**
     * EXPANDING also counts as saving, since an expansion may save its result afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads the persisted status and gives UNKNOWN when none has been written; the stored string
     * is turned back with valueOf, so it must match a PlaylistStatus constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        // retrieve from SharedPreferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_KEY_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
	        final String msg = "got Status from prefs: " + status;
        }
        return status;
    }
    
}
