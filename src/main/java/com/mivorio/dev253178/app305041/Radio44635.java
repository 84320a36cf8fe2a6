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
 * List activity for Radio44635's playlist, with play, pause and stop controls. Between onStart
 * and onStop it binds AudioService and AudioCacheService and listens for broadcasts from the
 * audio service, the ringtone service and the playlist manager.
 */
public class Radio44635 extends SherlockListActivity implements View.OnClickListener {

	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_LIST_STATE = "listState";
	private static final String SAVED_STATE_START_PROGRESS_ON_REFRESH = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR = 18;
	private static final int MENU_GROUP_DELETE = 19;

	String statusText;

	/**
	 * Cancelled when the cache service goes away and in onStop.
	 */
	private RadioCacheSyncTask2 cacheSyncTask;
	/**
	 * Makes the time text blink while paused. Preparing, Stopped and Playing broadcasts stop the
	 * blinking and make the time visible again.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable8(this));
	TextView timeCurrentView;
	SeekBar seekBar;
	/**
	 * The visibility BlinkRunnable8 gives the time view on its next run: visible when true.
	 */
	boolean expandRequested;

	Playlist playlist;
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	AudioCacheService audioCacheService;

	/**
	 * The running track info fetch. onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;

	private Parcelable listState;

	// Track info dialog
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	private SetRingtoneReceiver setRingtoneReceiver;

	int themeId = -1;

	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private Toast statusToast = null;

	/**
	 * serviceBound and bindRequested together make sure the service is bound at most once per
	 * start and stop cycle.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean configurationChanging;
	/**
	 * True while the cache service is bound; onStop unbinds it then.
	 */
	boolean cacheAvailable;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Added to adapter positions to get playlist indices.
	 */
	private int listOffset;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;

	private TextView trackTitleView;
	private ImageView albumArtView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new PlayerServiceConnection4(this);

	private ServiceConnection audioCacheConnection = new CacheServiceConnection12(this);

	Runnable positionUpdater = new ProgressUpdater8(this);

	/**
	 * The key this station's playlist goes by: the station's name, which its playlist and cache
	 * files carry too.
	 */
	static String getPlaylistKey() {
		return "Radio44635";
	}

	/**
	 * Run where the service's state is read and its playlist compared with this one. Playlists
	 * hold no state to prepare, so this only passes on to Playlist.checkState.
	 */
	static void syncServiceState() {
		Playlist.checkState();
	}

	/**
	 * Shows the paused state when the service is found paused on this playlist: the play button
	 * and the blinking time.
	 */
	static void showPausedState(Radio44635 activity) {
		activity.updatePlayPauseButtons(false);
		if (activity.progressIndicator != null) {
			activity.progressIndicator.start();
		}
	}

	/**
	 * Clears the finished or cancelled track info fetch, so a recreated activity does not start
	 * it again.
	 */
	static void resetTrackInfo(Radio44635 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Stops the refresh spinner. The pending flag is cleared even without a menu item, so a menu
	 * created later shows no spinner.
	 */
	static void hideRefreshProgress(Radio44635 activity) {
		if (activity.refreshMenuItem != null) {
			activity.refreshMenuItem.setActionView(null);
		}
		activity.startProgressWhenActionReady = false;
	}

	static void setTimeCurrent(Radio44635 activity, String timeText) {
		if (activity.timeCurrentView == null) {
			activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
		}
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setText(timeText);
		}
	}

