package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Class that receives the audio service
final class AudioServiceConnection6 implements ServiceConnection {
	final Radio44637 activity;

	AudioServiceConnection6(Radio44637 activity) {
		this.activity = activity;
	}

    /**
     * Binds the service, resumes a paused playback of this playlist, then reconciles playlists: a
     * non-empty service playlist that differs wins; otherwise the activity's playlist is pushed to
     * the service.
     */
    public final void onServiceConnected(ComponentName className, IBinder service) {
    	
    	// Get the AudioService
        activity.audioService = (AudioService)((ServiceBinder) service).getService();
        
        //Save the status
        activity.serviceConnected = true;
        
        // Sync the current playback state
        Radio44637.syncPlaybackState();
        
		//Update the now playing display
    	activity.updateNowPlaying();
        
        //Resume playback if the service is paused on this playlist.
        if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlaybackState.Paused))
        {
            //Set playing
    		Radio44637.resumePlayback(activity);
        }
        
        //If the playlist is different, then take the service's playlist.
        //Also, don't let an empty playlist replace a non-empty one.
        if ((activity.playlist != null) && (activity.audioService != null))
        {
        	Playlist servicePlaylist = activity.audioService.getPlaylist();
        	if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
        	{
        		if (activity.playlist.differsFrom(servicePlaylist))
        		{
        			// Adopting the service's list also resets the service to the saved track index
        			// and repoints the adapter so the list view shows it.
        			activity.playlist = servicePlaylist;
        			activity.audioService.reloadPlaylist();
        			activity.audioService.setCurrentIndex(Radio44637.getSavedTrackIndex());
        			int selectedPosition = Radio44637.getSavedTrackIndex();
    	            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
    	            if (adapter != null)
    	            	adapter.setPlaylist(servicePlaylist);
        		}
        	}
        	else
        	{
        		//Assign the current playlist to the audio service
    			activity.audioService.setPlaylist(activity.playlist);
    			activity.audioService.reloadPlaylist();
    			activity.audioService.setCurrentIndex(Radio44637.getSavedTrackIndex());
        	}
    	
    		//Change selection
    		int selectedPosition = Radio44637.getSavedTrackIndex();
    	}
    }
    
    /**
     * Only the flag is cleared; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName className) {
    	
        //Set disconnected
    	activity.serviceConnected = false;
    	
    }
}
