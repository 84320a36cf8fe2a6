/*
 * Translates AudioService broadcasts into updates on the radio activity: playback-state changes,
 * seek position, now-playing text and error messages. Each branch writes through the activity's
 * package-visible fields and helpers (seekBar, statusText, setTrackTitle, updatePlayPauseButtons,
 * the time blink). The activity registers it in onStart and unregisters it in onStop, so it only
 * runs while the activity is visible.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Listen for intents broadcast by AudioService when playback state changes
 */
public class Radio44644$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose views and state this receiver updates; it is fixed at construction.
	 */
	final Radio44644 radio;
	
	public Radio44644$AudioServiceReceiver(final Radio44644 playlistActivity)
	{
		radio = playlistActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		
		// Every broadcast is dropped unless the service is bound and holds the same playlist as
		// the activity, so playback of any other list leaves these controls alone.
		if (radio.isPlayingPlaylist())
		{
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must exactly name a PlaybackState constant; valueOf throws for
				// any other text and for a missing extra.
				final PlaybackState playbackState = PlaybackState.valueOf(state);
				
				switch (playbackState)
				{
					// A new track is starting: show its title, reset the seek bar and clock to
					// zero, and show pause, because isPlayingPlaylist is true inside this branch.
					case Preparing:
						
						if (radio.audioService != null)
						{
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						
						radio.updatePlayPauseButtons(true);
						
						radio.stopTimeBlink();
						
						if (radio.seekBar != null)
						{
							radio.seekBar.setProgress(0);
						}
						
						radio.setTimeText("0:00");
						
						break;
						
					case Stopped:
						
						radio.resetProgress();
						
						radio.updatePlayPauseButtons(false);
						
						radio.stopTimeBlink();
						
						// The title is cleared unless it already shows the no_track text; a null
						// statusText leaves the view as it is.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
						{
							radio.setTrackTitle("");
						}
						
						break;
						
					case Playing:
						
						radio.updateNowPlaying();
						
						radio.updatePlayPauseButtons(true);
						
						radio.stopTimeBlink();
						
						break;
						
					// Paused shows the play button and makes the clock blink until a later state
					// calls stopTimeBlink.
					case Paused:
						
						radio.updatePlayPauseButtons(false);
						radio.startTimeBlink();
						break;
						
					default:
						break;
				}
				
				// The list is redrawn after every state change so rows that show playback state
				// stay current.
				final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is in the units TimeFormat.format expects; without a seek bar, only
				// the clock text is updated.
				if (radio.seekBar != null)
				{
					final int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormat.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				final String nowPlaying = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				String title;
				
				// Null or empty text falls back to the no_track string.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					title = radio.getString(R.string.no_track);
				}
				else
				{
					title = nowPlaying;
					
					// While stopped, a real title is replaced with an empty one unless the status
					// already reads no_track, which matches the Stopped branch above.
					if (radio.audioService != null 
						&& radio.audioService.getState() == PlaybackState.Stopped)
					{
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				
				radio.setTrackTitle(title);
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				// A missing message leaves the current title as it is.
				if (errorMessage != null) radio.setTrackTitle(errorMessage);
			}
		}
	}
}
