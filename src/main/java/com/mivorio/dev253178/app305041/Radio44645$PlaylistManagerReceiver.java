/*
 * Applies the playlist manager's broadcast results to the activity. A loaded or expanded playlist
 * replaces activity.playlist, takes the stored repeat mode and the current playlist mode, is
 * synced with the audio service through applyRepeatAndPlaylistMode and is redisplayed.
 * PLAYLIST_NOT_LOADED falls back to expandPlaylist, so a failed load turns into an expansion
 * request. The refresh spinner shown by expandPlaylist is hidden on PLAYLIST_EXPANDED and on ERROR
 * with status ERROR_EXPANDING.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44645$PlaylistManagerReceiver
  extends BroadcastReceiver
{
  final Radio44645 activity;

  public Radio44645$PlaylistManagerReceiver(Radio44645 paramRadio44645)
  {
    activity = paramRadio44645;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    boolean playPlaylist = false;
    String str = paramIntent.getAction();
    if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
    {
      // Computed before activity.playlist is replaced. It is true when the service has no playlist
      // yet or is playing the playlist this activity showed so far.
      playPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
      Radio44645 radio44645 = activity;
      // Both modes are read before the playlist is replaced, so getPlaylistMode still returns the
      // mode of the playlist currently shown.
      RepeatMode repeatMode = activity.savedRepeatMode();
      PlaylistMode playlistMode = activity.getPlaylistMode();
      Playlist playlist = (Playlist)paramIntent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
      // A missing playlist extra leaves the activity's playlist, list and service untouched.
      if (playlist != null)
      {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);
        radio44645.applyRepeatAndPlaylistMode(activity.playlist);
        activity.refreshList(activity.getListView());
        // Only the load path saves here; the expand request already asks the manager to save after
        // expanding.
        activity.savePlaylist();
        if (playPlaylist)
        {
          // The service is given the playlist and refreshed again here, even when
          // applyRepeatAndPlaylistMode has already done so.
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        radio44645.updatePlaybackUi();
        // The blinking indicator is restored when the reloaded playlist belongs to a paused
        // service.
        if ((activity.audioService != null) && (activity.isPlayingPlaylist()) && (activity.audioService.getState() == PlaybackState.Paused))
        {
          if (activity.progressIndicator != null)
            activity.progressIndicator.start();
        }
      }
    }
    else if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
    {
      activity.expandPlaylist();
    }
    else if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
    {
      playPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
      Radio44645 radio44645 = activity;
      RepeatMode repeatMode = activity.savedRepeatMode();
      PlaylistMode playlistMode = activity.getPlaylistMode();
      Playlist playlist = (Playlist)paramIntent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
      if (playlist != null)
      {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);
        radio44645.applyRepeatAndPlaylistMode(activity.playlist);
        activity.refreshList(activity.getListView());
        if (playPlaylist)
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }
      // Runs even when the expanded playlist extra is missing, so the spinner never stays up after
      // an expansion result.
      activity.hideRefreshProgress();
    }
    else
    {
      if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))
        return;
      if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.ERROR".equals(str))
      {
        String status = paramIntent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
        if (status == null)
          return;
        // The status must be an exact PlaylistStatus name or valueOf throws. Every status other
        // than ERROR_EXPANDING returns without changing anything.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus)
        {
          default:
            return;
          case ERROR_EXPANDING:
            break;
        }
        activity.hideRefreshProgress();
      }
    }
  }
}
