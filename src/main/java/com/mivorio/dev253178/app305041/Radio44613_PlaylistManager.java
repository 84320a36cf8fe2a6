/*
 * An IntentService that handles load, expand and save requests for playlists one at a time on its
 * worker thread and reports each outcome as a broadcast in the default category. Loading reads a
 * saved playlist through PlaylistSerializer and keeps it only if its timestamp is within a maximum
 * age. Expanding fills a playlist from four string-array resources through PlaylistBuilder and can
 * then save the result. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, which the static helpers read so other classes can check progress. Cancel is
 * acted on in onStartCommand on the calling thread, and the worker checks the flag and task states
 * after its blocking work returns.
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
 * Loads, expands and saves playlists and broadcasts the results.
 */
public class Radio44613_PlaylistManager extends IntentService
{
	/**
	 * Actions
	 */
    public static final String ACTION_LOAD_PLAYLIST
    	= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST
		= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST
		= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before queueing, not by onHandleIntent, so it can interrupt work
     * already running on the worker thread.
     */
    public static final String ACTION_CANCEL
	= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.CANCEL";


	/**
	 * Broadcasts
	 */
    public static final String BROADCAST_PLAYLIST_LOADED
    	= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED
		= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent with EXTRA_STATUS holding the status name, such as STALE or NOT_FOUND, so a receiver
     * can tell why nothing was loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Carries EXTRA_STATUS, plus the file name or playlist id when the failing step has one.
     */
    public static final String BROADCAST_ERROR
    	= "com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.ERROR";
    

    



	/**
	 * Extra keys
	 */
	public static final String EXTRA_FILENAME
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Zero or negative accepts a saved file of any age; when absent, loading uses 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only together with a file name that is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    

	
	/**
	 * Changed only through setStatus, so the shared-preferences copy stays in step with this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
    
    /**
     * Hold the most recent task objects so that cancel and onDestroy, running on the main thread,
     * can reach the one the worker is using.
     */
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;

	    
	public Radio44613_PlaylistManager()
	{
		// Name given to the worker thread.
		super("Radio44613_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread before the intent is queued; the cancel intent is still passed
    	// to super below, and the worker ignores it.
    	if (intent != null)
    	{
	    	String action = intent.getAction();

			// CANCEL
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;
	    		if (serializer != null)
	    			serializer.state = TaskState.CANCELLED;
	    		if (builder != null)
	    			builder.cancel();
	    		// With no start id this stops the service even if other intents are queued, which
	    		// leads to onDestroy.
	    		stopSelf();
	    	}
    	}
    	
    	int ret_val = super.onStartCommand(intent, flags, startId);
    	return ret_val;
    } 
    
