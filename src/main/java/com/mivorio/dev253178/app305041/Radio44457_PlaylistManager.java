/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a broadcast. Each step records
 * a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * query helpers can read the last recorded status from any ContextWrapper. Loading reads a saved
 * playlist through a PlaylistSerializer and checks its age; expanding builds a playlist from four
 * string-array resources through a PlaylistBuilder and can chain into a save. A cancel intent is
 * acted on in onStartCommand, on the main thread, by flagging the serializer and builder that the
 * worker thread may be using.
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
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate handler thread.
 * <p/>
 */
public class Radio44457_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; CANCEL reaches it too but does nothing there, because
     * its effect is applied earlier in onStartCommand.
     */
    static final String INTENT_ACTION_EXPAND =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.EXPAND";
    static final String INTENT_ACTION_LOAD =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.LOAD";
    static final String INTENT_ACTION_SAVE =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.SAVE";
    static final String INTENT_ACTION_CANCEL =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; the NOT_LOADED and ERROR ones also carry
     * the current status name under INTENT_EXTRA_STATUS.
     */
    static final String INTENT_BROADCAST_EXPANDED =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String INTENT_BROADCAST_LOADED =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String INTENT_BROADCAST_NOT_LOADED =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String INTENT_BROADCAST_SAVED =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String INTENT_BROADCAST_ERROR =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.ERROR";

    /**
     * Set on EXPANDED broadcasts, and on ERROR broadcasts whenever a playlist id is known.
     */
    static final String INTENT_EXTRA_PLAYLIST_ID =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    static final String INTENT_EXTRA_PLAYLIST =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    static final String INTENT_EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    /**
     * The file name in a {@linkplain #INTENT_ACTION_SAVE} operation.
     */
    static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    /**
     * A boolean flag indicating whether the playlist should be saved after being expanded via
     * {@link #INTENT_ACTION_EXPAND}
     */
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The maximum age (in milliseconds) of the saved playlist that will still be deemed fresh.
     */
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays used for expansion; each is read with a default of 0 when
     * the extra is absent.
     */
    static final String INTENT_EXTRA_FILES_RES_ID =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    static final String INTENT_EXTRA_TITLES_RES_ID =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The filename of the preferences file used for saving operation statuses.
     */
    private static final String PLAYLIST_MANAGER_STATUS_PREFS =
            "com.mivorio.dev253178.app305041.Radio44457.PlaylistManager";
    /**
     * The preference key used in saving operation status.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; the broadcast helpers read it for their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The task objects of the latest request, replaced for each request and kept in fields so
     * onStartCommand and onDestroy can cancel them from another thread.
     */
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;

    public Radio44457_PlaylistManager()
    {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Radio44457_PlaylistManager");
    }


    /**
     * Returns the saved playlist only when it is fresh, otherwise null with the reason left in
     * status. For example, with maxAgeMillis 86400000 and a file saved 90000000 ms ago, age
     * exceeds the limit, status becomes STALE and null is returned; a maxAgeMillis of 0 or less
     * turns the age check off.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        serializer = new PlaylistSerializer();
        if (serializer != null)
        {
            try
            {
                // Captured before load so the time spent reading does not count toward the
                // playlist's age.
                long nowTimestamp = System.currentTimeMillis();
                serializer.load(this, filename);
                // When the serializer was cancelled without failing, no status is set here and
                // LOADING remains; the caller then detects the cancellation and reports
                // CANCELLED_LOADING.
                if (!serializer.isCancelled() && !serializer.isFailed())
                {
                    long age = nowTimestamp - serializer.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale just
                    // like one older than the limit.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (serializer.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
            {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                // Returning null with NOT_FOUND makes the caller send a NOT_LOADED broadcast
                // rather than an ERROR one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Persists the enum name with commit, which writes synchronously, so a getStatus call made
     * right after already sees the new value; all callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A serializer in use while status is SAVING is left alone so a save can finish; otherwise
        // the serializer is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && serializer != null &&
                (serializer.isPending() || serializer.isRunning()))
        {
            serializer.state = TaskState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename is reported as ERROR_LOADING before any file
                // access.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the load result, so even a successfully read playlist
                    // is dropped; a cancelled builder kept from an earlier expansion also triggers
                    // this branch.
                    if (cancelled || (serializer != null && serializer.isCancelled()) ||
                            (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            broadcastLoaded(filename, playlist);
                        }
                        else
                        {
                            // Covers stale, not-found and failed loads alike; receivers tell them
                            // apart by the status extra.
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The inner null check at 230 repeats this one, so past this point playlist is
                // never null.
                Playlist playlist = intent.getParcelableExtra(INTENT_EXTRA_PLAYLIST);
                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    final String playlistId = playlist.getId();
                    final int filenamesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this request started is reported here and no
                    // builder is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            builder = new PlaylistBuilder(
                                    playlist.getId(), playlist.getActivityClassName());
                            if (builder != null)
                            {
                                final String[] files = resources
                                        .getStringArray(filenamesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] types = resources
                                        .getStringArray(trackTypesResId);
                                // The four resource arrays are passed to addTracks together, after
                                // the title, description and category are copied from the incoming
                                // playlist.
                                expandedPlaylist = builder
                                        .setTitle(playlist.getTitle())
                                        .setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Relies on the status field set at 227 to avoid sending a second cancellation
                    // broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported
                    }
                    else if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // Saving runs only after the EXPANDED broadcast, so listeners receive
                        // EXPANDED first, then SAVED or ERROR.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action))
            {
                // Setting SAVING before the work starts makes onDestroy leave the serializer
                // running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist((Playlist) intent.getParcelableExtra(INTENT_EXTRA_PLAYLIST),
                        intent.getStringExtra(INTENT_EXTRA_FILENAME));
            }
            else if (INTENT_ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Runs on the main thread, so it can flag tasks while onHandleIntent is still busy
            // with an earlier request; other actions just pass through to super, which queues
            // them.
            if (INTENT_ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (serializer != null)
                {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // and onDestroy then repeats the cancellation of any pending or running task.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every failure, whether a null playlist, a null or empty filename or an IOException, falls
     * through to one tail that sets ERROR_SAVING and broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            if (serializer != null)
            {
                try
                {
                    serializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here is the only way to skip the failure tail below.
                    return;
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends nothing for a null playlist, so no EXPANDED broadcast can carry an empty extra.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(INTENT_EXTRA_PLAYLIST, playlist);
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Sends nothing for a null playlist; the caller only reaches here with a non-null one.
     */
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(INTENT_EXTRA_PLAYLIST, playlist);
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The status extra is always set; the filename and playlist id are added only when non-null,
     * so an expansion error has no filename and a load error has no id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance; nothing here resets the stored value when the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Yields UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
     * string does not match a PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
