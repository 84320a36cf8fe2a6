/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast. Each intent first passes through onStartCommand on the main
 * thread, which acts on CANCEL at once. It then queues for onHandleIntent, which dispatches LOAD,
 * EXPAND and SAVE. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll progress through the static isLoading,
 * isExpanding and isSaving helpers without binding. The serializer or builder currently working is
 * kept in a field so that cancellation and onDestroy can stop it mid-task.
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

public class Radio44639_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the latest status name under PREF_KEY_STATUS; setStatus
	 * writes it and the static getStatus reads it.
	 */
	private static final String PREFS_NAME 					= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager";
	private static final String PREF_KEY_STATUS			 	= "STATUS";
	
    public static final String ACTION_LOAD 					= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND 				= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE 					= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL				= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED 	= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=  "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 	= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 	= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR				= "com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME 				= "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST 				= "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_FILES_RES_ID 			= "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID 			= "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID 			= "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS 				= "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it must be
     * volatile. Nothing here resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The serializer and builder fields are replaced for each task, so a cancel from the main
     * thread reaches whichever task started most recently.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;
    
    public Radio44639_PlaylistManager() {
        super("Radio44639_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
     }
    	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
   			final String action = intent.getAction();
   			final String m1 = "onHandleIntent() - action: " + action;
   	        if (ACTION_LOAD.equals(action)) {
   	        	// LOADING is recorded before the extras are read, so isLoading reports true for
   	        	// the whole load.
   	        	setStatus(PlaylistStatus.LOADING);
	      		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      		// Default maximum age: one day
	      		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    	        handleLoading(filename, maxAgeMillis);
    	    } else if (ACTION_EXPAND.equals(action)) {
    	        // handleExpanding sets its own statuses, including EXPANDING.
    	        handleExpanding(intent);
    	    } else if (ACTION_SAVE.equals(action)) {
    	    	// If the extras turn out to be invalid, savePlaylist replaces SAVING with
    	    	// ERROR_SAVING.
    	    	setStatus(PlaylistStatus.SAVING);
    	        savePlaylist(intent);
    	    } else if (ACTION_CANCEL.equals(action)) {
    	    	// Cancellation is handled in onStartCommand().
    	    }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
   			final String action = intent.getAction();
   			final String m1 = "onStartCommand() - action: " + action;
   			
	        // Cancel is handled here, not in onHandleIntent, because it would otherwise wait
	        // behind every queued intent.
	        if (ACTION_CANCEL.equals(action)) {
	        	// Setting the flag before interrupting the tasks means any task the worker starts
	        	// after this point already sees cancellation, even if the fields still point to
	        	// older tasks.
	        	cancelled = true; // keep at the top of this case block!
	        	// Interupt each call here as well, to avoid any chance of having to 
	        	// wait for the IntentService to process the intents queued up in 
	        	// onStartCommand()
	        	if (playlistSerializer != null) {
	        		playlistSerializer.state = TaskState.CANCELLED;
	        	}
	        	if (playlistBuilder != null) {
	        		playlistBuilder.cancel();
	        	}	        	
	        	// stopSelf leads to onDestroy, which cancels pending work again; IntentService
	        	// then quits its worker looper, so intents still queued are not handled.
	        	stopSelf();
	        }
    	}
    	 // The CANCEL intent is also queued and later reaches onHandleIntent, where it does
    	 // nothing.
    	 return super.onStartCommand(intent, flags, startId);    
    }
    
    
    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private void handleLoading(final String filename, final long maxAgeMillis) {
    	// A null or empty filename yields ERROR_LOADING. broadcastError leaves out a null
    	// filename, so receivers then get only the status.
    	if (filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		broadcastError(filename, null);
    		return;
    	}
    	final String m1 = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;
    	// Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
    	// serializer was cancelled without failing.
    	final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);
    	// Cancellation can come from the flag, from the serializer or from the builder. Any one of
    	// them discards the loaded result.
    	if (cancelled || 
    		playlistSerializer != null && playlistSerializer.isCancelled() ||
    		playlistBuilder != null && playlistBuilder.isCancelled()
    	    ) {
    		// Despite serialiser/builder returning the loaded/expanded playlist, it's best
    		// to ignore it if cancelled. Broadcast cancellation instead.
        	setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
    	} else if (loadedPlaylist != null) {
    		final String m2 = "broadcastLoaded(), status: " + status;
    		if (loadedPlaylist != null) {
    			final Intent intent = new Intent();
    			// At this point the status is FRESH. Only this branch carries the playlist itself.
    			intent.setAction(BROADCAST_PLAYLIST_LOADED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(intent);
    		}
    	} else {
    		final String m2 = "broadcastNotLoaded(), status: " + status;
    		final Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Receivers get the reason from the status name, normally STALE, NOT_FOUND or
    		// ERROR_LOADING. A failure reported by the serializer without throwing is also
    		// ERROR_LOADING.
    		intent.putExtra(EXTRA_STATUS, status.name());
    		intent.putExtra(EXTRA_FILENAME, filename);
    		sendBroadcast(intent);
    	}
    }

    /**
     * Loads a saved playlist, unless it is older than maxAgeMillis (when positive).
     * Returns null if the playlist wasn't loaded; the reason is kept in the status.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
    	final String m1 = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
    	Playlist playlist = null;
    	final String m2 = "Checking for playlist: " + filename;
    	// A new serializer per load replaces the field, so onStartCommand and onDestroy cancel the
    	// one now reading.
    	playlistSerializer = new PlaylistSerializer();
    	if (playlistSerializer != null) {
    		try {
    			// The clock is sampled before reading, so the time the read takes does not count
    			// toward the playlist's age.
    			final long currentTimeMillis = System.currentTimeMillis();
    			playlistSerializer.load(this, filename);
    			if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {
    				final String m3 = "mPlaylistSerializer ID = " + playlistSerializer.id;
    				final long age = currentTimeMillis - playlistSerializer.timestamp;
    				// Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago, the
    				// age exceeds the limit, so the result is STALE and null is returned. A
    				// negative age, where the timestamp is ahead of the clock, is also stale.
    				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
    					final String m4 = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					// The status becomes FRESH even if this returns null.
    					playlist = playlistSerializer.readPlaylist(this);
    					final String m4 = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
    					final String m5 = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
    					setStatus(PlaylistStatus.FRESH);
    				}
    			} else if (playlistSerializer.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Handle action EXPAND in the provided background thread with the provided
     * parameters.
     */
    private void handleExpanding(final Intent intent) {
    	setStatus(PlaylistStatus.EXPANDING);
		// A missing playlist extra ends the request with ERROR_EXPANDING. The error broadcast then
		// carries neither a filename nor a playlist ID.
		final Playlist unexpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
		if (unexpandedPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError((String) null, (String) null);
			return;
		}
		Playlist expandedPlaylist = null;
		final String playlistId = unexpandedPlaylist.getId();
		// Callers must supply all four array resource IDs. The default 0 is not a valid resource
		// ID, and getStringArray would throw on it.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
		boolean saveExpandedPlaylist = false;
		// Only an empty name skips the flag. A null name still lets it be read, and savePlaylist
		// then rejects the null and reports ERROR_SAVING.
		if (!"".equals(saveFilename)) {
			saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		}
   		final String m1 = "handleExpanding: \"" + saveFilename + "\", mCancelled: " + cancelled;
   		// Cancellation is checked before the builder or resources are touched, so nothing is built
   		// after a cancel that already arrived.
   		if (cancelled) {
   	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       		broadcastError((String) null, unexpandedPlaylist.getId());
       		return;
   		} else {
			final Resources res = getResources();
			if (res != null) {
				// Stored in the field before building so that a cancel during the long addTracks
				// step can reach it.
				playlistBuilder = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getActivityClassName());
				if (playlistBuilder != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					// The four arrays are passed as read, and addTracks decides how they pair up.
					// The unexpanded playlist's metadata is copied onto the new one.
					expandedPlaylist = 
						playlistBuilder
						.setTitle(unexpandedPlaylist.getTitle())
						.setCategory(unexpandedPlaylist.getCategory())
						.setDescription(unexpandedPlaylist.getDescription())
						.setImage(unexpandedPlaylist.getImage())
						.addTracks(files, titles, descriptions, trackTypes) 
						.build();
		    		final String m4 = "playlist ID = " + unexpandedPlaylist.getId() + ", activityClassName = " + unexpandedPlaylist.getActivityClassName();
		    		final String m5 = "mPlaylistBuilder ID = " + playlistBuilder.getId();
		    		final String m6 = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + unexpandedPlaylist.getActivityClassName();
				}
			}
   		}
    	
		// Only the builder's own flag is checked here; a cancel that reached the builder discards
		// its result.
		if (playlistBuilder != null && playlistBuilder.isCancelled()) {
			// Despite builder returning the expanded playlist, it's best
   	  		// to ignore it if cancelled.
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError((String) null, playlistId);
		} else if (expandedPlaylist != null) {
			// EXPANDED is stored before the broadcast, so a receiver that polls the status sees
			// it.
			setStatus(PlaylistStatus.EXPANDED);
	   		final String m2 = "broadcastExpanded(), status: " + status;
	   		if (expandedPlaylist != null) {
	   			final Intent intent2 = new Intent();
	   			intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	   			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	   			intent2.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
	   			intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
	   			sendBroadcast(intent2);
	   		}
	   		
	   		if (saveExpandedPlaylist) {
  	        	// The save runs at once on this worker thread, so the status moves on to SAVING
  	        	// and then SAVED or ERROR_SAVING, and a second broadcast follows.
  	        	savePlaylist(expandedPlaylist, saveFilename);
	   		}
		} else {
	   		setStatus(PlaylistStatus.ERROR_EXPANDING);
	   		broadcastError((String) null, playlistId);
		}
    }
    
    
    @Override
    public void onDestroy() {
    	// While saving, the serializer is left to finish, so a cancel or shutdown does not
    	// interrupt a write in progress.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
    			playlistSerializer.state = TaskState.CANCELLED;
    		    }
    	    }
    	if (playlistBuilder != null && 
    		(playlistBuilder.isPending() || playlistBuilder.isRunning())) 
    		{ 
    		// The builder is cancelled whatever the status, as long as it is still pending or
    		// running.
    		playlistBuilder.cancel();  
    		}
        // IntentService.onDestroy quits the worker looper.
        super.onDestroy();
    	}

    /**
     * Handle this action in the provided background thread.
     */
    private void savePlaylist(final Intent intent) {
   	    // Either extra may be null; the overload below checks both.
   	    final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
    	final String filename = intent.getStringExtra(EXTRA_FILENAME);

    	savePlaylist(playlist, filename); 

    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
		final String m1 = "savePlaylist(), filename: " + filename;
		final String m2 = "playlist: " + playlist;
    	// If any check fails, control falls through to ERROR_SAVING below without creating a
    	// serializer.
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			final String m3 = "Saving playlist to: \"" + filename + "\"";
    		playlistSerializer = new PlaylistSerializer(playlist);
    		final String m4 = "playlist ID = " + playlist.getId();
    		final String m5 = "mPlaylistSerializer ID = " + playlistSerializer.id;
    		if (playlistSerializer == null) {
    			return;
    		}
	        try {
	        	// The return after the broadcast keeps a successful save from falling through to
	        	// the error path.
	        	playlistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				final String m6 = "broadcastSaved(), status: " + status;
				final Intent ii = new Intent();
				ii.setAction(BROADCAST_PLAYLIST_SAVED);
				ii.addCategory(Intent.CATEGORY_DEFAULT);
				ii.putExtra(EXTRA_FILENAME, filename);
	    		sendBroadcast(ii);
	        	return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}

        // Reached on invalid input or when save throws IOException; the error carries the filename
        // when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    	
    }
    
    /**
     * Sets the current status and stores it in the shared preferences.
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
   	    // The field is set first, and commit writes synchronously. Another component reading the
   	    // preferences sees the new value once this returns. All shown callers run on the worker
   	    // thread.
   	    this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREF_KEY_STATUS, status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * Every error carries the status name, so receivers tell cancellation from failure by
     * EXTRA_STATUS.
     */
    private void broadcastError(final String filename, final String playlistId) {
   	    final String m2 = "broadcastError(), status: " + status;
   	    final Intent intent = new Intent();
   	    intent.setAction(BROADCAST_ERROR);
   	    intent.addCategory(Intent.CATEGORY_DEFAULT);
   	    intent.putExtra(EXTRA_STATUS, status.name());
   	    if (filename != null) {
   	    	intent.putExtra(EXTRA_FILENAME, filename);
   	    }
   	    if (playlistId != null) {
   	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
   	    sendBroadcast(intent);
    }

    /**
     * The static helpers read the preferences, not the field, so they work from any component and
     * after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	boolean isExpanding;
    	final PlaylistStatus status = getStatus(context);
    	isExpanding = PlaylistStatus.EXPANDING == status;
    	return isExpanding;
    }    
    
    static boolean isLoading(final ContextWrapper context) {
    	boolean isLoading;
    	final PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as loading here.
    	isLoading = PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    	return isLoading;
    }    
    
    static boolean isSaving(final ContextWrapper context) {
    	boolean isSaving;
    	final PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as saving, because an expand may end in a save.
    	isSaving = PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    	return isSaving;
    }    
    
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
        	// A missing key gives UNKNOWN. valueOf accepts only constant names, and setStatus only
        	// ever stores status.name(). The last status stays stored after the service ends, so a
        	// finished run still reads as, say, SAVED.
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		final String m2 = "got Status from prefs: " + status;
        	}
        return status;
    	}
}
