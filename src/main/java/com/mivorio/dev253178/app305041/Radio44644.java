/*
 * Activity that shows a radio playlist in a list, with play, pause, stop, previous, next, shuffle
 * and repeat controls, and that plays through a bound AudioService and caches through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or, when
 * expandable, loaded or expanded by Radio44644_PlaylistManager, whose broadcasts come back through
 * the companion receivers that call the package-visible methods here. onStart binds both services
 * and registers the receivers; onStop saves the playlist, unbinds and unregisters, so the
 * receivers act only between those calls. Status text, track-info fields and refresh-progress
 * flags are kept in fields and carried through the saved-instance bundle.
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

public class Radio44644 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Shared preferences file that holds the repeat and playlist modes; list position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String AUDIO_PREFS_FILE = "com.mivorio.dev253178.app305041.AudioActivity";
	
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Keys in the activity's private preferences, written by savePlaylistPosition;
	 * restoreListState reads the list index and top offset back.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_LIST_TOP = "listTop";
	private static final String KEY_LIST_INDEX = "listIndex";
	
	/**
	 * Context-menu group ids. Each menu item's id carries the row position, and
	 * onContextItemSelected also handles the literal groups 11, 12, 13, 18 and 19.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PLAY_PAUSE = 16;
	private static final int MENU_GROUP_PLAY_STOP = 17;
	
	/**
	 * Ids for showDialog: DIALOG_TRACK_INFO is the progress dialog shown while metadata is
	 * fetched, and DIALOG_INFO shows the result.
	 */
	static private final int DIALOG_PROGRESS = 0;
	static private final int DIALOG_INFO = 2;
	static private final int DIALOG_TRACK_INFO = 3;

	/**
	 * -1 means the theme has not been resolved yet; onCreate then reads it from ThemeHelper.
	 */
	int themeIndex = -1;
	
	/**
	 * Playlist shown in the list. It can be a different object from the service's playlist, so
	 * code compares the two with isSamePlaylist rather than by reference.
	 */
	Playlist playlist;
	
	// Listen to Android intents broadcast by AudioService
	private Radio44644$AudioServiceReceiver audioServiceReceiver;
	
	private Radio44644$SetRingtoneReceiver setRingtoneReceiver;
	
	private Radio44644$PlaylistManagerReceiver playlistManagerReceiver;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Set while the cache service is bound. When it is null, downloads and deletes are sent to
	 * AudioCacheService as intents instead.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Checked in onStart so the cache service is not bound twice, and cleared in onStop after
	 * unbinding.
	 */
	boolean cacheServiceBound;
	
	private Toast toast = null;
	
	AudioService audioService;
	
	/**
	 * serviceBound marks a live connection. serviceBindRequested also stops a second bindService
	 * while a request is pending. onStop resets both.
	 */
	boolean serviceBound = false;
	
	private boolean serviceBindRequested = false;
	
	/**
	 * Each flag decides both whether its context-menu entry is added and whether selecting it
	 * acts.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = false;
	
	SeekBar seekBar;
	
	TextView currentTimeView;

	boolean blinkOn;

	private TextView trackTitleView;
	
	private ImageView albumArtView;

	boolean inBackground = false;
	
	/**
	 * List scroll state captured in onSaveInstanceState and onRestoreInstanceState, applied once
	 * in onResume and then cleared.
	 */
	private Parcelable listState;
	
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Posted on the time view one second ahead by updateNowPlaying while the player is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater2(this);

	/**
	 * Drives the blinking clock shown while paused; startTimeBlink and stopTimeBlink control it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable2(this));
	
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle, and the receivers compare it
	 * with the no_track string.
	 */
	String statusText;

	/**
	 * Added to list positions to get playlist indexes; as an int field it is zero unless assigned.
	 */
	private int listOffset;
	
	/**
	 * Set to true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	
	/**
	 * Metadata shown by DIALOG_INFO, saved and restored through the instance bundle so the dialog
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Item whose info is being fetched. A non-null value at save time makes onCreate treat the
	 * next start as a track-info restore.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running metadata task; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * View inflated for DIALOG_INFO. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View infoDialogView;
	
	/**
	 * Keeps the refresh menu item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Remembers a request to show the refresh spinner that was made before the menu item existed.
	 */
	private boolean startProgressWhenReady;
	
	private MenuItem refreshMenuItem;
	
	PlaylistTask playlistTask;
	
	/**
	 * True when the resource arrays describe a playlist that PlaylistManager must load or expand
	 * rather than one built directly.
	 */
	private boolean playlistIsExpandable;
	
	private CacheSyncTaskAlt cacheSyncTask;
		
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
	
	private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);
	
	static String getTag()
	{
		return "Radio44644";
	}
	
	/**
	 * Forgets the running track-info task and its item; cancelling the task is done in onDestroy.
	 */
	final void dismissTrackInfoTask()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/**
	 * Shows the paused look: the play button is visible and the clock blinks.
	 */
	final void showPausedState()
	{
		updatePlayPauseButtons(false);
		startTimeBlink();
	}
	
	/**
	 * Pause is shown only when the caller says playing and the service holds this activity's
	 * playlist; in every other case play is shown. The buttons are looked up lazily because the
	 * controls come from a ViewStub and can be absent.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		final boolean showPause = playing && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Whether the given uri has a cached file on disk
	 */
	boolean isCached(final String uri)
	{
		// False for a null or empty uri or when the cache service is not bound; otherwise only
		// checks that the cache file path exists.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Installs newPlaylist in the service and refreshes it. Nothing happens when the service or
	 * newPlaylist is null. When the service holds a different list, the method returns early, and
	 * a service with no playlist gets newPlaylist directly.
	 */
	void updatePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			
			if (oldPlaylist != null)
			{
				Playlist.checkState();
				
				// When the service holds another playlist object, it is left alone unless that
				// playlist is the same list as newPlaylist. In that case the current track is
				// mapped across.
				if (oldPlaylist != newPlaylist)
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					int currentTrack = oldPlaylist.getCurrentIndex();
					
					// Example: the old list's current index 2 points at an item that differs from
					// the service's current item, so the new list is searched by item and then by
					// uri.
					if (currentTrack == -1 || !AudioItem.isSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						// The old playlist doesn't know which track is current, or it doesn't match; match by item or uri.
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrack = newPlaylist.indexOf(item);
							
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				
				// Copies the service's playback state so the rows show whether the current track
				// is playing or paused.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Rows map to playlist index position + listOffset, and negative results are ignored.
		final int adjustedPosition = position + listOffset;
		
		if (adjustedPosition >= 0)
		{
			playTrack(adjustedPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Builds the share and now-playing text. For title "Song", artist "A" and year "1999" the
	 * result is the listening_to text plus " Song (A, 1999)". With no artist but with album and
	 * year it is "(Album, 1999)". Without a title, the uri is used, and the result is empty for a
	 * null item or one with neither.
	 */
	private String describeNowPlaying(final AudioItem item)
	{
		String title = "";
		
		if (item != null)
		{
			final String listeningTo = getString(R.string.listening_to);
			
			String titleMetadata = item.getTitle();
			if (titleMetadata != null && titleMetadata.length() > 0)
			{
				title = listeningTo + " " + titleMetadata;
				
				final String artistMetadata = item.getArtist();
				final String albumMetadata = item.getAlbum();
				final String yearMetadata = item.getYear();
				
				final boolean artistValid = (artistMetadata != null && artistMetadata.length() > 0);
				final boolean albumValid = (albumMetadata != null && albumMetadata.length() > 0);
				final boolean yearValid = (yearMetadata != null && yearMetadata.length() > 0);

				if (artistValid || albumValid || yearValid)
				{
					title += " (";
					
					if (artistValid)
					{
						title += artistMetadata;
						
						if (albumValid)
						{
							title += ", " + albumMetadata;
						}
						
						if (yearValid)
						{
							title += ", " + yearMetadata;
						}
					}
					else if (albumValid)
					{
						title += albumMetadata;
						
						if (yearValid)
						{
							title += ", " + yearMetadata;
						}
					}
					else if (yearValid)
					{
						title += yearMetadata;
					}
					
					title += ")";
				}
				
				// Items marked to share their uri get it appended after a space.
				if (item.shouldShareUri())
				{
					if (title.length() > 0) title += " ";
					title += item.getUri();
				}
			}
			else
			{
				String uriText = item.getUri();
				
				if (uriText != null && uriText.length() > 0)
				{
					title = listeningTo + " " + item.getUri();
				}
			}
		}
		
		return title;
	}
	
	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, non-null
	 * item, not a live stream, and a phone radio when the type is ringtone. The copy itself is
	 * done by SetRingtoneService. typeLabel throws for types other than ringtone, notification or
	 * alarm.
	 */
	private void setItemAsSound(final int adjustedPosition, final int ringtoneType)
	{
		// Make sure there is an external storage device to copy the actual audio file to...
		final String externalStorageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(adjustedPosition))
				{
					audioItem = playlist.getItem(adjustedPosition);
				}
				
				if (audioItem != null)
				{
					final boolean isLiveStream = audioItem.getType().isLiveStream();
					
					if (!isLiveStream)
					{
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						
						// A device without a phone radio can't use a ringtone
						final boolean noPhone = telephonyManager != null
							&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
							
						if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Kick off the actual work in a separate Service...
							final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}

					// Cannot set a Radio Stream as a ringtone.
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The first call creates the adapter and later calls swap in the current playlist; the list
	 * then scrolls back to the index and pixel offset stored by savePlaylistPosition, or to 0, 0
	 * when nothing was stored.
	 */
	void restoreListState(final ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44644));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final int index = prefs.getInt(KEY_LIST_INDEX, 0);
				final int top = prefs.getInt(KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		
		// The item id is the raw list position stored by onCreateContextMenu; -1 goes straight to
		// the superclass.
		int zeroBasedIndex = item.getItemId();
		
		if (zeroBasedIndex != -1)
		{
			final int adjustedPosition = listOffset + zeroBasedIndex;
			
			final int groupId = item.getGroupId();
			
			// Every group handled here returns true, even when its guard skips the action.
			switch (groupId)
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						setItemAsSound(adjustedPosition, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
					
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationSoundEnabled)
					{
						setItemAsSound(adjustedPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
					
				case MENU_GROUP_ALARM_SOUND:
					if (alarmSoundEnabled)
					{
						setItemAsSound(adjustedPosition, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
					
				case MENU_GROUP_SHARE:
					Intent shareIntent = null;
					
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(adjustedPosition);
							
							if (audioItem != null)
							{
								// An empty description falls back to the listening_to text
								// followed by the app name for this theme.
								String message = describeNowPlaying(audioItem);
								
								if (message.length() == 0)
								{
									String themeName = ThemeHelper.getAppName(this, themeIndex);
									message = getString(R.string.listening_to) + " " + themeName;
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
					
					handled = true;
					break;
					
				// Only the item is stored here; onPrepareDialog for DIALOG_TRACK_INFO starts the
				// fetch.
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adjustedPosition);
						
						if (audioItem != null)
						{
							final boolean isLiveStream = audioItem.getType().isLiveStream();
							
							trackInfoItem = audioItem;

							showDialog(DIALOG_TRACK_INFO);
						}
					}
					handled = true;
					break;
				
				// Groups 11 and 12 differ only in the last download argument and the AUTOPLAY
				// extra: true here, false in 12. Both skip live streams and items that are not
				// cacheable.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adjustedPosition);
						
						if (audioItem != null && audioItem.isCacheable())
						{
							final boolean isLiveStream = audioItem.getType().isLiveStream();
							
							if (!isLiveStream)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else
								{
									// If we don't have a reference to the service, hand the download to the service via an Intent
									final Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
									// Start playing once downloaded
									downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adjustedPosition);
						
						if (audioItem != null && audioItem.isCacheable())
						{
							final boolean isLiveStream = audioItem.getType().isLiveStream();
							
							if (!isLiveStream)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else
								{
									// If we don't have a reference to the service, hand the download to the service via an Intent
									final Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
									downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					handled = true;
					break;
					
				// Cancelling needs a bound cache service; unlike download and delete, there is no
				// intent fallback here.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(adjustedPosition);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					handled = true;
					break;
					
				case MENU_GROUP_PLAY:
					playTrack(adjustedPosition);
					handled = true;
					break;
					
				case MENU_GROUP_PLAY_NOW:
					playTrack(adjustedPosition);
					handled = true;
					break;
					
				// Pause and stop act only on the row that is the current track of the playlist the
				// service holds. Auto-resume is turned off first.
				case MENU_GROUP_PLAY_PAUSE:
					if (audioService != null && playlist != null)
					{
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (playlistIsPlaying && playlist.isCurrentIndex(adjustedPosition))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
					
				case MENU_GROUP_PLAY_STOP:
					if (audioService != null && playlist != null)
					{
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (playlistIsPlaying && playlist.isCurrentIndex(adjustedPosition))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
					
				// For the row now playing, the player is released before its cache entry is
				// deleted. For other rows, the entry is deleted only when the cache service is
				// bound. The list is redrawn in the first case and whenever the second one
				// deleted.
				case 18: // Clear Cache for this Item
					
					if (audioService != null && playlist != null)
					{
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						
						boolean paused = false;
						
						if (playlistIsPlaying && playlist.isCurrentIndex(adjustedPosition))
						{
							paused = true;
							
							audioService.refresh();
							
							audioService.setAutoResume(false);
							
							audioService.releasePlayer();

							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(playlist.getEntry(adjustedPosition));
							}
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(playlist.getEntry(adjustedPosition));
								paused = true;
							}
						}
						
						if (paused)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					
					handled = true;
					
					break;
					
				// Deletes by uri, using an intent when the cache service is not bound.
				case 19:
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adjustedPosition);
						
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else
							{
								// If we don't have a reference to the service, hand the delete to the service via an Intent
								final Intent removeFromCacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								removeFromCacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
								startService(removeFromCacheIntent);
							}
						}
					}
					
					handled = true;
					
					break;
					
				default:
					handled = super.onContextItemSelected(item);
					break;
			}

		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Menu item ids keep the raw info.position; the offset is applied again in
		// onContextItemSelected.
		final int adjustedPosition = info.position + listOffset;
		
		// No entries are added for rows outside the playlist, so such rows show only what the
		// superclass added.
		if (playlist != null && playlist.isValidIndex(adjustedPosition))
		{
			AudioItem audioItem = playlist.getItem(adjustedPosition);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled)
			{
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list); 
		
		// The radio controls are inflated into the stub; setInflatedId(-1) gives the inflated view
		// no id, and the stub is hidden when inflation yields nothing.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
        // themeIndex is read from ThemeHelper only while it is still -1.
        if (themeIndex == -1)
        {
        	themeIndex = ThemeHelper.getThemeId(this);
        }
        
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ThemeHelper.setHomeEnabled(actionBar, false);
        	ThemeHelper.applyTheme(actionBar, themeIndex);
        }

		ListView listView = getListView();
		
		registerForContextMenu(listView);
		
		boolean restoredTrackInfo = false;
		
		// Track-info fields, status text and refresh flags come back from the bundle. A saved
		// trackInfoItem alone also counts as restoring track info.
		if (savedInstanceState != null)
		{
			restoredTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) restoredTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When PlaylistManager is not already loading, this decides how the playlist is obtained:
		// an expandable list is requested from the manager, and any other list is built here.
		if (!Radio44644_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio44644_track_types, R.array.Radio44644_track_files);
			
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				
				// Use a cached playlist of any age while restoring track info; otherwise only a day-old one
				final long maxAge = (!showingTrackInfo && !restoredTrackInfo) ? 86400000L : 0L;
				
				// The LOAD request carries the file name and a maximum age of 86,400,000 ms (24
				// hours) on a fresh start, or 0 while restoring track info. The reply arrives as
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				final Intent loadIntent = new Intent("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.LOAD",
					null, this, Radio44644_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44644_playlist.json");
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// A list that is not expandable is built from the four resource arrays and shown
				// at once, with repeat off and the current playlist mode.
				playlist = new PlaylistBuilder(this)
					.setPath("Radio44644/radio_playlist_305041_253178_44644")
					.addTracks(this, R.array.Radio44644_track_files, R.array.Radio44644_track_titles, R.array.Radio44644_track_descriptions, R.array.Radio44644_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				
				restoreListState(listView);
			}
		}
		else
		{
			// While a load is running, the flags are recomputed only on a fresh start, and a
			// running expansion shows the spinner again.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio44644_track_types, R.array.Radio44644_track_files);
			}
			
			if (Radio44644_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showInterstitial(this);
		
		StartupHelper.init(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The radio menu is inflated before the default one; the refresh item exists only after
		// the second inflate.
		MenuInflater menuInflater = getSupportMenuInflater();
		
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareProviderEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
	
			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				
				Intent shareIntent = createShareIntent();
				provider.setShareIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu); 

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// A spinner requested before the menu existed is shown now that refreshMenuItem is
			// set.
			if (startProgressWhenReady) showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
        AdManager.onPause();
		
		super.onDestroy();
		
		// The service reference is dropped after the superclass call; the running track-info task
		// is cancelled, and the album art drawables are cleared.
		final AudioService localService = audioService;
		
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
	
	/**
	 * Record current list position, current track, and player state
	 */
	private void savePlaylistPosition()
	{
		// Records the first visible row and its top edge. For example, row 5 scrolled 12 px above
		// the top stores index 5 and top -12, which restoreListState passes to
		// setSelectionFromTop.
		final ListView listView = getListView();
		
		final int index = listView.getFirstVisiblePosition();
		
		final View topview = listView.getChildAt(0);
		final int top = (topview == null) ? 0 : topview.getTop();
		
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putInt(KEY_LIST_INDEX, index);
				prefsEditor.putInt(KEY_LIST_TOP, top);
				
				// Player state and current index are saved only when a playlist exists.
				if (playlist != null)
				{
					prefsEditor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
					prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	protected void onPause()
	{
        AdManager.prepare();
        
        AdManager.onDestroy();
		
		super.onPause();
		
		// The list position is saved on every pause, so a later restoreListState returns to it.
		savePlaylistPosition();
		
		configChanging = false;
	}
	
	void savePlaylist()
	{
		// Sends the current playlist to PlaylistManager for saving under the same file name that
		// LOAD and EXPAND use.
		final Intent savePlaylistIntent = new Intent("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.SAVE",
			null, this, Radio44644_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44644_playlist.json");
		savePlaylistIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(savePlaylistIntent);
	}
	
	final void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.EXPAND",
			null, this, Radio44644_PlaylistManager.class);
		
		// The base playlist carries only path and modes, because it is built without
		// addTracks. PlaylistManager fills it from the resource arrays, saves it, and
		// broadcasts PLAYLIST_EXPANDED or ERROR.
		final Playlist basePlaylist = new PlaylistBuilder(this)
			.setPath("Radio44644/radio_playlist_305041_253178_44644")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		
		// On success the spinner stays up until the receiver gets PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		if (basePlaylist != null)
		{
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", basePlaylist);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44644_track_files);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44644_track_titles);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44644_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44644_track_types);
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44644_playlist.json");
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}
	}
	
	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same list.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean currentService = (audioService != null);
		
		boolean currentPlaylist = (currentService && playlist != null);
		
		boolean playingPlaylist = (currentPlaylist && playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return playingPlaylist;
	}
	
	/**
	 * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			}
			else
			{
				if (audioService != null)
				{
					playlistMode = audioService.getPlaylistMode();
				}
				else
				{
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		
		return playlistMode;
	}
	
	@Override
	public void onClick(View clicked)
	{
		if (clicked != null)
		{
			final int clickedId = clicked.getId();
			
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 when there is no playlist.
			if (clickedId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					
					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (clickedId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (clickedId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (clickedId == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local playlist's current index moves and the list is redrawn.
				if (isPlayingPlaylist())
				{
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) listAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (clickedId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(AdvanceMode.MANUAL);
					
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) listAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (clickedId == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on."); 
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off."); 
				}
			}
			else if (clickedId == R.id.indicator_repeat_box)
			{
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
				// the saved preference rather than the playlist's own mode.
				final RepeatMode repeatMode = savedRepeatMode();
				
				switch (repeatMode)
				{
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
	 * The mode goes to both playlist objects, because the activity's and the service's can differ.
	 * It is then persisted so savedRepeatMode-style reads and later loads see it.
	 */
	private void setPlaylistMode(final PlaylistMode playlistMode, final String toastMsg)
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
		
		if (servicePlaylist != null) servicePlaylist.setPlaylistMode(playlistMode);
		
		final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}
	
	/**
	 * Writes the mode to the service, the playlist and the shared preferences file. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		
		final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}
	
	RepeatMode savedRepeatMode()
	{
		// Defaults to OFF. A stored name that is not a RepeatMode constant makes valueOf throw.
		return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFS_FILE, MODE_PRIVATE).getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
	}
	
	/**
	 * One Toast is reused so quick toggles replace the shown text instead of queueing new toasts.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets the current index, then reads the item through the adapter, so a list adapter must
	 * already be set. With a bound service it sends play for that index. Clearing trackTitleView
	 * makes the next title update look the view up and fetch the title again.
	 */
	private void playTrack(final int adjustedPosition)
	{
		if (playlist != null) playlist.setCurrentIndex(adjustedPosition);
		
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(adjustedPosition);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", adjustedPosition);
				startService(intent);
				
				trackTitleView = null;
				
				// Without a live connection, the play intent is also used to bind;
				// updateNowPlaying then waits for the connection.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}
	
	void setTimeText(String time)
	{
		// The time view is looked up lazily because the controls layout can be absent.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}
	
	void stopTimeBlink()
	{
		// Does nothing until the time view has been found; otherwise it stops the indicator and
		// forces the time view visible again.
		if (progressIndicator != null && currentTimeView != null)
		{
			progressIndicator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startTimeBlink()
	{
		if (progressIndicator != null) progressIndicator.start();
	}
	
	void resetProgress()
	{
		// onStop clears seekBar, so it is looked up again here.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		
		setTimeText("0:00");
	}
	
	/**
	 * Maps the three RingtoneManager types to their label strings and throws for any other value.
	 */
	private String typeLabel(final int ringtoneType)
	{
		String label = null;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return label;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistIsExpandable)
		{
			AdManager.isLoaded();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The list state is only stored here; onResume applies it once the list exists.
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState"); 
	}
	
	@Override
	protected void onResume()
	{
		// A pending list state is applied once and then cleared so later resumes keep the user's
		// scroll position.
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
        AdManager.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The list state is written both to the bundle and to the field.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while the info dialog is showing.
		if (showingTrackInfo && infoDialogView != null)
		{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		// The theme is applied again and the player type is read from preferences on every start.
		super.onStart();
		
        AdManager.isEnabled();
        
        ThemeHelper.applyTheme(getSupportActionBar(), themeIndex);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both flags are checked so a bind already requested, such as one from playTrack, is not
		// repeated.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register to be notified of Android intents that we might be interested in...
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Radio44644$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Radio44644$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Radio44644$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		
		// Brings the title, clock and buttons up to date for a service that is already playing.
		updateNowPlaying();			
	}
	
	final void updateNowPlaying()
	{
		// Acts only when the service holds this activity's playlist.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isPlaying())
			{
				// The title is fetched only when trackTitleView is null, as it is after playTrack
				// or onStop.
				if (trackTitleView == null)
				{
					String currentTitle = audioService.getNowPlayingText();
					setTrackTitle(currentTitle);
				}
				
				final int position = audioService.getPosition();
				
				// A position of -1 shows 0:00.
				if (position != -1)
				{
					setTimeText(TimeFormat.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// Schedules the progress updater one second later on the time view, which has
					// to exist.
					if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Updates the status text field and the track title view
	 * @param newTitle
	 */
	void setTrackTitle(final String newTitle)
	{
		// statusText is updated even when the title view is not found, so it can be saved and
		// shown later.
		statusText = newTitle;
		
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(newTitle);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Only expandable playlists are saved here, and only when PlaylistManager is not already
		// saving.
		if (playlistIsExpandable)
		{
			if (!Radio44644_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) 
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets both bind flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// View references are dropped so they are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;
		
		// A running spinner is cleared; onCreate shows it again if PlaylistManager is still
		// expanding.
		hideRefreshProgress();
        
        AdManager.onStop();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		final AudioService localService = audioService;
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			// DIALOG_PROGRESS comes from DialogFactory. DIALOG_TRACK_INFO is an indeterminate
			// progress dialog whose cancel listener handles the running task. DIALOG_INFO inflates
			// the metadata layout.
			case DIALOG_PROGRESS:
				dialog = DialogFactory.create(this);
				break;
				
			case DIALOG_TRACK_INFO:
				
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DismissCancelTaskListener(this));
				
				break;
				
			case DIALOG_INFO:
				
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
					.setPositiveButton(R.string.ok, new DismissClickListener(this))
					.setOnCancelListener(new DismissCancelListener(this))
					.create();
				
				break;
				
			default:
				
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the spinner and any stored request.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}
	
	@Override
	public void onBackPressed()
	{
		AdManager.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each metadata section (artist, album, year, Shoutcast, description) has its heading,
		// rule and text shown when the value is non-empty and hidden otherwise. The title falls
		// back to no_title.
		if (id == DIALOG_INFO)
		{
			if (showingTrackInfo)
			{
				if (infoDialogView != null)
				{
					View infoHeader;
					View infoLine;
					TextView infoText;
					View scrollView;
					
					TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.no_title));
						}
					}
					
					infoHeader = infoDialogView.findViewById(R.id.artist_heading);
					infoLine = infoDialogView.findViewById(R.id.artist_line);
					infoText = (TextView) infoDialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
						
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else 
					{
						if (infoHeader != null) infoHeader.setVisibility(View.GONE);
						
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}

					infoHeader = infoDialogView.findViewById(R.id.album_heading);
					infoLine = infoDialogView.findViewById(R.id.album_line);
					infoText = (TextView) infoDialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
						
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeader != null) infoHeader.setVisibility(View.GONE);
						
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}
					
					infoHeader = infoDialogView.findViewById(R.id.year_heading);
					infoLine = infoDialogView.findViewById(R.id.year_line);
					infoText = (TextView) infoDialogView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
						
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeader != null) infoHeader.setVisibility(View.GONE);
						
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}
					
					infoHeader = infoDialogView.findViewById(R.id.shoutcast_heading);
					infoLine = infoDialogView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
						
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeader != null) infoHeader.setVisibility(View.GONE);
						
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}

					infoHeader = infoDialogView.findViewById(R.id.description_heading);
					infoLine = infoDialogView.findViewById(R.id.description_line);
					infoText = (TextView) infoDialogView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (infoHeader != null) infoHeader.setVisibility(View.VISIBLE);
						
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							
							scrollView = infoDialogView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// Post to the queue, since the scroll position can't be set before layout
								scrollView.post(new ScrollRunnable(this, (ScrollView) scrollView));
							}
						}
					}
					else
					{
						if (infoHeader != null) infoHeader.setVisibility(View.GONE);
						
						if (infoLine != null) infoLine.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO)
		{
			// Preparing the progress dialog starts the fetch. Live streams use InfoFetchTask on
			// the uri, bundled assets use MetadataLoader, and other items use UrlLoadTask.
			final AudioItem item = trackInfoItem;
			
			if (item != null)
			{
				final boolean isLiveStream = item.getType().isLiveStream();
				
				if (isLiveStream)
				{
					trackInfoItem = item;
					
					InfoCallback callback = new InfoCallback(this, item);
					
					InfoFetchTask fetchTask = new InfoFetchTask(callback);
					trackInfoTask = fetchTask;
					
					fetchTask.execute(new String[] { item.getUri() });
				}
				else
				{
					trackInfoItem = item;
					
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					
					// Bundled assets are read through an asset file descriptor
					if (item.isAsset())
					{
						MetadataLoader loader = new MetadataLoader(callback);
						trackInfoTask = loader;
						
						try
						{
							String path = item.getUri();
							// For an asset, the playlist folder is prepended when it is non-empty:
							// folder "radio" with uri "a.mp3" opens "radio/a.mp3".
							String listFileDir = playlist != null ? playlist.getFolder() : null;
							
							if (listFileDir != null && !"".equals(listFileDir))
							{
								path = listFileDir + "/" + path;
							}
							
							loader.execute(getAssets().openFd(path));
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the task and item are cleared and
							// ShowInfoRunnable is posted for the item.
							ioe.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new ShowInfoRunnable(this, item));
						}
					}

					// Else retrieve metadata from URL.
					else
					{
						UrlLoadTask loader = new UrlLoadTask(callback);
						trackInfoTask = loader;
						loader.execute(new String[] { item.getUri() });
					}
				}
			}
			else
			{
				// Without an item, ToastRunnable is posted instead of starting a fetch.
				if (handler != null) handler.post(new ToastRunnable(this));
			}
		}
	}
	
	/**
	 * Precedence: the service's now-playing text while it plays, plus the uri when the item shares
	 * it; otherwise the described current playlist item; and, when the text is still empty,
	 * listening_to plus the app name.
	 */
	private Intent createShareIntent()
	{
		String nowPlayingText = "";
		
		if (audioService != null && audioService.isPlaying())
		{
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				nowPlayingText = getString(R.string.listening_to) + " " + title;
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri())
			{
				if (nowPlayingText.length() > 0) nowPlayingText += " ";
				nowPlayingText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
		}
		
		if (nowPlayingText.length() == 0)
		{
			String themeName = ThemeHelper.getAppName(this, themeIndex);
			nowPlayingText = getString(R.string.listening_to) + " " + themeName;
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return shareIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.stop:
				
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				handled = true;
				break;
				
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
				
			// The shuffle cases leave handled false, so the item still goes on to ThemeHelper and
			// then the superclass.
			case R.id.shuffle_mode_on:
				
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				
				break;
				
			case R.id.shuffle_mode_off:
				
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null); 
				
				break;

			// The repeat items act, and count as handled, only when a playlist exists.
			case R.id.repeat_mode_off:
				
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
				
			case R.id.repeat_mode_single:
				
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null); 
					handled = true;
				}
				
				break;
				
			case R.id.repeat_mode_all:
				
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null); 
					handled = true;
				}
				
				break;
				
			// This case shows the no-current-track toast in every case.
			case R.id.goto_current_track:
				
				if (playlist != null)
				{
					AudioService remotePlaylistService = audioService;
				}
				
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
				
			default:
				break;
		}
		
		// Items not handled above go to ThemeHelper first and then to the superclass.
		if (!handled)
		{
			handled = ThemeHelper.handleOptionsItem(this, item);
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
