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
     * non-empty service playlist of this station wins; otherwise the activity's playlist is pushed
     * to the service.
     */
    public final void onServiceConnected(ComponentName className, IBinder service) {
    	
    	// Get the AudioService
        activity.audioService = (AudioService)((ServiceBinder) service).getService();
        
        //Save the status
        activity.serviceConnected = true;
        
		//Update the now playing display
    	activity.updateNowPlaying();
        
        //Show the paused state if the service is paused on this playlist.
        if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlaybackState.Paused))
        {
            //Set paused
    		activity.showPausedState();
        }
        
        //If the service holds this station's playlist, then take it.
        //Also, don't let an empty playlist replace a non-empty one.
        if ((activity.playlist != null) && (activity.audioService != null))
        {
        	Playlist servicePlaylist = activity.audioService.getPlaylist();
        	if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
        	{
        		if (activity.playlist.isSameSource(servicePlaylist))
        		{
        			// Adopting the service's list also repoints the adapter so the list view shows
        			// it.
        			activity.playlist = servicePlaylist;
        			activity.audioService.refresh();
    	            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
    	            if (adapter != null)
    	            	adapter.setPlaylist(servicePlaylist);
        		}
        	}
        	else
        	{
        		//Assign the current playlist to the audio service
    			activity.audioService.setPlaylist(activity.playlist);
    			activity.audioService.refresh();
        	}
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
