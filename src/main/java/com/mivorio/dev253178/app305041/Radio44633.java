/*
 * List activity that shows one playlist of audio tracks and controls playback through a bound
 * AudioService. onStart binds the player and cache services and registers three receivers; their
 * callbacks update the title, time, seek bar, play/pause buttons and list rows, and onStop undoes
 * all of it. The playlist is built directly from resource arrays, or, when it is expandable, is
 * loaded or expanded by Radio44633_PlaylistManager, and the result arrives as a broadcast. Shuffle
 * and repeat modes are applied to both the local and the service playlist and written to shared
 * preferences. Long-press actions cover ringtone, notification and alarm sounds, sharing, track
 * info, and cache download or delete.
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

public class Radio44633 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means the theme has not been chosen yet; onCreate then fills it from
	 * ThemeHelper.getThemeId.
	 */
	int						themeColor					= -1;
	private PlayerType		playerType					= PlayerType.STREAM;
	private View					trackInfoView;
	/**
	 * The trackInfo strings fill the track info dialog (id 2) and are written to and read back
	 * from the instance state bundle.
	 */
	String						trackInfoTitle;
	String						trackInfoAlbum;
	String						trackInfoArtist;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;
	private MenuItem				refreshItem;
	/**
	 * Item whose details are being fetched. A non-null value survives recreation under
	 * "GettingTrackInfo", and in onCreate it forces a saved-playlist max age of 0.
	 */
	AudioItem					trackInfoItem;
	TrackInfoTask				trackInfoTask;
	/**
	 * True when refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean				progressShowing;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean				needRefreshAction;
	private boolean				playlistExpandable;
	int							trackInfoScrollY;
	AudioCacheService		audioCacheService;
	private boolean				configChanging;
	private Radio44633$SetRingtoneReceiver	ringtoneReceiver;
	/**
	 * Held from onRestoreInstanceState until onResume applies it to the list view, then cleared.
	 */
	private Parcelable		listState;
	private Radio44633$PlaylistManagerReceiver	playlistReceiver;
	Playlist						playlist;
	PlaylistTask				trackRequest;
	private Toast				toast						= null;
	AudioService				audioService;
	boolean						bound						= false;
	/**
	 * Keeps onStart from issuing a second bind while one is already outstanding; onStop clears it
	 * together with bound.
	 */
	private boolean				bindRequested			= false;
	private Radio44633$AudioServiceReceiver	audioReceiver;
	SeekBar						seekBar;
	TextView						currentTimeView;
	private boolean				ringtoneEnabled		= false;
	private boolean				notificationEnabled	= false;
	private boolean				alarmEnabled			= false;
	private boolean				shareEnabled			= true;
	private	boolean				shareActionEnabled	= false;
	boolean						pendingRestore			= false;
	private final Handler	handler					= new Handler();
	/**
	 * Mirrors the last text passed to setTrackTitle. The receivers compare it with the no_track
	 * string, and it is saved as "StatusText".
	 */
	String						statusText;
	private	TextView				trackTitleView;
	private	ImageButton			playButton;
	private	ImageButton			pauseButton;
	private ImageButton			stopButton;
	boolean						showingTrackInfo;
	private ImageView			albumArtView;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int					windowOffset;
	/**
	 * onStart binds the cache service only while this is false; onStop unbinds only while it is
	 * true and then clears it.
	 */
	boolean						hasPendingBind;
	private CacheSyncTask7		loadTask;
	
	static String getTag()
	{
		return "Radio44633";
	}
	
	/**
	 * Drops the references to the running info task and its item; it does not cancel the task.
	 */
	final void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	// Shows the paused state: the play button and the blinking position display.
	final void showPausedState()
	{
		updatePlayPauseButtons(false);
		pausePositionDisplay();
	}
	
	/**
	 * Builds share text from the item. For title "Song", artist "A", no album and year "1999" the
	 * result is "<listening_to> Song (A, 1999)", and the uri is appended after a space when
	 * shouldShareUri is true. With no title it falls back to "<listening_to> <uri>". A null item,
	 * or an item with neither title nor uri, gives "".
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			final String listeningTo = getString(R.string.listening_to);
			final String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				result = listeningTo + " " + title;
				String source1 = item.getArtist();
				String source2 = item.getAlbum();
				String source3 = item.getYear();
				boolean hasSource1 = (source1 != null && source1.length() > 0);
				boolean hasSource2 = (source2 != null && source2.length() > 0);
				boolean hasSource3 = (source3 != null && source3.length() > 0);
				if (hasSource1 || hasSource2 || hasSource3)
				{
					result += " (";
					if (hasSource1)
					{
						result += source1;
						if (hasSource2)
						{
							result += ", " + source2;
						}
						if (hasSource3)
						{
							result += ", " + source3;
						}
					}
					else if (hasSource2)
					{
						result += source2;
						if (hasSource3)
						{
							result += ", " + source3;
						}
					}
					else if (hasSource3)
					{
						result += source3;
					}
					result += ")";
				}
				if (item.shouldShareUri())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.getUri();
				}
			}
			else
			{
				final String sUrl = item.getUri();
				if (sUrl != null && sUrl.length() > 0)
				{
					result = listeningTo + " " + item.getUri();
				}
			}
		}
		return result;
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, index valid, item
	 * present, item not a live stream, and for ringtones a telephony radio. Only after all of them
	 * pass is SetRingtoneService started. soundType must be one of the three RingtoneManager
	 * types, or soundTypeName throws while building a toast.
	 */
	private void applyAsSound(int position, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						Toast.makeText(Radio44633.this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);					
						// With no TelephonyManager the device is assumed to have a phone network.
						boolean isPhoneNetwork = true;
						if (telManager != null)
						{
							isPhoneNetwork = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						// Only ringtones are refused on devices without telephony; notification
						// and alarm sounds still go through.
						if (!isPhoneNetwork && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Radio44633.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setRingtoneIntent = new Intent(Radio44633.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Radio44633.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio44633.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(Radio44633.this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	// Attaches the playlist to the list adapter and restores the saved
	// position within the list.
	void restoreListAdapter(final ListView listView)
	{
		// A null list view does nothing, not even adapter creation.
		if (listView != null)
		{
			// The first call creates the adapter; later calls give the new playlist to the
			// existing adapter. The scroll position comes from the activity-private preferences
			// that savePlaybackPosition writes, and is 0,0 on first run.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(Radio44633.this, playlist, R.layout.audio_list_row_radio44633));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	/**
	 * The mode goes to the local playlist and to the service's playlist when each exists. It is
	 * then stored under PLAYLIST_MODE, though getPlaylistMode in this class reads it from the
	 * playlist objects rather than from preferences. The toast is shown only for a non-empty
	 * message.
	 */
	private void setPlaylistMode(final PlaylistMode playlistMode, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * The mode goes to the service and to the local playlist and is committed under REPEAT_MODE,
	 * which savedRepeatMode reads back. The onClick repeat cycle depends on that stored value.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	RepeatMode savedRepeatMode()
	{
		// Defaults to OFF when nothing is stored; a stored string that is not a RepeatMode name
		// makes valueOf throw.
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * One Toast instance is reused, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Radio44633.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The pause button shows only when isPlaying is true and the service plays this playlist; in
	 * every other case the play button shows. Both views are looked up on first use.
	 */
	void updatePlayPauseButtons(final boolean isPlaying)
	{
		final boolean isPlayerService = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayerService)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayerService)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// True if the audio cache service has a cached file for the given uri.
	boolean isCachedFileAvailable(final String uri)
	{
		// The null and empty checks come first, so getFilePath is never called with a null or
		// empty uri or when the cache service is unbound.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Expects the list adapter to be set already, since the item is read from it. Nothing is sent
	 * while audioService is null.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// The service gets this playlist, auto-resume is turned off and the play action is
				// started with TRACK_INDEX.
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio44633.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the view makes updateNowPlayingUi set the title again, because it writes
				// the title only while trackTitleView is null.
				trackTitleView = null;
				if (!bound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlayingUi();
				}
			}
		}
	}
	
	// Hands the new playlist to the audio service, keeping the service's
	// current track and state when it plays the same playlist.
	void attachPlaylistToService(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (servicePlaylist != newPlaylist)
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it is set and still points at the
					// service's current item. Otherwise the current item is looked up in the new
					// playlist, first by item and then by uri. For example, service index 3 with
					// that track now at position 5 gives indexOf 5.
					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// A track that cannot be found (-1) leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	void setTimeText(final String text)
	{
		// The time view is looked up on first use; it is never cleared afterwards.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private String soundTypeName(final int soundType)
	{
		String result = "";
		// Maps a RingtoneManager type to its display name; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}
	
	void setTrackTitle(final String trackTitle)
	{
		// statusText is updated even when the title view cannot be found, so saved state and
		// receiver checks follow the latest text.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	// Stops the blinking of the position display and shows it.
	void showCurrentTime()
	{
		// Does nothing until the time view has been looked up by setTimeText.
		if (progressController != null && currentTimeView != null)
		{
			progressController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void resetPosition()
	{
		// onStop clears seekBar, so it is looked up again here.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	// Makes the position display blink while playback is paused.
	void pausePositionDisplay()
	{
		if (progressController != null)
		{
			progressController.start();
		}
	}
	
	void expandPlaylist()
	{
		// Builds a trackless playlist that carries only path, expand mode, modes and owner. The
		// manager expands it from the four resource arrays and, because of SAVE_AFTER_EXPANDING,
		// saves it to the json file. The repeat mode set here is OFF, and the receiver then
		// applies the saved one. The reply arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.EXPAND", null, this,
				Radio44633_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setPath("Radio44633/radio_playlist_305041_253178_44633")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44633_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44633_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44633_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44633_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44633_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			// If the builder returns null, the current playlist is shown again and no progress
			// starts.
			Toast.makeText(Radio44633.this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListAdapter(getListView());
		}
	}
	
	PlaylistMode getPlaylistMode()
	{
		// mode starts null, so the order is always: local playlist, then the service's playlist,
		// then SEQUENTIAL when neither exists.
		PlaylistMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePlaybackPosition()
	{
		final int listIndex = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		// listTop is the pixel offset of the first visible row, so restoreListAdapter's
		// setSelectionFromTop returns to the same scroll; an empty list stores 0.
		final int listTop = (v == null) ? 0 : v.getTop();
		// Save the listview position and the playlist state. This will
		// persist if the app is closed and then restarted.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				// Player state and current index are stored only when a playlist exists. commit
				// writes synchronously.
				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}
	
	boolean isPlayingThisPlaylist()
	{
		boolean result = false;
		// False while either side is missing. The comparison uses isSamePlaylist, not object
		// identity, so a reloaded copy of the same playlist still matches.
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	
	private Intent buildShareIntent()
	{
		String extraText = "";
		// Priority: the service's now-playing text, skipped when it equals no_track, plus the
		// shareable uri. Then the local current item through buildNowPlayingText. Then
		// "<listening_to> <app name>" when both give nothing.
		if (audioService != null && audioService.hasCurrentTrack())
		{
			final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				extraText = getString(R.string.listening_to) + " " + title;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (item.shouldShareUri())
				{
					if (extraText.length() > 0)
					{
						extraText += " ";
					}
					extraText += item.getUri();
				}
			}
		}
		else
		{
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				extraText = buildNowPlayingText(playlist.getCurrentItem());
			}
		}		
		if (extraText.length() == 0)
		{
			String pageTitle = ThemeHelper.getAppName(Radio44633.this, themeColor);
			extraText = getString(R.string.listening_to) + " " + pageTitle;
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
		return intent;
	}
	
	private void showRefreshProgress()
	{		
		// Before the options menu exists the request is only recorded in progressShowing;
		// onCreateOptionsMenu then calls back here once refreshItem is set, which clears the flag.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		}
		else
		{
			progressShowing = true;
		}
	}
	
	void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		// Always clears the flag, so a pending request is cancelled even when no menu item exists.
		progressShowing = false;
	}
	
	void updateNowPlayingUi()
	{
		// Nothing changes unless the service plays this playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is written only while the cached view is null, that is, before first
				// lookup or after playTrack or onStop cleared it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int seekPosition = audioService.getPosition();
				// -1 means the service has no position, which shows as "0:00".
				if (seekPosition != -1)
				{
					setTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					setTimeText("0:00");
				}
				// Update the position display every second while playing
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// positionUpdater is scheduled once here, one second ahead, only while playing
					// and once the time view has been found.
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	void savePlaylist()
	{
		// Asks the manager to write the current playlist to the same json file that LOAD reads.
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.SAVE", null, this,
				Radio44633_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44633_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// ActivityHooks runs before super, which finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// Play sends the current index, or 0 without a playlist, after giving the service
				// this playlist. Pause and stop send their actions without checking which playlist
				// the service holds.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio44633.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio44633.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio44633.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// isPlayingThisPlaylist is true only when audioService is non-null, so the service
				// is used safely here. When another playlist is playing, only the local cursor
				// moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio44633.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio44633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Radio44633.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio44633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and is driven by the
				// stored preference rather than the service.
				RepeatMode mode = savedRepeatMode();
				if (mode == RepeatMode.OFF)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");						
				}
				else if (mode == RepeatMode.ONE_TRACK)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");						
				}
				else if (mode == RepeatMode.ALL_TRACKS)
				{
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");						
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The item id is the list position that onCreateContextMenu assigned; windowOffset is
		// added once here to get the playlist index. Every handled group returns true even when
		// its feature flag is off, so the selection is consumed.
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			itemId += windowOffset;
			// The group id selects the context action, the item id the track
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled)
					{
						applyAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;
				case 2:
					if (notificationEnabled)
					{
						applyAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;
				case 3:
					if (alarmEnabled)
					{
						applyAsSound(itemId, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;
				case 4:
					// Shares the long-pressed item, unlike the options-menu share, which uses the
					// playing track.
					if (shareEnabled)
					{
						AudioItem selItem = null;
						Intent shareIntent = null;
						if (playlist != null)
						{
							selItem = playlist.getItem(itemId);
							if (selItem != null)
							{
								String extraText = buildNowPlayingText(selItem);
								if (extraText.length() == 0)
								{
									String pageTitle = ThemeHelper.getAppName(Radio44633.this, themeColor);
									extraText = getString(R.string.listening_to) + " " + pageTitle;
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
							}
							else
							{
								Toast.makeText(Radio44633.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
							}
						}
						else
						{
							Toast.makeText(Radio44633.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
								.show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null)
						{
							selItem.getType().isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog for
							// dialog 3 reads trackInfoItem to start the fetch.
							trackInfoItem = selItem;
							this.showDialog(3);
						}
					}
					result = true;
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null)
						{
							final boolean isLiveStream = selItem.getType().isLiveStream();
							// Groups 11 and 12 differ only in the autoplay flag (true and false).
							// Without a bound cache service, a DOWNLOAD intent starts the service
							// with the same uri and flag. Non-cacheable items and live streams are
							// ignored.
							if (selItem.isCacheable() && !isLiveStream)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(selItem.getUri(), false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selItem.getUri());
									intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					result = true;
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null)
						{
							final boolean isLiveStream = selItem.getType().isLiveStream();
							if (selItem.isCacheable() && !isLiveStream)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(selItem.getUri(), false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selItem.getUri());
									intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					result = true;
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null)
						{
							audioCacheService.cancelDownload(selItem.getUri());
						}
					}
					result = true;
					break;
				case 14:
					playTrack(itemId);
					result = true;
					break;
				case 15:
					playTrack(itemId);
					result = true;
					break;
				case 16:
					// Pause and stop (16, 17) act only when the long-pressed item is the current
					// track of the playlist the service plays.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
						if (isCurrentTrack)
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Radio44633.this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
						if (isCurrentTrack)
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Radio44633.this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean setListenTo = false;
						boolean setRestoreCurrent = false;
						// When the item is the playing track, the player is released before its
						// cache entry is deleted. In both paths deletion goes through
						// getEntry(itemId), and the list is redrawn only if a deletion was issued.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							setListenTo = true;
						}
						if (setListenTo)
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.releasePlayer();
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(playlist.getEntry(itemId));
							}
							setRestoreCurrent = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.deleteItem(playlist.getEntry(itemId));
							setRestoreCurrent = true;
						}
						if (setRestoreCurrent)
						{
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null)
						{
							// Deletes by uri; without a bound cache service a DELETE intent
							// carries the uri instead.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(selItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this,
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selItem.getUri());
								startService(intent);
							}
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		boolean showTrackInfo = false;
		
		setContentView(R.layout.audio_list);
		
		// Inflate the radio controls into the music_controls placeholder.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// Inflates radio_controls in place of the stub. The inflated id -1 (View.NO_ID) keeps
			// the ids inside the layout, such as play, pause and stop, which are looked up right
			// after.
			controlsStub.setLayoutResource(R.layout.radio_controls);		
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				// Layout is unavailable or invalid
				controlsStub.setVisibility(View.GONE);
			}
		}
				
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(Radio44633.this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(Radio44633.this);
		}
	
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(Radio44633.this);
		}
		
		if (themeColor == -1)
		{
			themeColor = ThemeHelper.getThemeId(Radio44633.this);
		}
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			ThemeHelper.setHomeEnabled(supportActionBar, false);
			ThemeHelper.applyTheme(supportActionBar, themeColor);
		}
		
		ListView listView = getListView();
		// Long presses on rows now reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listView);

		// Restore values from previous instance of activity, if possible
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");		
		}
		
		// When the manager is already loading, no new request is sent; the result arrives through
		// the receiver registered in onStart.
		if (!Radio44633_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44633_track_types, R.array.Radio44633_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Maximum age of the saved playlist file, in milliseconds
				final long maxAge = ((showTrackInfo || showingTrackInfo) ? 0 : 86400000);
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.action.LOAD", null, this,
						Radio44633_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44633_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				playlist = new PlaylistBuilder(this).setPath("Radio44633/radio_playlist_305041_253178_44633")
						.addTracks(this, R.array.Radio44633_track_files, R.array.Radio44633_track_titles, R.array.Radio44633_track_descriptions, R.array.Radio44633_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				restoreListAdapter(listView);			
			}
		}
		else
		{
			// On a fresh start the expandable flags are recomputed; after recreation the restored
			// values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44633_track_types, R.array.Radio44633_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show the refresh progress while the playlist is being expanded
			if (Radio44633_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.showInterstitial(this);
		Tracker.start(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Use the position as the menu item ID. This allows us
		// to easily determine which track was clicked.
		int itemId = info.position + windowOffset;
		// The menu item id is the raw position, and onContextItemSelected adds windowOffset
		// itself. An invalid index leaves the menu with no items. The ringtone, notification and
		// alarm entries appear only when their flags are true, and they start false.
		if (playlist != null && playlist.isValidIndex(itemId))
		{
			AudioItem selItem = playlist.getItem(itemId);
			if (selItem != null)
			{
				menu.setHeaderTitle(selItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled)
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int dialogId)
	{
		// 0 comes from DialogFactory, 2 is the track info dialog and 3 is the fetching progress
		// dialog. Other ids go to super.
		Dialog result = null;
		switch (dialogId) {
			case 0:
				result = (DialogFactory.create(Radio44633.this));
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(R.string.ok, new DialogClickListener4(this));
				// Catch back button
				builder.setOnCancelListener(new DialogCancelListener5(this));
				result = builder.create();
				break;
			case 3:
				// A progress dialog will be our "getting track info" screen.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelLoadDialogListener(Radio44633.this));
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(dialogId);
				break;
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With shareActionEnabled false the share item is removed; onOptionsItemSelected starts a
		// share intent directly when the item is present.
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem is set here, which lets a refresh request recorded earlier in
		// progressShowing be shown.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShowing)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy();
		super.onDestroy();
		AudioService service = audioService;
		// The info task is cancelled with interruption, and album art drawables are cleared before
		// the view reference is dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView parent, final View view, final int position, final long rowId)
	{
		// Negative indices are ignored; any other position starts that track.
		int itemId = position + windowOffset;
		if (itemId >= 0)
		{
			playTrack(itemId);
		}
		super.onListItemClick(parent, view, position, rowId);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The shuffle items leave result false, so handling continues to ThemeHelper and
			// super.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);						
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);						
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);						
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio44633.this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved first so the list can return to it once the expanded
				// playlist is shown.
				savePlaybackPosition();
				expandPlaylist();
				result = true;
				break;
			default:
				break;
		}
		if (!result)
		{
			if (ThemeHelper.handleOptionsItem(this, item))
			{
				result = true;
			}
			else
			{
				if (super.onOptionsItemSelected(item)) result = true;
			}
		}
		return result;
	}
	
	@Override
	protected void onPause()
	{
		ActivityHooks.prepare();
		ActivityHooks.onPause();
		super.onPause();
		// The list position is saved each time the activity leaves the foreground, so
		// restoreListAdapter can restore it later.
		savePlaybackPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2)
		{
			// Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each of
			// artist, album, year, shoutcast and description is shown with its heading and line
			// when its string is non-empty; otherwise all three are hidden.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					text.setText(trackInfoTitle);
				}
				else
				{
					text.setText(getString(R.string.no_title));
				}
			}
			View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
			View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
			View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null)
					{
						// The runnable is queued on the scroll view rather than run inside
						// onPrepareDialog.
						scroller.post(new ScrollToBottomRunnable(this, scroller));
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams go to InfoFetchTask, assets to MetadataLoader with an asset file
				// descriptor, and other items to UrlLoadTask with the uri. The task is stored in
				// trackInfoTask so onDestroy can cancel it.
				if (item.getType().isLiveStream())
				{
					trackInfoItem = item;
					StreamStatusAltCallback playlistCallback = new StreamStatusAltCallback(Radio44633.this, item);
					InfoFetchTask task = new InfoFetchTask(playlistCallback);
					trackInfoTask = task;
					task.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;
					TrackInfoCallback6 callback = new TrackInfoCallback6(Radio44633.this, item);
					if (item.isAsset())
					{
						MetadataLoader task = new MetadataLoader(callback);
						trackInfoTask = task;
						try {
							String filePath = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder is prefixed: folder "tracks" and uri
							// "a.mp3" open "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								filePath = folder + "/" + filePath;
							}
							task.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the request state is cleared and the
							// failure is posted through the handler so it runs after this method
							// returns.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoRunnable3(this, item));
							}
						}
					}
					else
					{
						UrlLoadTask task = new UrlLoadTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no item there is nothing to fetch, and the error runnable is posted
					// instead.
					handler.post(new TrackInfoErrorRunnable4(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityHooks.isLoaded();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Keep the listview state; it is applied to the list in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			// Applied once and then cleared, so later resumes keep the user's current scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// configChanging is set here and cleared again in onPause.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save the state of the listview
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save values, so we can use them if we are recreated due to an orientation change or
		// some other change in a device or app configuration setting
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is shown and its view exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObj != null)
			{
				ScrollView scrollView = (ScrollView) scrollViewObj;
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShowing); 
		outState.putBoolean("NeedRefreshAction", needRefreshAction); 
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); 
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityHooks.isEnabled();
		ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayerType(this);
		
		 // bindRequested keeps repeated starts from binding twice before the connection reports
		 // back.
		 if (!bound && !bindRequested)
		 {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}	
		// The cache service is bound with its START action through spareConnection.
		if (!hasPendingBind)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, spareConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if null; onStop unregisters and nulls it, so every
		// start registers exactly one instance of each.
		if (audioReceiver == null)
		{
			final String notificationAction = "com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED";
			IntentFilter intentFilter = new IntentFilter(notificationAction);
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio44633$AudioServiceReceiver(this);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			final String notificationAction = "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET";
			IntentFilter intentFilter = new IntentFilter(notificationAction);
			intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio44633$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			final String notificationAction = "com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter intentFilter = new IntentFilter(notificationAction);
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44633.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio44633$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Has no effect until the service is bound and plays this playlist.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable)
		{
			// Save the expandable playlist
			if (!Radio44633_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding and unregistering mirror onStart, so the next onStart binds and registers
		// again.
		if (bound)
		{
			unbindService(playerConnection);
			bound = false;
			bindRequested = false;
		}
		if (hasPendingBind)
		{
			unbindService(spareConnection);
			hasPendingBind = false;
		}
		if (audioReceiver != null)
		{
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
		if (ringtoneReceiver != null)
		{
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
		if (playlistReceiver != null)
		{
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
		// Cached views are dropped so the next use looks them up again, and hideRefreshProgress
		// clears any pending progress request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService srv = audioService;
	};
	
	/**
	 * Field initializers run before onCreate, so both connections already exist when onStart
	 * binds.
	 */
	private ServiceConnection playerConnection = new RadioServiceConnection3(this);
	private ServiceConnection spareConnection = new CacheServiceConnection11(this);
	/**
	 * Drives the blinking position display: pausePositionDisplay starts it and showCurrentTime
	 * stops it.
	 */
	ProgressIndicator progressController = new ProgressIndicator(new LoadingBlinker(Radio44633.this));

	/**
	 * Posted one second ahead by updateNowPlayingUi while playback runs.
	 */
	Runnable positionUpdater = new ProgressUpdater7(Radio44633.this);
}
