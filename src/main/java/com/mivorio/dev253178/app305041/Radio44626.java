/*
 * Shows a radio playlist in a list screen with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService handles cached copies. The playlist
 * is either built at once from string arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by the Radio44626_PlaylistManager service. PlaylistManagerReceiver turns that service's
 * broadcasts into the activity's playlist field and hands it to the audio service through
 * syncWithService. AudioServiceReceiver follows state, position and now-playing broadcasts and
 * updates the title, time, seek bar and buttons, but only while isPlayingPlaylist holds. Binding
 * and receiver registration happen in onStart and are undone in onStop, list position and modes go
 * to SharedPreferences, and track info dialog state survives configuration changes through the
 * saved-instance Bundle.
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
 * onCreate attaches this listener to the play, pause and stop buttons; onClick also branches on
 * the prev, next and shuffle and repeat indicator ids.
 */
public class Radio44626 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
	 * START_PROGRESS_WHEN_ACTION_READY carries refreshInProgress, so a spinner requested before
	 * the menu existed is shown once the recreated menu is built. LIST_STATE is read in
	 * onRestoreInstanceState instead.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LIST_STATE = "listState";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Dialog ids for showDialog; onCreateDialog also handles id 0 through DialogFactory and passes
	 * any other id to super.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Context menu group ids
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_CACHE = 11;
	private static final int MENU_STORE_IN_CACHE = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_NOW = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_MAKE_FAVORITE = 18;
	private static final int MENU_DELETE_CACHED_COPY = 19;
	
	/**
	 * Last text given to setTrackTitle, kept even when no title view is found. It is saved under
	 * STATUS_TEXT and compared with the no_track string to decide whether other status text is on
	 * screen.
	 */
	String statusText;
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeHelper.getThemeId. The value
	 * selects the action bar theme and the app name used as fallback share text.
	 */
	int sourceId = -1;
	/**
	 * Refreshed from PodcastPreferences.getPlayerType in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * playlistExpandable decides whether the playlist comes from the manager service and whether
	 * it is saved in onStop. needRefreshAction keeps the refresh item in the options menu.
	 * refreshInProgress records a spinner request made while refreshMenuItem was still null.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	
	private boolean retainingConfig;
	/**
	 * listState is the ListView's own saved state: taken in onSaveInstanceState, applied once in
	 * onResume and then cleared. listOffset is added to list positions to turn them into playlist
	 * indices.
	 */
	private Parcelable listState;
	private int listOffset;
	
	Playlist playlist;
	PlaylistTask expandTask;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private CacheSyncTask6 backgroundTask;
	/**
	 * serviceReady guards the cache service bind in onStart and its unbind in onStop; serviceBound
	 * does the same for the audio service. bindRequested stops onStart from calling bindService
	 * again while a bind is pending, and onStop resets both audio flags after unbinding.
	 */
	boolean serviceReady;
	boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private Toast toast = null;
	
	/**
	 * The four allowed flags gate both the entries added in onCreateContextMenu and the matching
	 * cases in onContextItemSelected. shareEnabled instead decides whether the action bar share
	 * provider is kept in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;
	private boolean shareAllowed = true;	// Share is allowed by default
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
	 * showRefreshProgress and hideRefreshProgress put the spinner action view on it or clear it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * These view references are looked up lazily with findViewById and then reused. onStop nulls
	 * trackTitleView and seekBar so they are looked up again, and playTrack nulls trackTitleView
	 * so updateNowPlaying rewrites the title.
	 */
	private TextView trackTitleView;
	TextView currentTimeView;
	boolean indicatorVisible;
	SeekBar seekBar;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private View trackInfoView;
	/**
	 * True while the track info dialog is up; it gates filling the dialog in onPrepareDialog and
	 * saving its scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched or shown. onContextItemSelected sets it before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), and onPrepareDialog reads it to choose the fetch
	 * task.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetched values shown in the track info dialog. Each is saved and restored across
	 * configuration changes, and a null or empty one hides its heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView. It is read in onSaveInstanceState and
	 * applied after layout by ScrollToPositionTask3.
	 */
	int trackInfoScrollY;
	/**
	 * The running fetch task; onDestroy cancels it.
	 */
	TrackInfoTask activeTask;
	
	/**
	 * Drops the task and the item together. A later onSaveInstanceState then stores no pending
	 * fetch, and onCreate will not count one as restored.
	 */
	final void resetTrackInfoState() {
		activeTask = null;
		trackInfoItem = null;
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	boolean pendingExpand = false;
	
	/**
	 * Runs an IndicatorBlinkTask. The receivers start it on a paused state and stop it on
	 * Preparing, Playing and Stopped, making currentTimeView visible again.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new IndicatorBlinkTask(this));
	
	/**
	 * Posted on currentTimeView one second later by updateNowPlaying while the service is playing.
	 */
	Runnable trackTimeUpdater = new ProgressUpdateTask2(this);
	
	// Instance of handler to run UI thread processing
	private final Handler handler = new Handler();
	
	/**
	 * Builds the listening_to string, the title, and a parenthesised list of whichever of album,
	 * year and artist are non-empty, joined by commas in that order. The URI follows when
	 * shouldShareUri is true. For title Song, album A and artist B with no year, the result is the
	 * listening_to text followed by " Song (A, B)". With no title it falls back to the
	 * listening_to text plus the URI. It returns an empty string for a null item, or when both
	 * title and URI are empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		
		if (audioItem != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				nowPlaying = listeningTo + " " + title;
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				String artist = audioItem.getArtist();
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				if (gotAlbum || gotYear || gotArtist) {
					String more = " (";
					if (gotAlbum) {
						more += album;
						if (gotYear) {
							more += ", " + year;
						}
						if (gotArtist) {
							more += ", " + artist;
						}
					} else if (gotYear) {
						more += year;
						if (gotArtist) {
							more += ", " + artist;
						}
					} else if (gotArtist) {
						more += artist;
					}
					nowPlaying += more + ")";
				}
				if (audioItem.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = listeningTo + " " + audioItem.getUri();
				}
			}
		}

		return nowPlaying;
	}
	
	/**
	 * Checks run in this order: external storage mounted, playlist attached, index valid, item not
	 * a live stream, and not a ringtone on a device whose TelephonyManager reports
	 * PHONE_TYPE_NONE. Each failure shows a long toast. Only when all pass is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// The type here comes only from the three RingtoneManager cases in
						// onContextItemSelected, which are exactly the ones getSoundTypeName
						// accepts.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Detect a wifi-only device
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as not wifi-only, so the ringtone
						// request goes ahead.
						boolean wifiOnly = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (wifiOnly && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage , getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Creates the PlaylistAdapter on first use, otherwise points the existing one at the current
	 * playlist. It then scrolls to the listIndex row with the listTop pixel offset saved by
	 * saveListState. Both default to 0, so with nothing saved the list starts at the top. The
	 * ListView argument only gates the work; the scroll itself goes through getListView().
	 */
	private void restoreListState(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44626));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * different objects. It then persists the mode's name under PLAYLIST_MODE in the shared
	 * AudioActivity preferences file, and commit writes it synchronously. A null or empty toast
	 * shows nothing.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toast) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode, but the service takes the mode through its own
	 * setRepeatMode. The name stored under REPEAT_MODE is what savedRepeatMode and the repeat
	 * indicator cycle read back.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if the
	 * stored text is not a RepeatMode constant name.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Reuses one Toast, so quick successive messages replace the text of the toast on screen
	 * instead of queueing new ones.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the cache service maps the URI to.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service already holds the new playlist object itself, the index is not
				// reconciled. Otherwise a service playlist that does not match the new one is left
				// alone, and the new playlist is never handed over.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it points at the item the service
					// reports as current. Otherwise the current item is looked up in the new
					// playlist, first with indexOf and then by URI, or -1 is used when there is no
					// current item. For example, if the service is at index 3 but the item there
					// is not its current item, and that item's URI sits at index 5 of the new
					// playlist, index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new playlist, also when it is the
				// service's own playlist object.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist; the new one is then handed over
			// without index reconciliation. refresh follows every handover.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Prefers the activity's playlist, then the service's mode, and SEQUENTIAL when neither
	 * exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * These connection objects live as long as the activity, so the same instances go to
	 * bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection = new RadioServiceConnection(this);
	
	private ServiceConnection cacheServiceConnection = new RadioCacheConnection2(this);

    /**
     * Records the first visible row and its top pixel offset, which is 0 or negative once the row
     * is partly scrolled off. A row at index 7 scrolled up by 30 pixels is stored as listIndex 7
     * and listTop -30, and restoreListState reproduces that with setSelectionFromTop. With a
     * playlist, it also stores the player state name and the current index. Called from onPause
     * and before a refresh.
     */
    private void saveListState() {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		int top = 0;
		if (view != null) {
			top = view.getTop();
		}
		SharedPreferences preferences = getPreferences(0);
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
	 * True only when both the service and the playlist exist and isSamePlaylist matches them. The
	 * receivers and buttons use it to ignore playback of other playlists.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	
	/**
	 * Does nothing unless the service is playing this activity's playlist. The title is written
	 * only while trackTitleView is null, because setTrackTitle caches the view; a title refresh
	 * therefore needs the reference cleared first, as playTrack and onStop do. A position of -1
	 * shows 0:00, and while playing, trackTimeUpdater is queued one second later.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int timePosition = audioService.getPosition();
				if (timePosition != -1) {
					setTimeText(TimeFormat.format(timePosition));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(trackTimeUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
    /**
     * Stores the text in statusText even when no track_title view is found, so it is still saved
     * and restored with the instance state.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * A playing flag counts only when this activity's playlist is the one playing. Then play is
	 * hidden and pause is shown; otherwise the reverse.
	 */
	private void updatePlayButtons(boolean playing) {
    	playing = playing && isPlayingPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playing) {
    	   		playButton.setVisibility(View.GONE);
    		} else {
    	   		playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (playing) {
    	   		pauseButton.setVisibility(View.VISIBLE);
    		} else {
	    		pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
    
    /**
     * Looks up time_current once and reuses it; the text is dropped when the layout has no such
     * view.
     */
    void setTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		return getString(R.string.ringtone);
    	case RingtoneManager.TYPE_NOTIFICATION:
    		return getString(R.string.notification_sound);
    	case RingtoneManager.TYPE_ALARM:
    		return getString(R.string.alarm_sound);
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is dropped unless
     * isPlayingPlaylist holds, so playback of another playlist leaves this screen unchanged.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio44626 activity;
		
		public AudioServiceReceiver(Radio44626 parent) {
			this.activity = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingPlaylist()) {
				if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
					// Preparing refreshes the title from the service, shows pause, and resets the
					// seek bar and time to zero before playback starts.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						if (activity.progressIndicator != null) {
							if (activity.currentTimeView != null) {
								activity.progressIndicator.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					// The seek bar may not have been looked up yet, so it is found here before
					// resetting. Any status text other than no_track is cleared.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						activity.updatePlayButtons(false);
						if (activity.progressIndicator != null) {
							if (activity.currentTimeView != null) {
								activity.progressIndicator.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");	// Other status text is showing, so clear it
						}
						break;
					// Playing goes through updateNowPlaying, which queues the time updater. The
					// indicator is stopped and the time shown again.
					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayButtons(true);
						if (activity.progressIndicator != null) {
							if (activity.currentTimeView != null) {
								activity.progressIndicator.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused only swaps the buttons and starts the indicator.
					case Paused:
						activity.updatePlayButtons(false);
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
						break;
					default:
						break;
					}
					// Every state change repaints the list rows.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int timePosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(timePosition);
						activity.setTimeText(TimeFormat.format(timePosition));
					} else {
						int timePosition = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
						activity.setTimeText(TimeFormat.format(timePosition));
					}
				} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (activity.audioService != null) {
							if (activity.audioService.getState() == PlaybackState.Stopped) {
								if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
									text = "";	// Do not disturb other status text
								}
							}
						}
					} else {
						text = activity.getString(R.string.no_track);
					}
					activity.setTrackTitle(text);
				} else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update for a track change
				} else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
					// A null ERROR_MESSAGE leaves the title as it is.
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio44626 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it is registered in
     * onStart and unregistered in onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio44626 activity;
		
		public SetRingtoneReceiver(Radio44626 parent) {
			this.activity = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both broadcasts are currently ignored
			if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded playlist replaces
     * activity.playlist, takes the saved repeat mode and the current playlist mode, is synced with
     * the audio service, and is rebound to the list adapter.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio44626 activity;
		
		public PlaylistManagerReceiver(Radio44626 parent) {
			this.activity = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attachToService = false;
			String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// attachToService is decided before activity.playlist is replaced, so it compares
				// the service's playlist with the old one. It is true when the service has no
				// playlist or already holds the same one.
				if (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
					attachToService = true;
				}
				// The repeat mode comes from savedRepeatMode() and the playlist mode from
				// getPlaylistMode(), whatever the loaded playlist carried.
				RepeatMode repeatMode = activity.savedRepeatMode();
				// activity.playlist is still the old one here, so getPlaylistMode returns the old
				// playlist's mode, falling back to the service and then to SEQUENTIAL.
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncWithService(activity.playlist);
					activity.restoreListState(activity.getListView());
					// A freshly loaded playlist is written back through savePlaylist. The expand
					// branch skips this because its request asked the manager to save after
					// expanding.
					activity.savePlaylist();
					if (attachToService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateNowPlaying();
					// If the service is paused on this playlist, the indicator is started,
					// matching what a Paused broadcast would do.
					if (activity.audioService != null && activity.isPlayingPlaylist()
							&& activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is built through an expand request
				// instead.
				activity.expandPlaylist();
			} else if ("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
					attachToService = true;
				}
				RepeatMode repeatMode = activity.savedRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist expandedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (expandedPlaylist != null) {
					activity.playlist = expandedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncWithService(activity.playlist);
					activity.restoreListState(activity.getListView());
					if (attachToService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				// The spinner is cleared even when the broadcast carried no playlist.
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					// Only ERROR_EXPANDING clears the spinner.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

   /**
    * Inflates the list layout and controls and wires the buttons. It then restores state from the
    * Bundle and does one of three things: asks the manager to load a stored playlist, builds the
    * playlist from resources directly, or waits for a manager already at work.
    */
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	// Create the controls layout
    		stub.setLayoutResource(R.layout.radio_controls);
    		int id = -1;
    		// -1 is View.NO_ID, so the inflated controls keep the id given in radio_controls.
    		stub.setInflatedId(id);
	    	View controlsView = (View)stub.inflate();
	    	if (controlsView == null) {
	    		stub.setVisibility(View.GONE);
	    	}
        }
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// sourceId starts at -1, so the theme is looked up on each creation.
		if (sourceId == -1) {
			sourceId = ThemeHelper.getThemeId(this);
		}
		
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, sourceId);
	    }
	    
	    ListView lv = getListView();
		registerForContextMenu(lv);
	    
	    // Notes that a track info fetch was in flight at the last save, which sets the load
	    // request's max age below.
	    boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			// For screen orientation or other config changes
			showingTrackInfo = savedInstanceState.getBoolean(Radio44626.SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(Radio44626.GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(Radio44626.TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Radio44626.TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Radio44626.TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Radio44626.TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Radio44626.TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Radio44626.TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Radio44626.TRACK_INFO_SCROLL_Y, 0);
		
			statusText = savedInstanceState.getString(Radio44626.STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring refreshInProgress here makes onCreateOptionsMenu show the spinner once the
			// refresh item exists.
			refreshInProgress = savedInstanceState.getBoolean(Radio44626.START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(Radio44626.NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(Radio44626.PLAYLIST_IS_EXPANDABLE);
		}
		
		// When the manager is idle, the track type and file arrays decide whether the playlist
		// must come from it.
		if (!Radio44626_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio44626_track_types,
					R.array.Radio44626_track_files);
			if (playlistExpandable) {
				// The playlist is expandable, load it from a file instead of manually building it
				needRefreshAction = true;
				// Load requests carry a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms. It is 0
				// when a track info dialog was showing or being fetched before recreation.
				long maxAgeMilliseconds = 0;
				if (!showingTrackInfo && !restoredTrackInfo) {
					maxAgeMilliseconds = 24 * 60 * 60 * 1000;
				}
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.LOAD", null, this, Radio44626_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44626_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
				startService(intent);
			} else {
				// A non-expandable playlist is built at once from the four string arrays, with
				// repeat OFF and the current playlist mode, and then bound to the list.
				playlist = new PlaylistBuilder(this)
					.setPath("Radio44626/radio_playlist_305041_253178_44626")
					.addTracks(this, 
							R.array.Radio44626_track_files,
							R.array.Radio44626_track_titles,
							R.array.Radio44626_track_descriptions,
							R.array.Radio44626_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				restoreListState(lv);
			}
		} else {
			// The playlist manager service is still active
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio44626_track_types,
						R.array.Radio44626_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44626_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		
		Tracker.start(this);
    }

	/**
	 * Called once per id by showDialog. The track info view is kept in trackInfoView so that
	 * onPrepareDialog, which runs on every show, can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			dialog = DialogFactory.create(this);
		} else if (id == DIALOG_TRACK_INFO) {
	    	final LayoutInflater inflater = LayoutInflater.from(Radio44626.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Radio44626.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogClickFlagListener(this))
				.setOnCancelListener(new DialogCancelFlagListener(this))
				.create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
	    	ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogCancelTaskListener(this));
    		dialog = progressDialog;
	    } else {
	    	dialog = super.onCreateDialog(id);
	    }
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the dialog only while showingTrackInfo is set. Each optional field shows its
		// heading, line and text when non-empty and hides all three otherwise; an empty title
		// shows no_title.
		if (id == DIALOG_TRACK_INFO) {
	    	if (showingTrackInfo) {
		    	if (trackInfoView != null) {
		    		TextView trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		    		if (trackTitleText != null) {
		    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    				trackTitleText.setText(trackInfoTitle);
		    			} else {
		    				trackTitleText.setText(getString(R.string.no_title));
		    			}
		    		}
		    		View trackArtistLabel = trackInfoView.findViewById(R.id.artist_heading);
		    		View trackArtistSeparator = trackInfoView.findViewById(R.id.artist_line);
		    		TextView trackArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    			if (trackArtistLabel != null) {
		    				trackArtistLabel.setVisibility(View.VISIBLE);
		    			}
		    			if (trackArtistSeparator != null) {
		    				trackArtistSeparator.setVisibility(View.VISIBLE);
		    			}
		    			if (trackArtistText != null) {
				    		trackArtistText.setText(trackInfoArtist);
		    				trackArtistText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (trackArtistLabel != null) {
		    				trackArtistLabel.setVisibility(View.GONE);
		    			}
		    			if (trackArtistSeparator != null) {
		    				trackArtistSeparator.setVisibility(View.GONE);
		    			}
		    			if (trackArtistText != null) {
		    				trackArtistText.setVisibility(View.GONE);
		    			}
		    		}
		    		View trackAlbumLabel = trackInfoView.findViewById(R.id.album_heading);
		    		View trackAlbumSeparator = trackInfoView.findViewById(R.id.album_line);
		    		TextView trackAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    			if (trackAlbumLabel != null) {
		    				trackAlbumLabel.setVisibility(View.VISIBLE);
		    			}
		    			if (trackAlbumSeparator != null) {
		    				trackAlbumSeparator.setVisibility(View.VISIBLE);
		    			}
		    			if (trackAlbumText != null) {
				    		trackAlbumText.setText(trackInfoAlbum);
		    				trackAlbumText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (trackAlbumLabel != null) {
		    				trackAlbumLabel.setVisibility(View.GONE);
		    			}
		    			if (trackAlbumSeparator != null) {
		    				trackAlbumSeparator.setVisibility(View.GONE);
		    			}
		    			if (trackAlbumText != null) {
		    				trackAlbumText.setVisibility(View.GONE);
		    			}
		    		}
		    		View trackYearLabel = trackInfoView.findViewById(R.id.year_heading);
		    		View trackYearSeparator = trackInfoView.findViewById(R.id.year_line);
		    		TextView trackYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    			if (trackYearLabel != null) {
		    				trackYearLabel.setVisibility(View.VISIBLE);
		    			}
		    			if (trackYearSeparator != null) {
		    				trackYearSeparator.setVisibility(View.VISIBLE);
		    			}
		    			if (trackYearText != null) {
				    		trackYearText.setText(trackInfoYear);
		    				trackYearText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (trackYearLabel != null) {
		    				trackYearLabel.setVisibility(View.GONE);
		    			}
		    			if (trackYearSeparator != null) {
		    				trackYearSeparator.setVisibility(View.GONE);
		    			}
		    			if (trackYearText != null) {
		    				trackYearText.setVisibility(View.GONE);
		    			}
		    		}
		    		View trackShoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		View trackShoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
		    		TextView trackShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    			if (trackShoutcastLabel != null) {
		    				trackShoutcastLabel.setVisibility(View.VISIBLE);
		    			}
		    			if (trackShoutcastSeparator != null) {
		    				trackShoutcastSeparator.setVisibility(View.VISIBLE);
		    			}
		    			if (trackShoutcastText != null) {
				    		trackShoutcastText.setText(trackInfoShoutcast);
				    		trackShoutcastText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (trackShoutcastLabel != null) {
		    				trackShoutcastLabel.setVisibility(View.GONE);
		    			}
		    			if (trackShoutcastSeparator != null) {
		    				trackShoutcastSeparator.setVisibility(View.GONE);
		    			}
		    			if (trackShoutcastText != null) {
		    				trackShoutcastText.setVisibility(View.GONE);
		    			}
		    		}
		    		View trackDescriptionLabel = trackInfoView.findViewById(R.id.description_heading);
		    		View trackDescriptionSeparator = trackInfoView.findViewById(R.id.description_line);
		    		TextView trackDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    			if (trackDescriptionLabel != null) {
		    				trackDescriptionLabel.setVisibility(View.VISIBLE);
		    			}
		    			if (trackDescriptionSeparator != null) {
		    				trackDescriptionSeparator.setVisibility(View.VISIBLE);
		    			}
		    			if (trackDescriptionText != null) {
		    				trackDescriptionText.setText(trackInfoDescription);
				    		trackDescriptionText.setVisibility(View.VISIBLE);
					    	// Scroll to position, lagging behind in handler
			    		    ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		    if (sv != null) {
			    		    	// Scrolling before layout would have no content height to scroll
			    		    	// within, so the restore is posted to run later.
			    		    	sv.post(new ScrollToPositionTask3(this, sv));
			    		    }
		    			}
		    		} else {
		    			if (trackDescriptionLabel != null) {
		    				trackDescriptionLabel.setVisibility(View.GONE);
		    			}
		    			if (trackDescriptionSeparator != null) {
		    				trackDescriptionSeparator.setVisibility(View.GONE);
		    			}
		    			if (trackDescriptionText != null) {
		    				trackDescriptionText.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    	}
	    	}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
	    	// Picks the fetch by item kind. Live streams go to InfoFetchTask with the URI, asset
	    	// items go to MetadataLoader with an AssetFileDescriptor, and anything else goes to
	    	// UrlLoadTask with the URI. The task is stored in activeTask so onDestroy can cancel
	    	// it.
	    	final AudioItem item = trackInfoItem;
	    	if (item != null) {
		    	if (item.getType().isLiveStream()) {
		    		trackInfoItem = item;
		    		final StationStatusCallback callback = new StationStatusCallback(Radio44626.this, item);
		    		InfoFetchTask task = new InfoFetchTask(callback);
		    		activeTask = task;
		    		task.execute(item.getUri());
		    	} else {
		    		trackInfoItem = item;
		    		final ItemInfoCallback callback = new ItemInfoCallback(Radio44626.this, item);
		    		if (item.isAsset()) {
			    		MetadataLoader task = new MetadataLoader(callback);
			    		activeTask = task;
			    		try {
			    			String assetPath = item.getUri();
			    			// An asset URI is resolved inside the playlist folder when one is set:
			    			// folder music and URI song.mp3 open music/song.mp3. A null or empty
			    			// folder opens the URI as given.
			    			String assetFolder = playlist != null ? playlist.getFolder() : null;
			    			if (assetFolder != null && !"".equals(assetFolder)) {
			    				assetPath = assetFolder + "/" + assetPath;
			    			}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
				    		task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							activeTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetDisplayTask(Radio44626.this, item));
							}
						}
		    		} else {
			    		UrlLoadTask task = new UrlLoadTask(callback);
			    		activeTask = task;
			    		task.execute(item.getUri());
		    		}
		    	}
	    	} else {
	    		// With no item to fetch, TrackInfoErrorTask is posted rather than run inside
	    		// onPrepareDialog.
	    		if (handler != null) {
	    			handler.post(new TrackInfoErrorTask(this));
	    		}
	    	}
		}
	}

	/**
	 * Inflates the radio menu and then the default menu. The refresh item is kept only when
	 * needRefreshAction is set, and a pending spinner request is honoured now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
			    // The share intent is built once here, so its text reflects the track at the time
			    // the menu was created.
			    ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
			    shareActionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (refreshInProgress) {
	        	showRefreshProgress();
	    	}
		} else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * If the refresh item exists, the spinner goes on at once and the pending flag clears.
	 * Otherwise the flag is set so onCreateOptionsMenu can show the spinner later, as when
	 * onCreate starts an expansion before the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
		    refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		    refreshInProgress = false;
		} else {
	    	refreshInProgress = true;
		}
	}
	
	/**
	 * Clears both the action view and any pending request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
		    refreshMenuItem.setActionView(null);
		}
    	refreshInProgress = false;
	}
	
	/**
	 * The text comes first from the service's current track: the listening_to text plus its
	 * now-playing text, which is skipped when it equals no_track, then the URI if shouldShareUri
	 * is true. Failing that, it comes from the playlist's current item through getNowPlayingText.
	 * Finally, the app name for sourceId is used when all of that is empty.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to) + " " + nowPlaying;
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			shareText = getNowPlayingText(item);
		}
		
		if (shareText.length() == 0) {
			String sourceName = ThemeHelper.getAppName(this, sourceId);
			shareText = getString(R.string.listening_to) + " " + sourceName;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * The menu item id is the list position and the group id is the action; onContextItemSelected
	 * adds listOffset to reach the playlist index. Nothing is added for an invalid index, and the
	 * track info entry needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Refresh saves the list position before expanding, so restoreListState returns to it. The
	 * shuffle cases leave handled false, so those items also go to ThemeHelper.handleOptionsItem
	 * and then to super. The repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	saveListState();
	    	expandPlaylist();
	    	handled = true;
	       	break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.stop:
	        if (audioService != null) {
	    	    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
			handled = true;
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
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
	    }
	    if (!handled) {
	    	handled = ThemeHelper.handleOptionsItem(this, item);
	    }
	    
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Sends the manager a playlist built without addTracks, carrying path, modes and owner,
	 * together with the resource ids of the four arrays and the file name, and asks it to save
	 * after expanding. The result arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	final void expandPlaylist() {
        Intent intent;
		intent = new Intent("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.EXPAND", null, this, Radio44626_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setPath("Radio44626/radio_playlist_305041_253178_44626")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		if (newPlaylist != null) {
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", newPlaylist);
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44626_track_files);
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44626_track_titles);
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44626_track_descriptions);
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44626_track_types);
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44626_playlist.json");
	    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService(intent);
	    	showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}
	}
	
	/**
	 * Sends the current playlist object to be written to Radio44626_playlist.json, the same file
	 * the load and expand requests name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.SAVE", null, this, Radio44626_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44626_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * An item id of -1 means no list position is attached, so the item goes straight to super.
	 * Unknown group ids also return super's answer.
	 */
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		boolean changed = false;
        int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			trackIndex += listOffset;
			switch (item.getGroupId()) {
			
			case MENU_PLAY_NOW:
				playTrack(trackIndex);
				break;
			
			case MENU_PLAY:
				playTrack(trackIndex);
				break;
		
			case MENU_PAUSE:
		        if (audioService != null && playlist != null) {
		        	// Pause and stop act only when the chosen row is the current track of the
		        	// playlist the service holds; auto-resume is turned off first.
		        	boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		        	if (selected) {
		        		audioService.refresh();
		        		audioService.setAutoResume(false);
		        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        		startService(intent);
		        	}
		        }
		    	break;
		        
			case MENU_STOP:
		        if (audioService != null && playlist != null) {
		        	boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		        	if (selected) {
		        		audioService.refresh();
		        		audioService.setAutoResume(false);
		        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        		startService(intent);
		        	}
		        }
		    	break;
		        
			case MENU_MAKE_FAVORITE:
				if (audioService != null && playlist != null) {
					boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (selected) {
						audioService.refresh();
						audioService.setAutoResume(false);
						// When the chosen track is the one playing, the player is released before
						// its cached copy is cleared.
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playlist.getEntry(trackIndex));
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.deleteItem(playlist.getEntry(trackIndex));
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_DELETE_CACHED_COPY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			// Download-and-cache asks for autoplay when the download finishes, and store-in-cache
			// does not. The third argument of download matches the AUTOPLAY extra sent when the
			// cache service is unbound. Live streams and non-cacheable items are skipped.
			case MENU_DOWNLOAD_AND_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;

			case MENU_STORE_IN_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case MENU_ALARM_SOUND:
				if (alarmAllowed) {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			// Shares the selected row's text rather than the playing track, falling back to the
			// app name when the item yields no text.
			case MENU_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								String sourceName = ThemeHelper.getAppName(this, sourceId);
								shareText = getString(R.string.listening_to) + " " + sourceName;
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

			// trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
			// start the fetch.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
					    showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
    }
	
	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Marks the index as current, then takes the item from the list adapter at the same index. The
	 * play intent both starts the service and, when not yet bound, binds it; otherwise
	 * updateNowPlaying runs at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
		    	Intent intent = new Intent(audioService.getPlayAction(), null, Radio44626.this, audioService.getClass());
		    	intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
		    	startService(intent);
				// Clearing the cached title view makes updateNowPlaying write the new title.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative results of position plus listOffset are ignored.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
		    playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Play hands the playlist over and starts the service at the playlist's current index, or at 0
	 * without a playlist. Previous and next go to the service only while it plays this playlist;
	 * otherwise the cursor moves locally and the list is repainted.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
	        if (viewId == R.id.play) {
		        if (audioService != null) {
		    		audioService.setPlaylist(playlist);
			        audioService.refresh();
			        Intent intent = new Intent(audioService.getPlayAction(), null, Radio44626.this, audioService.getClass());
			    	intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    	intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			        startService(intent);
		        }
	        } else if (viewId == R.id.pause) {
		        if (audioService != null) {
		        	Intent intent = new Intent(audioService.getPauseAction(), null, Radio44626.this, audioService.getClass());
			        startService(intent);
		        }
	        } else if (viewId == R.id.stop) {
		        if (audioService != null) {
		    	    startService(new Intent(audioService.getStopAction(), null, Radio44626.this, audioService.getClass()));
		        }
	        } else if (viewId == R.id.prev) {
	        	if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio44626.this, audioService.getClass()));
	        	} else {
	    			if (playlist != null) {
	    				playlist.moveToPrevious();
	    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	        	}
	        } else if (viewId == R.id.next) {
	        	if (isPlayingPlaylist()) {
		    	    startService(new Intent(audioService.getNextAction(), null, Radio44626.this, audioService.getClass()));
	        	} else {
	    			if (playlist != null) {
	    				playlist.moveToNext(AdvanceMode.MANUAL);
	    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	        	}
	        } else if (viewId == R.id.indicator_shuffle_box) {
	    		if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	        		setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
	    		} else {
	        		setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
	    		}
	        } else if (viewId == R.id.indicator_repeat_box) {
	    		// Repeat cycles from the saved mode: OFF to ONE_TRACK to ALL_TRACKS and back to
	    		// OFF.
	    		RepeatMode mode = savedRepeatMode();
	    		switch (mode) {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The saved ListView state is only stashed here and is applied in onResume.
		listState = savedInstanceState.getParcelable(Radio44626.LIST_STATE);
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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the pending fetch item, the dialog fields and scroll offset, the
	 * refresh flags and the status text. onCreate reads all of them back except the list state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		listState = getListView().onSaveInstanceState();		
		savedInstanceState.putParcelable(Radio44626.LIST_STATE, listState);
		
		// Hang on to data used to show the track info dialog so we can retrieve it
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(Radio44626.GETTING_TRACK_INFO, trackInfoItem);
		}
		
		savedInstanceState.putBoolean(Radio44626.SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);				
			    if (scrollView != null) {
			    	trackInfoScrollY = scrollView.getScrollY();
			    	savedInstanceState.putInt(Radio44626.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			    }
			}
		}
		savedInstanceState.putString(Radio44626.TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(Radio44626.TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(Radio44626.TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(Radio44626.TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(Radio44626.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(Radio44626.TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(Radio44626.START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		savedInstanceState.putBoolean(Radio44626.NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(Radio44626.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(Radio44626.STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and bindRequested. It binds the cache
	 * service when serviceReady is false and registers each receiver whose field is null. onStop
	 * reverses all of this, so the two must stay paired. updateNowPlaying does nothing while
	 * audioService is still null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();
		
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyTheme(actionBar, sourceId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !bindRequested) {
    		// Start and bind to the new service instance
    		bindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
    		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!serviceReady) {
        	Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
        	bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Create and register the BroadcastReceiver to receive status updates from the AudioService
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Create and register the BroadcastReceiver to receive status updates from the SetRingtoneService
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }            
        }
        if (playlistManagerReceiver == null) {
            // Create and register the BroadcastReceiver to receive status updates from the playlist manager
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }            
        }

		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Radio44626_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (serviceReady) {
			unbindService(cacheServiceConnection);
			serviceReady = false;
		}
		
		// Receivers are unregistered and nulled so that the next onStart registers fresh ones.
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
		
		// Clears the spinner and any pending spinner request.
		hideRefreshProgress();
		
		AdManager.onStop();
	}

	/**
	 * Cancels the running track info fetch and drops the service reference and the album art
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
		
		if (activeTask != null) {
        	activeTask.cancel(true);
        	activeTask = null;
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
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		// The list position is saved on every pause, so restoreListState reads the latest
		// position.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			if (AdManager.isLoaded()) {
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