	// Whether the audio cache holds a file for the given URI
	static boolean isItemInUse(Radio44635 activity, String uri) {
		// False when the cache service is unbound or the URI is null or empty. The file check is
		// disk I/O on the calling thread.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The cache sync works on the cache service, so a running one is cancelled when the service
	 * goes away.
	 */
	static void onCacheDisconnected(Radio44635 activity) {
		if (activity.cacheSyncTask != null) {
			activity.cacheSyncTask.cancel(true);
			activity.cacheSyncTask = null;
		}
	}

	/**
	 * Writes the track info fields into the track info dialog's views, once the dialog exists.
	 * Each field with no text has its heading, rule and text hidden.
	 */
	static void refreshTrackInfo(Radio44635 activity) {
		View infoView = activity.trackInfoView;
		if (infoView == null) {
			return;
		}

		TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
		if (titleView != null) {
			if (activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0) {
				titleView.setText(activity.trackInfoTitle);
			} else {
				titleView.setText(activity.getString(R.string.no_title));
			}
		}

		View artistHeadingView = infoView.findViewById(R.id.artist_heading);
		View artistLineView = infoView.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
		if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(activity.trackInfoArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		View albumHeadingView = infoView.findViewById(R.id.album_heading);
		View albumLineView = infoView.findViewById(R.id.album_line);
		TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
		if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
			if (albumHeadingView != null) {
				albumHeadingView.setVisibility(View.VISIBLE);
			}
			if (albumLineView != null) {
				albumLineView.setVisibility(View.VISIBLE);
			}
			if (albumTextView != null) {
				albumTextView.setText(activity.trackInfoAlbum);
				albumTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeadingView != null) {
				albumHeadingView.setVisibility(View.GONE);
			}
			if (albumLineView != null) {
				albumLineView.setVisibility(View.GONE);
			}
			if (albumTextView != null) {
				albumTextView.setVisibility(View.GONE);
			}
		}

		View yearHeadingView = infoView.findViewById(R.id.year_heading);
		View yearLineView = infoView.findViewById(R.id.year_line);
		TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
		if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
			if (yearHeadingView != null) {
				yearHeadingView.setVisibility(View.VISIBLE);
			}
			if (yearLineView != null) {
				yearLineView.setVisibility(View.VISIBLE);
			}
			if (yearTextView != null) {
				yearTextView.setText(activity.trackInfoYear);
				yearTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeadingView != null) {
				yearHeadingView.setVisibility(View.GONE);
			}
			if (yearLineView != null) {
				yearLineView.setVisibility(View.GONE);
			}
			if (yearTextView != null) {
				yearTextView.setVisibility(View.GONE);
			}
		}

		View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
		if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
			if (shoutcastHeadingView != null) {
				shoutcastHeadingView.setVisibility(View.VISIBLE);
			}
			if (shoutcastLineView != null) {
				shoutcastLineView.setVisibility(View.VISIBLE);
			}
			if (shoutcastTextView != null) {
				shoutcastTextView.setText(activity.trackInfoShoutcast);
				shoutcastTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeadingView != null) {
				shoutcastHeadingView.setVisibility(View.GONE);
			}
			if (shoutcastLineView != null) {
				shoutcastLineView.setVisibility(View.GONE);
			}
			if (shoutcastTextView != null) {
				shoutcastTextView.setVisibility(View.GONE);
			}
		}

