/*
 * Broadcast receiver that turns AudioService broadcasts into updates on the Radio44633 activity it
 * is built with. The activity registers it in onStart for the STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR actions and unregisters it in onStop. Each
 * action calls the activity's package-private helpers (setTrackTitle, setTimeText,
 * updatePlayPauseButtons and others) and writes its shared fields seekBar and statusText directly.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio44633$AudioServiceReceiver extends BroadcastReceiver {

	/** The activity to notify */
	final Radio44633 activity;
	public Radio44633$AudioServiceReceiver(final Radio44633 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		// Events are dropped unless the service is playing the playlist this activity shows, so
		// broadcasts about another playlist never overwrite this screen's title, time or buttons.
		if (activity.isPlayingThisPlaylist())
		{
			if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
				// The state extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws on null or on an unknown name.
				switch(PlaybackState.valueOf(state)) {
					case Preparing:
						// Entering Preparing shows the pause button and rewinds the seek bar and
						// time text to zero before any position broadcast arrives.
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.showCurrentTime();
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					case Stopped:
						activity.resetPosition();
						activity.updatePlayPauseButtons(false);
						activity.showCurrentTime();
						// The title is blanked only when it currently shows a real track; a title
						// that already reads no_track is left as it is.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							// There is a track, but it just stopped; clear the text
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateNowPlayingUi();
						activity.updatePlayPauseButtons(true);
						activity.showCurrentTime();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.pausePositionDisplay();
						break;
					default:
						break;
				}
				// Every state change redraws the list, so rows that show playback state follow the
				// service.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar can be null because onStop clears it and nothing here looks it up again;
				// the time text is still updated from the same position extra.
				if (activity.seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string. A non-empty text is replaced
				// by "" only when the service reports Stopped and the title currently shows
				// something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// There is no text
					nowPlayingText = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
				{
					// The service has stopped but still has a track; clear the text.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
