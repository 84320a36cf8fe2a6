/*
 * A list screen for a radio playlist that drives a bound audio playback service and a bound audio
 * cache service. onCreate either asks the playlist manager service to load a saved playlist or
 * builds one from resource arrays; loads come back as broadcasts that swap in the playlist and
 * rebind the list. onStart binds both services and registers three receivers, and onStop undoes
 * each step and saves the playlist, so service references and broadcasts are live only between
 * those calls. Clicks, list taps and context-menu choices become intents to the audio, cache or
 * ringtone service, while shuffle and repeat choices are applied to both playlists and stored in
 * shared preferences.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio44616 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeHelper, and it is reused for the
	 * action bar and for the app name in share text.
	 */
	int themeId = -1;

	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list scroll position
	 * goes to getPreferences instead.
	 */
	private final static String PREFERENCES = "com.mivorio.dev253178.app305041.AudioActivity";
	private final static int DIALOG_RING = 0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * File the playlist manager loads the playlist from and saves it to.
	 */
	private final static String PLAYLIST_FILENAME = "Radio44616_playlist.json";

	/**
	 * Looked up on first use and cleared in onStop and playTrack; a null reference makes
	 * refreshPlaybackUi rewrite the title on its next pass.
	 */
	private TextView trackTitleView;
	TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	private ImageView albumArtView;
	private View trackInfoView;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Read in onStart, onStop and playTrack to decide whether to bind or unbind; this class itself
	 * only ever clears them.
	 */
	boolean serviceBound = false;
	boolean cacheBound = false;
	/**
	 * Stops onStart from binding again while a bind is still pending; reset in onStop after
	 * unbinding.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;

	boolean dirty = false;

	/**
	 * The list's own playlist. The service may hold a different instance, and isSamePlaylist
	 * decides whether the two count as the same list.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService cacheService;
	PlaylistTask playlistLoader;
	private boolean retainingConfig;
	/**
	 * Last title passed to setTrackTitle; saved across recreation, and compared with the no-track
	 * string by the receivers.
	 */
	String statusText;
	/**
	 * Saved in instance state; when set at creation, it forces the playlist load to use a maximum
	 * age of 0.
	 */
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that came before the refresh menu item
	 * existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;

	/**
	 * Item whose track info is wanted; onPrepareDialog starts a fetch for it, and it is saved in
	 * instance state so it survives recreation.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and read back
	 * in onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * List state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable savedListState;
	
	/**
	 * Added to list positions to turn them into playlist indexes; this class does not change it
	 * from its initial 0.
	 */
	private int listOffset;
	/**
	 * Started and stopped by the receivers as the playback state changes.
	 */
	ProgressIndicator progressController = new ProgressIndicator(new Radio44616BlinkRunnable(this));
	private final Handler handler = new Handler();
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved in instance state.
	 */
	private boolean needRefreshAction;
    /**
     * True when the resource track list needs expanding by the playlist manager. It chooses
     * loading through the service over building from resources, and it gates the save in onStop.
     */
    private boolean playlistExpandable;
    
    private CacheRefreshTask3 loadTask;
    private Radio44616$PlaylistManagerReceiver playlistReceiver;
    private Radio44616$SetRingtoneReceiver ringtoneReceiver;
    private Radio44616$AudioServiceReceiver audioServiceReceiver;
    
	/**
	 * Running track info task; cancelled in onDestroy and cleared by resetTrackInfo.
	 */
	TrackInfoTask currentLoadTask;

	/**
	 * Connection for the cache service, bound in onStart and unbound in onStop while cacheBound is
	 * set.
	 */
	@SuppressWarnings("unused")
	private final ServiceConnection cacheConnection = new Radio44616CacheConnection(this);
	/**
	 * Connection for the audio service, used by the binds in onStart and playTrack.
	 */
	private final ServiceConnection playerConnection = new Radio44616PlaybackConnection(this);

	/**
	 * Posted by refreshPlaybackUi to run one second after each refresh while the service is
	 * playing.
	 */
	Runnable positionUpdater = new Radio44616ProgressUpdater(this);

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop become start intents built
	 * from the service's own action strings, and do nothing while no service is held. Previous and
	 * next go to the service only when it is playing this list. Otherwise they move the list's own
	 * current index and redraw, or show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// The service is given this list before starting, so the index in the intent
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts at the list's current index, or at 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(AdvanceMode.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle_box) {
			// Any mode other than SEQUENTIAL counts as shuffled, so the toggle then turns shuffle
			// off.
			PlaylistMode mode = this.currentPlaylistMode();

			if (mode == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the value in
			// preferences rather than from the playlist.
			RepeatMode outerMode = savedRepeatMode();
			switch (outerMode) {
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

	/**
	 * Plays the item at a playlist index. The list's current index is set first; then the service
	 * receives this playlist, auto-resume is turned off and a play intent carries the index. If
	 * the service is not bound yet, the same intent is used to bind; otherwise the controls are
	 * refreshed at once. When the adapter has no item there, the method stops after updating the
	 * index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The index is used here as an adapter position, which matches the playlist index only
		// while listOffset is 0.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes refreshPlaybackUi take the title from the
			// service.
			trackTitleView = null;

			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Finds the time view on first use; the call does nothing if the layout has none.
	 */
	void setTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Pause shows only while playing and the service holds this list; in every other case play
	 * shows. For example, when the service plays another list, isPlaying true still leaves play
	 * visible here.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean doCombo = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (doCombo) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (doCombo) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the display name for a RingtoneManager type; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Asks SetRingtoneService to install the item at a playlist index as a ringtone, notification
	 * or alarm sound. Each failed precondition shows its own toast instead: storage not mounted,
	 * no playlist, no item at the index, a live stream, or a ringtone on a device without
	 * telephony.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String error = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}

			if (item != null) {
				if (item.getType().isLiveStream()) {
					String error = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				} else {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

					// Starts true, so a missing TelephonyManager counts as a phone.
					// PHONE_TYPE_NONE blocks only ringtones; notification and alarm sounds still
					// go ahead.
					boolean validPhone = true;
					if (tm != null) {
						int phoneType = tm.getPhoneType();
						validPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
					}

					if (validPhone == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service gets the item, the playlist folder and the type; its outcome
						// comes back as a RINGTONE_SET or ERROR broadcast.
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
	}

	/**
	 * Binds the current playlist to the list. A PlaylistAdapter is created the first time, and
	 * later calls swap the playlist into it. It then scrolls to the row and pixel offset stored by
	 * saveListPosition, or to row 0 at offset 0 when nothing is stored. A null list view skips
	 * everything.
	 */
	void restoreListAdapter(ListView l) {
		if (l != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44616));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}

		}
	}

	// Points the loaded playlist at the service's current track and hands it to the service
	void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service has no playlist, it simply receives the loaded one. If it holds a
		// playlist that isSamePlaylist rejects, the method returns without touching the service.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != loadedPlaylist) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service playlist's index is kept only if the item at it is the service's
					// current item. Otherwise the current item is searched for in the loaded list,
					// first as an item and then by URI, and -1 means it was not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index that fails isValidIndex, such as -1, leaves the loaded playlist's
					// index as it was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Also runs when both references are the same object, so the state is copied even
				// without an index search.
				loadedPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file path the cache
	 * service gives for it exists.
	 */
	boolean isTrackCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Takes the mode from the list's playlist, else from the service, else SEQUENTIAL; the
	 * PLAYLIST_MODE preference written by setPlaylistMode is not read here.
	 */
	final PlaylistMode currentPlaylistMode() {
		PlaylistMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies a shuffle mode to both the list's playlist and the service's playlist, and stores
	 * its name under PLAYLIST_MODE. A toast appears only for a non-empty message, which is why
	 * menu callers pass null.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastString) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(mode);
			}
		}

		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Same pattern for repeat, except the service is told through setRepeatMode. The stored
	 * REPEAT_MODE is what savedRepeatMode and the repeat toggle read back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Reuses one Toast, so repeated toggles update a single toast instead of creating a new one
	 * each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Builds share text from an item: the listening-to label and title, then getUri, getAlbum and
	 * getYear in parentheses joined by commas with empty ones skipped, then the URI again if
	 * shouldShareUri. For example, title Jazz, album Paris, and an empty URI and year give label,
	 * Jazz, (Paris). Without a title the label is followed by the URI. With neither, or with a
	 * null item, the result is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		
		if (item != null) {
			String listeningToLabel = getString(R.string.listening_to);
			String broadcast = item.getTitle();

			if (broadcast != null && broadcast.length() > 0) {
				listeningText = listeningToLabel + " " + broadcast;
				String location = item.getUri();
				String city = item.getAlbum();
				String country = item.getYear();

				boolean locationValid = (location != null && location.length() > 0);
				boolean cityValid = (city != null && city.length() > 0);
				boolean countryValid = (country != null && country.length() > 0);

				if (locationValid || cityValid || countryValid) {
					String locationText = " (";

					if (locationValid) {
						locationText += location;
						if (cityValid) {
							locationText += ", " + city;
						}
						if (countryValid) {
							locationText += ", " + country;
						}
					} else if (cityValid) {
						locationText += city;
						if (countryValid) {
							locationText += ", " + country;
						}
					} else if (countryValid) {
						locationText += country;
					}
					locationText += ")";
					listeningText += locationText;
				}
				
				if (item.shouldShareUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.getUri();
				}
			} else {
				String trackTitle = item.getUri();
				if (trackTitle != null && trackTitle.length() > 0) {
					listeningText = listeningToLabel + " " + item.getUri();
				}
			}
		}
		
		return listeningText;
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent. While the service plays, the text comes from its
	 * now-playing text, skipped when it equals the no-track string, plus the current item's URI if
	 * it may be shared. Otherwise the text is built from the list's current item. An empty result
	 * falls back to the label followed by the theme's app name.
	 */
	private Intent createShareIntent() {
		String listeningText = "";
		String currentTitle = null;

		if (audioService != null && audioService.isPlaying()) {
			currentTitle = audioService.getNowPlayingText();
			if (currentTitle != null && currentTitle.length() > 0 &&
					(currentTitle.equals(getString(R.string.no_track)) == false)) {
				listeningText = getString(R.string.listening_to) + " " + currentTitle;
			}
			
			AudioItem litem = audioService.getCurrentItem();
			if (litem != null && litem.shouldShareUri()) {
				if (listeningText.length() > 0) {
					listeningText += " ";
				}
				listeningText += litem.getUri();				
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			listeningText = buildListeningText(currentItem);
		}

		if (listeningText.length() == 0) {
			String entryTitle = ThemeHelper.getAppName(this, themeId);
			listeningText = getString(R.string.listening_to) + " " + entryTitle;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
		return shareIntent;
	}

	/**
	 * Also drops any pending request, so a later onCreateOptionsMenu will not show the spinner
	 * again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Drops the references without cancelling the task.
	 */
	final void resetTrackInfo() {
		currentLoadTask = null;
		trackInfoItem = null;
	}

	/**
	 * If the menu is not built yet, the request waits in progressPending and onCreateOptionsMenu
	 * replays it once it finds the refresh item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Pulls the title, position and button state from the service, but only when it is playing
	 * this list. The title is rewritten only when the cached title view was cleared. A position of
	 * -1 shows 0:00. While playing, the position updater is posted to run after 1000 ms.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			boolean isPlayerReady = audioService.isPlaying();
			if (isPlayerReady) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				if (position != -1) {
					String timeString = TimeFormat.format(position);
					setTimeText(timeString);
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
	 * Compares with isSamePlaylist, so an equivalent copy held by the service counts as this list;
	 * false whenever either playlist reference or the service is missing.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * Stores the text before touching the view, so statusText is saved and compared even when the
	 * layout has no title view.
	 */
	void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Saves the first visible row and its top offset for restoreListAdapter, plus the playlist's
	 * player state and current index. For example, row 4 sitting 12 pixels above the list top
	 * saves listIndex 4 and listTop -12.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Asks the playlist manager to write the current playlist to PLAYLIST_FILENAME; completion is
	 * broadcast as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.action.SAVE", null, this,
        		Radio44616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
	}
	
	/**
	 * Builds a playlist from the resource path, the current shuffle mode and repeat OFF, without
	 * adding tracks. It then asks the manager to fill it from the track resource arrays, save it
	 * and broadcast PLAYLIST_EXPANDED. The refresh spinner stays up until that broadcast or an
	 * ERROR arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.action.EXPAND", null, this,
				Radio44616_PlaylistManager.class);
		
		Playlist playlist = (new PlaylistBuilder(this))
		.setPath("Radio44616/radio_playlist_305041_253178_44616")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(this.currentPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(this.getClass().getName())
		.build();

		// When the builder returns null, the list is rebound to the playlist already held.
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44616_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44616_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio44616_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44616_track_types);
			
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show(); 
			restoreListAdapter(this.getListView());
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles context-menu choices. The item id carries the list position and the group id the
	 * action, and position plus listOffset gives the playlist index. An id of -1 or an unknown
	 * group is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		int index = item.getItemId();
		if (index != -1) {
			int overallIndex = listOffset + index;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Set ringtone
				if (ringtoneEnabled) {
					setAsSound(overallIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Set notification sound
				if (notificationEnabled) {
					setAsSound(overallIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Set alarm sound
				if (alarmEnabled) {
					setAsSound(overallIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Share track
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem litem = playlist.getItem(overallIndex);
						if (litem != null) {
							String listeningText = buildListeningText(litem);
							// Falls back to the label and app name when the item has neither a
							// title nor a URI.
							if (listeningText.length() == 0) {
								String entryTitle = ThemeHelper.getAppName(this, themeId);
								listeningText = getString(R.string.listening_to) + " " + entryTitle;
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
			case 6:
				// Display track info
				if (playlist != null) {
					AudioItem litem = playlist.getItem(overallIndex);
					if (litem != null) {
						litem.getType().isLiveStream();
						// Showing the progress dialog leads to onPrepareDialog, which starts the
						// fetch for trackInfoItem.
						trackInfoItem = litem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Cache and play
				if (playlist != null) {
					AudioItem litem = playlist.getItem(overallIndex);
					if (litem != null && litem.isCacheable()) {
						// Live streams are not downloaded. Without a bound cache service, the same
						// request goes out as a DOWNLOAD intent with AUTOPLAY true.
						if (litem.getType().isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(litem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", litem.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				// Cache
				if (playlist != null) {
					AudioItem litem = playlist.getItem(overallIndex);
					if (litem != null && litem.isCacheable()) {
						if (litem.getType().isLiveStream() == false) {
							if (cacheService != null) {
								// Same as the branch above, but without autoplay.
								cacheService.download(litem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", litem.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Remove from cache
				if (playlist != null && cacheService != null) {
					AudioItem litem = playlist.getItem(overallIndex);
					if (litem != null) {
						// Needs the bound cache service; this branch has no intent fallback.
						cacheService.cancelDownload(litem.getUri());
					}
				}
				break;
			case 14:
				// Play
				playTrack(overallIndex);
				break;
			case 15:
				// Play, options
				playTrack(overallIndex);
				break;
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null) {
					boolean hasCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(overallIndex));
					if (hasCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null) {
					boolean hasCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(overallIndex));
					if (hasCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// For the track the service is on, the player is released before its cache entry
				// is deleted; for any other row only the cache entry is deleted. The list redraws
				// only when one of these ran.
				boolean listUpdated = false;
				if (audioService != null && playlist != null) {
					boolean hasCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(overallIndex));
					if (hasCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (cacheService != null) {
							cacheService.deleteItem(playlist.getEntry(overallIndex));
						}
						listUpdated = true;
					} else if (cacheService != null) {
						cacheService.deleteItem(playlist.getEntry(overallIndex));
						listUpdated = true;
					}

					if (listUpdated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem litem = playlist.getItem(overallIndex);
					if (litem != null) {
						if (cacheService != null) {
							// Deletes by URI, through the bound service or else through a DELETE
							// intent.
							cacheService.deleteItem(litem.getUri());							
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", litem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Returns straight away, so an unknown group reports whatever the superclass
				// returns.
				return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the list and the radio controls, wires the buttons, applies the theme and restores
	 * saved track-info and refresh state. It then does one of three things: asks the playlist
	 * manager to load the saved playlist, builds the playlist from resource arrays and binds it,
	 * or, when a load is already running, waits for its broadcast and shows the spinner if an
	 * expansion is in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own ids, so the play, pause and stop lookups below
			// find their buttons.
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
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
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setHomeEnabled(bar, false);
			ThemeHelper.applyTheme(bar, themeId);
		}		

		final ListView listView = getListView();
		registerForContextMenu(listView);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was under way; either that or an open dialog drops the
			// load's maximum age to 0 below.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

        // Restore the data, if it is already loaded, else schedule a load
        if (Radio44616_PlaylistManager.isLoading(this) == false) {
            // Only expandable track lists go through the manager service; the others are built
            // synchronously and bound below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44616_track_types, R.array.Radio44616_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;

                // Update no more than every 24 hours
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                	maxAge = 0;
                }
                
                Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.action.LOAD", null, this,
                		Radio44616_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                playlist = (new PlaylistBuilder(this))
                .setPath("Radio44616/radio_playlist_305041_253178_44616")
                .addTracks(this, R.array.Radio44616_track_files, R.array.Radio44616_track_titles,
                		R.array.Radio44616_track_descriptions, R.array.Radio44616_track_types)
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(this.currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
                restoreListAdapter(listView);
            }
        } else {
        	// Saved state already holds these flags, so they are recomputed only on a fresh start.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio44616_track_types, R.array.Radio44616_track_files);
        		needRefreshAction = playlistExpandable;
        	}

        	if (Radio44616_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.showInterstitial(this);

		Tracker.start(this);
	}

	/**
	 * Builds the menu for a long-pressed row: a track-info entry in group 6 when the playlist has
	 * an item there, plus the ringtone, notification, alarm and share entries whose flags are on.
	 * Each entry's id is the raw list position, which onContextItemSelected turns back into a
	 * playlist index. An invalid index or no playlist adds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int clickIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(clickIndex)) {
			// User clicked a valid index. Create the menu
			AudioItem item = playlist.getItem(clickIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the dialogs by id. The track info dialog keeps its inflated view in trackInfoView,
	 * so onPrepareDialog and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_RING:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new DialogClickListener44616(this))
			.setOnCancelListener(new DialogCancelListener44616(this))
			.create();
			dialog = alertDialog;
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskDialogListener44616(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the radio menu and then the default menu. The share item gets a ShareActionProvider
	 * fed by createShareIntent only when shareProviderEnabled, and is removed otherwise. The
	 * refresh item is kept only when needRefreshAction, and a pending spinner request is replayed
	 * on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater supportMenuInflater = getSupportMenuInflater();

		supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareProviderEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				provider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		supportMenuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info task and drops the references to the service and album art; unbinding
	 * and receiver removal are done in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onPause();

		super.onDestroy();

		AudioService service = audioService;

		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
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
		// A negative index, possible only when listOffset is negative, is ignored.
		int overallIndex = listOffset + position;
		if (overallIndex >= 0) {
			playTrack(overallIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles the options menu. Shuffle items set result to false after acting, so ThemeHelper and
	 * the superclass also see them. Repeat items do the same only when there is no playlist.
	 * Refresh saves the scroll position before expanding, so restoreListAdapter can return to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			result = false;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				result = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
		} else if (id == R.id.goto_current_track) {
			// Whatever the playlist, this item ends with the no-current-track toast.
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
		} else {
			result = false;
		}

		if (result == false) {
			result = ThemeHelper.handleOptionsItem(this, item);
			if (result == false) {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		
		ActivityHooks.prepare();

		ActivityHooks.onDestroy();
		super.onPause();

		// Save the scroll position every time the app loses focus

		saveListPosition();

		// onRetainNonConfigurationInstance runs after this and sets it again when the activity is
		// being recreated for a configuration change.
		retainingConfig = false;
	}

	/**
	 * For the track info dialog, fills the title, artist, album, year, shoutcast and description
	 * from the trackInfo fields. Each heading, divider and text is hidden when its value is empty;
	 * the title instead falls back to the no-title string. For the progress dialog, starts the
	 * fetch that supplies those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.no_title));
					}
				}

				String artist = trackInfoArtist;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				String album = trackInfoAlbum;
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (album != null && album.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(album);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				String year = trackInfoYear;
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (year != null && year.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(year);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				String shoutcast = trackInfoShoutcast;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (shoutcast != null && shoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(shoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				String description = trackInfoDescription;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);

						//	Restore the scroll position
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new ScrollToPositionRunnable44616(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Live streams are queried by InfoFetchTask, assets are read through an
		// AssetFileDescriptor, and anything else is loaded from its URI by UrlLoadTask. Each task
		// goes into currentLoadTask so onDestroy can cancel it.
		case DIALOG_GETTING_TRACK_INFO:
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					Radio44616StreamInfoCallback callback = new Radio44616StreamInfoCallback(this, item);
					InfoFetchTask task = new InfoFetchTask(callback);
					currentLoadTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackInfoCallback44616 callback = new TrackInfoCallback44616(this, item);

					if (item.isAsset()) {

						MetadataLoader task = new MetadataLoader(callback);
						currentLoadTask = task;

						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Assets sit under the playlist folder, so folder music and URI a.mp3
							// open music/a.mp3; a null or empty folder uses the URI alone.
							if (folder != null && folder.equals("") == false) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();

							// When the asset cannot be opened, the task and item are dropped and
							// the item is shown through a runnable posted to the handler.
							currentLoadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable44616(this, item));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(callback);
						currentLoadTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable44616(this));
				}
			}
			break;
		default:
			break;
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
			ActivityHooks.isLoaded();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied only once; clearing it keeps later resumes from jumping back to an old scroll
		// position.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityHooks.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Stays true until the next onPause resets it.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back: list state, the pending track-info item, dialog flag
	 * and texts, spinner and refresh flags, and the status title. The dialog's scroll offset is
	 * saved only while the dialog is shown; otherwise it is left out and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and the cache service, registers the three receivers, then refreshes
	 * the controls. Each step is guarded by a flag or a null field, so a repeated start does not
	 * bind or register twice; onStop undoes the same groups.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.isEnabled();

		ThemeHelper.applyTheme(getSupportActionBar(), themeId);

		playerMode = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio44616$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio44616$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio44616$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
            }
        }

		// Does nothing until audioService is set and playing this list.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache refresh
	 * task, unbinds both services and unregisters the receivers. It also forgets the cached title
	 * view and seek bar, so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && Radio44616_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityHooks.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
