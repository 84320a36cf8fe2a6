/*
 * Shows one fixed radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService by sending it intents. A playlist built from resource arrays is
 * used directly when it cannot be expanded; otherwise Radio44636_PlaylistManager is asked to load,
 * expand or save it, and its results come back as broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns player broadcasts into title, time, seek bar and button updates, but
 * only while the service holds a playlist that isSamePlaylist with this one. The services are
 * bound and the receivers registered in onStart, and all are released in onStop. Context menu
 * entries and the options menu lead into sound setting, sharing, the audio cache and a track info
 * dialog whose fields survive recreation through the instance state bundle.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity hosting the radio track list; it also serves as the click listener for the player
 * buttons wired in onCreate.
 */
public class Radio44636 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Last text handed to setTitleText, kept even when the title view is missing. The receivers
	 * compare it with the no_track string to decide whether a stopped player should blank the
	 * title, and onSaveInstanceState stores it.
	 */
	String statusText;
	
	PlaylistTask pendingTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask6 loadTask;
	/**
	 * Started in the paused state and stopped on Preparing, Playing and Stopped, so the time view
	 * blinks only while playback is paused.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new RadioBlinkRunnable2(this));
	TextView timeCurrentView;
	SeekBar seekBar;

	/**
	 * The activity's playlist. It is built in onCreate when the playlist is not expandable, and
	 * otherwise replaced by PlaylistManagerReceiver once a load or expand finishes, so it can be
	 * null until then and every use checks for that.
	 */
	Playlist playlist;
	/**
	 * Bound player service; onDestroy clears it and every caller here checks it for null before
	 * use.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with an
	 * explicit intent instead of calling it directly.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask fetchTask;
	
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, then cleared
	 * so a later resume does not jump back.
	 */
	private Parcelable listState;
	
	// Track info dialog
	AudioItem getFileInfoItem;
	/**
	 * Saved into and restored from the instance bundle, so the track info dialog keeps its content
	 * across recreation; onCreate also uses it to pick a load age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * The track info strings are read by onPrepareDialog for dialog 2; an empty or null value
	 * hides that field's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, taken from its scroll view in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	/**
	 * Layout inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * -1 means no theme has been resolved yet; onCreate fills it from ThemeHelper.
	 */
	int themeId = -1;
	
	/**
	 * True when the playlist is built by Radio44636_PlaylistManager; onStop then saves it, and
	 * onCreate uses it to load rather than build directly.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * then shows the progress once the item is found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
	 * drops refreshMenuItem.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	/**
	 * A single reused toast, so quick repeated toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Checked before binding in onStart and playTrack and before unbinding in onStop, which resets
	 * it.
	 */
	boolean serviceBound = false;
	/**
	 * Marks a bind call still waiting for its connection, so onStart does not call bindService a
	 * second time meanwhile.
	 */
	private boolean bindRequested = false;
	private boolean configurationChanging;
	/**
	 * Guards the audio cache binding: onStart binds while it is false and onStop unbinds and
	 * resets it while it is true.
	 */
	boolean serviceStarted;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * The three sound flags gate both the context menu entries of groups 1 to 3 and their handling
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Added to an adapter position to get the playlist index; with 0, adapter row 4 is playlist
	 * item 4.
	 */
	private int listOffset;
	private boolean shareEnabled = true;
	/**
	 * Chooses between wiring the share item to a ShareActionProvider and removing it in
	 * onCreateOptionsMenu.
	 */
	private boolean shareActionEnabled = false;
	boolean unusedFlag = false;
	
	private TextView trackTitleView;
	private ImageView albumArtView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created in the constructor on the thread that builds the activity; onPrepareDialog posts the
	 * track info fallback and error tasks through it.
	 */
	private final Handler handler;
	
	private ServiceConnection audioServiceConnection = new RadioPlayerServiceConnection(this);
	
	private ServiceConnection audioCacheConnection = new RadioCacheServiceConnection2(this);
	
	/**
	 * Posted one second after updatePlaybackUi finds the player running, to update the elapsed
	 * time.
	 */
	Runnable positionUpdater = new RadioProgressUpdater(this);
	
	static String getTag() {
		return "Radio44636";
	}
	
	/**
	 * Shows the paused state: the play button, and the time view blinking.
	 */
	final void showPausedState() {
		updatePlayPauseButtons(false);
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}
	
	/**
	 * Builds a share line for one item. With a title it is the listening_to text, a space and the
	 * title, then the non-empty artist, album and year in parentheses joined by ", ". Without a
	 * title it is the listening_to text and the URI. A null item, or one with neither title nor
	 * URI, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		
		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String itemTitle = item.getTitle();
			if (itemTitle != null && itemTitle.length() > 0) {
				nowPlaying = listeningTo + " " + itemTitle;
				
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Example: title "Song", artist "A", no album, year "1999" gives "<listening_to>
				// Song (A, 1999)"; with only an album "B" it ends "(B)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// The URI is appended only in the titled branch, after a space; the untitled
				// branch already shows the URI alone.
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = listeningTo + " " + uri;
				}
			}
		}
		return nowPlaying;
	}
	
	/**
	 * The Handler binds to the looper of the thread running the constructor.
	 */
	public Radio44636() {
		super();
		handler = new Handler();
	}

	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so another list's playback does not change this
	 * screen.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio44636 activity;
		
		public AudioServiceReceiver(Radio44636 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (activity.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
					String playerStateString = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
					int receivedPlayerType = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);

					// valueOf throws IllegalArgumentException for an unknown name, and
					// NullPointerException if the STATE extra is missing. The sender must always
					// include a valid PlaybackState name.
					PlaybackState newState = PlaybackState.valueOf(playerStateString);
					switch (newState) {
					// Preparing shows the pause button and resets the seek bar and time to zero,
					// because no position is known yet.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTitleText(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);

						if (activity.progressIndicator != null && activity.timeCurrentView != null) {
							activity.progressIndicator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					// updatePlaybackUi sets the time from the service and schedules the position
					// updater.
					case Playing:
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);
						
						if (activity.progressIndicator != null && activity.timeCurrentView != null) {
							activity.progressIndicator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before the
						// reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setTimeText("0:00");

						activity.updatePlayPauseButtons(false);

						if (activity.progressIndicator != null && activity.timeCurrentView != null) {
							activity.progressIndicator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clear the title unless it already shows "no track"
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTitleText("");
						}
						break;
					default:
						break;
					}
					
					// Rows are redrawn so each one reflects the new player state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
					// The same value drives both the seek bar and the formatted time text; 0 is
					// used when the extra is missing.
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(seekPosition);
					}
					activity.setTimeText(TimeFormat.format(seekPosition));
				} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A non-empty text is replaced by
					// "" while the service reports Stopped and the title is not already no_track,
					// so a stopped player does not show a stale track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null) {
							PlaybackState pst = activity.audioService.getState();
							if (pst == PlaybackState.Stopped) {
								if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}
					activity.setTitleText(nowPlaying);
				} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update
				} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
					// A missing message leaves the title unchanged.
					String errorMsg = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						activity.setTitleText(errorMsg);
					}
				}
			}
		}
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio44636 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Audio cache broadcasts need no handling here
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's result and error actions, and unregistered
	 * in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio44636 activity;
		
		public SetRingtoneReceiver(Radio44636 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist is attached, the index is valid
	 * and the item is not a live stream, and shows a toast for the first check that fails. Only
	 * then does it start SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int listPosition, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listPosition)) {
					item = playlist.getItem(listPosition);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(Radio44636.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						
						// Without a TelephonyManager the device is treated as a phone, so only a
						// reported PHONE_TYPE_NONE blocks a ringtone; notification and alarm
						// sounds are not blocked this way.
						boolean isCellularPhone = true;
						if (telephonyManager != null) {
							isCellularPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}
						
						if (!isCellularPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
							// Can't set a ringtone on non-cellular device
							Toast.makeText(Radio44636.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(Radio44636.this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(Radio44636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio44636.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio44636.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use and later only swaps its playlist, then restores
	 * the list position that savePlaybackState wrote. Both keys default to 0, so a first run shows
	 * the top of the list.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44636));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	// Set playlist to shuffle or sequential
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		// The mode is applied to the activity's playlist and to the service's playlist, which can
		// be different objects, then written to the shared AudioActivity preferences; an empty or
		// null message shows no toast.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null) {
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Set repeat mode to repeat one, repeat all or repeat off
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Applied to the service and the playlist, then persisted under REPEAT_MODE, which
		// savedRepeatMode reads back to drive the repeat toggle in onClick.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null) {
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF; valueOf throws if
	 * the stored name matches no RepeatMode constant.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * The toast is created once with empty text and then only has its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(Radio44636.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Passing true shows the pause button only when the service is playing this playlist; for
	 * another list the play button stays visible. For example, updatePlayPauseButtons(true) while
	 * another playlist plays leaves play VISIBLE and pause GONE.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean trackLoaded = playing;
		if (playing) {
			if (!isPlayingThisPlaylist()) {
				trackLoaded = false;
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (trackLoaded) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (trackLoaded) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Whether the audio cache holds a file for the given URI
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Looks the view up again after onStop has cleared it or before it has been found.
	 */
	void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * Selects the tapped track, hands this playlist to the service, turns off auto resume and
	 * sends the play action with the track index. A list adapter must already be set, because the
	 * item is read from it before any null check.
	 */
	private void playTrack(int listPosition) {
		// Set current track to tapped item
		if (playlist != null) {
			playlist.setCurrentIndex(listPosition);
		}
		
		AudioItem track = (AudioItem) getListAdapter().getItem(listPosition);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				
				audioService.refresh();
				audioService.setAutoResume(false);
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio44636.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", listPosition);
				startService(serviceIntent);

				// Clearing the cached title view makes updatePlaybackUi set the title from the
				// service again, since it only does so while this field is null.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					// A new bind is made here when none exists; once bound, the UI is updated
					// directly instead.
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	// Hand the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// This is called before isSamePlaylist so that the comparison below uses it.
				Playlist.checkState();
				// When both are the same object no index needs to be carried over.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist and select it
					int position = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it is set and still points at the
					// service's current item; otherwise the item is searched for in the new
					// playlist.
					if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							position = newPlaylist.indexOf(serviceAudioItem);
							if (position == -1) {
								// If not found, try by URI
								position = newPlaylist.indexOfUri(serviceAudioItem.getUri());
							}
						} else {
							position = -1;
						}
					}

					// A -1 from both searches leaves the new playlist's own current index in
					// place.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// Save the playback state
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		String placeholder;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			placeholder = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			placeholder = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			placeholder = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return placeholder;
	}
	
	/**
	 * statusText is updated before the view check, so the text is kept even while the title view
	 * is missing.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	
	/**
	 * Builds a playlist with the fixed path and owner but no tracks, and sends it with the
	 * resource arrays to the playlist manager, which expands and then saves it. The refresh
	 * progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it. If the build
	 * returns null, a toast is shown and the list adapter is refreshed with the current playlist.
	 */
	final void expandPlaylist() {
		// Expand the playlist
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.EXPAND", null, Radio44636.this, Radio44636_PlaylistManager.class);
		Playlist tempPlaylist = (new PlaylistBuilder(this))
				.setPath("Radio44636/radio_playlist_305041_253178_44636")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (tempPlaylist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", tempPlaylist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44636_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44636_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44636_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44636_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44636_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(Radio44636.this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			if (listView != null) {
				updateListAdapter(listView);
			}
		}
	}
	
	/**
	 * The mode comes from the activity's playlist, else from the service, else SEQUENTIAL; the
	 * stored PLAYLIST_MODE preference is not read here.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode savedMode = null;
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					savedMode = audioService.getPlaylistMode();
				} else {
					savedMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return savedMode;
	}
	
	/**
	 * Saves the first visible row and its pixel offset. For example, row 5 scrolled 20 pixels up
	 * is saved as 5 and -20, and updateListAdapter restores it through setSelectionFromTop(5,
	 * -20).
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null) ? 0 : topView.getTop();

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Save the current track playlist and track index
				if (playlist != null) {
					// The player state and current track are written only when a playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when both the service and the playlist exist and isSamePlaylist matches them.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Builds a text/plain ACTION_SEND intent. While the service plays, the text is the service's
	 * now playing text unless it is no_track, plus the current item's URI when it is shared.
	 * Otherwise the playlist's selected item is described through buildNowPlayingText. With
	 * nothing found the text names the app.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.isPlaying()) {
			String itemTitle = audioService.getNowPlayingText();
			if (itemTitle != null && itemTitle.length() > 0) {
				if (!itemTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to) + " " + itemTitle;
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			nowPlaying = buildNowPlayingText(item);
		}
		
		// Fall back to the app name
		if (nowPlaying.length() == 0) {
			String appTitle = ThemeHelper.getAppName(this, themeId);
			nowPlaying = getString(R.string.listening_to) + " " + appTitle;
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}
	
	/**
	 * Before the options menu exists there is no item to animate, so the request is remembered in
	 * startProgressWhenActionReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}
	
	/**
	 * Clears the pending flag too, so a menu created later does not show a stale progress.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}
	
	/**
	 * Does nothing unless the service plays this playlist. While playing, it sets the elapsed
	 * time, falling back to 0:00 when the position is -1, and schedules positionUpdater; otherwise
	 * the time reads 0:00. It then matches the buttons to the service state.
	 */
	final void updatePlaybackUi() {
		// Check if current track is the same as the one selected and
		// that the service is running
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isPlaying()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormat.format(currentPosition));
				} else {
					setTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && timeCurrentView != null) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Sends the current playlist to the playlist manager for saving under the shared file name.
	 */
	final void savePlaylist() {
		// Save playlist
		final Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.SAVE", null, Radio44636.this, Radio44636_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44636_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play uses the playlist's current index, or 0 without a playlist. Pause and stop go to the
	 * service. Previous and next go to the service only while it plays this playlist; otherwise
	 * they move the selection locally and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio44636.this, audioService.getClass());
					int startPosition = 0;
					if (playlist != null) {
						startPosition = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", startPosition);
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio44636.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio44636.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio44636.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio44636.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
				// reports.
				PlaylistMode currentPlaylistMode = getPlaylistMode();
				if (currentPlaylistMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode currentRepeatMode = savedRepeatMode();
				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				}
			}
		}
	}
	
	/**
	 * The item id carries the adapter position given to menu.add and the group id selects the
	 * action. Each group, including those for the cache and player actions, is handled here.
	 * Handled groups return true; other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		
		// If the item ID is -1, it's the title bar so we don't have the position
		int adapterPosition = item.getItemId();
		if (adapterPosition != -1) {
			int listPosition = listOffset + adapterPosition;
			Intent serviceIntent;
			switch (item.getGroupId()) {
			
			// Groups 1 to 4 and 6 are added in onCreateContextMenu()
			case 1:
				// Ringtone
				if (ringtoneEnabled) {
					setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Notification Sound
				if (notificationSoundEnabled) {
					setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Alarm sound
				if (alarmSoundEnabled) {
					setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(listPosition);
						if (item2 != null) {
							String nowPlaying = buildNowPlayingText(item2);
							if (nowPlaying.length() == 0) {
								String appTitle = ThemeHelper.getAppName(this, themeId);
								nowPlaying = getString(R.string.listening_to) + " " + appTitle;
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Radio44636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio44636.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// The item is kept in getFileInfoItem and dialog 3 is shown, which makes
			// onPrepareDialog start the metadata fetch for it.
			case 6:
				// Show file info/tags dialog
				if (playlist != null) {
					AudioItem fetchItem = playlist.getItem(listPosition);
					if (fetchItem != null) {
						fetchItem.getType().isLiveStream();
						
						getFileInfoItem = fetchItem;
						showDialog(3);
					}
				}
				break;
			// Only cacheable items that are not live streams are downloaded; group 11 asks for
			// autoplay and group 12 does not.
			case 11:
				// Save track in audio cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(listPosition);
					if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, Radio44636.this, AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item2.getUri());
							downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				// Save track in audio cache without playing
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(listPosition);
					if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, Radio44636.this, AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item2.getUri());
							downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(listPosition);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.getUri());
					}
				}
				break;
			case 14:
				playTrack(listPosition);
				break;
			case 15:
				playTrack(listPosition);
				break;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case 16:
				// Pause track
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, Radio44636.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				// Stop track
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						serviceIntent = new Intent(audioService.getStopAction(), null, Radio44636.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				// Release the track if it is the current one, then update it in the audio cache
				if (audioService != null && playlist != null) {
					boolean refreshList = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playlist.getEntry(listPosition));
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.deleteItem(playlist.getEntry(listPosition));
						refreshList = true;
					}
					
					// Refresh the view
					if (refreshList) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete audio from audio cache
				if (playlist != null) {
					// Deletes by the item's URI, through the bound service or with a DELETE intent
					// when it is not bound.
					AudioItem item2 = playlist.getItem(listPosition);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.getUri());
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, Radio44636.this, AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item2.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			// Playlist title, so process it as a playlist operation
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Inflates the list and player controls, wires the buttons, applies the theme and registers
	 * the list for context menus. It then restores dialog and title state and gets the playlist,
	 * either from the playlist manager or by building it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
			// the findViewById calls below rely on.
			controlsStub.setInflatedId(-1);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Set listeners on the buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// Becomes true when a track info request was in progress; it decides the load age below.
		boolean restoredState = false;
		// Restore saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getFileInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (getFileInfoItem != null) {
				restoredState = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			// Read the saved state from the bundle
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is not already loading, an expandable playlist is requested with LOAD
		// and a non-expandable one is built directly from the four resource arrays.
		if (!Radio44636_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44636_track_types, R.array.Radio44636_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A fresh start allows a cached playlist up to 24 × 60 × 60 × 1000 = 86,400,000 ms
				// old; when the track info dialog is shown or being fetched, 0 is sent instead.
				long maxAge = 0;
				if (!showingTrackInfo && !restoredState) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				
				Intent loadIntent = new Intent("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.action.LOAD", null, this, Radio44636_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44636_playlist.json");
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				playlist = (new PlaylistBuilder(this))
						.setPath("Radio44636/radio_playlist_305041_253178_44636")
						.addTracks(this, R.array.Radio44636_track_files, R.array.Radio44636_track_titles, R.array.Radio44636_track_descriptions, R.array.Radio44636_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			// The manager is busy: the flags are computed only on a fresh start, since a restored
			// bundle already carries them, and the refresh progress resumes if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44636_track_types, R.array.Radio44636_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44636_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		
		StartupHelper.init(this);
	}
	
	/**
	 * Entries are added only for a valid playlist index, each with the adapter position as its
	 * item id so onContextItemSelected can add listOffset back. A null item gets the generic title
	 * and no track info entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			if (ringtoneEnabled) {
				// Ringtone
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				// Notification sound
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				// Alarm sound
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dialog 0 comes from DialogFactory, 2 shows fetched track info and 3 is the progress dialog
	 * shown while fetching; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		
		// Dialog built by the dialog factory
		case 0:
			dialog = DialogFactory.create(this);
			break;
			
		// Create a dialog definition for showing track info from metadata
		case 2:
			// Inflate the track info layout for the dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogOkFlagListener(this))
				.setOnCancelListener(new DialogCancelFlagListener2(this))
				.create();
			break;
			
		// Create a dialog definition for getting track info from metadata and return it
		case 3:
			// The cancel listener is built with this activity, so backing out of the progress
			// dialog is routed back to it.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogCancelTaskListener2(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu items
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// With a share provider the share intent is built now, from the playback state at menu
		// creation time.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Inflate the default menu items last so they go at the end
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needed, and a progress requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the track info fetch and drops references to the service, the pending item and the
	 * album art drawables.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
		AudioService service = audioService;
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		getFileInfoItem = null;
		audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Adds listOffset back to the row position; negative results are not played.
		int listPosition = listOffset + position;
		if (listPosition >= 0) {
			// User selected a track, so process it as a track operation
			playTrack(listPosition);
		}

		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Stop, refresh and share are handled here, and repeat only with a playlist. The shuffle items
	 * leave result false, so they are also passed to ThemeHelper.handleOptionsItem and then to the
	 * superclass.
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio44636.this, audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so the adapter update after
			// PLAYLIST_EXPANDED returns to it.
			savePlaybackState();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		if (!result) {
			result = ThemeHelper.handleOptionsItem(this, item);
		}
		
		return result ? result : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position on every pause and clears configurationChanging, which
	 * onRetainNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		
		savePlaybackState();
		
		configurationChanging = false;
	}
	
	/**
	 * For dialog 2 it fills the track info layout when showingTrackInfo is set: the title falls
	 * back to no_title, and each other field shows its heading, divider and text only when
	 * non-empty. For dialog 3 it starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleView.setText(trackInfoTitle);
					} else {
						trackInfoTitleView.setText(getString(R.string.no_title));
					}
				}
				
				View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeadingView != null) {
						trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLineView != null) {
						trackInfoArtistLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistTextView != null) {
						trackInfoArtistTextView.setText(trackInfoArtist);
						trackInfoArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeadingView != null) {
						trackInfoArtistHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoArtistLineView != null) {
						trackInfoArtistLineView.setVisibility(View.GONE);
					}
					if (trackInfoArtistTextView != null) {
						trackInfoArtistTextView.setVisibility(View.GONE);
					}
				}

				View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeadingView != null) {
						trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLineView != null) {
						trackInfoAlbumLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumTextView != null) {
						trackInfoAlbumTextView.setText(trackInfoAlbum);
						trackInfoAlbumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeadingView != null) {
						trackInfoAlbumHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLineView != null) {
						trackInfoAlbumLineView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumTextView != null) {
						trackInfoAlbumTextView.setVisibility(View.GONE);
					}
				}
				
				View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeadingView != null) {
						trackInfoYearHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLineView != null) {
						trackInfoYearLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearTextView != null) {
						trackInfoYearTextView.setText(trackInfoYear);
						trackInfoYearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeadingView != null) {
						trackInfoYearHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoYearLineView != null) {
						trackInfoYearLineView.setVisibility(View.GONE);
					}
					if (trackInfoYearTextView != null) {
						trackInfoYearTextView.setVisibility(View.GONE);
					}
				}
				
				View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeadingView != null) {
						trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLineView != null) {
						trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastTextView != null) {
						trackInfoShoutcastTextView.setText(trackInfoShoutcast);
						trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeadingView != null) {
						trackInfoShoutcastHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLineView != null) {
						trackInfoShoutcastLineView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastTextView != null) {
						trackInfoShoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeadingView != null) {
						trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLineView != null) {
						trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionTextView != null) {
						trackInfoDescriptionTextView.setText(trackInfoDescription);
						trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

						// The scroll offset is posted to run after layout, since the text has no
						// height before then.
						final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null) {
							trackInfoScrollView.post(new ScrollToOffsetTask(this, trackInfoScrollView));
						}
					}
				} else {
					if (trackInfoDescriptionHeadingView != null) {
						trackInfoDescriptionHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLineView != null) {
						trackInfoDescriptionLineView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionTextView != null) {
						trackInfoDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams are fetched from their URI with InfoFetchTask. Assets are opened from
			// the APK and read with MetadataLoader, and other files go to UrlLoadTask with their
			// URI. The running task is kept in fetchTask so onDestroy can cancel it.
			AudioItem setItem = getFileInfoItem;
			if (setItem != null) {
				if (setItem.getType().isLiveStream()) {
					getFileInfoItem = setItem;
					
					RadioStreamInfoHandler wrapper = new RadioStreamInfoHandler(this, setItem);
					InfoFetchTask streamTask = new InfoFetchTask(wrapper);
					fetchTask = streamTask;
					streamTask.execute(setItem.getUri());
				} else {
					getFileInfoItem = setItem;
					TrackInfoDialogCallback wrapper = new TrackInfoDialogCallback(this, setItem);

					if (setItem.isAsset()) {
						MetadataLoader assetTask = new MetadataLoader(wrapper);
						fetchTask = assetTask;

						try {
							String filePath = setItem.getUri();
							// The asset path is the playlist folder joined to the item URI with
							// "/", so folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
							// empty folder uses the URI alone.
							String configPath = playlist != null ? playlist.getFolder() : null;
							String path = null;
							if (configPath == null || "".equals(configPath)) {
								path = filePath;
							} else {
								path = configPath + "/" + filePath;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(fd);
						} catch (IOException exception) {
							// When the asset cannot be opened the pending state is cleared and a
							// fallback task is posted instead of a fetch.
							exception.printStackTrace();

							fetchTask = null;
							getFileInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask(this, setItem));
							}
						}
					} else {
						UrlLoadTask fileTask = new UrlLoadTask(wrapper);
						fetchTask = fileTask;
						String filePath = setItem.getUri();
						fileTask.execute(filePath);
					}
				}
			} else {
				// Without a pending item an error task is posted through the handler.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask2(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isLoaded();
		}
	}
	
	/**
	 * The list state is only stored here and applied in onResume, after the adapter may have been
	 * set.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		listState = bundle.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and cleared, so later resumes keep the user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AdManager.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause resets it.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes the list state, the pending and shown track info, the progress flags, the expandable
	 * flag and the title text under the keys onCreate reads back. The scroll offset is taken from
	 * the dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Save the list view state (scroll position)
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		
		if (getFileInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", getFileInfoItem);
		}
		
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service unless bound or pending, binds the cache service, registers the
	 * three receivers once each and then updates the UI from the service state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();
		
		ThemeHelper.applyTheme(getSupportActionBar(), themeId);
		
		// Get the source type from the preferences
		sourceType = PodcastPreferences.getPlayerType(this);
  
		// Bind the service unless it's already bound
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// PLAYER_TYPE 3 is sent with the start action, matching the value the play button
			// sends.
			Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, Radio44636.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind the audio cache service unless it's already bound
		if (!serviceStarted) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, Radio44636.this, AudioCacheService.class);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register a broadcast receiver to listen for service status updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(Radio44636.this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	/**
	 * Registered in onStart. It installs loaded or expanded playlists, starts an expand when
	 * loading fails and stops the refresh progress on an expand error.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio44636 activity;
		
		public PlaylistManagerReceiver(Radio44636 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before activity.playlist is replaced, so it compares the
				// service's playlist with the old list; a service without a playlist counts as a
				// match.
				boolean hasTrackInServiceNow = false;
				if (activity.audioService != null) {
					Playlist serviceCurrentPlaylist = activity.audioService.getPlaylist();
					if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.isSamePlaylist(activity.playlist)) {
						hasTrackInServiceNow = true;
					} else {
						hasTrackInServiceNow = false;
					}
				}

				// The repeat mode is taken from savedRepeatMode and the shuffle mode from
				// getPlaylistMode.
				RepeatMode repeatMode = activity.savedRepeatMode();
				// getPlaylistMode runs before the assignment below, so the shuffle mode comes from
				// the previous playlist or the service.
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist tempPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (tempPlaylist != null) {
					activity.playlist = tempPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// Synchronize the playlist in the audio service
					activity.syncServicePlaylist(activity.playlist);
					
					// Update the ListAdapter to use the new playlist
					activity.updateListAdapter(activity.getListView());

					// A freshly loaded playlist is saved right away through the manager.
					activity.savePlaylist();
					
					if (hasTrackInServiceNow) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.updatePlaybackUi();
					
					// If this is the current active playlist, refresh the UI
					if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
						// A paused service starts the blinking that the pause broadcast would
						// otherwise have started.
						if (activity.audioService.getState() == PlaybackState.Paused) {
							if (activity.progressIndicator != null) {
								activity.progressIndicator.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				activity.expandPlaylist();
			} else if ("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving, and the refresh progress is hidden
				// even when no playlist arrives.
				boolean hasTrackInServiceNow = false;
				if (activity.audioService != null) {
					Playlist serviceCurrentPlaylist = activity.audioService.getPlaylist();
					if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.isSamePlaylist(activity.playlist)) {
						hasTrackInServiceNow = true;
					} else {
						hasTrackInServiceNow = false;
					}
				}

				RepeatMode repeatMode = activity.savedRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist tempPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (tempPlaylist != null) {
					activity.playlist = tempPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// Synchronize the playlist in the audio service
					activity.syncServicePlaylist(activity.playlist);
					
					// Update the ListAdapter to use the new playlist
					activity.updateListAdapter(activity.getListView());

					if (hasTrackInServiceNow) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				// Hide the refresh progress animation in the title bar
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.Radio44636.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status names no PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Saves an expandable playlist unless a save is already running, cancels loadTask, unbinds
	 * both services, unregisters the receivers and drops cached views. Resetting serviceBound and
	 * bindRequested lets the next onStart bind again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio44636_PlaylistManager.isSaving(this)) {
			// Save the playlist
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbind the service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unbind the audio cache service
		if (serviceStarted) {
			unbindService(audioCacheConnection);
			serviceStarted = false;
		}

		// Unregister the service status broadcast receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again on their next use, through setTitleText and the Stopped
		// handling.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		AdManager.onStop();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

}