	@Override
	public void onDestroy()
	{
   		// cancel the current loading/expanding operation.
		if ((status != PlaylistStatus.SAVING) && (serializer != null)
			&& (serializer.isPending() || serializer.isRunning()))
		{
    		serializer.state = TaskState.CANCELLED;
		}
		if ((builder != null)
			&& (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}


	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		// IntentService can deliver a null intent here.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName =
					intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000.
				final long maxAgeMS =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // default to 24 hours in ms
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast then
				// carries a file name only if it was not null.
				if ((fileName != null) && !"".equals(fileName))
				{
					handleLoading(fileName, maxAgeMS);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
	    	else if (ACTION_EXPAND_PLAYLIST.equals(action))
	    	{
	    		setStatus(PlaylistStatus.EXPANDING);
	    		final Playlist playlist = 
	    				intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null)
				{
		    		final int filesResId =
		    				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId =
		    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId =
		    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId =
		    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String fileName =
		        		intent.getStringExtra(EXTRA_FILENAME);
		        	// A null name passes this test, but savePlaylist then rejects it and reports
		        	// ERROR_SAVING.
		        	final boolean saveAfterExpanding =
		        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
		        		&& !"".equals(fileName);
					handleExpanding(
						playlist,
						filesResId,
						titlesResId,
						descriptionsResId,
						trackTypesResId,
						fileName,
						saveAfterExpanding);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	    	}
	    	else if (ACTION_SAVE_PLAYLIST.equals(action))
	    	{
				setStatus(PlaylistStatus.SAVING);
	    		final Playlist playlist =
	    			intent.getParcelableExtra(EXTRA_PLAYLIST);
	    		final String fileName =
	    			intent.getStringExtra(EXTRA_FILENAME);
	    		// savePlaylist checks the playlist and name itself and reports its own error.
	    		savePlaylist(playlist, fileName);
	    	}
	    	else if (ACTION_CANCEL.equals(action))
	    	{
		    	// handled in onStartCommand()
	    	}
		}
   	}
    
    // Loading
 	private void handleLoading(final String fileName, final long maxAgeMS)
 	{
		Playlist playlist = null;
		    	    	
       	playlist = loadSavedPlaylist(fileName, maxAgeMS);
    	// Checked after the blocking load returns; any of the three cancel sources wins even if a
    	// playlist was read.
    	if (cancelled
    		|| ((serializer != null) && serializer.isCancelled())
    		|| ((builder != null) && builder.isCancelled()))
    	{
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(fileName, null);
    	}
    	else if (playlist != null)
    	{
    		broadcastLoaded(fileName, playlist);
    	}
    	else
    		broadcastNotLoaded(fileName);
 	}
 	
 	
    private Playlist loadSavedPlaylist(final String fileName,
    	final long maxAgeMS)
    {
    	Playlist playlist = null;
    	
     	// Replaces the field so cancel targets this load rather than an earlier task.
     	serializer = new PlaylistSerializer();
     	if (serializer != null)
     	{
	     	try
	     	{
		     	// Taken before the read, so the time spent loading does not add to the computed
		     	// age.
		     	long now = System.currentTimeMillis();
		     	serializer.load(this, fileName);
		     	if (serializer.isFailed())
		     		setStatus(PlaylistStatus.ERROR_LOADING);
		     	// On failure the status stays ERROR_LOADING; on cancel it stays LOADING until
		     	// handleLoading sets CANCELLED_LOADING.
		     	if (serializer.isCancelled() || serializer.isFailed())
		     		return null;
		     	long lastModified = serializer.timestamp;
		     	long age = now - lastModified;
		     	// age is negative if the file's last modified date is in the
		     	// future, which should never happen but in case it does
		     	// we'll treat it as stale, and overwrite it.
		     	if ((maxAgeMS <= 0)
		     		|| ((age >= 0) && (age <= maxAgeMS)))
		     	{
		     		playlist = serializer.readPlaylist(this);
		     		setStatus(PlaylistStatus.FRESH);
		     	}
		     	else
		     	{
		     		setStatus(PlaylistStatus.STALE);
		     	}
	     	}
		    catch (FileNotFoundException fnfe)
		    {
		    	Log.w("PlaylistManager", "File not found, VAVAVOOM: " + fileName);
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException ioe)
		    {
		    	ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
     	}
	    return playlist;
    }
    

    /**
     * Sends nothing for a null playlist; handleLoading calls it only with a non-null one.
     */
    private void broadcastLoaded(final String fileName, final Playlist playlist)
    {
		// Broadcast success
    	if (playlist != null)
    	{
			// intent for letting receiver know playlist has loaded
			Intent broadcast =
				new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	broadcast.putExtra(EXTRA_PLAYLIST, playlist);
	    	broadcast.putExtra(EXTRA_FILENAME, fileName);
	
			sendBroadcast(broadcast);
    	}
    }
    
    private void broadcastNotLoaded(final String fileName)
    {
		// Broadcast failure
		// intent for letting receiver know couldn't load
		Intent broadcast =
			new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
    	broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, fileName);
	
		sendBroadcast(broadcast);
    }
    

    // Expanding
 	private void handleExpanding(
 		final Playlist playlist,
 		final int filesResId,
 		final int titlesResId,
 		final int descriptionsResId,
 		final int trackTypesResId,
 		final String fileName,
 		final boolean saveToDisk)
 	{
		Playlist expandedPlaylist = null;
		final String playlistId = playlist.getId();
		// Setting CANCELLED_EXPANDING here makes the later status check treat the cancel as
		// already reported.
		if (cancelled)
		{
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlist.getId());
		}
		else if (playlist != null)
		{
			final Resources resources = getResources();
			if (resources != null)
			{
				// Stored in the field before building so a cancel from the main thread can reach
				// it while addTracks and build run.
				builder =
					new PlaylistBuilder(
						playlist.getId(), playlist.getActivityClassName());
				if (builder != null)
				{
					final String[] files =
						resources.getStringArray(filesResId);
					final String[] titles =
						resources.getStringArray(titlesResId);
					final String[] descriptions =
						resources.getStringArray(descriptionsResId);
					final String[] trackTypes =
						resources.getStringArray(trackTypesResId);
					expandedPlaylist =
						builder
						.setTitle(playlist.getTitle())
						.setDescription(playlist.getDescription())
						.setImage(playlist.getImage())
						.setOptions(playlist.getOptions())
						.addTracks(files, titles, descriptions, trackTypes)
						.build();
				}
			}
		}

		// Prevents a second error broadcast for a cancel reported above.
		if (status == PlaylistStatus.CANCELLED_EXPANDING)
		{
			// already reported
		}
		else if ((builder != null)
			&& builder.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (expandedPlaylist != null)
		{
			// Sets EXPANDED first; a save that follows moves the status on to SAVED or
			// ERROR_SAVING and sends a second broadcast.
			broadcastExpanded(expandedPlaylist);

			// save it?
			if (saveToDisk)
			{
				savePlaylist(expandedPlaylist, fileName);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
    }

    
    private void broadcastExpanded(Playlist playlist)
    {
    	// Status becomes EXPANDED even when no broadcast is sent for a null playlist.
    	setStatus(PlaylistStatus.EXPANDED);
		
		if (playlist != null)
		{
			// intent for letting receiver know playlist has expanded
			Intent broadcast =
				new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	broadcast.putExtra(EXTRA_PLAYLIST, playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
	
			sendBroadcast(broadcast);
		}
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to the
     * ERROR_SAVING broadcast at the end; only success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
     	if ((playlist != null)
     		&& (fileName != null)
     		&& !"".equals(fileName))
     	{
			setStatus(PlaylistStatus.SAVING);
	     	// With the status already SAVING, onDestroy leaves this serializer running.
	     	serializer =
	     		new PlaylistSerializer(playlist);
    		if (serializer != null)
    		{
	    		try
	    		{
	    			serializer.save(this, fileName);
	
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastSaved(fileName, playlist);
	    			// Skips the error reporting below.
	    			return;
	    		}
	    	    catch (IOException ioe)
	    	    {
	    	    	ioe.printStackTrace();
	    	    }
    		}
     	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }

    
    /**
     * The broadcast carries only the file name, not the playlist.
     */
    private void broadcastSaved(final String fileName, final Playlist playlist)
    {
		// Broadcast success
   		// intent for letting receiver know playlist has been saved
		Intent broadcast =
			new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
		// extras
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		
		sendBroadcast(broadcast);
    }
    
    // helpers
    private void setStatus(PlaylistStatus status)
    {
    	// The field is updated before the preferences, so broadcastError, which reads the field,
    	// sees the new value.
    	this.status = status;
    	
		// Keep a copy in Prefs so that other classes can read the status.
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString("STATUS", status.name());
	    		// commit writes synchronously on the calling thread, so the stored status is
	    		// current before any broadcast that follows.
	    		editor.commit();
	    	}
		}
     }
    
    private void broadcastError(final String fileName,
    	final String playlistId)
    {
    	Intent broadcast =
    		new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 	
    	// Read from the field, so callers set the status before calling this.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null)
    		broadcast.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistId != null)
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	sendBroadcast(broadcast);
     }


    
    /*
	 * Static helpers for other classes to find out status, which is read
	 * from shared prefs.
	 */
    
    static boolean isExpanding(ContextWrapper context)
    {
    	// Reads the preferences copy rather than a service field, so any context in the app can
    	// ask without a service instance.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING)
    		|| (status == PlaylistStatus.EXPANDING);
    }
    

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING)
    		|| (status == PlaylistStatus.EXPANDING);
    }
    

    /*
     * Static helper for other classes to get the status
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status is backed up in Prefs.
		SharedPreferences prefs =
			context.getSharedPreferences(
				"com.mivorio.dev253178.app305041.Radio44613.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null)
			&& prefs.contains("STATUS"))
		{
			String statusName =
				prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, because valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(statusName);
		}
    	return status;
    }

}
