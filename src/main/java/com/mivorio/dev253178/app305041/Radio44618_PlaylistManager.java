/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * file and rejects it if it is too old, EXPAND builds a full playlist from a source playlist plus
 * four string-array resources, and SAVE writes a playlist to a file. Each step goes through
 * setStatus, which keeps the status both in a field and in SharedPreferences, so other components
 * can poll it through the static isLoading, isSaving and isExpanding checks. Results go out as
 * broadcasts that carry the status, filename or playlist ID extras. CANCEL is caught in
 * onStartCommand on the calling thread and marks the current serializer and builder as cancelled;
 * the worker checks these after each job step.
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

//////////////////////////////////////////////////////////////////////////////////////////
public class Radio44618_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load or save. It is read from onStartCommand and onDestroy on the main
	 * thread while the worker writes it, hence volatile.
	 */
	private volatile PlaylistSerializer serializer;
    /**
     * Set only by EXPAND and kept afterwards, so the cancellation check after a LOAD can see the
     * builder from an earlier expand.
     */
    private volatile PlaylistBuilder builder;
    /**
     * Nothing in this class clears this flag. Once CANCEL sets it, each later LOAD in this
     * instance reports CANCELLED_LOADING and each later EXPAND returns early.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. The error and not-loaded broadcasts send its name, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status;

    //////////////////////////////////////////////////////////////////////////////////////////
    public Radio44618_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio44618_PlaylistManager");

        // Assigned directly rather than through setStatus, so the stored preference stays as it
        // was until the first intent is handled.
        status = PlaylistStatus.UNKNOWN;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /*
     * Load a saved Playlist from the specified file, rejecting it if it is older than maxAge.
     */
    private Playlist loadPlaylist(String sFilename, long maxAge)
    {
        Playlist result = null;

        // Kept in the field rather than a local so a CANCEL arriving during the load can mark it.
        serializer = new PlaylistSerializer();
        if(serializer != null)
        {
            try
            {
                // The time is taken before load, so the age counts from when loading began, not
                // from when the file finished reading.
                long lNow = System.currentTimeMillis();
                serializer.load(this, sFilename);
                // If the serializer was cancelled or failed, no status is set here and null is
                // returned, so the status stays LOADING as set by the caller.
                if(!serializer.isCancelled() && !serializer.isFailed())
                {
                    // With the default maxAge of 86400000 ms, a file stamped 90000000 ms ago is
                    // STALE. A timestamp in the future gives a negative age, which is also STALE
                    // unless maxAge is 0 or less.
                    long age = lNow - serializer.timestamp;
                    // If maxAge is 0 or less then we don't care how old the playlist is.
                    if((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        // The playlist body is read only when fresh. A stale file returns null,
                        // which the caller broadcasts as not loaded with STATUS STALE.
                        result = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException x)
            {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise report ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + sFilename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException x)
            {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the file is missing, stale, unreadable, or its load was cancelled or failed.
        return(result);
    }

    /*
     * Open a stream to the specified file and serialize the supplied Playlist to it.
     */
    @SuppressWarnings("unused")
    private void savePlaylist14(Playlist playlist, String sFilename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if((playlist != null) && (sFilename != null) && !"".equals(sFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            if(serializer == null)
            {
                return;
            }

            try
            {
                serializer.save(this, sFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved14(sFilename);
                // Returning here keeps the error status and broadcast at the end for the failure
                // paths only.
                return;
            }
            catch(IOException x)
            {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The playlist ID is always passed as null from here, so save errors carry only the
        // filename.
        broadcastError14(sFilename, null);
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;

        // The file name and the STATUS key must match those in getStatus, or the static queries
        // would read UNKNOWN.
        SharedPreferences iPrefs = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager", Context.MODE_PRIVATE);
        if(iPrefs != null)
        {
            SharedPreferences.Editor iEditor = iPrefs.edit();
            if (iEditor != null)
            {
                iEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status read through getStatus right after this
                // call sees the new value.
                iEditor.commit();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unused")
    private void broadcastError14(final String sFilename, final String sPlaylistID)
    {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.ERROR");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before; each caller calls setStatus before
        // broadcasting.
        iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist ID extras are added only when non-null, so receivers must allow
        // for either being absent.
        if(sFilename != null)
        {
            iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", sFilename);
        }
        if(sPlaylistID != null)
        {
            iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", sPlaylistID);
        }
        sendBroadcast(iBroadcast);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    static boolean isExpanding(final ContextWrapper iContext)
    {
        // Reads the stored status, so it works from any component with a context, not only from
        // inside this service.
        return(getStatus(iContext) == PlaylistStatus.EXPANDING);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    static boolean isLoading(final ContextWrapper iContext)
    {
        PlaylistStatus status = getStatus(iContext);
        // EXPANDING counts as loading as well.
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    static boolean isSaving(final ContextWrapper iContext)
    {
        PlaylistStatus status = getStatus(iContext);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    private static PlaylistStatus getStatus(final ContextWrapper iContext)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences iPrefs = iContext.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager", Context.MODE_PRIVATE);
        if((iPrefs != null) && iPrefs.contains("STATUS"))
        {
            // valueOf needs an exact enum constant name, which setStatus provides by storing
            // name().
            result = PlaylistStatus.valueOf(iPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(result);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; any other serializer work is cancelled.
        if(status != PlaylistStatus.SAVING && (serializer != null) && (serializer.isPending() || serializer.isRunning()))
        {
            // A pending or running serializer is marked cancelled unless the status is SAVING.
            serializer.state = TaskState.CANCELLED;
        }
        // The builder is cancelled whatever the status, so an expand cut off by destruction ends
        // as CANCELLED_EXPANDING.
        if((builder != null) && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unused")
	@Override
    protected void onHandleIntent(Intent iIntent)
    {
        if(iIntent != null)
        {
            final String sAction = iIntent.getAction();
            if("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.LOAD".equals(sAction))
            {
                // LOADING is set before the filename is checked, so even an invalid request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = iIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long lMaxAge = iIntent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, lMaxAge);
                    // Cancellation is checked first, so a playlist that loaded fully is still
                    // reported as cancelled if CANCEL came during the load.
                    if(cancelled || ((serializer != null) && serializer.isCancelled()) || ((builder != null) && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError14(filename, null);
                    }
                    else if(playlist != null)
                    {
                        broadcastLoaded14(filename, playlist);
                    }
                    else
                    {
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING if the serializer failed.
                        broadcastNotLoaded14(filename);
                    }
                }
                else
                {
                    // A missing or empty filename ends here without touching the serializer.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError14(filename, null);
                }
            }
            else if("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.EXPAND".equals(sAction))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist srcPlaylist = iIntent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if(srcPlaylist != null)
                {
                    final String playlistID = srcPlaylist.getId();
                    Playlist playlist = null;
                    // Missing resource IDs default to 0, and all four are passed to getStringArray
                    // below.
                    int iFilesResID = iIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
                    int iTitlesResID = iIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int iDescsResID = iIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int iTrackTypesResID = iIntent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = iIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set it
                    // reaches savePlaylist14, which rejects it with ERROR_SAVING.
                    boolean bSaveAfterExpanding = !"".equals(filename) && iIntent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // An earlier CANCEL stops the expand before any builder is created.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError14(null, srcPlaylist.getId());
                        return;
                    }
                    else if(srcPlaylist != null)
                    {
                        Resources iRes = getResources();
                        if(iRes != null)
                        {
                            // The builder is stored in the field before building, so a CANCEL
                            // during the build can call builder.cancel().
                            builder = new PlaylistBuilder(srcPlaylist.getId(), srcPlaylist.getActivityClassName());
                            if(builder != null)
                            {
                                String[] allFiles = iRes.getStringArray(iFilesResID);
                                String[] allTitles = iRes.getStringArray(iTitlesResID);
                                String [] allDescs = iRes.getStringArray(iDescsResID);
                                String[] allTrackTypes = iRes.getStringArray(iTrackTypesResID);
                                // Title, description, image and options are copied from the source
                                // playlist. The tracks come from the four resource arrays, which
                                // the builder gets as parallel arrays.
                                playlist =  builder.setTitle(srcPlaylist.getTitle()).
                                            setDescription(srcPlaylist.getDescription()).
                                            setImage(srcPlaylist.getImage()).
                                            setOptions(srcPlaylist.getOptions()).
                                            addTracks(allFiles, allTitles, allDescs, allTrackTypes).
                                            build();
                            }
                        }
                    }

                    // The builder's cancellation is checked before the result, so a cancelled
                    // build is reported as cancelled even if build returned a playlist.
                    if((builder != null) && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError14(null, playlistID);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast before saving, so receivers get EXPANDED first and then a
                        // separate saved or error broadcast, while the status moves EXPANDED,
                        // SAVING, SAVED.
                        broadcastExpanded14(playlist, srcPlaylist);

                        if(bSaveAfterExpanding)
                        {
                            savePlaylist14(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError14(null, playlistID);
                    }
                }
                else
                {
                    // With no source playlist there is no ID to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError14(null, null);
                }
            }
            else if("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.SAVE".equals(sAction))
            {
                // Set before the extras are checked. savePlaylist14 sets SAVING again when its
                // inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = iIntent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                String sFilename = iIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");

                savePlaylist14(playlist, sFilename);
            }
            else if("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.CANCEL".equals(sAction))
            {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unused")
	private void broadcastLoaded14(final String sFilename, final Playlist iPlaylist)
    {
        // Nothing is sent for a null playlist.
        if(iPlaylist != null)
        {
            Intent iBroadcast = new Intent();
            iBroadcast.setAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist goes as a Parcelable extra, the same form EXPAND and SAVE read with
            // getParcelableExtra.
            iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", iPlaylist);
            iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", sFilename);
            sendBroadcast(iBroadcast);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastNotLoaded14(final String sFilename)
    {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell stale, missing and failed loads apart by this STATUS extra.
        iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
        iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", sFilename);
        sendBroadcast(iBroadcast);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unused")
	private void broadcastExpanded14(final Playlist iExpandedPlaylist, final Playlist iOriginalPlaylist)
    {
        if(iExpandedPlaylist != null)
        {
            Intent iBroadcast = new Intent();
            iBroadcast.setAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", iExpandedPlaylist);
            // The ID is taken from the expanded playlist, which the builder was given the source
            // playlist's ID.
            iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", iExpandedPlaylist.getId());
            sendBroadcast(iBroadcast);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastSaved14(final String sFilename)
    {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_SAVED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the error broadcasts, this one carries no STATUS extra; the action alone means
        // success.
        iBroadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", sFilename);
        sendBroadcast(iBroadcast);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier job.
        if(iIntent != null)
        {
            final String sAction = iIntent.getAction();
            if("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.CANCEL".equals(sAction))
            {
                cancelled = true;
                if(serializer != null)
                {
                    // The serializer is marked cancelled even during a save here, unlike in
                    // onDestroy.
                    serializer.state = TaskState.CANCELLED;
                }
                if(builder != null)
                {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any serializer or builder work still
                // pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, which onHandleIntent receives and
        // ignores.
        return(super.onStartCommand(iIntent, iFlags, iStartId));
    }
}
