/*
 * Turns playback broadcasts from the audio service into updates on the activity's play buttons,
 * seek bar, time view and title. Every broadcast is ignored unless the service's playlist is the
 * activity's own playlist. STATE_CHANGED switches on the PlaybackState name carried in its extra
 * and then refreshes the list adapter. POSITION_CHANGED moves the seek bar and time text, and
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title. The receiver reads and writes the activity's
 * package-visible fields directly, and the activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44645$AudioServiceReceiver
  extends BroadcastReceiver
{
  final Radio44645 activity;

  public Radio44645$AudioServiceReceiver(Radio44645 paramRadio44645)
  {
    activity = paramRadio44645;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str = paramIntent.getAction();

    // Only react to the service while it is playing this activity's playlist
    if (!activity.isPlayingPlaylist())
      return;
    if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(str))
    {
      // The state extra must hold an exact PlaybackState constant name: Enum.valueOf throws
      // NullPointerException when the extra is missing and IllegalArgumentException for an unknown
      // name.
      String state = paramIntent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");

      paramIntent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
      switch (PlaybackState.valueOf(state))
      {
      // Preparing shows the service's current title, switches to the pause button before audio
      // starts, and resets the seek bar and time to zero so the previous track's position does not
      // linger.
      case Preparing:
        if (activity.audioService != null)
        {
          activity.setTrackTitle(activity.audioService.getNowPlayingText());
        }
        activity.updatePlayButtons(true);
        if ((activity.progressIndicator != null) && (activity.currentTimeView != null))
        {
          activity.progressIndicator.stop();
          activity.currentTimeView.setVisibility(0);
        }
        if (activity.seekBar != null)
          activity.seekBar.setProgress(0);
        activity.setCurrentTime("0:00");
        break;
      case Playing:
        activity.updatePlaybackUi();
        activity.updatePlayButtons(true);
        if ((activity.progressIndicator != null) && (activity.currentTimeView != null))
        {
          activity.progressIndicator.stop();
          activity.currentTimeView.setVisibility(0);
        }
        break;
      // Paused swaps back to the play button and restarts the progress indicator, which the
      // Playing and Stopped branches stop.
      case Paused:
        activity.updatePlayButtons(false); if (activity.progressIndicator != null) {
          activity.progressIndicator.start();
        }
        break;
      case Stopped:
        // onStop clears seekBar, so the view is looked up again here before it is reset to zero.
        if (activity.seekBar == null)
          activity.seekBar = ((SeekBar)activity.findViewById(R.id.seekbar));
        if (activity.seekBar != null)
          activity.seekBar.setProgress(0);
        activity.setCurrentTime("0:00");
        activity.updatePlayButtons(false);
        if ((activity.progressIndicator != null) && (activity.currentTimeView != null))
        {
          activity.progressIndicator.stop();
          activity.currentTimeView.setVisibility(0);
        }
        // The title is blanked only when it is not already the no_track text; for example
        // "Listening to X" becomes "", while "No track" stays as it is.
        if ((activity.statusText == null) || (activity.statusText.equals(activity.getString(R.string.no_track))))
          break;
        activity.setTrackTitle("");
        break;
      default:
        break;
      }

      // Runs after every STATE_CHANGED, whichever branch was taken, so the list rows redraw
      // against the new playback state.
      BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else
    {
      if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(str))
      {
        // Without a seek bar, only the time text follows the position.
        if (activity.seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(TimeFormat.format(position));
        }
        else
        {
          int position = paramIntent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
          activity.setCurrentTime(TimeFormat.format(position));
        }
        return;
      }if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(str))
      {
        return;
      }if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String trackTitle = paramIntent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
        // A null or empty text shows no_track. When the service is stopped, any other title is
        // replaced by "" unless the current title is already no_track; for example a stopped
        // service sending "Song" while the title reads "Song" leaves the title empty.
        if ((trackTitle == null) || (trackTitle.length() == 0))
          trackTitle = activity.getString(R.string.no_track);
        else if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped))
        {
          if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
          {
            trackTitle = "";
          }
        }
        activity.setTrackTitle(trackTitle);
      }
      else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(str))
      {
        String state = paramIntent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
        // A null error message leaves the current title unchanged.
        if (state != null)
        {
          activity.setTrackTitle(state);
        }
      }
    }
  }
}
