/*
 * Player screen for a fixed radio playlist: it lists the tracks, drives the AudioService with
 * intents for play, pause, stop, previous and next, and offers per-track context actions for
 * sharing, track info, ringtone setting and cache downloads. The playlist is either built at once
 * from resource arrays or, when those arrays mark it expandable, loaded or expanded by
 * Radio44609_PlaylistManager and delivered back through Radio44609$PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers three broadcast receivers, and onStop
 * undoes each step, so bindings and receivers live only between those two calls. Playback updates
 * arrive through Radio44609$AudioServiceReceiver, which calls the package-private UI helpers at
 * the end of this class. Shuffle and repeat choices are stored in shared preferences and pushed to
 * both the local and the service playlists.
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

public class Radio44609 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeHelper.getThemeId, and the value
	 * is passed to the theme and app-name helpers.
	 */
	int accentColor = -1;

	/**
	 * No service is assigned to this field in this class and onDestroy nulls it; playback actions
	 * check it and silently do nothing while it is null.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Radio44609$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio44609$AudioServiceReceiver audioServiceReceiver;
	private Radio44609$SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;

	Playlist playlist;

	/**
	 * serviceBound and bindRequested together stop onStart from binding again while a bind is
	 * pending or active; onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	boolean cacheBound;
	private boolean bindRequested = false;

	/**
	 * Context-menu entries for ringtone, notification and alarm are added and acted on only when
	 * the matching flag is set; with these values only share is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Controls the action-bar share item, separately from shareAllowed, which controls the
	 * context-menu share entry.
	 */
	private boolean shareEnabled = false;
	boolean playWhenReady = false;

	private Toast toast = null;
	/**
	 * Set when refresh progress is requested before the options menu has a refresh item;
	 * onCreateOptionsMenu shows the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while the playlist is expandable, which keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	private boolean retainingConfig;
	/**
	 * Added to list positions to get playlist indices in clicks and context menus; this class
	 * never assigns it, so positions and indices match.
	 */
	private int indexOffset;

	/**
	 * Track-info state kept across recreation: whether the dialog is showing, the item being
	 * looked up, the running task and the fetched fields shown by dialog 2.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Created in the constructor, so posted tasks run on the thread that built the activity, the
	 * main thread.
	 */
	private final Handler uiHandler;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	SeekBar seekBar;
	TextView currentTimeView;
	boolean extraFlag;
	private CacheSyncTaskB loadTask;
	PlaylistTask activeLoader;

	/**
	 * Connections and helpers are built in the constructor with a back-reference to this activity.
	 */
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	ProgressIndicator progressHelper;
	String statusText;
	Runnable positionUpdater;

	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Follows the build type, so this is true only in debug builds.
	 */
	boolean isLoggingEnabled() {
		return BuildConfig.DEBUG;
	}

	/**
	 * Shows the play control and starts the progress indicator, the same steps the audio receiver
	 * takes for Paused.
	 */
	final void showPausedState() {
		updatePlayPauseButtons(false);
		startProgressIndicator();
	}

	/**
	 * Creates the handler and the helper objects that need this activity before onCreate runs.
	 */
	public Radio44609() {
		uiHandler = new Handler();
		audioServiceConnection = new PlaybackServiceConnection(this);
		cacheServiceConnection = new CacheServiceConnection4(this);
		progressHelper = new ProgressIndicator(new BlinkTask2(this));
		positionUpdater = new ProgressUpdater5(this);
	}

	/**
	 * Builds share text as the listening-to string plus the title, then whichever of album, artist
	 * and year are non-empty in parentheses joined by commas, then the URI when the item asks for
	 * it. Example: title T, no album, artist A and year 1999 gives the prefix plus "T (A, 1999)".
	 * Without a title it uses the prefix plus the URI, and it returns an empty string for a null
	 * item or when neither title nor URI exists.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		String nowPlayingText = "";
		if (audioItem != null) {

			String listeningTo = getString(R.string.listening_to);
			String singleLineText = audioItem.getTitle();
			if ((singleLineText != null) && (singleLineText.length() > 0)) {
				singleLineText = listeningTo + " " + singleLineText;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String genre = audioItem.getYear();
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveGenre = false;
				if ((album != null) && (album.length() > 0)) {
					haveAlbum = true;
				}
				if ((artist != null) && (artist.length() > 0)) {
					haveArtist = true;
				}
				if ((genre != null) && (genre.length() > 0)) {
					haveGenre = true;
				}
				if (haveAlbum || haveArtist || haveGenre) {
					singleLineText += " (";
					if (haveAlbum) {
						singleLineText += album;
						if (haveArtist) {
							singleLineText += ", " + artist;
						}
						if (haveGenre) {
							singleLineText += ", " + genre;
						}
					} else if (haveArtist) {
						singleLineText += artist;
						if (haveGenre) {
							singleLineText += ", " + genre;
						}
					} else if (haveGenre) {
						singleLineText += genre;
					}
					singleLineText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (singleLineText.length() > 0) {
						singleLineText += " ";
					}
					singleLineText += audioItem.getUri();
				}
				nowPlayingText = singleLineText;
			} else {
				String uri = audioItem.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					nowPlayingText = listeningTo + " " + audioItem.getUri();
				}
			}
		}

		return nowPlayingText;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The ad manager sees the event before the default handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons and the shuffle and repeat indicators by view id; service
	 * commands are sent as intents addressed to the service's own class with the action names it
	 * supplies.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int viewId = v.getId();

			// Play hands the whole local playlist to the service first and asks it to play this
			// playlist's current index, or 0 without a playlist; PLAYER_TYPE 3 matches the value
			// sent when binding in onStart.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio44609.this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Radio44609.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio44609.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist, previous and next go through the service;
				// otherwise only the local selection moves and the list redraws, with no playback
				// started.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Radio44609.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio44609.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the mode
				// stored in preferences rather than the playlist's.
				RepeatMode repeatMode = savedRepeatMode();
				switch (repeatMode) {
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
	 * Each menu item carries the list position as its item id and the action as its group id; the
	 * position plus indexOffset is the playlist index. Items with id -1 and unknown groups go to
	 * the superclass, while every known group reports true even when its action is skipped.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean result = false;
		int whichContext = item.getItemId();
		if (whichContext != -1) {

			whichContext += indexOffset;

			// See if this is one of ours
			result = true;
			switch (item.getGroupId()) {
			case 1: // Set as ringtone
				if (ringtoneAllowed) {
					setAsRingtone(whichContext, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Set as notification sound
				if (notificationAllowed) {
					setAsRingtone(whichContext,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Set as alarm sound
				if (alarmAllowed) {
					setAsRingtone(whichContext, RingtoneManager.TYPE_ALARM);
				}
				break;
			// The share text falls back to the listening-to string plus the app name when the item
			// yields no text.
			case 4: // Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = null;
						audioItem = playlist.getItem(whichContext);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								String about = ThemeHelper.getAppName(this,
										accentColor);
								nowPlayingText = getString(R.string.listening_to)
										+ " " + about;
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog for that id starts the
			// lookup that matches the item type.
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(whichContext);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();

						// Now ready to fetch track info
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Only cacheable, non-live items are downloaded; with the cache service bound the call
			// is direct, otherwise a DOWNLOAD intent starts the service. This group requests
			// autoplay.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(whichContext);
					if ((audioItem != null) && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
										false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev253178.app305041.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.mivorio.dev253178.app305041.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;
			// Same path as group 11 but with autoplay false, so the item is only stored.
			case 12: // Download for offline playback
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(whichContext);
					if ((audioItem != null) && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
										false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev253178.app305041.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.mivorio.dev253178.app305041.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Deletes through the bound cache service only; unlike group 19 it sends no intent
			// when the service is not bound.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(whichContext);
					if (audioItem != null) {
						audioCacheService.deleteItem(audioItem
								.getUri());
					}
				}
				break;
			case 14: // Play now
				playTrack(whichContext);
				break;
			case 15:
				playTrack(whichContext);
				break;
			case 16: // Pause
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track; auto-resume is turned off before the command is sent.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(whichContext)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(
									audioService.getPauseAction(), null,
									Radio44609.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17: // Stop
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(whichContext)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(
									audioService.getStopAction(), null,
									Radio44609.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18: // Cancel
				// For the current track of the service's playlist the player is released and its
				// download cancelled; for any other row only a download is cancelled, and only
				// when the cache service is bound.
				if ((audioService != null) && (playlist != null)) {
					boolean refreshList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(whichContext)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService
									.cancelDownload(playlist
											.getEntry(whichContext));
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						// Assume item is queued for download
						audioCacheService.cancelDownload(playlist.getEntry(whichContext));
						refreshList = true;
					}
					if (refreshList) {
						BaseAdapter listAdapter = (BaseAdapter) this
								.getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Falls back to a DELETE intent when the cache service is not bound.
			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem audioItem = null;
					audioItem = playlist.getItem(whichContext);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem
									.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev253178.app305041.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The control bar is inflated from the stub using radio_controls; setInflatedId(-1) lets
		// the inflated root keep its own id, and the stub is hidden if inflation returns nothing.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub
					.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(-1);
			View musicControlView = musicControlStub.inflate();
			if (musicControlView == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after the stub inflates, since findViewById only finds views
		// already in the hierarchy.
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

		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, accentColor);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		// Records whether a track-info lookup or dialog was active before recreation, which
		// shortens the playlist load's allowed age below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title from saved state without waiting for a service broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is not already loading, an expandable playlist is requested from it and
		// arrives later through the playlist receiver; a non-expandable one is built at once from
		// the resource arrays and shown immediately.
		if (!Radio44609_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio44609_track_types,
					R.array.Radio44609_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// MAX_AGE_MILLISECS is one day (86400000 ms) normally and 0 when the activity was
				// recreated during a track-info lookup.
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAgeMillis = 86400000;
				}
				Intent loadIntent = new Intent(
						"com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.LOAD",
						null, this, Radio44609_PlaylistManager.class);
				loadIntent
						.putExtra(
								"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
								"Radio44609_playlist.json");
				loadIntent
						.putExtra(
								"com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAgeMillis);
				startService(loadIntent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setPath(
								"Radio44609/radio_playlist_305041_253178_44609")
						.addTracks(
								this,
								R.array.Radio44609_track_files,
								R.array.Radio44609_track_titles,
								R.array.Radio44609_track_descriptions,
								R.array.Radio44609_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				restoreListState(listView);
			}
		} else {
			// A load is already running: only a fresh start recomputes expandability, and a
			// running expansion shows the refresh spinner, deferred until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio44609_track_types,
						R.array.Radio44609_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44609_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		Tracker.start(this);
	}

	/**
	 * Item ids are the raw list position and onContextItemSelected adds indexOffset again. No
	 * playlist or an invalid index gives an empty menu, and the track-info entry is added only
	 * when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = info.position + indexOffset;
		AudioItem audioItem = null;
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Info first
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id 0 comes from DialogFactory, id 2 is the track-info dialog whose view is kept in
	 * trackInfoView for onPrepareDialog, and id 3 is the indeterminate progress dialog shown
	 * during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);

			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogOkListenerB(this))
					.setOnCancelListener(new DialogCancelListenerB(this))
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadCancelListenerB(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates two menus; the share and refresh items are removed unless their flags are set, and
	 * a spinner requested before the menu existed is shown once the refresh item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = false;

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				// The share text is fixed when the menu is built; later track changes do not
				// update it here.
				shareProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	/**
	 * Cancels any running track-info task and releases the service reference, the pending item and
	 * the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
		AudioService service = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Negative indices are ignored; a click starts playback of that track at once.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int playlistIndex = position + indexOffset;
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * modeChanged marks items handled here; shuffle items leave it false, so ThemeHelper and then
	 * the superclass also see them, and repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		boolean modeChanged = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio44609.this, audioService.getClass());
				startService(intent);
			}
			modeChanged = true;
			break;
		// Saves the scroll position first so restoreListState can return to it when the expanded
		// playlist arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			modeChanged = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			modeChanged = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			modeChanged = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			modeChanged = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				modeChanged = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				modeChanged = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				modeChanged = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available,
					Toast.LENGTH_LONG).show();
			modeChanged = true;
			break;
		default:
			break;
		}
		result = modeChanged || ThemeHelper.handleOptionsItem(this, item);
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves the list scroll and current track on every pause and resets retainingConfig.
	 */
	@Override
	protected void onPause() {

		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * For id 2, each field's heading, line and text are shown only when its value is non-empty,
	 * and an empty title shows the no-title string. For id 3 the lookup task depends on the item:
	 * live streams use StreamInfoLoader, assets read a file descriptor from the assets, and other
	 * items load by URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView
									.post(new ScrollToBottomTaskB(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				AudioItem audioItem = pendingTrackItem;
				if (audioItem.getType().isLiveStream()) {
					pendingTrackItem = audioItem;
					StreamInfoLoader loader = new StreamInfoLoader(this, audioItem);
					InfoFetchTask task = new InfoFetchTask(loader);
					trackInfoTask = task;
					task.execute(audioItem.getUri());
				} else {
					pendingTrackItem = audioItem;
					TrackInfoLoaderB loader = new TrackInfoLoaderB(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader task = new MetadataLoader(loader);
						trackInfoTask = task;
						try {
							// The asset path is the playlist folder, a slash and the URI when the
							// folder is non-empty; for example folder radio and URI a.mp3 give
							// radio/a.mp3.
							String assetFileName = audioItem.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if ((audioFolder != null) && !"".equals(audioFolder)) {
								assetFileName = audioFolder + "/"
										+ assetFileName;
							}
							task.execute(getAssets().openFd(assetFileName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoFallbackB(this,
										audioItem));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(loader);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				// With no item to look up, TrackInfoToastTaskB is posted to the handler instead of
				// running inline.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoToastTaskB(this));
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
	 * The list state restored here is applied in onResume and then cleared so it is used once.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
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

	/**
	 * Marks that the activity is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, any pending track item, the track-info fields with the dialog's
	 * scroll offset, the refresh flags and the title, under the keys onCreate and
	 * onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdManager.isEnabled();

		ThemeHelper.applyTheme(getSupportActionBar(), accentColor);

		// Update player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while bound or while a bind is already requested; bindRequested is
		// set first so repeated starts do not bind twice.
		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev253178.app305041.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
					3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while cacheBound is false; onStop unbinds it
		// only when cacheBound is true.
		if (!cacheBound) {
			Intent cacheIntent = new Intent(
					"com.mivorio.dev253178.app305041.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start and unregistered and nulled in
		// onStop, so the null checks prevent double registration.
		if ((audioServiceReceiver == null)) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio44609$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if ((setRingtoneReceiver == null)) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio44609$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if ((playlistManagerReceiver == null)) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio44609$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refresh UI from the current service state
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the load task,
	 * unbinds, unregisters, and drops cached views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio44609_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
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
		// Clearing trackTitleView makes refreshPlaybackUi set the title again on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdManager.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Sets the local current index, then hands the playlist to the service and sends a play intent
	 * with that index; without a bound service it also binds using the same intent. Nothing is
	 * sent when the adapter has no item at the index or the service is null.
	 */
	private void playTrack(int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(
				playlistIndex);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio44609.this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
						playlistIndex);
				startService(intent);
				// Clearing the cached title view lets refreshPlaybackUi take the title from the
				// service.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					// Update UI ASAP
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
	 * to the row and offset saved by savePlaylistState, or 0 and 0 when nothing was saved.
	 */
	void restoreListState(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter listAdapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio44609);
				setListAdapter(listAdapter);

			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				int listIndex = state.getInt("listIndex", 0);
				int listTop = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists, stores its name under
	 * PLAYLIST_MODE in the AudioActivity preferences, and shows a toast only for a non-empty
	 * message.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(mode);
			}
		}
		SharedPreferences state = getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Mirrors setPlaylistMode: the service and local playlist get the mode, and its name is stored
	 * under REPEAT_MODE, which savedRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences state = getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; a stored name outside RepeatMode makes valueOf
	 * throw.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Reuses one Toast so quick mode changes replace the text instead of queueing new toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Requires mounted external storage, a playlist and a valid non-live item; a device whose
	 * phone type is NONE may set notification and alarm sounds but not a ringtone. The work is
	 * handed to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Using a Wi-Fi only device?
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					boolean mobileDevice = true;
					if (telephonyManager != null) {
						if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							mobileDevice = false;
						}
					}
					if (!mobileDevice) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent serviceIntent = new Intent(this,
							SetRingtoneService.class);
					serviceIntent
							.putExtra(
									"com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM",
									audioItem);
					serviceIntent
							.putExtra(
									"com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
					serviceIntent
							.putExtra(
									"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(serviceIntent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Throws for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String result = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Prefers the service's current track: the listening-to string plus the now-playing text
	 * unless it is the no-track string, then the URI when the item asks for it. Without a service
	 * track it builds text from the playlist's current item, and if everything is empty it shares
	 * the listening-to string plus the app name.
	 */
	private Intent buildShareIntent() {
		String nowPlayingMessage = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0)
					&& !trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingMessage = getString(R.string.listening_to) + " "
						+ trackTitle;
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.shouldShareUri()) {
					if (nowPlayingMessage.length() > 0) {
						nowPlayingMessage += " ";
					}
					nowPlayingMessage += audioItem.getUri();
				}
			}
		} else {
			if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingMessage = buildNowPlayingText(audioItem);
				}
			}
		}
		if (nowPlayingMessage.length() == 0) {
			String about = ThemeHelper.getAppName(this, accentColor);
			nowPlayingMessage = getString(R.string.listening_to) + " " + about;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
		return shareIntent;
	}

	/**
	 * Takes the mode from the local playlist, else from the service, else SEQUENTIAL, so a mode
	 * exists before any playlist loads.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode flowMode = null;
		if (flowMode == null) {
			if (playlist != null) {
				flowMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				flowMode = audioService.getPlaylistMode();
			} else {
				flowMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return flowMode;
	}

	/**
	 * Without a refresh item yet, the request is kept in startProgressWhenReady and carried out by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the first visible row and its pixel offset; for example row 5 scrolled 12 px off the
	 * top stores listIndex 5 and listTop -12. Player state and current track are added only when a
	 * playlist exists.
	 */
	void savePlaylistState() {
		int index = getListView().getFirstVisiblePosition();
		View row = getListView().getChildAt(0);
		int top = row == null ? 0 : row.getTop();
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays into a new empty
	 * playlist with the same path and modes and to save it afterwards; the spinner shown here is
	 * hidden by the receiver's expanded and error handlers.
	 */
	final void expandPlaylist() {
		Intent refreshIntent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.EXPAND",
				null, this, Radio44609_PlaylistManager.class);
		Playlist expandablePlaylist = new PlaylistBuilder(this)
				.setPath("Radio44609/radio_playlist_305041_253178_44609")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (expandablePlaylist != null) {
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
							expandablePlaylist);
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio44609_track_files);
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio44609_track_titles);
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio44609_track_descriptions);
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio44609_track_types);
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
							"Radio44609_playlist.json");
			refreshIntent
					.putExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(refreshIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}
	}

	/**
	 * Sends the current playlist, which may be null, to the manager for writing to
	 * Radio44609_playlist.json.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.SAVE",
				null, this, Radio44609_PlaylistManager.class);
		serviceIntent
				.putExtra(
						"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
						"Radio44609_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
				playlist);
		startService(serviceIntent);
	}

	/**
	 * True only when the service exists and its playlist matches the local one by isSamePlaylist;
	 * this decides whether broadcasts and controls apply to this screen.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks on disk the file path the cache service gives for the URI; false with no cache
	 * service or an empty URI.
	 */
	boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A service playlist that does not match is left untouched; a matching but separate object
	 * passes its current index, found by item and then by URI when the index is missing or stale,
	 * and its playback state to the local playlist. The local playlist then replaces the
	 * service's, which also happens when the service had none.
	 */
	void syncServicePlaylist(Playlist localPlaylist) {
		// Update service playlist with details from this
		// activity's playlist history, and audio position
		if ((audioService != null) && (localPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != localPlaylist) {
					if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
						return;
					}
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// Preserve current location in service playlist
					if ((serviceTrackIndex == -1)
							|| !AudioItem.isSame(servicePlaylist.getItem(serviceTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							serviceTrackIndex = localPlaylist.indexOf(audioItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = localPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// Example: service index -1 with the current item found at local index 4 makes
					// 4 the local current index; when it is not found the local index stays as it
					// was.
					if (localPlaylist.isValidIndex(serviceTrackIndex)) {
						localPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				localPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(localPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Acts only when the service plays this playlist: sets the title if the title view is not
	 * cached, the time from the service position or 0:00 for -1, schedules positionUpdater one
	 * second ahead while playing, and sets the buttons.
	 */
	final void refreshPlaybackUi() {
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText keeps the title even before the view exists, so it can be saved and compared with
	 * the no-track string.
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
	 * The pause control shows only when requested and the service is on this playlist; otherwise
	 * play shows and pause hides.
	 */
	void updatePlayPauseButtons(boolean showPause) {

		boolean showPauseControl = false;

		// Consider only at the playlist level
		if (showPause && isPlayingPlaylist()) {
			showPauseControl = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseControl) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseControl) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stops the indicator and makes the time visible, but only once the time view has been found.
	 */
	void resetProgressIndicator() {
		if ((progressHelper != null) && (currentTimeView != null)) {
			progressHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startProgressIndicator() {
		if (progressHelper != null) {
			progressHelper.start();
		}
	}

	/**
	 * The seek bar is looked up again here because onStop clears it.
	 */
	void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
}