		View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
		View descriptionLineView = infoView.findViewById(R.id.description_line);
		TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
		if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
			if (descriptionHeadingView != null) {
				descriptionHeadingView.setVisibility(View.VISIBLE);
			}
			if (descriptionLineView != null) {
				descriptionLineView.setVisibility(View.VISIBLE);
			}
			if (descriptionTextView != null) {
				descriptionTextView.setText(activity.trackInfoDescription);
				descriptionTextView.setVisibility(View.VISIBLE);

				ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so that it runs after the dialog's layout pass.
					scrollView.post(new ScrollToPositionRunnable4(activity, scrollView));
				}
			}
		} else {
			if (descriptionHeadingView != null) {
				descriptionHeadingView.setVisibility(View.GONE);
			}
			if (descriptionLineView != null) {
				descriptionLineView.setVisibility(View.GONE);
			}
			if (descriptionTextView != null) {
				descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds "<listening_to> title (artist, album, year)", leaving out empty parts, and appends
	 * the URI for items whose URI is shared. With no title the result is listening_to plus the
	 * URI. It is "" when there is no URI either, or when the item is null.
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

	private void setAsSound(int listPosition, int soundType) {
		// Setting a sound needs mounted external storage. Live streams are refused. Ringtones are
		// refused when the phone type is NONE. If there is no TelephonyManager, the device is
		// treated as cellular.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listPosition)) {
					item = playlist.getItem(listPosition);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

						boolean isCellularPhone = true;
						if (telephonyManager != null) {
							isCellularPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}

						if (!isCellularPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
							// Can't set a ringtone on non-cellular device
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeLabel(int soundType) {
		String label;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * The adapter is created once, and afterwards only its playlist is swapped. The scroll
	 * position saved by saveListPosition is then reapplied.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44635));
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

	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * A single Toast is reused, so a rapid second message replaces the first instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Pause is shown only when playing is true and the service is on this playlist. Otherwise play
	 * is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stops the blinking and leaves the time visible.
	 */
	private void resetProgressIndicator() {
		if (progressIndicator != null && timeCurrentView != null) {
			progressIndicator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The current index is set before the service is given the playlist, so the service starts at
	 * the tapped track. Binding happens only if it has not happened yet.
	 */
	private void playTrack(int listPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(listPosition);
		}

		AudioItem track = (AudioItem) getListAdapter().getItem(listPosition);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", listPosition);
				startService(serviceIntent);

				// updatePlayerState rewrites the title from the service only while trackTitleView
				// is null, so clearing it makes the next refresh show the chosen track.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerState();
				}
			}
		}
	}

	// Hand the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is looked up in the new playlist by
					// identity, then by URI.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							position = newPlaylist.indexOf(serviceAudioItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(serviceAudioItem.getUri());
							}
						} else {
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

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
	 * Sends the manager a playlist template without tracks, together with the resource array ids
	 * to expand from. The manager is asked to save the result to the JSON file that onCreate
	 * loads.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.EXPAND", null, this, Radio44635_PlaylistManager.class);
		Playlist tempPlaylist = new PlaylistBuilder(this)
				.setPath("Radio44635/radio_playlist_305041_253178_44635")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (tempPlaylist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", tempPlaylist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44635_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44635_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44635_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44635_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44635_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode savedMode = null;
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				savedMode = audioService.getPlaylistMode();
			} else {
				savedMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Saves the first visible row and the pixel offset of its top, and the playlist's player state
	 * and current track.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null) ? 0 : topView.getTop();

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * This is false whenever the service is unbound or there is no playlist.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The text comes from the first available source: the service's now-playing text (leaving out
	 * the "no track" placeholder), the playlist's current item, then the app name.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String itemTitle = audioService.getNowPlayingText();
			if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to) + " " + itemTitle;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (nowPlaying.length() == 0) {
			String appTitle = ThemeHelper.getAppName(this, themeId);
			nowPlaying = getString(R.string.listening_to) + " " + appTitle;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * Before the options menu exists there is no item to animate. The request is kept in
	 * startProgressWhenActionReady, and onCreateOptionsMenu acts on it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	final void updatePlayerState() {
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is pulled from the service only on the first refresh after the cached
				// view was cleared. Otherwise the NOW_PLAYING_TEXT_CHANGED broadcasts keep it
				// current.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeCurrent(this, TimeFormat.format(currentPosition));
				} else {
					setTimeCurrent(this, "0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeCurrent(this, "0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.SAVE", null, this, Radio44635_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44635_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play starts at the playlist's current index. Prev and next go through the service only while
	 * it plays this playlist; otherwise they move the local selection without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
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
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the adapter position given to menu.add in onCreateContextMenu; listOffset
	 * is added back to get the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1) {
			return super.onContextItemSelected(item);
		}

		int listPosition = listOffset + adapterPosition;
		switch (item.getGroupId()) {
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationSoundEnabled) {
				setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmSoundEnabled) {
				setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(listPosition);
					if (shareItem != null) {
						String nowPlaying = buildNowPlayingText(shareItem);
						if (nowPlaying.length() == 0) {
							String appTitle = ThemeHelper.getAppName(this, themeId);
							nowPlaying = getString(R.string.listening_to) + " " + appTitle;
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(listPosition);
				if (infoItem != null) {
					// Only the item is stored here. onPrepareDialog for the progress dialog starts
					// the fetch, and onSaveInstanceState keeps the item across recreation.
					trackInfoItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(listPosition);
				boolean autoplay = item.getGroupId() == MENU_GROUP_DOWNLOAD_AND_PLAY;
				if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(downloadItem.getUri(), false, autoplay);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", downloadItem.getUri());
						downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", autoplay);
						startService(downloadIntent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem cancelItem = playlist.getItem(listPosition);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.getUri());
				}
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_RESUME:
			playTrack(listPosition);
			break;
		case MENU_GROUP_PAUSE:
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					String action = item.getGroupId() == MENU_GROUP_PAUSE ? audioService.getPauseAction() : audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
			}
			break;
		case MENU_GROUP_CLEAR:
			// Releases the track if it is the current one, then deletes it from the audio cache
			if (audioService != null && playlist != null) {
				boolean refreshList = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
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

				if (refreshList) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(listPosition);
				if (deleteItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(deleteItem.getUri());
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", deleteItem.getUri());
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Controls are inflated from a ViewStub. The playlist comes from the playlist manager when it
	 * has a playlist entry to expand, and is otherwise built from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			trackInfoPending = showingTrackInfo || trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_ON_REFRESH);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// While the manager is loading or expanding, its pending broadcast delivers the playlist
		// and no new request is sent.
		if (!Radio44635_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44635_track_types, R.array.Radio44635_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A max age of 0 is sent when the track info dialog is showing or a fetch was
				// restored; otherwise one day.
				long maxAge = 24 * 60 * 60 * 1000;
				if (trackInfoPending) {
					maxAge = 0;
				}

				Intent loadIntent = new Intent("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.LOAD", null, this, Radio44635_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44635_playlist.json");
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setPath("Radio44635/radio_playlist_305041_253178_44635")
						.addTracks(this, R.array.Radio44635_track_files, R.array.Radio44635_track_titles, R.array.Radio44635_track_descriptions, R.array.Radio44635_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the restored ones are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44635_track_types, R.array.Radio44635_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44635_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		StartupHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The item id is info.position, without listOffset, so onContextItemSelected can
				// add the offset back.
				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids: 0 comes from DialogFactory, 2 shows fetched track info, and 3 is the progress
	 * dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogClickListener5(this))
					.setOnCancelListener(new DialogCancelListener6(this))
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelInfoListener2(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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

		// The default menu items go last
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			// A spinner requested before the menu existed is started here.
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
	 * A running track info fetch is cancelled, with interruption, so it does not call back into a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int listPosition = listOffset + position;
		if (listPosition >= 0) {
			playTrack(listPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		// The shuffle items leave result false, so they are then offered to
		// ThemeHelper.handleOptionsItem and finally to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists.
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
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		if (!result) {
			result = ThemeHelper.handleOptionsItem(this, item);
		}

		return result ? result : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();

		saveListPosition();

		configurationChanging = false;
	}

	/**
	 * Dialogs are created once in onCreateDialog and refilled here each time they are shown. The
	 * progress dialog starts the fetch for trackInfoItem: stream statistics for a live stream, the
	 * tags of an asset file, or those of a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				refreshTrackInfo(this);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					StreamInfoHandler listener = new StreamInfoHandler(this, item);
					InfoFetchTask task = new InfoFetchTask(listener);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					MetadataHandler listener = new MetadataHandler(this, item);

					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(listener);
						trackInfoTask = task;

						// Asset paths are relative to the playlist folder; with an empty or null
						// folder the URI is used as it is.
						try {
							String path = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(fd);
						} catch (IOException exception) {
							exception.printStackTrace();

							// On failure the fetch state is cleared so that a recreated activity
							// does not retry, and the item's own title and description are shown.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowItemInfoRunnable(this, item));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// A null item, such as after process death without a saved item, is reported
				// through a posted runnable instead of a fetch.
				if (handler != null) {
					handler.post(new InfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isLoaded();
		}
	}

	/**
	 * The list state is kept until onResume, when the list view's adapter is in place.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		listState = bundle.getParcelable(SAVED_STATE_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdManager.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The track info item is saved only while a fetch is pending. The dialog's scroll offset is
	 * captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable(SAVED_STATE_LIST_STATE, listState);

		if (trackInfoItem != null) {
			bundle.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
		}

		bundle.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		bundle.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(SAVED_STATE_START_PROGRESS_ON_REFRESH, startProgressWhenActionReady);
		bundle.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	/**
	 * bindRequested prevents a second bind while one is pending. The receivers registered here are
	 * unregistered in onStop, and the null checks prevent double registration.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();

		ThemeHelper.applyTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheAvailable) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			registerReceiver(playlistManagerReceiver, filter);
		}

		// If the service is not bound yet, this does nothing; the service connection refreshes
		// the UI then.
		updatePlayerState();
	}

	/**
	 * An expandable playlist is saved unless a save or an expansion is already running. The
	 * cached title and seek bar views are cleared so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio44635_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheAvailable) {
			unbindService(audioCacheConnection);
			cacheAvailable = false;
		}
		// Unbinding does not call the connection back, so the cache's going away is handled here.
		onCacheDisconnected(this);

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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress(this);

		AdManager.onStop();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio44635 activity;

		public AudioServiceReceiver(Radio44635 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback of another playlist does not change this screen.
			if (activity.isServicePlayingPlaylist()) {
				if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTitleText(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.resetProgressIndicator();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						setTimeCurrent(activity, "0:00");
						break;
					case Playing:
						activity.updatePlayerState();
						activity.updatePlayPauseButtons(true);
						activity.resetProgressIndicator();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
						break;
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						setTimeCurrent(activity, "0:00");
						activity.updatePlayPauseButtons(false);
						activity.resetProgressIndicator();

						// Clear the title unless it already shows "no track"
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTitleText("");
						}
						break;
					default:
						break;
					}

					// The rows are redrawn after any state change, so the current row stays marked.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(seekPosition);
					}
					setTimeCurrent(activity, TimeFormat.format(seekPosition));
				} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						// When stopped, the title stays blank, as in the Stopped case above.
						nowPlaying = "";
					}
					activity.setTitleText(nowPlaying);
				} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update
				} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTitleText(errorMessage);
					}
				}
			}
		}
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio44635 activity;

		public PlaylistManagerReceiver(Radio44635 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service's
				// playlist with the old one. A service with no playlist counts as a match.
				boolean serviceOnThisPlaylist = false;
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					serviceOnThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist);
				}

				Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(activity.savedRepeatMode());
					activity.playlist.setPlaylistMode(activity.getPlaylistMode());
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());

					// The loaded playlist is written back to the JSON file straight away.
					activity.savePlaylist();

					if (serviceOnThisPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.updatePlayerState();
					if (activity.audioService != null && activity.isServicePlayingPlaylist()
							&& activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, it is built again from the resource arrays.
				activity.expandPlaylist();
			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As for PLAYLIST_LOADED, without the save: expandPlaylist asks the manager to save.
				boolean serviceOnThisPlaylist = false;
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					serviceOnThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist);
				}

				Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(activity.savedRepeatMode());
					activity.playlist.setPlaylistMode(activity.getPlaylistMode());
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());

					if (serviceOnThisPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				hideRefreshProgress(activity);
			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the refresh spinner.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshProgress(activity);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio44635 activity;

		public SetRingtoneReceiver(Radio44635 activity) {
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
}
