/*
 * Shows a radio playlist as a list with play, pause, stop, previous and next controls, and drives
 * an audio service that does the playback. onCreate builds the controls and either asks the
 * playlist manager service to load a saved playlist or builds one directly from resource arrays.
 * onStart binds the audio and cache services and registers the three broadcast receivers, and
 * onStop unbinds and unregisters them. User actions become start-service intents or direct calls
 * on the bound service. The receivers feed state and playlist results back through shared fields
 * such as attachedPlaylist, statusText and seekBar. Long-pressing a row opens a context menu for
 * track info, sharing and sound settings.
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

public class Radio44613 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Context-menu group ids: onContextItemSelected switches on the group and reads the row
	 * position from the item id. The values must stay distinct because they are case labels in one
	 * switch. onCreateContextMenu adds only the track info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int RINGTONE_MENU_BASE = 1;
	private static final int NOTIFICATION_MENU_BASE = 2;
	private static final int ALARM_MENU_BASE = 3;
	private static final int TRACK_INFO_MENU_BASE = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_BASE = 11;
	private static final int DOWNLOAD_MENU_BASE = 12;
	private static final int CACHE_ITEM_MENU_BASE = 13;
	private static final int PLAY_NOW_MENU_BASE = 14;
	private static final int SHARE_MENU_BASE = 4;
	private static final int PLAY_FROM_MENU_BASE = 15;
	private static final int PAUSE_TRACK_MENU_BASE = 16;
	private static final int STOP_TRACK_MENU_BASE = 17;
	private static final int REMOVE_MENU_BASE = 18;
	private static final int DELETE_CACHED_FILE_MENU_BASE = 19;

	/**
	 * Dialog ids for showDialog. onCreateDialog also handles id 0 through DialogFactory, so a new
	 * id must not reuse 0, 2 or 3.
	 */
	private static final int DIALOG_FILE_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Contents of the track-info dialog, written to and read from the saved instance state so
	 * onPrepareDialog can refill the dialog after a restart. trackInfoScrollY holds the scroll
	 * offset taken from the dialog's scroll view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value restored in onCreate forces a load with a
	 * max age of 0, and onPrepareDialog starts the fetch for it.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private CancellableTask infoTask;
	private View trackInfoView;
	/**
	 * Set when the refresh spinner was requested before the menu's refresh item existed;
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set true only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. Playlist manager broadcasts replace it, and
	 * isPlayingAttached compares it with the service's playlist.
	 */
	Playlist attachedPlaylist;
	PlaylistTask backgroundTask;
	/**
	 * -1 means the theme has not been read yet; onCreate fills it in once.
	 */
	int themeId = -1;
	private Parcelable listState;
	/**
	 * Added to adapter positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the view is missing, and the
	 * receivers compare it with the no_track string.
	 */
	String statusText;

	/**
	 * onStart binds the cache service when this is false, and onStop unbinds and clears it when it
	 * is true.
	 */
	boolean serviceStarted;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	boolean bound = false;
	/**
	 * Stops onStart from binding the player twice before the connection reports back; onStop
	 * clears it together with bound after unbinding.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = false;
	boolean suppressed = false;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the playlist is produced by the manager service from the track resources. It decides
	 * between loading and a direct build in onCreate, and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	TextView timeCurrent;
	private TextView trackTitle;
	SeekBar seekBar;
	private ImageView albumArt;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created while the activity is constructed, so the runnables posted to it by onPrepareDialog
	 * run on that same thread.
	 */
	private final Handler handler = new Handler();

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new PlayerServiceConnection22(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection23(this);

	/**
	 * pauseLoadingIndicator starts this indicator and hideLoadingIndicator stops it.
	 */
	ProgressIndicator loadingIndicator = new ProgressIndicator(new BlinkRunnable23(this));
	/**
	 * Posted on the time label one second after updateNowPlaying finds the service playing.
	 */
	Runnable positionUpdater = new PositionUpdater3(this);

	private Radio44613$AudioServiceReceiver audioServiceReceiver;
	private Radio44613$SetRingtoneReceiver setRingtoneReceiver;
	private Radio44613$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Builds the share text for one item as the listening_to prefix plus the title, then the
	 * present parts among album, artist and year in parentheses joined by commas, then the URI
	 * when the item asks to share it. Without a title, the text is the prefix plus the URI. A null
	 * item, or one lacking both title and URI, gives "".
	 */
	private String nowPlayingText(AudioItem item)
		{
		String text = "";
		if (item != null)
			{
			String prefix = getString(R.string.listening_to);
			String trackTitle = item.getTitle();
			text = "";
			if((trackTitle != null) && (trackTitle.length() > 0))
				{
				text = prefix + " " + trackTitle;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// For example, title Song with artist Band, year 1999 and no album gives "<prefix>
				// Song (Band, 1999)"; with none of the three parts, no parentheses are added.
				if(hasAlbum || hasArtist || hasYear)
					{
					text += " (";
					if (hasAlbum)
						{
						text += album;
						if (hasArtist)
							{
							text += ", " + artist;
							}

						if (hasYear)
							{
							text += ", " + year;
							}
						}
					else
						{
						if (hasArtist)
							{
							text += artist;
							if (hasYear)
								{
								text += ", " + year;
								}
							}
						else if (hasYear)
							{
							text += year;
							}
						}

					text += ")";
					}

				if (item.shouldShareUri())
					{
					if (text.length() > 0)
						{
						text += " ";
						}

					text += item.getUri();
					}
				}
			else
				{
				String uri = item.getUri();
				if((uri != null) && (uri.length() > 0))
					{
					text = prefix + " " + item.getUri();
					}
				}
			}

		return text;
		}

	/**
	 * Runs its checks in order: external storage mounted, a playlist attached, a valid position,
	 * an item that is not a live stream, and for ringtones a device with a phone radio. The first
	 * failing check shows a toast. When all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService. An unsupported type throws only on the two paths that build a toast
	 * through getSoundLabel.
	 */
	private void setAsSound(final int position, final int type)
		{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			AudioItem item = null;

			if (attachedPlaylist != null)
				{
				if (attachedPlaylist.isValidIndex(position))
					{
					item = attachedPlaylist.getItem(position);
					}

				if (item != null)
					{
					// Live streams cannot be set as sounds
					if (item.getType().isLiveStream())
						{
						Toast.makeText(Radio44613.this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
						}
					else
						{
						// Do not allow ringtones over wifi
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// When no TelephonyManager is returned, the device is treated as a phone,
						// so a ringtone is allowed.
						boolean isPhone = true;
						if (telephonyManager != null)
							{
							if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
								{
								isPhone = false;
								}
							}

						if (!isPhone && (type == RingtoneManager.TYPE_RINGTONE))
							{
							Toast.makeText(Radio44613.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						else
							{
							Intent intent = new Intent(Radio44613.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", attachedPlaylist.getFolder());
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
							}
						}
					}
				else
					{
					Toast.makeText(Radio44613.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(Radio44613.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			Toast.makeText(Radio44613.this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getSoundLabel(int type)
		{
		String label;
		switch(type)
			{
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}

		return label;
		}

	/**
	 * statusText is stored before the view is touched, so it stays current even without a
	 * track_title view. The view is looked up again when needed because onStop and playTrack clear
	 * the cached reference.
	 */
	void setTrackTitle(String text)
		{
		statusText = text;
		if (trackTitle == null)
			{
			trackTitle = (TextView)findViewById(R.id.track_title);
			}

		if (trackTitle != null)
			{
			trackTitle.setText(text);
			}
		}

	/**
	 * Looks up the time label lazily and does nothing when the layout has none.
	 */
	void setCurrentTime(String text)
		{
		if (timeCurrent == null)
			{
			timeCurrent = (TextView)findViewById(R.id.time_current);
			}

		if (timeCurrent != null)
			{
			timeCurrent.setText(text);
			}
		}

	/**
	 * Returns false without a bound cache service or with a null or empty URI; otherwise it checks
	 * for the file at the path the cache service maps the URI to.
	 */
	boolean isCached(String uri)
		{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getFilePath(uri)).exists();
		}

	/**
	 * Hands a playlist to the audio service while keeping the service's place in it. When the
	 * service holds a different object for the same playlist, the current index comes from the old
	 * copy if its current item still matches what the service plays. Otherwise the item is
	 * searched for in the new copy, first by item and then by URI. The playback state is copied in
	 * either case. If the service holds an unrelated playlist, the method returns without
	 * replacing it.
	 */
	void mergePlaylist(Playlist playlist)
		{
		if ((audioService != null) && (playlist != null))
			{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
				{
				Playlist.checkState();

				if (oldPlaylist != playlist)
					{
					if (!oldPlaylist.isSamePlaylist(playlist))
						{
						return;
						}

					int currentTrack = oldPlaylist.getCurrentIndex();
					// For example, if the old copy's current index is 3 but the service now plays
					// another item, the index is looked up again; -1 from both lookups leaves the
					// new copy's index unchanged because isValidIndex rejects it.
					if ((currentTrack == -1) ||
						(!AudioItem.isSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())))
						{
						// Find the track the service is playing now
						AudioItem item = audioService.getCurrentItem();
						currentTrack = -1;
						if (item != null)
							{
							currentTrack = playlist.indexOf(item);
							if (currentTrack == -1)
								{
								// If not found, look by Uri string
								currentTrack = playlist.indexOfUri(item.getUri());
								}
							}
						}

					if (playlist.isValidIndex(currentTrack))
						{
						playlist.setCurrentIndex(currentTrack);
						}
					}
				playlist.setPlaybackState(audioService.getState());
				}

			audioService.setPlaylist(playlist);
			audioService.refresh();
			}
		}

	/**
	 * Drops the references to the info task and its item without cancelling the task.
	 */
	final void clearInfoTask()
		{
		trackInfoTask = null;
		trackInfoItem = null;
		}

	/**
	 * Acts only once timeCurrent has been found, because stopping the indicator also makes the
	 * time label visible again.
	 */
	void hideLoadingIndicator()
		{
		if ((loadingIndicator != null) && (timeCurrent != null))
			{
			loadingIndicator.stop();
			timeCurrent.setVisibility(TextView.VISIBLE);
			}
		}

	void pauseLoadingIndicator()
		{
		if (loadingIndicator != null)
			{
			loadingIndicator.start();
			}
		}

	/**
	 * The seek bar is looked up again because onStop clears the cached reference; the time label
	 * is reset even when no seek bar exists.
	 */
	void resetPosition()
		{
		if (seekBar == null)
			{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			}

		if (seekBar != null)
			{
			seekBar.setProgress(0);
			}
		setCurrentTime("0:00");
		}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		super.onActivityResult(requestCode, resultCode, intent);
		}

	public void onBackPressed()
		{
		AdManager.onBackPressed(this);
		super.onBackPressed();
		}

	public void onClick(View v)
		{
		if(v != null)
			{
			int id = v.getId();
			if (id == R.id.play)
				{
				// The attached playlist is pushed to the service first, so TRACK_INDEX refers to
				// this playlist. With no playlist attached, the index sent is 0.
				if (audioService != null)
					{
					audioService.setPlaylist(attachedPlaylist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", attachedPlaylist != null ? attachedPlaylist.getCurrentIndex(): 0);
					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(intent);
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.prev)
				{
				// Advance current audio operation if this playlist is playing
				if(isPlayingAttached())
					{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (attachedPlaylist != null)
					{
					attachedPlaylist.moveToPrevious();
					// Make sure the list says the proper state
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.next)
				{
				// Advance current audio operation if this playlist is playing
				if(isPlayingAttached())
					{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (attachedPlaylist != null)
					{
					attachedPlaylist.moveToNext(AdvanceMode.MANUAL);
					// Make sure the list says the proper state
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.indicator_shuffle_box)
				{
				// Any mode other than SEQUENTIAL counts as shuffled here, so the toggle switches
				// it back to SEQUENTIAL.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					{
					applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
					}
				else
					{
					applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
				}
			else if (id == R.id.indicator_repeat_box)
				{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the mode stored in
				// preferences rather than from the playlist.
				RepeatMode repeat = savedRepeatMode();
				switch(repeat)
					{
					case OFF:
						applyRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ALL_TRACKS:
						applyRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
					case ONE_TRACK:
						applyRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					default:
						break;
					}
				}
			}
		}

	/**
	 * The menu item's id carries the adapter position and its group id the action; listOffset
	 * shifts the position into a playlist index. Items with id -1 and unknown groups go to the
	 * superclass. Every handled group returns true, even when a guard skips the action.
	 */
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
		{
		boolean processed = true;
		AudioItem item = null;

		int position = menuItem.getItemId();
		if (position != -1)
			{
			position += listOffset;
			switch (menuItem.getGroupId())
				{
				// The enable flags are checked again here, not only when the menu is built.
				case RINGTONE_MENU_BASE:
					if (ringtoneEnabled)
						{
						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
						}
					break;
				case NOTIFICATION_MENU_BASE:
					if (notificationEnabled)
						{
						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
						}
					break;
				case ALARM_MENU_BASE:
					if (alarmEnabled)
						{
						setAsSound(position, RingtoneManager.TYPE_ALARM);
						}
					break;
				case SHARE_MENU_BASE:
					if (shareContextEnabled)
						{
						item = null;
						Intent intent = null;
						if(attachedPlaylist != null)
							{
							item = attachedPlaylist.getItem(position);

							if(item != null)
								{
								String nowPlayingText = nowPlayingText(item);
								// An item that yields no text is shared as the listening_to prefix
								// plus the app name.
								if(nowPlayingText.length() == 0)
									{
									String appName = ThemeHelper.getAppName(this, themeId);
									nowPlayingText = getString(R.string.listening_to) + " " + appName;
									}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

						if(intent != null)
							{
							startActivity(intent);
							}
						}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch for trackInfoItem.
				case TRACK_INFO_MENU_BASE:
					if ((attachedPlaylist != null))
						{
						item = attachedPlaylist.getItem(position);
						if (item != null)
							{
							item.getType().isLiveStream();
							trackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					break;
				// Non-cacheable items and live streams are ignored. With the cache service bound,
				// the call is made directly; otherwise the same request goes out as a DOWNLOAD
				// intent. AUTOPLAY is true here and false for a plain download.
				case DOWNLOAD_AND_PLAY_MENU_BASE:
					if (attachedPlaylist != null)
						{
						item = attachedPlaylist.getItem(position);
						if ((item != null) && item.isCacheable() && !item.getType().isLiveStream())
							{
							if (audioCacheService != null)
								{
								audioCacheService.download(item.getUri(), false, true);
								}
							else
								{
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, Radio44613.this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
								startService(intent);
								}
							}
						}
					break;
				case DOWNLOAD_MENU_BASE:
					if (attachedPlaylist != null)
						{
						item = attachedPlaylist.getItem(position);
						if ((item != null) && item.isCacheable() && !item.getType().isLiveStream())
							{
							if (audioCacheService != null)
								{
								audioCacheService.download(item.getUri(), false, false);
								}
							else
								{
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, Radio44613.this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
								startService(intent);
								}
							}
						}
					break;
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case CACHE_ITEM_MENU_BASE:
					if ((attachedPlaylist != null) && (audioCacheService != null))
						{
						item = attachedPlaylist.getItem(position);
						if (item != null)
							{
							audioCacheService.cancelDownload(item.getUri());
							}
						}
					break;
				case DELETE_CACHED_FILE_MENU_BASE:
					if (attachedPlaylist != null)
						{
						item = attachedPlaylist.getItem(position);
						if (item != null)
							{
							if (audioCacheService != null)
								{
								audioCacheService.deleteItem(item.getUri());
								}
							else
								{
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, Radio44613.this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
								startService(intent);
								}
							}
						}
					break;
				// Both play groups start playback from the chosen row in the same way.
				case PLAY_FROM_MENU_BASE:
					playTrack(position);
					break;
				case PLAY_NOW_MENU_BASE:
					playTrack(position);
					break;
				// Pauses only when the service holds this playlist and the chosen row is its
				// current track. Auto-resume is turned off first so the pause sticks.
				case PAUSE_TRACK_MENU_BASE:
					if ((audioService != null) && (attachedPlaylist != null))
						{
						if(attachedPlaylist.isSamePlaylist(audioService.getPlaylist()))
							{
							if(attachedPlaylist.isCurrentIndex(position))
								{
								audioService.refresh();
								audioService.setAutoResume(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								}
							}
						}
					break;
				case STOP_TRACK_MENU_BASE:
					if ((audioService != null) && (attachedPlaylist != null))
						{
						if(attachedPlaylist.isSamePlaylist(audioService.getPlaylist()))
							{
							if(attachedPlaylist.isCurrentIndex(position))
								{
								audioService.refresh();
								audioService.setAutoResume(false);

								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								}
							}
						}
					break;
				// For the row the service is playing, the player is released before the cached
				// entry is deleted, and the list is always redrawn. For any other row, the entry
				// is deleted and the list redrawn only when the cache service is bound.
				case REMOVE_MENU_BASE:
					if ((audioService != null) && (attachedPlaylist != null))
						{
						boolean refresh = false;
						if(attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(position))
							{
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.releasePlayer();
							if (audioCacheService != null)
								{
								audioCacheService.deleteItem(attachedPlaylist.getEntry(position));
								}
							refresh = true;
							}
						else
							{
							if (audioCacheService != null)
								{
								audioCacheService.deleteItem(attachedPlaylist.getEntry(position));
								refresh = true;
								}
							}

						if(refresh)
							{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null)
								{
								adapter.notifyDataSetChanged();
								}
							}
						}
					break;
				default:
					processed = super.onContextItemSelected(menuItem);
					break;
				}
			}
		else
			{
			processed = super.onContextItemSelected(menuItem);
			}

		return processed;
		}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The control bar is inflated into the stub. setInflatedId(-1) leaves the inflated
		// layout's own id in place, and the stub is hidden if inflation returns nothing.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
			{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View subViewStub = viewStub.inflate();
			if (subViewStub == null)
				{
				viewStub.setVisibility(ViewStub.GONE);
				}
			}

		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if(playButton != null)
			{
			playButton.setOnClickListener(this);
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if(pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		if (stopButton == null)
			{
			stopButton = (ImageButton)findViewById(R.id.stop);
			}
		if(stopButton != null)
			{
			stopButton.setOnClickListener(this);
			}

		if(themeId == -1)
			{
			themeId = ThemeHelper.getThemeId(this);
			}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			{
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeId);
			}

		ListView listView = getListView();
		registerForContextMenu(listView);

		boolean needToRefresh = false;

		// Restores the dialog contents, title and menu flags; a pending track-info item marks the
		// playlist as needing a fresh load.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
				{
				needToRefresh = true;
				}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				{
				setTrackTitle(statusText);
				}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		// When the manager is idle, the resource arrays decide whether the playlist is expandable.
		// An expandable playlist is loaded from the saved JSON through the manager, with
		// MAX_AGE_MILLISECS of 0 when track info is showing or pending and 86,400,000 otherwise.
		// Any other playlist is built directly from the arrays and shown at once.
		if(!Radio44613_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44613_track_types, R.array.Radio44613_track_files);
			if(playlistExpandable)
				{
				needRefreshAction = true;
				long maxAge;
				if((showingTrackInfo || needToRefresh))
					{
					maxAge = 0;
					}
				else
					{
					maxAge = 86400000L; // 24 hours
					}

				// Load any saved playlist
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.LOAD", null, this, Radio44613_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44613_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
				}
			else
				{
				attachedPlaylist = new PlaylistBuilder(this).setPath("Radio44613/radio_playlist_305041_253178_44613").
																addTracks(this, R.array.Radio44613_track_files, R.array.Radio44613_track_titles,
																		R.array.Radio44613_track_descriptions, R.array.Radio44613_track_types).
																setExpandMode(ExpandMode.AUTOMATIC).
																setPlaylistMode(getPlaylistMode()).
																setRepeatMode(RepeatMode.OFF).
																setOwner(getClass().getName()).
																build();
				refreshList(listView);
				}
			}
		else
			{
			// While the manager is busy, a fresh start still works out expandability, but a
			// restored instance keeps its saved flags. An expansion in progress shows the spinner,
			// deferred through startProgressWhenReady until the menu exists.
			if(savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44613_track_types, R.array.Radio44613_track_files);
				needRefreshAction = playlistExpandable;
				}

			if(Radio44613_PlaylistManager.isExpanding(this))
				{
				showRefreshProgress();
				}
			}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		Tracker.start(this);
		}

	/**
	 * Items use the raw adapter position as their id, and onContextItemSelected adds listOffset
	 * again. Rows outside the playlist get no items at all. Track info is offered only for a row
	 * with an item, while the flag-controlled items appear for any valid index.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

		int index = contextMenuInfo.position + listOffset;

		// Only build the menu for a valid playlist index
		if((attachedPlaylist != null) && attachedPlaylist.isValidIndex(index))
			{
			AudioItem item = attachedPlaylist.getItem(index);
			if (item != null)
				{
				menu.setHeaderTitle(item.getTitle());

				menu.add(TRACK_INFO_MENU_BASE, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			if (ringtoneEnabled)
				{
				menu.add(RINGTONE_MENU_BASE, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}

			if (notificationEnabled)
				{
				menu.add(NOTIFICATION_MENU_BASE, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}

			if (alarmEnabled)
				{
				menu.add(ALARM_MENU_BASE, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}

			if (shareContextEnabled)
				{
				menu.add(SHARE_MENU_BASE, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}

	/**
	 * The track-info view inflated here is kept in trackInfoView, so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll offset.
	 */
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;
		switch (id)
			{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				String message = getString(R.string.getting_track_info);
				pd.setMessage(message);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new ProgressCancelListener3(this));
				break;
			case DIALOG_FILE_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
											setTitle(R.string.track_info_dialog_title).
											setView(trackInfoView).
											setPositiveButton(R.string.ok, new TrackInfoOkListener(this)).
											setOnCancelListener(new TrackInfoCancelListener(this)).
											create();
				break;
			case 0:
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
			}

		return dialog;
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareActionEnabled, the share item gets a ShareActionProvider primed with the
		// current share intent; otherwise the item is removed.
		if (shareActionEnabled)
			{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
				{
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now that refreshItem is set.
		if (needRefreshAction)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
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

	protected void onDestroy()
		{
		AdManager.onPause();
		super.onDestroy();

		AudioService service = audioService;

		// Cancels a running track-info fetch so its result handler does not run after the activity
		// is gone.
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}

		trackInfoItem = null;
		audioService = null;

		// Clears the album art drawables before dropping the view reference.
		if (albumArt != null)
			{
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
			}
		}

	protected void onListItemClick(ListView list, View view, int position, long id)
		{
		// A negative playlist index is ignored; the superclass is still called.
		int index = position + listOffset;
		if (index >= 0)
			{
			playTrack(index);
			}

		super.onListItemClick(list, view, position, id);
		}

	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;
		int id = item.getItemId();
		// Saves the list position and current track before asking the manager to expand the
		// playlist.
		if (id == R.id.refresh)
			{
			savePreferences();
			handled = true;
			expandPlaylist();
			}
		else if (id == R.id.share)
			{
			startActivity(createShareIntent());
			handled = true;
			}
		else if (id == R.id.shuffle_mode_on)
			{
			// Shuffle items leave handled false, so ThemeHelper and then the superclass also see
			// the item after the mode changes.
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			}
		else if (id == R.id.shuffle_mode_off)
			{
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			}
		else if (id == R.id.repeat_mode_off)
			{
			// Repeat items count as handled only with a playlist attached; without one they fall
			// through to ThemeHelper.
			if (attachedPlaylist != null)
				{
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
				}
			}
		else if (id == R.id.repeat_mode_single)
			{
			if (attachedPlaylist != null)
				{
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				}
			}
		else if (id == R.id.repeat_mode_all)
			{
			if (attachedPlaylist != null)
				{
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				}
			}
		else if (id == R.id.goto_current_track)
			{
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			}
		else if (id == R.id.stop)
			{
			handled = true;
			if (audioService != null)
				{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}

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

	protected void onPause()
		{
		// Saves the list position and current track each time the screen leaves the foreground.
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();

		savePreferences();
		retainingInstance = false;
		}

	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields. The title falls back to no_title, and
		// each optional section (artist, album, year, shoutcast, description) is hidden, heading
		// and divider included, when its text is null or empty.
		if (id == DIALOG_FILE_INFO)
			{
			if (showingTrackInfo)
				{
				if (trackInfoView != null)
					{
					TextView views;
					View viewBlock;
					View blockLine;

					views = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (views != null)
						{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
							views.setText(trackInfoTitle);
							}
						else
							{
							views.setText(getString(R.string.no_title));
							}
						}

					viewBlock = trackInfoView.findViewById(R.id.artist_heading);
					blockLine = trackInfoView.findViewById(R.id.artist_line);
					views = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.VISIBLE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.VISIBLE);
							}
						if (views != null)
							{
							views.setText(trackInfoArtist);
							views.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.GONE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.GONE);
							}
						if (views != null)
							{
							views.setVisibility(View.GONE);
							}
						}

					viewBlock = trackInfoView.findViewById(R.id.album_heading);
					blockLine = trackInfoView.findViewById(R.id.album_line);
					views = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.VISIBLE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.VISIBLE);
							}
						if (views != null)
							{
							views.setText(trackInfoAlbum);
							views.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.GONE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.GONE);
							}
						if (views != null)
							{
							views.setVisibility(View.GONE);
							}
						}

					viewBlock = trackInfoView.findViewById(R.id.year_heading);
					blockLine = trackInfoView.findViewById(R.id.year_line);
					views = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.VISIBLE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.VISIBLE);
							}
						if (views != null)
							{
							views.setText(trackInfoYear);
							views.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.GONE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.GONE);
							}
						if (views != null)
							{
							views.setVisibility(View.GONE);
							}
						}

					viewBlock = trackInfoView.findViewById(R.id.shoutcast_heading);
					blockLine = trackInfoView.findViewById(R.id.shoutcast_line);
					views = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.VISIBLE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.VISIBLE);
							}
						if (views != null)
							{
							views.setText(trackInfoShoutcast);
							views.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.GONE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.GONE);
							}
						if (views != null)
							{
							views.setVisibility(View.GONE);
							}
						}

					viewBlock = trackInfoView.findViewById(R.id.description_heading);
					blockLine = trackInfoView.findViewById(R.id.description_line);
					views = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.VISIBLE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.VISIBLE);
							}
						if (views != null)
							{
							views.setText(trackInfoDescription);
							views.setVisibility(View.VISIBLE);

							// The scroll runnable is posted rather than run directly, so it
							// executes after the dialog's layout pass.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
								scrollView.post(new ScrollToBottomRunnable2(this, scrollView));
								}
							}
						}
					else
						{
						if (viewBlock != null)
							{
							viewBlock.setVisibility(View.GONE);
							}
						if (blockLine != null)
							{
							blockLine.setVisibility(View.GONE);
							}
						if (views != null)
							{
							views.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		else if (id == DIALOG_GETTING_TRACK_INFO)
			{
			// Live streams are queried with InfoFetchTask on their URI. Asset items are opened
			// from the app assets under the playlist folder, for example folder f and file x.mp3
			// open f/x.mp3, and read with MetadataLoader. Other items are loaded from their URI. A
			// missing asset clears the task and item and posts a failure runnable instead of
			// throwing; with no item, a NoTrackRunnable is posted.
			AudioItem item = trackInfoItem;
			if (item != null)
				{
				if (item.getType().isLiveStream())
					{
					trackInfoItem = item;
					InfoResultHandler2 infoResultHandler = new InfoResultHandler2(this, item);
					InfoFetchTask task = new InfoFetchTask(infoResultHandler);
					trackInfoTask = task;
					task.execute(item.getUri());
					}
				else
					{
					trackInfoItem = item;
					TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, item);
					if (item.isAsset())
						{
						MetadataLoader loader = new MetadataLoader(resultHandler);
						trackInfoTask = loader;
						try
							{
							String fileName = item.getUri();
							String folder = attachedPlaylist != null ? attachedPlaylist.getFolder() : null;
							if (folder != null && !"".equals(folder))
								{
								fileName = folder + "/" + fileName;
								}
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							loader.execute(descriptor);
							}
						catch(IOException exception)
							{
							exception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
								{
								handler.post(new TrackInfoFailureRunnable(this, item));
								}
							}
						}
					else
						{
						UrlLoadTask loader = new UrlLoadTask(resultHandler);
						trackInfoTask = loader;

						loader.execute(item.getUri());
						}
					}
				}
			else
				{
				if(handler != null)
					{
					handler.post(new NoTrackRunnable(this));
					}
				}
			}
       }

		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
			{
			return super.onPrepareOptionsMenu(menu);
			}

		protected void onRestart()
			{
			super.onRestart();

			if(playlistExpandable)
				{
				AdManager.isLoaded();
				}
			}

		/**
		 * The saved list state is held until onResume applies it.
		 */
		protected void onRestoreInstanceState(Bundle savedInstanceState)
			{
			super.onRestoreInstanceState(savedInstanceState);

			// retrieve list state
			listState = savedInstanceState.getParcelable("listState");
			}

		protected void onResume()
			{
			super.onResume();

			// Applied once and then cleared, so a later resume does not jump back to an old scroll
			// position.
			if(listState != null)
				{
				getListView().onRestoreInstanceState(listState);
				listState = null;
				}

			AdManager.onActivityResumed(this);
			}

		@Override
		public Object onRetainNonConfigurationInstance()
			{
			retainingInstance = true;
			return super.onRetainNonConfigurationInstance();
			}

	/**
	 * Sets the mode on both the attached playlist and the service's playlist, which can be
	 * different objects, and stores its name under PLAYLIST_MODE; commit writes it synchronously.
	 */
	private void applyPlaylistMode(PlaylistMode mode, String toastText)
		{
		if (attachedPlaylist != null)
			{
			attachedPlaylist.setPlaylistMode(mode);
			}
		Playlist playlist = null;

		if (audioService != null)
			{
			playlist = audioService.getPlaylist();
			}

		if (playlist != null)
			{
			playlist.setPlaylistMode(mode);
			}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}

		if((toastText != null) && (toastText.length() > 0))
			{
			showToast(toastText);
			}
		}

	/**
	 * The name stored under REPEAT_MODE is what savedRepeatMode reads, which drives the repeat
	 * toggle and the modes given to loaded playlists.
	 */
	private void applyRepeatMode(RepeatMode mode, String toastText)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(mode);
			}
		if (attachedPlaylist != null)
			{
			attachedPlaylist.setRepeatMode(mode);
			}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if((toastText != null) && (toastText.length() > 0))
			{
			showToast(toastText);
			}
		}

	/**
	 * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode savedRepeatMode()
		{
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

	/**
	 * Reuses one Toast, so rapid toggles replace its text rather than creating a new toast each
	 * time.
	 */
	private void showToast(String message)
		{
		if((message != null) && (message.length() > 0))
			{
			if(toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

			if(toast != null)
				{
				toast.setText(message);

				toast.show();
				}
			}
		}

	/**
	 * Pause shows only when playing is true and the service holds this screen's playlist;
	 * otherwise play shows. For example, playing=true while the service plays another playlist
	 * still shows play.
	 */
	void updatePlayPause(boolean playing)
		{
		boolean show = playing && isPlayingAttached();
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if(playButton != null)
			{
			if(show)
				{
				playButton.setVisibility(ImageButton.GONE);
				}
			else
				{
				playButton.setVisibility(ImageButton.VISIBLE);
				}
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if(pauseButton != null)
			{
			if(show)
				{
				pauseButton.setVisibility(ImageButton.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(ImageButton.GONE);
				}
			}
		}

	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// save list state
		listState = getListView().onSaveInstanceState();
		// The list state is also kept in listState; the dialog's scroll offset is saved only while
		// the info dialog is showing.
		outState.putParcelable("listState", listState);

		AudioItem item = trackInfoItem;
		if(item != null)
			{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
			}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
			{
			if (trackInfoView != null)
				{
				View focused = trackInfoView.findViewById(R.id.scrollview);
				if (focused != null)
					{
					trackInfoScrollY = focused.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
					}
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	protected void onStart()
		{
		super.onStart();

		AdManager.isEnabled();

		ThemeHelper.applyTheme(getSupportActionBar(), themeId);

		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding to service
		if(!bound && !bindRequested)
			{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}

		if(!serviceStarted)
			{
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
			}

		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so each start registers each receiver once.
		if(audioServiceReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio44613$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
				{
				registerReceiver(audioServiceReceiver, intentFilter);
				}
			}

		if(setRingtoneReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio44613$SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null)
				{
				registerReceiver(setRingtoneReceiver, intentFilter);
				}
			}

		if(playlistManagerReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio44613$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null)
				{
				registerReceiver(playlistManagerReceiver, intentFilter);
				}
			}

		// Brings the title, time and buttons up to date, since broadcasts sent while stopped were
		// not received.
		updateNowPlaying();
		}

	/**
	 * Acts only when the service holds this playlist. The title is taken from the service only
	 * while the title view reference is null, which onStop and playTrack arrange. A position of
	 * -1, or no current track, shows 0:00. While playing, positionUpdater is posted one second
	 * later on the time label.
	 */
	final void updateNowPlaying()
		{
		if(audioService != null)
			{
			if((isPlayingAttached()))
				{
				if(audioService.hasCurrentTrack())
					{
					if(trackTitle == null)
						{
						setTrackTitle(audioService.getNowPlayingText());
						}

					int position = audioService.getPosition();
					if(position != -1)
						{
						setCurrentTime(TimeFormat.format(position));
						}
					else
						{
						setCurrentTime("0:00");
						}

					if(audioService.isPlaying())
						{
						if(timeCurrent != null)
							{
							timeCurrent.postDelayed(positionUpdater, 1000);
							}
						}
					}
				else
					{
					setCurrentTime("0:00");
					}

				updatePlayPause(audioService.isPlaying());
				}
			}
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio44613_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylistRequest();
			}

		if(infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}

		if(bound)
			{
			unbindService(playerConnection);
			bound = false;
			bindRequested = false;
			}

		if(serviceStarted)
			{
			unbindService(cacheConnection);
			serviceStarted = false;
			}

		if(audioServiceReceiver != null)
			{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if(setRingtoneReceiver != null)
			{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		if(playlistManagerReceiver != null)
			{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		// View references are dropped so they are looked up again after the next start.
		trackTitle = null;
		seekBar = null;
		hideRefreshProgress();

		AdManager.onStop();
		}

	protected void onUserLeaveHint()
		{
		AudioService service = audioService;
		}

	/**
	 * Builds the share intent for the current track.
	 */
	private Intent createShareIntent()
		{
		// Prefers the service's current track text, skipping the no_track string, plus the URI
		// when the item allows sharing it. Without a service track, it uses the attached
		// playlist's current item. Empty text falls back to the listening_to prefix plus the app
		// name.
		String nowPlayingText = "";

		if((audioService != null) && audioService.hasCurrentTrack())
			{
			String trackTitle = audioService.getNowPlayingText();
			if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
				{
				String prefix = getString(R.string.listening_to);
				nowPlayingText = prefix + " " + trackTitle;
				}

			AudioItem item = audioService.getCurrentItem();

			if ((item != null) && item.shouldShareUri())
				{
				if (nowPlayingText.length() > 0)
					{
					nowPlayingText += " ";
					}

				nowPlayingText += item.getUri();
				}
			}
		else if ((attachedPlaylist != null) && (attachedPlaylist.getCurrentIndex() != -1))
			{
			AudioItem item = attachedPlaylist.getCurrentItem();
			nowPlayingText = nowPlayingText(item);
			}

		if(nowPlayingText.length() == 0)
			{
			String appName = ThemeHelper.getAppName(this, themeId);
			nowPlayingText = getString(R.string.listening_to) + " " + appName;
			}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		return intent;
		}

	/**
	 * When the refresh item does not exist yet, the request is remembered in
	 * startProgressWhenReady and carried out by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
		{
		if(refreshItem != null)
			{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
			}
		else
			{
			startProgressWhenReady = true;
			}
		}

	final void hideRefreshProgress()
		{
		if(refreshItem != null)
			{
			refreshItem.setActionView(null);
			}
		startProgressWhenReady = false;
		}

	/**
	 * Sends the manager a playlist with the same path and owner as onCreate's but built without
	 * the addTracks step, together with the resource array ids to fill it from, and asks for a
	 * save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist()
		{
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.EXPAND", null, this, Radio44613_PlaylistManager.class);

		Playlist tempPlaylist = new PlaylistBuilder(this).setPath("Radio44613/radio_playlist_305041_253178_44613").
			setExpandMode(ExpandMode.AUTOMATIC).
			setPlaylistMode(getPlaylistMode()).
			setRepeatMode(RepeatMode.OFF).
			setOwner(getClass().getName()).
			build();
		if (tempPlaylist != null)
			{
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", tempPlaylist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44613_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44613_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44613_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44613_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44613_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
			}
		else
			{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshList(getListView());
			}
		}

	/**
	 * Stores the first visible row and its pixel offset for refreshList to restore with
	 * setSelectionFromTop. For example, row 5 scrolled 12 px up stores listIndex 5 and listTop
	 * -12.
	 */
	private void savePreferences()
		{
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences settings = getPreferences(0);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
				{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (attachedPlaylist != null)
					{
					editor.putString("playerState", attachedPlaylist.getPlayerState().name());
					editor.putInt("currentTrack", attachedPlaylist.getCurrentIndex());
					}

				editor.commit();
				}
			}
		}

	/**
	 * Prefers the attached playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode()
		{
		PlaylistMode mode = null;

		if(mode == null)
			{
			if (attachedPlaylist != null)
				{
				mode = attachedPlaylist.getPlaylistMode();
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

	/**
	 * True only when a service is bound, a playlist is attached, and the service holds the same
	 * playlist.
	 */
	final boolean isPlayingAttached()
		{
		return (audioService != null) && (attachedPlaylist != null) &&
						attachedPlaylist.isSamePlaylist(audioService.getPlaylist());
		}

	/**
	 * Sets the index on the attached playlist, then reads the item through the list adapter at the
	 * same index; playback needs a non-null service. Clearing trackTitle makes updateNowPlaying
	 * refresh the title. When the bound flag is clear, the play intent is also used to bind again.
	 */
	private void playTrack(int index)
		{
		if (attachedPlaylist != null)
			{
			attachedPlaylist.setCurrentIndex(index);
			}

		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(attachedPlaylist);
				audioService.refresh();

				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitle = null;
				if(!bound)
					{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
				else
					{
					updateNowPlaying();
					}
				}
			}
		}

	/**
	 * The first call creates the adapter and later calls swap in the current playlist. The scroll
	 * position saved by savePreferences is then restored on the activity's own list view.
	 */
	void refreshList(ListView listView)
		{
		if(listView != null)
			{
			if(getListAdapter() == null)
				{
				setListAdapter(new PlaylistAdapter(this, attachedPlaylist, R.layout.audio_list_row_radio44613));
				}
			else
				{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null)
					{
					adapter.setPlaylist(attachedPlaylist);
					}
				}

			// Set selection
			SharedPreferences settings = getPreferences(0);
			if (settings != null)
				{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
				}
			}
		}

	/**
	 * Sends the attached playlist to the manager's SAVE action under the same file name that LOAD
	 * and EXPAND use.
	 */
	final void savePlaylistRequest()
		{
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44613.PlaylistManager.action.SAVE", null, Radio44613.this, Radio44613_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44613_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", attachedPlaylist);
		startService(intent);
		}
	}
