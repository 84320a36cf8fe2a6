/*
 * Turns playback broadcasts from the audio service into updates of the radio list activity's
 * controls, title and list rows. Nothing happens unless the activity's bound service is playing
 * the activity's own playlist. STATE_CHANGED sets the buttons, seek bar, elapsed time and progress
 * indicator for each playback state, then redraws the rows. POSITION_CHANGED moves the seek bar
 * and time, and now-playing text and error broadcasts set the title. The activity registers this
 * receiver in onStart and unregisters it in onStop, so it only acts while the activity is started.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio44641$AudioServiceReceiver extends BroadcastReceiver  {
		final Radio44641 activity; 

		public Radio44641$AudioServiceReceiver(Radio44641 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for another playlist, or ones that arrive before the service is
			// connected, are dropped entirely, errors included.
			if (activity.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
					intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws NullPointerException when the STATE extra is missing and
					// IllegalArgumentException for a name that is not a PlaybackState constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					switch (playbackState) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						// The progress indicator runs only while paused; preparing, playing and
						// stopping all stop it and make the elapsed time visible again.
						if (activity.cacheProgress != null && activity.currentTimeView != null) {
							activity.cacheProgress.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setElapsedTime("0:00");
						break;
					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayPauseButtons(true);
						if (activity.cacheProgress != null && activity.currentTimeView != null) {
							activity.cacheProgress.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.cacheProgress != null) {
							activity.cacheProgress.start();
						}
						break;
					case Stopped:
						// The activity's onStop sets seekBar to null, so it is looked up again
						// here before being reset to 0.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setElapsedTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.cacheProgress != null && activity.currentTimeView != null) {
							activity.cacheProgress.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// A null or no_track title is kept, and any other title is blanked so a
						// stopped player shows no stale track name.
						if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
							// Leave status text alone
						} else {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so their per-row state follows the
					// service.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
					// Both branches read SEEK_POSITION with default 0 and show it as elapsed time;
					// the seek bar only moves when it has already been found.
					int seekPosition = 0;
					if (activity.seekBar != null) {
						seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setElapsedTime(TimeFormat.format(seekPosition));
					} else {
						seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
						activity.setElapsedTime(TimeFormat.format(seekPosition));
					}
				} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
					// Empty or missing text falls back to the no_track string. Non-empty text that
					// arrives while the service is stopped becomes "" unless the current title is
					// null or no_track, matching the Stopped case above.
					if (text == null || text.length() == 0) {
						text = activity.getString(
								R.string.no_track);
					} else if (activity.audioService != null) {
						if (activity.audioService.getState() == PlaybackState.Stopped) {
							if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
								// Leave status text alone
							} else {
								text = "";
							}
						}
					}
					activity.setTrackTitle(text);
				} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
					// An error broadcast without a message leaves the title unchanged.
					String msg = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
					if (msg != null) {
						activity.setTrackTitle(msg);
					}
				}
			}
		}
	}
