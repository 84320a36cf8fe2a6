/*
 * Shows a playlist of radio tracks and streams in a list and drives an AudioService for playback
 * and an AudioCacheService for cached copies. A context menu offers track info, sharing and sound
 * settings for a row. The playlist is either built in place from resource arrays in onCreate or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Radio44642_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into applyPlaylist and bindList calls. onStart
 * binds both services and registers three receivers, and onStop undoes each of these, so the
 * bindings and receivers live between those two calls. The fields playlist and audioService are
 * shared by the activity, its receivers and helper objects, and AudioServiceReceiver acts only
 * when isPlayingThisPlaylist holds.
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
 * Acts as the list screen and as the click listener for the transport buttons. Several fields are
 * package-private so the inner receivers, which hold a radio reference, and the helper objects
 * built with this can reach them.
 */
public class Radio44642 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Zero, passed as the mode argument to getPreferences and getSharedPreferences; the same value
	 * is also the dialog id that onCreateDialog routes to DialogFactory.
	 */
	private static final int CONFIG_DEFAULT = 0;
	/**
	 * Dialog ids for showDialog: DLG_GETTING_TRACK_INFO is the indeterminate progress dialog whose
	 * onPrepareDialog starts a loader, and DLG_TRACK_INFO is the result dialog filled from the
	 * trackInfo fields.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu group ids. onCreateContextMenu puts the list position in the item id, so
	 * onContextItemSelected switches on the group to choose the action and reads the position back
	 * from the item id.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE_TRACK = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_CACHE = 12;
	private static final int MENU_UNCACHE = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_FROM_CACHE = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_RESET_TRACK = 18;
	private static final int MENU_DELETE_CACHED = 19;
	/**
	 * Name of the shared preferences file that holds the playlist and repeat modes, kept apart
	 * from the activity's own getPreferences file where savePosition stores the list position.
	 */
	private static final String AUDIO_PREFERENCES_FILE_MUSIC = "com.mivorio.dev253178.app305041.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's getPreferences file: savePosition writes all four, and bindList reads
	 * back the list index and top to restore scrolling.
	 */
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	private static final String SAVED_LIST_TOP = "listTop";
	private static final String SAVED_LIST_INDEX = "listIndex";
	/**
	 * Keys in the instance-state Bundle written by onSaveInstanceState and read back in onCreate,
	 * so an open or loading track info dialog and the refresh state survive recreation.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String SAVED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Scroll state of the list view; set in onSaveInstanceState and onRestoreInstanceState, then
	 * applied once in onResume and cleared.
	 */
	private Parcelable listState;
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setTimeText and by the Stopped branch of AudioServiceReceiver; onStop
	 * nulls seekBar so it is found again.
	 */
	TextView timeView;
	SeekBar seekBar;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	boolean pendingFlag = false;
	/**
	 * Item whose track info is being fetched. It must be set before
	 * showDialog(DLG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the loader;
	 * it is also saved in the Bundle.
	 */
	AudioItem pendingItem;
	/**
	 * The running loader task (InfoFetchTask, MetadataLoader or UrlLoadTask), kept so onDestroy
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	PlaylistTask backgroundTask;
	private View trackInfoView;
	private MenuItem refreshItem;
	/**
	 * True when showRefreshProgress ran before the refresh menu item existed; it is saved in the
	 * Bundle.
	 */
	private boolean progressPending;
	private boolean configRetained;
	/**
	 * bound is cleared in onStop after unbinding; bindRequested keeps onStart and playTrack from
	 * calling bindService again while a bind has already been asked for.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	boolean showingTrackInfo;
	/**
	 * Context-menu feature switches. With the values set here only track info and share are
	 * offered, and the ringtone, notification and alarm handlers recheck their switch before
	 * acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * False here, so onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareInOptions = false;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
	 */
	private boolean refreshAction;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays describe a playlist to go
	 * through Radio44642_PlaylistManager; it also decides whether onStop asks for a save.
	 */
	private boolean playlistExpandable;
	/**
	 * Added to adapter positions to get playlist indices in the click and context-menu handlers;
	 * with its default 0 the two numbers match.
	 */
	private int listOffset;
	Playlist playlist;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle; saved in the Bundle and compared with the no_track string
	 * by AudioServiceReceiver.
	 */
	String statusText;
	/**
	 * -1 means not resolved; onCreate asks ThemeHelper once, and the value is reused for the
	 * action bar and the app-name fallback in share texts.
	 */
	int theme = -1;
	boolean serviceFlag;
	/**
	 * Null until the audio service is connected and again after onDestroy; callers test it before
	 * use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * onStart binds the cache service only while this is false, and onStop unbinds only while it
	 * is true.
	 */
	boolean cacheServiceBound;
	boolean blinkVisible;

	/**
	 * Drops the references to the loader task and its item; the task itself is not cancelled here.
	 */
	final void clearTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Playlist mode, taken in order from this activity's playlist, then the service's playlist,
	 * else SEQUENTIAL.
	 */
	final PlaylistMode currentPlaylistMode() {
		PlaylistMode viewMode = null;
		if (viewMode == null) {
			if (playlist != null)
				viewMode = playlist.getPlaylistMode();
			else if (audioService != null)
				viewMode = audioService.getPlaylistMode();
			else
				viewMode = PlaylistMode.SEQUENTIAL;
		}
		return viewMode;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved in the
	 * Bundle. Nulling trackTitleView elsewhere makes updatePlayback fetch the now-playing text
	 * again, since it only calls this while the reference is null.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Starts playing the track at the given playlist position.
	 * 
	 * @param position The selected position
	 */
	private void playTrack(int position) {
		// The index is set before the item lookup, so the playlist cursor moves even when the
		// adapter returns no item or no service is connected. The same number serves as playlist
		// index and adapter position, so the two must line up.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// A null item from the adapter ends the call before any service command is sent.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// The service receives this playlist and a play command for the chosen index through
			// startService, with auto-resume turned off.
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, Radio44642.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null; // Allow refresh in next update
			// When not yet bound, bindService is called with the same play intent and
			// bindRequested is set; when already bound, updatePlayback refreshes the controls at
			// once.
			if (!bound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlayback();
		}
	}

	private final Handler handler = new Handler();
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * True only when the cache service is connected, the URI is non-empty and a file exists at the
	 * path the cache service maps it to.
	 */
	boolean isTrackCached(String musicUri) {
		return audioCacheService != null && musicUri != null && musicUri.length() > 0
				&& new File(audioCacheService.getFilePath(musicUri)).exists();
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
	
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
    	// Runs after super.onDestroy(). cancel(true) may interrupt a running loader; the activity
    	// then drops its task, item and service references and clears both drawables from the
    	// album art view.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	if (albumArtView != null) {
    		albumArtView.setImageDrawable(null);
    		albumArtView.setBackgroundDrawable(null);
    		albumArtView = null;
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept only in the field; onResume applies it to the list view.
		listState = state.getParcelable("listState");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Captured after super, so the list view's own state, including scroll, is stored under
		// listState and restored in onResume.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		
		// Written only while a fetch is pending; onCreate then reads null for the missing key.
		if (pendingItem != null)
			state.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
		state.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog shows and its view exists;
		// otherwise no key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				state.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(SAVED_REFRESH_PROGRESS_PENDING, progressPending);
		state.putBoolean(SAVED_REFRESH_ACTION, refreshAction);
		state.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(SAVED_STATUS_TEXT, statusText);
	}
	
	/**
	 * Save the track list offset and playing status 
	 */
	private void savePosition() {
		// Stores the first visible row and the pixel offset of its top edge so bindList can
		// rebuild the same scroll with setSelectionFromTop. For example, row 7 scrolled up by 12
		// pixels is saved as index 7 and top -12. An empty list has no child, so top becomes 0.
		int listPosition = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = topView == null ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(CONFIG_DEFAULT);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt(SAVED_LIST_INDEX, listPosition);
				ed.putInt(SAVED_LIST_TOP, top);
				// Player state is stored by enum name, together with the current index, only while
				// a playlist exists.
				if (playlist != null) {
					ed.putString(SAVED_PLAYER_STATE, playlist.getPlayerState().name());
					ed.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit() writes synchronously, so the position is stored before a refresh or
				// shutdown goes on.
				ed.commit();
			}
		}
	}

	private void bindList(ListView list) {
		// Does nothing for a null list. The adapter is created once, and later calls hand the new
		// playlist to the existing adapter, which must be a PlaylistAdapter for the cast.
		if (list != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44642));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Scrolls to the position savePosition last stored; with nothing saved both values
			// default to 0, the top of the list.
			SharedPreferences prefs = getPreferences(CONFIG_DEFAULT);
			if (prefs != null) {
				int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
				int listTop = prefs.getInt(SAVED_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	/**
	 * Texts shown by the track info dialog and saved in the Bundle; a null or empty value hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DLG_TRACK_INFO:
			// Needs the dialog marked as showing and its view inflated by onCreateDialog. Each
			// section below follows one rule: a non-empty value shows heading, line and text,
			// otherwise all three become GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the no_title string rather than hiding the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.no_title));
				}
				// F o r m a t  A r t i s t
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView contentView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (contentView != null) {
						contentView.setText(trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}
				// F o r m a t  A l b u m
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (contentView != null) {
						contentView.setText(trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}
				// F o r m a t  Y e a r
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (contentView != null) {
						contentView.setText(trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}
				// F o r m a t  S h o u t c a s t
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (contentView != null) {
						contentView.setText(trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}
				// F o r m a t  D e s c r i p t i o n
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (contentView != null) {
						contentView.setText(trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);
						// The scroll is posted to the ScrollView's queue so it runs after the new
						// text has been laid out; it is only scheduled when a description is
						// present.
						ScrollView scroller = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scroller !=  null)
							scroller.post(new ScrollToOffsetRunnableAlt(this, scroller));
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (contentView != null)
						contentView.setVisibility(View.GONE);
				}
			}
			break;
		// Picks the loader by item kind: a live stream gets InfoFetchTask on its URI, a bundled
		// asset gets MetadataLoader on an opened asset descriptor, and anything else gets
		// UrlLoadTask on its URI. Each task is stored in trackInfoTask before it runs so onDestroy
		// can cancel it.
		case DLG_GETTING_TRACK_INFO:
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					pendingItem = audioItem;
					StreamInfoLoadedHandler streamInfoHandler =
							new StreamInfoLoadedHandler(this, audioItem);
					InfoFetchTask infoFetchTask = new InfoFetchTask(streamInfoHandler);
					trackInfoTask = infoFetchTask;
					infoFetchTask.execute(audioItem.getUri());
				} else {
					pendingItem = audioItem;
					TrackInfoLoadedHandlerAlt trackInfoHandler = new TrackInfoLoadedHandlerAlt(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(trackInfoHandler);
						trackInfoTask = metadataLoader;
						try {
							String musicUri = audioItem.getUri();
							final String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are resolved under the playlist folder when one is set:
							// folder radio and URI song.mp3 give radio/song.mp3, while a null or
							// empty folder leaves the URI as it is.
							if (folder != null && !"".equals(folder))
								musicUri = folder + "/" + musicUri;
							final String trackFile = musicUri;
							final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackFile);
							metadataLoader.execute(assetFileDescriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// PlayTrackRunnableAlt is posted for the item instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new PlayTrackRunnableAlt(this, audioItem));
						}
					} else {
						UrlLoadTask urlLoadTask = new UrlLoadTask(trackInfoHandler);
						trackInfoTask = urlLoadTask;
						urlLoadTask.execute(audioItem.getUri());
					}
				}
			} else {
				// With no pending item to look up, TrackInfoErrorRunnableAlt is posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnableAlt(this));
			}
			break;
		}
	}

	/**
	 * Posted on timeView one second ahead by updatePlayback while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable7(this);

	private void setAsSound(int trackIndex, int soundType) {
		// Requests are refused, each with a toast instead of starting SetRingtoneService, in this
		// order: no mounted external storage, no playlist, no item at the index, an item whose
		// type is a live stream, then a ringtone on a device with no phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist tracks = playlist;
			AudioItem audioItem = null;
			if (tracks != null) {
				if (tracks.isValidIndex(trackIndex))
					audioItem = tracks.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream())
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					else {
						// isCellular stays true when no TelephonyManager is available; only a
						// reported PHONE_TYPE_NONE clears it. Then a ringtone request, soundType 1
						// (RingtoneManager.TYPE_RINGTONE), is refused, while notification and
						// alarm sounds still go ahead.
						TelephonyManager telMgr = (TelephonyManager)
								getSystemService(Context.TELEPHONY_SERVICE);
						boolean isCellular = true;
						if (telMgr != null &&
								telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
							isCellular = false;

						if (isCellular == false && soundType == 1)
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						else {
							// SetRingtoneService gets the item, the playlist folder and the sound
							// type as extras.
							Intent setIntent = new Intent(Radio44642.this,
									SetRingtoneService.class);
							setIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", audioItem);
							setIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
									tracks.getFolder());
							setIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setIntent);
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,	Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_attached_playlist,	Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}
	
	private String soundTypeName(int soundType) {
		String soundTypeName;
		// Only the three RingtoneManager types map to a label; any other value throws
		// IllegalArgumentException, so setAsSound's callers must pass one of them, as
		// onContextItemSelected does.
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		case  RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case  RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The lookup adds listOffset, but the menu items store the raw list position as their id,
		// and onContextItemSelected adds the offset again. With offset 0, row 3 maps to track 3
		// and item id 3.
		int trackPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackPosition)) {
			AudioItem audioItem = playlist.getItem(trackPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the item exists; the other entries depend only
				// on the feature switches.
				menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled)
				menu.add(MENU_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_SET_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// An item id of -1 skips all handling here and defers to super.
		int trackPosition = item.getItemId();
		if (trackPosition != -1) {
			trackPosition += listOffset;
			AudioItem audioItem;
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				if (ringtoneEnabled)
					setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationEnabled)
					setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_SET_ALARM:
				if (alarmEnabled)
					setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			case MENU_TRACK_INFO:
				Playlist tracks = playlist;
				if (tracks != null) {
					audioItem = tracks.getItem(trackPosition);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// onPrepareDialog reads pendingItem to choose the loader, so it is set
						// before the dialog is shown.
						pendingItem = audioItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_PAUSE_TRACK:
				// Pause and stop act only when the service holds this playlist and the selected
				// row is its current track.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_STOP_TRACK:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_RESET_TRACK:
				// For the current track of this playlist the player is released before its cached
				// entry is deleted; for any other track only the cached entry is deleted, and only
				// with the cache service connected. The list is redrawn when either branch ran.
				if (audioService != null && playlist != null) {
					boolean listChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.deleteItem(playlist.getEntry(trackPosition));
						listChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.deleteItem(playlist.getEntry(trackPosition));
						listChanged = true;
					}
					if (listChanged) {
						BaseAdapter adapter = (BaseAdapter)
								getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_SHARE_TRACK:
				if (shareEnabled) {
					Intent shareIntent = null;
					Playlist tracks1 = playlist;
					
					if (tracks1 != null) {
						audioItem = tracks1.getItem(trackPosition);
						if (audioItem != null) {
							String shareMessage = "";
							shareMessage = nowPlayingText(audioItem);
							// An empty now-playing text is replaced by listening_to plus the app
							// name, the same fallback buildShareIntent uses.
							if (shareMessage.length() == 0) {
								shareMessage = ThemeHelper.getAppName(this, theme);
								shareMessage =
										getString(R.string.listening_to) +
										" " + shareMessage;
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this,
								R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case MENU_CACHE_AND_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					// Only cacheable items that are not live streams are cached. With the cache
					// service connected, the call goes direct. Otherwise a DOWNLOAD intent carries
					// the URI and an autoplay flag that must match the direct call's last
					// argument: true here, false for MENU_CACHE.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent cacheIntent =
									new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
											null,
											this,
											AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_CACHE:
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent cacheIntent =
									new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
											null,
											this,
											AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the connected cache service; unlike the cache and delete cases
			// there is no intent fallback.
			case MENU_UNCACHE:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.getUri());
				}
				break;
			// Both play entries take the same path through playTrack with the offset-adjusted
			// index.
			case MENU_PLAY_TRACK:
				playTrack(trackPosition);
				break;
			case MENU_PLAY_FROM_CACHE:
				playTrack(trackPosition);
				break;
			case MENU_DELETE_CACHED:
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent deleteIntent =
									new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
											null,
											this,
											AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
									audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			// Unknown groups are passed on to super, skipping the handled flag below.
			default:
				return super.onContextItemSelected(item);
			}
			// Any recognised group counts as handled, even when its checks stopped the action.
			handled = true;
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}
	
	/**
	 * Drives BlinkRunnable10; started while playback is paused and stopped on Playing, Preparing
	 * and Stopped broadcasts.
	 */
	ProgressIndicator progressIndicator =
			new ProgressIndicator(new BlinkRunnable10(this));
	
	void updatePlayButtons(boolean isPlaying) {
		// Pause shows and play hides only when playback is on and the service holds this playlist;
		// in every other case play shows and pause hides. Both buttons are looked up lazily.
		boolean thisPlaylistPlaying = false;
		if (isPlaying && isPlayingThisPlaylist())
			thisPlaylistPlaying = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (thisPlaylistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (thisPlaylistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares playlists only, so it is true while paused or stopped too, as long as the service
	 * holds a playlist that isSamePlaylist matches.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	final void updatePlayback() {
		// Does nothing unless the service holds this playlist. The title is only refreshed when
		// trackTitleView has been reset to null, as playTrack and onStop do.
		if (audioService != null && isPlayingThisPlaylist()) {
			// Without a current track only the time is reset to 0:00; the buttons still update.
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				// A position of -1 from the service is shown as 0:00 instead of being formatted.
				int trackPos = audioService.getPosition();
				if (trackPos != -1)
					setTimeText(TimeFormat.format(trackPos));
				else
					setTimeText("0:00");
				// While playing, progressRunnable is scheduled one second later; it needs
				// timeView, which setTimeText has just looked up.
				if (audioService.isPlaying() && timeView != null)
					timeView.postDelayed(progressRunnable, 1000);
			} else
				setTimeText("0:00");
			updatePlayButtons(audioService.isPlaying());
		}
	}

	void setTimeText(String time) {
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(time);
	}
	
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		// Play sends the playlist's current index, or 0 without a playlist. Prev and next go to
		// the service only when it holds this playlist; otherwise they move this playlist's cursor
		// and redraw the list.
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent playIntent = (new Intent(audioService.getPlayAction(), null,
						Radio44642.this, audioService.getClass()));
				playIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
				startService(playIntent);
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = (new Intent(audioService.getPauseAction(), null,
						Radio44642.this, audioService.getClass()));
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = (new Intent(audioService.getStopAction(), null,
						Radio44642.this, audioService.getClass()));
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = (new Intent(audioService.getPreviousAction(), null,
						Radio44642.this, audioService.getClass()));
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)
						getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = (new Intent(audioService.getNextAction(), null,
						Radio44642.this, audioService.getClass()));
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.moveToNext(
						AdvanceMode.MANUAL);
				BaseAdapter adapter = (BaseAdapter)
						getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			break;
		case R.id.indicator_shuffle_box:
			// Shuffle toggles from the current mode: SEQUENTIAL becomes SHUFFLE, and anything else
			// becomes SEQUENTIAL.
			if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL)
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			else
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			break;
		case R.id.indicator_repeat_box:
			// Repeat cycles from the value saved in preferences, not from the playlist: OFF goes
			// to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
			RepeatMode selectMode = savedRepeatMode();
			switch (selectMode) {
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
			break;
		}
	}

	private Toast toast = null;
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, its text replaced on each call; null or
			// empty messages show nothing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setPlaylistMode(PlaylistMode mode, String indicatorMessage) {
		// The mode is set on this playlist and on the service's playlist, which may be the same
		// object, then persisted by name. Menu calls pass a null message and show no toast.
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist audioServiceTracks = null;
		if (audioService != null) {
			audioServiceTracks = audioService.getPlaylist();
		}
		if (audioServiceTracks != null)
			audioServiceTracks.setPlaylistMode(mode);
		SharedPreferences prefs =
			getSharedPreferences(AUDIO_PREFERENCES_FILE_MUSIC, CONFIG_DEFAULT);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_PLAYLIST_MODE, mode.name());
				prefsEdit.commit();
			}
		}
		if (indicatorMessage != null && indicatorMessage.length() > 0)
			showToast(indicatorMessage);
	}

	private void setRepeatMode(RepeatMode mode, String indicatorMessage) {
		// Same pattern as setPlaylistMode, except that the service takes the repeat mode itself
		// rather than through its playlist.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences prefs =
			getSharedPreferences(AUDIO_PREFERENCES_FILE_MUSIC, CONFIG_DEFAULT);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_REPEAT_MODE, mode.name());
				prefsEdit.commit();
			}
		}
		if (indicatorMessage != null && indicatorMessage.length() > 0)
			showToast(indicatorMessage);
	}

	final RepeatMode savedRepeatMode() {
		// Defaults to OFF when nothing is stored. The text is parsed with RepeatMode.valueOf,
		// which throws for any string that is not a constant name; setRepeatMode only writes
		// mode.name().
		return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFERENCES_FILE_MUSIC, CONFIG_DEFAULT)
				.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The control bar is a ViewStub swapped for radio_controls; NO_ID keeps the stub's id off
		// the inflated view, and if inflation yields nothing the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		boolean controlsInflated = false;
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			controlsInflated = controlsStub.inflate() != null;
			if (controlsInflated == false)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// Resolved once per instance; onStart reapplies it to the action bar.
		if (theme == -1)
			theme = ThemeHelper.getThemeId(this);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, theme);
		}

		// add context menu to list
		ListView list = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			pendingItem = savedInstanceState.getParcelable(
					SAVED_GETTING_TRACK_INFO);
			// A pending fetch or an open info dialog counts as pending track info, which later
			// sets the load age limit to 0.
			trackInfoPending = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText =
					savedInstanceState.getString(SAVED_STATUS_TEXT);
			// The restored title is pushed to the view at once, since the field alone does not
			// update it.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending =
					savedInstanceState.getBoolean(SAVED_REFRESH_PROGRESS_PENDING);
			refreshAction = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		
		// Load (or build) the playlist
		if (Radio44642_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio44642_track_types, R.array.Radio44642_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				// 86400000 ms is 24 hours; the limit drops to 0 when track info was pending before
				// recreation.
				long maxAge = 86400000;
				if (trackInfoPending || showingTrackInfo)
					maxAge = 0;

				Intent loadIntent =
						new Intent("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.action.LOAD",
								null,
								this,
								Radio44642_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
						"Radio44642_playlist.json");
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// Builds from the four resource arrays. playlist and audioService are both still
				// null in a fresh instance, so currentPlaylistMode() gives SEQUENTIAL here; repeat
				// starts OFF and the owner is this class name.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist =
						builder.setPath("Radio44642/radio_playlist_305041_253178_44642")
							.addTracks(this, R.array.Radio44642_track_files,
									R.array.Radio44642_track_titles,
									R.array.Radio44642_track_descriptions,
									R.array.Radio44642_track_types)
							.setExpandMode(
									ExpandMode.AUTOMATIC)
							.setPlaylistMode(currentPlaylistMode())
							.setRepeatMode(
								RepeatMode.OFF)
							.setOwner(
									getClass().getName())
							.build();
				bindList(list);
			}
		} else {
			// A load is already running. A fresh start computes the expandable flag and refresh
			// switch, a recreated activity keeps the Bundle values, and the spinner shows if the
			// manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio44642_track_types, R.array.Radio44642_track_files);
				refreshAction = playlistExpandable;
			}
			if (Radio44642_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showInterstitial(this);
		StartupHelper.init(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share entry is wired to a ShareActionProvider with buildShareIntent only when
		// shareInOptions is set; otherwise it is removed.
		if (shareInOptions) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		} else
			menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem exists only while refreshAction holds; a spinner asked for earlier, recorded
		// in progressPending, is shown now that the item exists.
		if (refreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean resultBoolean = super.onPrepareOptionsMenu(menu);
		return resultBoolean;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
			AdManager.isLoaded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so later resumes keep the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.onActivityResumed(this);
	}

	/**
	 * Save the track list offset and playing status 
	 */
	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		// Runs after super.onPause(), writing the list scroll and player state to preferences for
		// bindList to read back.
		savePosition();
		configRetained = false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int listOffsetInstance = listOffset;
		int selectTrack = listOffsetInstance + position;
		// Negative indices are ignored; the base click handling runs either way.
		if (selectTrack >= 0)
			playTrack(selectTrack);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog resultDialog = null;
		switch (id) {
		case CONFIG_DEFAULT:
			resultDialog = DialogFactory.create(this);
			break;
		case DLG_TRACK_INFO:
			// Track info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder alrtBldr = new AlertDialog.Builder(this);
			alrtBldr.setTitle(R.string.track_info_dialog_title);
			alrtBldr.setView(trackInfoView);
			alrtBldr.setPositiveButton(R.string.ok,
					new DismissDialogClickListenerAlt(this)); 
			alrtBldr.setOnCancelListener(
					new ResetPlayingCancelListenerAlt(this));
			resultDialog = alrtBldr.create();
			break;
		case DLG_GETTING_TRACK_INFO:
			// Indeterminate progress shown while the loader runs; cancelling goes to
			// CancelTrackInfoCancelListenerAlt.
			ProgressDialog progressDialog = new ProgressDialog(this);
			resultDialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new CancelTrackInfoCancelListenerAlt(this));
			break;
		default:
			resultDialog = super.onCreateDialog(id);
			break;
		}
		return resultDialog;
	}

	private String nowPlayingText(AudioItem track) {
		// Builds "listening_to title (album, artist, year)" with only the parts that are present,
		// and appends the URI when shouldShareUri() is true. For example, title "Song", album "A", no artist and
		// year "1999" give "listening_to Song (A, 1999)". Without a title, the text is
		// listening_to plus the URI; it is empty when both are missing.
		String nowPlaying = "";
		if (track != null) {
			// titlesCount records whether anything beyond the listening_to prefix was added; at
			// zero the method returns an empty string.
			int titlesCount = 0;
			boolean hasAlbum = false;
			boolean hasArtist = false;
			boolean hasYear = false;
			String titleString = getString(R.string.listening_to);
			String trackTitle = track.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				++ titlesCount;
				titleString = titleString + " " + trackTitle;
				String trackAlbum = track.getAlbum();
				hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				String trackArtist = track.getArtist();
				hasArtist = trackArtist != null && trackArtist.length() > 0;
				String trackYear = track.getYear();
				hasYear = trackYear != null && trackYear.length() > 0;
				// Present parts are joined with commas inside one pair of parentheses: artist B
				// and year 2001 with no album give Song (B, 2001), and with none of the three no
				// parentheses are added.
				if (hasAlbum || hasArtist || hasYear) {
					titleString += " (";
					if (hasAlbum) {
						titleString += trackAlbum;
						if (hasArtist) {
							titleString += ", ";
							titleString += trackArtist;
						}
						if (hasYear) {
							titleString += ", ";
							titleString += trackYear;
						}
					} else if (hasArtist) {
						titleString += trackArtist;
						if (hasYear) {
							titleString += ", ";
							titleString += trackYear;
						}
					} else if (hasYear)
						titleString += trackYear;
					titleString += ")";
				}
				if (track.shouldShareUri()) {
					++ titlesCount;
					if (titleString.length() > 0)
						titleString += " ";
					titleString += track.getUri();
				}
			} else {
				// Without a title the URI is used whether or not shouldShareUri holds.
				String trackUri = track.getUri();
				if (trackUri != null && trackUri.length() > 0) {
					++ titlesCount;
					titleString = titleString + " " + track.getUri();
				}			
			}
			if (titlesCount > 0)
				nowPlaying = titleString;
		}
		return nowPlaying;
	}

	private Intent buildShareIntent() {
		String shareMessage = "";
		// With a current service track, the message is listening_to plus the service's now-playing
		// text, skipped when that text is empty or equals no_track, and the URI follows when the
		// item allows sharing it. Otherwise the playlist's current item goes through
		// nowPlayingText.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String statCat = audioService.getNowPlayingText();
			if (statCat != null && statCat.length() > 0 &&
					statCat.equals(getString(R.string.no_track)) == false) {
				shareMessage =
						getString(R.string.listening_to) + " " + statCat;
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (shareMessage.length() > 0)
					shareMessage += " ";
				shareMessage += currentItem.getUri();
			}
		} else
			if (playlist != null &&
					playlist.getCurrentIndex() != -1)
				shareMessage = nowPlayingText(playlist.getCurrentItem());
		// Fallback when nothing else produced text: listening_to plus the app name for the current
		// theme.
		if (shareMessage.length() == 0) {
			shareMessage = ThemeHelper.getAppName(this, theme);
			shareMessage = getString(R.string.listening_to) + " " +
					shareMessage;
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		return shareIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean markEvent = false;
		// Handle item selection
		switch (item.getItemId()) {
		// Repeat items need a playlist; without one they fall through to ThemeHelper and super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				markEvent = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				markEvent = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				markEvent = true;
			}
			break;
		case R.id.shuffle_mode_on:
			// Shuffle items are applied but not marked, so ThemeHelper and then super still see
			// them.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Only shows a no-current-track toast and marks the item handled.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available,
					Toast.LENGTH_LONG).show();
			markEvent = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			markEvent = true;
			break;
		case R.id.refresh:
			// The scroll is saved first because the expanded playlist is rebound with bindList,
			// which restores from that saved position.
			savePosition();
			expandPlaylist();
			markEvent = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = (new Intent(audioService.getStopAction(),
						null, Radio44642.this, audioService.getClass()));
				startService(stopIntent);
			}
			markEvent = true;
			break;
	    default:
	        break;
		}
		// Items marked above stop here; the rest are offered to ThemeHelper, then to super.
		boolean handled = false;
		if (markEvent && handled == false) {
			handled = true;
		}
		if (handled == false)
			handled = ThemeHelper.handleOptionsItem(this, item);
		if (handled == false)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	final void hideRefreshProgress() {
		// Clearing progressPending stops onCreateOptionsMenu from showing the spinner again.
		if (refreshItem != null)
			refreshItem.setActionView(null);
		progressPending = false;
	}
	
	private void showRefreshProgress() {
		// Before the options menu exists there is no refreshItem, so the request is only recorded
		// and replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
			progressPending = true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();
		ThemeHelper.applyTheme(getSupportActionBar(), theme);
		playerType = PodcastPreferences.getPlayerType(this);
		// Skips a second bind while playTrack or an earlier onStart has already asked for one;
		// onStop resets both flags after unbinding.
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so each onStart and onStop pair registers every receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Refreshes the controls at once; it does nothing until audioService is set and holds this
		// playlist.
		updatePlayback();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is handed to the manager for saving unless a save is already
		// running.
		if (playlistExpandable && Radio44642_PlaylistManager.isSaving(this) == false)
			savePlaylistRequest();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (bound) {
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
    	// Views are dropped so the next onStart's updatePlayback re-reads the now-playing title
    	// and the seek bar is looked up again.
    	trackTitleView = null;
    	seekBar = null;

    	// Clears the spinner and progressPending, so an unfinished refresh is not replayed on the
    	// next menu creation.
    	hideRefreshProgress();

		AdManager.onStop();
	}

	private ServiceConnection audioConnection =
			new AudioServiceConnection8(this);
	private AudioServiceReceiver audioServiceReceiver;

	final void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.action.EXPAND",
				null, this, Radio44642_PlaylistManager.class);
		// The template playlist has the same path, modes and owner as the one onCreate builds but
		// no addTracks call; the four track arrays are sent as resource ids instead, with the file
		// name and SAVE_AFTER_EXPANDING set to true.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist expandedPlaylist = builder.setPath("Radio44642/radio_playlist_305041_253178_44642")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (expandedPlaylist != null) {
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio44642_track_files);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio44642_track_titles);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio44642_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio44642_track_types);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
					"Radio44642_playlist.json");
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// The spinner stays until hideRefreshProgress runs, on PLAYLIST_EXPANDED, on an
			// ERROR_EXPANDING status or in onStop.
			showRefreshProgress();
		} else {
			// If the build fails the current playlist is rebound as it is.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			bindList(getListView());
		}
	}
	
	final void savePlaylistRequest() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.action.SAVE",
				null, this, Radio44642_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
				"Radio44642_playlist.json");
		// The current playlist goes as a Parcelable extra under the same file name used for
		// loading.
		saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(saveIntent);
	}
	
	private void applyPlaylist(Playlist newPlaylist) {
		// Needs the service connected and a non-null playlist. When the service's playlist is not
		// newPlaylist itself, the new playlist is adopted only if
		// serviceTracks.isSamePlaylist(newPlaylist) holds; otherwise the method returns and the service keeps
		// its list.
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceTracks =
					audioService.getPlaylist();
			if (serviceTracks != null) {
				Playlist.checkState();
				boolean sameAudioTracks = serviceTracks == newPlaylist;
				if (!sameAudioTracks) {
					boolean sameFolderOnly = serviceTracks.isSamePlaylist(newPlaylist);
					if (!sameFolderOnly)
						return;
					// The service's current item is looked up in the new playlist, first as an
					// item and then by its URI. If both miss, currentTrack stays -1 and the
					// isValidIndex() check below skips setting it.
					int currentTrack = serviceTracks.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.isSame(
								serviceTracks.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem oldCurrentTrack = audioService.getCurrentItem();
						currentTrack = -1;
						if (oldCurrentTrack != null) {
							currentTrack =
									newPlaylist.indexOf(oldCurrentTrack);
							if (currentTrack == -1)
								currentTrack =
								newPlaylist.indexOfUri(oldCurrentTrack.getUri());
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Reached both for the identical playlist and for a matching one; the service's
				// playback state is copied onto the new list. Example: the service plays the item
				// at index 4 of its old list and the new list holds it at 6, so index 6 became
				// current just above.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// When the service has no playlist at all, newPlaylist is handed over without any
			// index or state transfer.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Handles playlist manager broadcasts. Loaded and expanded playlists both get the saved repeat
	 * mode and the current shuffle mode before being applied and bound.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio44642 radio;
		
		public PlaylistManagerReceiver(Radio44642 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameAudioTracks is computed before radio.playlist is replaced, so it compares
				// the service's playlist with the old one; a service with no playlist also counts
				// as a match.
				boolean sameAudioTracks = false;
				if (radio.audioService != null &&
						(radio.audioService.getPlaylist() == null ||
								radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)))
					sameAudioTracks = true;
				// The saved repeat mode and the mode of the old playlist are read before the swap
				// and applied to the new one.
				final RepeatMode repeatMode = radio.savedRepeatMode();
				final PlaylistMode shuffleMode = radio.currentPlaylistMode();
				final Playlist newPlaylist =
						(Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (newPlaylist != null) {
					radio.playlist = newPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(shuffleMode);
					radio.applyPlaylist(radio.playlist);
					radio.bindList(radio.getListView());
					// A freshly loaded playlist is written back at once; the expanded case skips
					// this because the request from expandPlaylist already sets
					// SAVE_AFTER_EXPANDING.
					radio.savePlaylistRequest();
					if (sameAudioTracks) {
						if (radio.audioService != null) {
							radio.audioService.setPlaylist(radio.playlist);
							radio.audioService.refresh();
						}
					}
					radio.updatePlayback();
					// When this playlist is paused in the service, the blink indicator starts as
					// it does on a Paused broadcast.
					if (radio.audioService != null &&
							radio.isPlayingThisPlaylist() &&
							radio.audioService.getState() == PlaybackState.Paused) {
						if (radio.progressIndicator != null)
							radio.progressIndicator.start();
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing could be loaded, so expandPlaylist sends an EXPAND request carrying the
				// resource array ids.
				radio.expandPlaylist();
			} else if ("com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same order as the loaded case: the match is taken against the old playlist
				// before the swap.
				boolean sameAudioTracks = false;
				if (radio.audioService != null &&
						(radio.audioService.getPlaylist() == null ||
								radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)))
					sameAudioTracks = true;
				final RepeatMode repeatMode = radio.savedRepeatMode();
				final PlaylistMode shuffleMode = radio.currentPlaylistMode();
				final Playlist newPlaylist =
						(Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (newPlaylist != null) {
					radio.playlist = newPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(shuffleMode);
					radio.applyPlaylist(radio.playlist);
					radio.bindList(radio.getListView());
					if (sameAudioTracks) {
						if (radio.audioService != null) {
							radio.audioService.setPlaylist(radio.playlist);
							radio.audioService.refresh();
						}
					}
				}
				// The spinner is hidden whether or not the broadcast carried a playlist.
				radio.hideRefreshProgress();
			} else if (!"com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev253178.app305041.Radio44642.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here, and PLAYLIST_SAVED is ignored. The status
				// name is parsed with PlaylistStatus.valueOf, and only ERROR_EXPANDING hides the
				// spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						radio.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new CacheServiceConnection15(this);
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio44642 radio;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio44642 radio;
		
		public SetRingtoneReceiver(Radio44642 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Radio44642 radio;

		public AudioServiceReceiver(Radio44642 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String statCat;
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist.
			if (radio.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
					// The state arrives as an enum name and is parsed with PlaybackState.valueOf.
					final PlaybackState state =
							PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE"));
					intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
					switch (state) {
					// Paused: the play button returns and the time blink starts.
					case Paused:
						radio.updatePlayButtons(false);
						if (radio.progressIndicator != null)
							radio.progressIndicator.start();
						break;
					// Playing: the controls refresh, the blink stops and the time view is forced
					// visible.
					case Playing:
						radio.updatePlayback();
						radio.updatePlayButtons(true);
						if (radio.progressIndicator != null && radio.timeView != null) {
							radio.progressIndicator.stop();
							radio.timeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing: the title comes from the service, pause is shown, and the seek
					// bar and time are reset.
					case Preparing:
						if (radio.audioService != null)
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						radio.updatePlayButtons(true);
						if (radio.progressIndicator != null && radio.timeView != null) {
							radio.progressIndicator.stop();
							radio.timeView.setVisibility(View.VISIBLE);
						}
						if (radio.seekBar != null)
							radio.seekBar.setProgress(0);
						radio.setTimeText("0:00");
						break;
					// Stopped: the seek bar is looked up again if onStop cleared it, and the title
					// is blanked unless it is null or already reads no_track.
					case Stopped:
						if (radio.seekBar == null)
							radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
						if (radio.seekBar != null)
							radio.seekBar.setProgress(0);
						radio.setTimeText("0:00");
						radio.updatePlayButtons(false);
						if (radio.progressIndicator != null && radio.timeView != null) {
							radio.progressIndicator.stop();
							radio.timeView.setVisibility(View.VISIBLE);
						}
						if (radio.statusText != null &&
								radio.statusText.equals(radio.getString(R.string.no_track)) == false)
							radio.setTrackTitle("");
						break;
					default:
						break;
					}
					// The list is redrawn after every state broadcast, whichever branch ran.
					final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
					// The position goes to the seek bar when present and always to the time text,
					// defaulting to 0 when the extra is missing.
					int trackPos = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
					if (radio.seekBar != null) {
						radio.seekBar.setProgress(trackPos);
						radio.setTimeText(TimeFormat.format(trackPos));
					} else
						radio.setTimeText(TimeFormat.format(trackPos));
				} else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A null or empty text becomes no_track. A non-empty text is blanked when the
					// service is stopped and the title is set and not already no_track, matching
					// what the Stopped branch shows.
					statCat = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
					if (statCat != null) {
						if (statCat.length() != 0) {
							if (radio.audioService != null &&
									radio.audioService.getState() == PlaybackState.Stopped &&
									radio.statusText != null &&
									radio.statusText.equals(radio.getString(R.string.no_track)) == false)
								statCat = "";
						} else
							statCat = radio.getString(R.string.no_track);
					} else
						statCat = radio.getString(R.string.no_track);
					radio.setTrackTitle(statCat);
				} else if (!"com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED gets no handling; an ERROR broadcast shows its message as the
					// title when it carries one.
					statCat = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
					if (statCat != null)
						radio.setTrackTitle(statCat);
				}
			}
		}

	}
}
