/*
 * Applies the playlist manager service's results to the radio activity. A loaded or expanded
 * playlist replaces the attached one, takes the saved repeat mode and the current order, and is
 * shown in the list. It is also pushed into the bound audio service when that service holds no
 * playlist or the same logical one. A not-loaded result asks for an expansion, and an expanded
 * result or an expansion error hides the refresh spinner. The activity registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44627$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio44627 activity;
    
    public Radio44627$PlaylistManagerReceiver(Radio44627 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist newPlaylist = null;
            // Decided before attachedPlaylist is replaced, so the comparison is with the playlist
            // the activity had until now; a service holding some other playlist keeps it.
            boolean adjustService = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.attachedPlaylist));
            // A loaded list starts with the saved repeat mode and the activity's current order.
            RepeatMode mode = activity.savedRepeatMode();
            // Read while the old playlist is still attached, so the new one keeps the order last
            // in use; with nothing attached the service's order, or else SEQUENTIAL, is used.
            PlaylistMode order = activity.currentPlaylistOrder();
            newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.attachedPlaylist = newPlaylist;
                activity.attachedPlaylist.setRepeatMode(mode);
                activity.attachedPlaylist.setPlaylistMode(order);
                
                // applyPlaylist puts the list into a bound service, keeping the current track and
                // playback state when the service held the same logical playlist, before the list
                // view is refreshed.
                activity.applyPlaylist(activity.attachedPlaylist);
                
                activity.refreshList(activity.getListView());
                // Only this branch sends a SAVE request; expandPlaylist already asks for a save in
                // its EXPAND intent.
                activity.savePlaylist();
                
                if (adjustService) {
                    activity.audioService.setPlaylist(activity.attachedPlaylist);
                    activity.audioService.refresh();
                }
                
                activity.updatePlaybackUi();
                // After a load while the service is paused on this playlist the indicator blinks
                // again, as the Paused state broadcast would make it do.
                if (activity.audioService != null && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startProgressIndicator();
                }
            }
        }
        
        else if ("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no stored playlist loaded, a fresh expansion from the resource arrays is
            // requested, which also shows the refresh spinner.
            activity.expandPlaylist();
        }

        else if ("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist newPlaylist = null;
            boolean adjustService = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.attachedPlaylist));
            RepeatMode mode = activity.savedRepeatMode();
            PlaylistMode order = activity.currentPlaylistOrder();
            newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.attachedPlaylist = newPlaylist;
                activity.attachedPlaylist.setRepeatMode(mode);
                activity.attachedPlaylist.setPlaylistMode(order);
                
                activity.applyPlaylist(activity.attachedPlaylist);
                activity.refreshList(activity.getListView());
                if (adjustService) {
                    activity.audioService.setPlaylist(activity.attachedPlaylist);
                    activity.audioService.refresh();
                }
            }
            
            // Runs even when the broadcast carried no playlist, so the spinner is cleared after
            // any expansion result.
            activity.hideRefreshProgress();
        }

        else if ("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }

        else if ("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // STATUS must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
