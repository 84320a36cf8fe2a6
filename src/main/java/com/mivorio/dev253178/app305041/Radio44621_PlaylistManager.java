/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * to the UI through broadcasts. A LOAD, EXPAND or SAVE intent reaches onHandleIntent on the worker
 * thread, which delegates file work to loadSavedPlaylist or savePlaylist17 and sends
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A CANCEL
 * intent is acted on at once in onStartCommand on the main thread, by flipping the volatile cancel
 * flag and stopping the serializer or builder the worker is using. Every status change goes
 * through setStatus, which writes both a field and SharedPreferences, so the static helpers can
 * read the last status without a reference to the service.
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

public class Radio44621_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life, and every later EXPAND in the same instance reports CANCELLED_EXPANDING
     * before doing any work.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, and kept in a field so that the main-thread CANCEL handler
     * and onDestroy can reach the object the worker thread is using.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError17 and the
     * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio44621_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio44621_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent because onHandleIntent
            // processes intents one at a time and would only see CANCEL after the running job had
            // finished.
            if("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.CANCEL".equals(action)){
                cancelled = true;
                if(serializer != null) {
                    serializer.state = TaskState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a value of zero or less turns the age
                // check in loadSavedPlaylist off.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError17(filename, null);
                } else {
                    // load the saved playlist
                    final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMilliSecs);
                    // cancelled during loading?
                    if(cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError17(filename, null);
                    } else {
                        if(loadedPlaylist != null){
                            // notify UI handler
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
                            loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        } else {
                            // notify UI handler
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadSavedPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if(playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError17(null, null);
                } else {
                    // Captured before the work so the error broadcasts can still name the
                    // playlist.
                    final String playlistID = playlist.getId();
                    final int filesArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist17 is still called and then reports ERROR_SAVING because it
                    // rejects null names.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // generate a more complete playlist with expanded info
                    Playlist expandedPlaylist = null;
                    // cancelled before expanding?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError17(null, playlist.getId());
                    } else {
                        if(playlist != null) {
                            // no need to load existing one...create a new one
                            final Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before building so a CANCEL arriving during
                                // build() can call builder.cancel() on this instance.
                                builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                                if(builder != null) {
                                    // Each array comes from the resource ID sent in the intent;
                                    // all four are passed together to addTracks.
                                    final String[] urls = r.getStringArray(filesArrayResId);
                                    final String[] titles = r.getStringArray(titlesArrayResId);
                                    final String[] descs = r.getStringArray(descsArrayResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesArrayResId);
                                    expandedPlaylist = builder
                                            .setTitle(playlist.getTitle())
                                            .setStartIndex(playlist.getCurrentIndex())
                                            .setPlaylistMode(playlist.getPlaylistMode())
                                            .setRepeatMode(playlist.getRepeatMode())
                                            .addTracks(urls, titles, descs, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // cancelled during expansion?
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before expanding
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError17(null, playlistID);
                    } else {
                        if(expandedPlaylist != null){
                            setStatus(PlaylistStatus.EXPANDED);
                            // notify UI handler
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                            expandedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                            // save to file?
                            if (saveAfterExpanding) {
                                // The PLAYLIST_EXPANDED broadcast has already gone out, so a save
                                // failure here produces a separate ERROR broadcast with status
                                // ERROR_SAVING.
                                savePlaylist17(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError17(null, playlistID);
                        }
                    }
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");

                // savePlaylist17 validates the playlist and filename itself and broadcasts
                // ERROR_SAVING if either is missing.
                savePlaylist17(playlist, filename);

            } else if ("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the saved playlist only when it was read without cancellation or failure and is
     * young enough; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND
     * or ERROR_LOADING. A cancelled load leaves status at LOADING for the caller to replace.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        serializer = new PlaylistSerializer();
        if(serializer != null) {
            long now;

            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                now = System.currentTimeMillis();

                serializer.load(this, filename);

                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    long age = now - serializer.timestamp;
                    // Check age, if too old, toss it
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        loadedPlaylist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist17(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            if(serializer != null) {
                try {
                    serializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError17(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is written before this method returns and a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; the
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError17(String filename, String playlistID) {
        // notify UI handler
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        if(filename != null){
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistID != null){
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * These static checks read the status persisted by setStatus, so any component with a
     * ContextWrapper can query the service's state without binding to it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored under this preferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get last known status from prefs
        final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING a pending or running serializer is left untouched, so only a load
        // in progress is cancelled here; the builder is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && serializer != null) {
            if(serializer.isPending() || serializer.isRunning()) {
                serializer.state = TaskState.CANCELLED;
            }
        }
        if(builder != null) {
            if(builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

}
