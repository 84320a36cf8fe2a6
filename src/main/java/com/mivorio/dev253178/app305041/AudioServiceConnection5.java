package com.mivorio.dev253178.app305041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Handles actions for connecting to background audio service */
final class AudioServiceConnection5 implements ServiceConnection
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    AudioServiceConnection5(Radio44620 host)
    {
        radio = host;
    }


    // Gets reference to audio service when bound
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder service)
    {
        // The cast requires the binder to be a ServiceBinder from this process.
        radio.audioService = (AudioService)((ServiceBinder)service).getService();
        radio.serviceBound = true;
        Radio44620.getTag();
        radio.refreshPlaybackUi();
        if(radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused)
            radio.showPausedState();
        // Playlist syncing needs both sides present; otherwise only the flag and UI refresh above
        // apply.
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A missing or empty service playlist is replaced with this screen's playlist.
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
            } else
            if(radio.playlist.isSameSource(servicePlaylist))
            {
                // If it is ours, this screen adopts the service's instance so both share
                // one object, and the adapter is switched to it. Another station's playlist is left
                // in the service as is.
                radio.playlist = servicePlaylist;
                radio.audioService.refresh();
                Radio44620.getTag();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)radio.getListAdapter();
                if(playlistAdapter != null)
                    playlistAdapter.setPlaylist(servicePlaylist);
            }
            Radio44620.getTag();
        }
    }

    // Set flag when service disconnects
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        radio.serviceBound = false;
    }
}
