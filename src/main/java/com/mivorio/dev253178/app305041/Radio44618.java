/*
 * Screen that lists one built-in radio playlist and controls its playback through AudioService.
 * The playlist either comes from the PlaylistManager service, which loads a saved JSON copy or
 * expands resource arrays and answers by broadcast, or is built directly from those arrays in
 * onCreate. onStart binds AudioService and AudioCacheService and registers three receivers that
 * reach back into the package-visible fields playlist, audioService and the view helpers; onStop
 * undoes all of it. Play, pause and stop are start-service intents whose actions come from the
 * bound service, so they do nothing until it is connected. Repeat and playlist modes persist in a
 * named preferences file, and the list scroll position in the activity's own preferences.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio44618 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids for showDialog; onCreateDialog also answers id 0 through DialogFactory.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeHelper once, and it is
	 * then reused for the action bar and the app name in share text.
	 */
	int themeColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the last one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	// Activity Receivers
	private Radio44618$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while registered: onStart creates and registers it
	 * only when null, and onStop unregisters and nulls it, so a second onStart cannot register
	 * twice.
	 */
	private Radio44618$SetRingtoneReceiver setRingtoneReceiver;
	private Radio44618$PlaylistManagerReceiver playlistManagerReceiver;

	// Service objects

	boolean bound = false;
	/**
	 * Set as soon as bindService is called for AudioService so that onStart does not bind again
	 * before the connection reports; onStop clears it together with bound.
	 */
	private boolean bindRequested = false;

	/**
	 * Guards the AudioCacheService binding: onStart binds only while it is false, and onStop
	 * unbinds only while it is true and then resets it.
	 */
	boolean audioServiceActive;
	// Playlist objects

	Playlist playlist;

	/**
	 * The three sound flags gate both the entries built in onCreateContextMenu and the actions
	 * taken in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationSoundAllowed = false;

	private boolean alarmSoundAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareActionEnabled = false;

	boolean unusedFlag = false;
			
	/**
	 * Created with the activity, so posted runnables run on the main thread after the current
	 * callback, such as onPrepareDialog, has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * The same connection instance is used for binding in onStart and playTrack and for unbinding
	 * in onStop.
	 */
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection2(this);
	// Service objects
	
	 AudioService audioService;
	 /**
	  * Callers that find it null fall back to start-service intents on AudioCacheService instead
	  * of calling it directly.
	  */
	 AudioCacheService audioCacheService;

	/**
	 * Used in onStart and onStop for the AudioCacheService binding.
	 */
	private ServiceConnection playlistServiceConnection = new CacheServiceConnection6(this);
	
	/**
	 * Started by startBlinking and stopped by stopBlinking to mark the paused state.
	 */
	ProgressIndicator progressController = new ProgressIndicator(new BlinkRunnable5(this));
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it survives
	 * recreation under the StatusText key, and the audio receiver compares it with the no_track
	 * placeholder.
	 */
	String statusText;
	
	// Views
	
	private View trackInfoView;
	/**
	 * Looked up lazily; playTrack and onStop null it so the next setTrackTitle finds the current
	 * view, and refreshPlaybackUi rewrites the title only while it is null.
	 */
	private TextView trackTitleView;
	
	/**
	 * Posted on the time label one second after refreshPlaybackUi sees the service playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable(this);
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Controls

	String trackInfoTitle;
	/**
	 * With trackInfoTitle above, these strings fill the track-info dialog in onPrepareDialog,
	 * where a null or empty value hides that section, and they round-trip through the
	 * instance-state bundle.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds share text for an item: the listening_to prefix, the title, then whichever of artist,
	 * album and year exist in parentheses joined by commas, then the URI when the item asks for it
	 * to be shared. For title "T", artist "A", no album and year "Y" the result is listening_to
	 * followed by " T (A, Y)". An item without a title falls back to the prefix plus its URI, and
	 * a null item or one with neither title nor URI gives an empty string, which callers replace
	 * with the app name.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		final StringBuilder builder = new StringBuilder();
		if (item != null) {
			String listening = getString(R.string.listening_to);

			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				builder.append(listening);
				builder.append(" ");
				builder.append(title);

				String artist = item.getArtist();
				String album = item.getAlbum();
				String num = item.getYear();
				boolean showingArtist = artist != null && artist.length() > 0;
				boolean showingAlbum = album != null && album.length() > 0;
				boolean showingNumber = num != null && num.length() > 0;
				if (showingArtist || showingAlbum || showingNumber) {
					builder.append(" (");
					if (showingArtist) {
						builder.append(artist);
						if (showingAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (showingNumber) {
							builder.append(", ");
							builder.append(num);
						}
					} else if (showingAlbum) {
						builder.append(album);
						if (showingNumber) {
							builder.append(", ");
							builder.append(num);
						}
					} else if (showingNumber) {
						builder.append(num);
					}
					builder.append(")");
				}
				
				if (item.shouldShareUri()) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(item.getUri());
				}
			} else {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					builder.append(listening);
					builder.append(" ");
					builder.append(item.getUri());
				}
			}
		}

		return builder.toString();
	}

	private void setItemAsSound(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage; otherwise the toast names the sound type
		// that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams are refused with a toast naming the sound type.
					if (item.getType().isLiveStream()) {
						String desc = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, desc);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else {
						TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone, so only a device reporting
						// PHONE_TYPE_NONE is refused a ringtone; notification and alarm sounds are
						// still allowed there.
						boolean isPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
							toast.show();							
						} else {
							// The work is handed to SetRingtoneService with the item, the playlist
							// folder and the RingtoneManager type; the ringtone receiver listens
							// for that service's RINGTONE_SET and ERROR broadcasts.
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
			String desc = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, desc);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only points the existing adapter at the
	 * current playlist, then restores the scroll position saved by savePlaybackState; with nothing
	 * saved both values default to 0, the top of the list. A null list view skips everything.
	 */
	void setupListAdapter(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44618);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	/**
	 * Sets the mode on the activity's playlist and separately on the service's, since the two can
	 * be different objects, then stores it under PLAYLIST_MODE with a synchronous commit. A null
	 * or empty text skips the toast, which is how the options menu calls it.
	 */
	private void setPlaylistMode(final PlaylistMode mode, final String text) {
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
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
			
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Unlike playlist mode, repeat mode goes to the service itself rather than to its playlist;
	 * the REPEAT_MODE value stored here is what savedRepeatMode returns and what the repeat toggle
	 * cycles from.
	 */
	private void setRepeatMode(final RepeatMode mode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
			
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Defaults to OFF when nothing is stored; Enum.valueOf throws if the stored string is not a
	 * constant name.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * The toast is created once and reused, so rapid calls replace the text instead of stacking
	 * toasts.
	 */
	private void showToast(final String text) {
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

	void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause shows only when the service is playing this activity's playlist; for example, with
		// the service playing another list, isPlaying is true but isPlaylistPlaying is false, so
		// the play button stays visible. Buttons are looked up lazily and skipped if absent.
		boolean updated = isPlaying && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updated) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updated) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the given URI has a file in the audio cache.
	 */
	boolean isCachedLocally(final String uri) {
		// False without a bound cache service or for a null or empty URI; otherwise the disk is
		// checked on each call.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Convenience methods
	
	
	private void playTrack(final int index) {
		// Moves the playlist cursor, hands the playlist to the service with auto-resume off, and
		// starts the service's play action with TRACK_INDEX. The row item is read from the list
		// adapter, which has to be set already; without a bound service nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so that refreshPlaybackUi, which sets the title only while this view is
			// null, writes the new track's now-playing text.
			trackTitleView = null;

			// Binds with the play intent itself; bindRequested stops onStart from binding a second
			// time before the connection reports back.
			if (!bound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its position. If the service holds a
	 * different object with the same content, the new list's cursor is moved to the service's
	 * playing item; if the content differs, the method returns without handing it over. The
	 * service's playback state is copied onto the new list, and a service with no playlist simply
	 * receives the new one.
	 */
	void applyPlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// Lists contain different content. Leave them disjoint.
						return;
					}
					// Lists contain identical items possibly in different orders;
					// so, find the entry playing in AudioService on the new list.
					int desiredIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it is set and still points at the
					// playing item; otherwise the playing item is searched with indexOf, then by
					// URI. Example: service cursor 3 holds X but Y plays, and Y sits at 5 in the
					// new list, so the cursor becomes 5.
					if (desiredIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(desiredIndex), audioService.getCurrentItem())) {
						AudioItem playing = audioService.getCurrentItem();
						if (playing != null) {
							desiredIndex = newPlaylist.indexOf(playing);
							if (desiredIndex == -1) {
								desiredIndex = newPlaylist.indexOfUri(playing.getUri());
							}
						} else {
							desiredIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves the new list's cursor unchanged.
					if (newPlaylist.isValidIndex(desiredIndex)) { 
						newPlaylist.setCurrentIndex(desiredIndex);
					}
				}

				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	void setCurrentTimeText(final String string) {
		// The label is found lazily and cached; a layout without it makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private String getSoundTypeName(final int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types offered in the context menu are valid; any
			// other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	void setTrackTitle(final String string) {
		// statusText is recorded before the view lookup so the text is kept for saving even when
		// the view does not exist yet.
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * Cancelled with interruption in onStop and then dropped.
	 */
	private CacheRefreshTask4 pendingTask;
	/**
	 * ListView state from the restored bundle; onResume applies it once and clears it.
	 */
	private Parcelable listState;
	/**
	 * Refresh menu item, present only while needRefreshAction keeps it in the menu; its action
	 * view becomes a spinner during expansion.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the spinner made before the menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist can be expanded, and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the PlaylistManager service rather than being built in
	 * place; it also decides whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	private boolean configurationRetained;

	/**
	 * Added to adapter positions to turn them into playlist indices in click and context-menu
	 * handling.
	 */
	private int listOffset;

	PlaylistTask pendingRequest;

	/**
	 * Asks the PlaylistManager to rebuild the playlist from the resource arrays: a template with
	 * the path, current playlist mode, repeat OFF and this class as owner is sent with the array
	 * ids, the JSON filename and a save-after-expanding flag. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, whose handling hides the spinner shown here and applies the
	 * saved repeat mode. If the builder yields null, a toast is shown and the list is set up with
	 * the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.EXPAND", null, this,
				Radio44618_PlaylistManager.class);

		Playlist temp = new PlaylistBuilder(this).setPath("Radio44618/radio_playlist_305041_253178_44618").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(
				RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (temp != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", temp);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44618_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44618_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44618_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44618_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44618_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// Error expanding playlist from res
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
	}

	/**
	 * Returns the playlist mode: the playlist's, else the service's, else sequential.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode =  PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Dispatches on view id. Play hands the activity's playlist to the service and starts its play
	 * action at the current index, or 0 without a playlist; pause and stop send the service's own
	 * actions. Each of these three needs a bound service and otherwise does nothing.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it changes tracks itself, and
				// isPlaylistPlaying being true also guarantees audioService is non-null. Otherwise
				// only the local cursor moves and the list is redrawn to show it.
				if (isPlaylistPlaying()) {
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
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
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
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL toggles back to sequential.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					// Currently shuffle, so toggle back to sequential.
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles from the stored mode rather than the playlist's: OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each with a toast.
				RepeatMode repeat = savedRepeatMode();
				switch (repeat) {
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
	 * Saves the list position and playlist state to the activity's
	 * preferences.
	 */
	private void savePlaybackState() {
		// Stores the first visible row and its pixel offset, so row 7 with its top at -40 gives
		// listIndex 7 and listTop -40, which setupListAdapter passes to setSelectionFromTop; an
		// empty list stores offset 0. Player state and cursor are added only when a playlist
		// exists.
		int index = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		int top = item == null ? 0 : item.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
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

	final boolean isPlaylistPlaying() {
		// True when the service is bound and holds a playlist with the same content as the
		// activity's, whether or not audio is currently playing.
		boolean updated = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return updated;
	}

	/**
	 * Menu item ids hold adapter positions, which get listOffset added, and the group id picks the
	 * action: 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play,
	 * 16 pauses, 17 stops, 18 and 19 delete cached audio. Every listed group reports the event as
	 * handled even when its allow flag is off or a needed object is missing; unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		// An id of -1 carries no row, so the superclass decides.
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationSoundAllowed) {
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmSoundAllowed) {
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// An item that yields no text is shared as listening_to followed by
							// the app name.
							String text = buildNowPlayingText(item2);
							if (text.length() == 0) {							
								String appName = ThemeHelper.getAppName(this, themeColor);
								String listening = getString(R.string.listening_to);
								text = listening + " " + appName;
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem indexItem = playlist.getItem(index);
					if (indexItem != null) {					
						indexItem.getType().isLiveStream();
						// Stored before showDialog because onPrepareDialog reads it to pick a
						// loader for this item.
						trackInfoItem = indexItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {							
					AudioItem indexItem = playlist.getItem(index);
					if (indexItem != null) {
						// Only cacheable, non-live items are downloaded: directly when the cache
						// service is bound, otherwise through a DOWNLOAD intent carrying the URI
						// and AUTOPLAY true.
						if (indexItem.isCacheable()) {
							if (!indexItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(indexItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", indexItem.getUri());
									intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY",  true);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem indexItem = playlist.getItem(index);
					if (indexItem != null) {
						// Same as the group above, but with autoplay off.
						if (indexItem.isCacheable()) {
							if (!indexItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(indexItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", indexItem.getUri());
									intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY",  false);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && audioCacheService != null) {
					AudioItem indexItem = playlist.getItem(index);
					if (indexItem != null) {
						audioCacheService.cancelDownload(indexItem.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(index);
				handled = true;
				break;
			case 15:
				playTrack(index);
				handled = true;
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pausing applies only when the row is the current entry of the playlist the
					// service holds; the service is refreshed and auto-resume turned off before
					// the pause action is sent.
					boolean selectedIsPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (selectedIsPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					// Same rule as pause, ending with the stop action.
					boolean selectedIsPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (selectedIsPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);					

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean handled2 = false;
					boolean selectedIsPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// When the row is playing, the service's player is released and then its cache
					// entry deleted if the cache service is bound; for other rows deletion needs
					// the cache service. The adapter is redrawn whenever either path ran.
					if (selectedIsPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);					
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playlist.getEntry(index));
						}
						handled2 = true;
					} else if (audioCacheService != null) {
						audioCacheService.deleteItem(playlist.getEntry(index));
						handled2 = true;
					}
					
					if (handled2) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}				
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem indexItem = playlist.getItem(index);
					if (indexItem != null) {
						// Deletes by URI, directly when the cache service is bound, otherwise
						// through a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(indexItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", indexItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen and starts obtaining the playlist. After inflating the controls and wiring
	 * the buttons, it restores track-info, status and menu-progress state from the bundle. Then it
	 * either asks PlaylistManager to LOAD a saved copy or builds the playlist from resource arrays
	 * at once; while the manager is already loading, it only recomputes flags and shows the
	 * spinner during an expansion.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		//Inflate controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id of their own root instead of
			// taking the stub's.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				inflated = stub;
				inflated.setVisibility(View.GONE);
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

		// Resolved once; a value already set is kept.
		if (themeColor == -1) { 
			themeColor = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeColor);
		}
		
		ListView lv = getListView();		
		// Registration makes a long press build the row menu in onCreateContextMenu.
		registerForContextMenu(lv);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing or a fetch in progress counts as pending track info, which
			// below turns off acceptance of a stored playlist.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
					
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is pushed back into the view right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");			
		} else {
			trackInfoPending = false;
		}
		
		// When the manager is not already loading, an expandable playlist is requested with LOAD;
		// otherwise it is built here from the four resource arrays and shown at once.
		if (!Radio44618_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44618_track_types, R.array.Radio44618_track_files);
			if (playlistExpandable) {
				needRefreshAction = playlistExpandable;
				// Accept a stored playlist up to a day old unless track info is being restored.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track info is
				// pending.
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.LOAD", null, this, Radio44618_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44618_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				playlist = new PlaylistBuilder(this).setPath("Radio44618/radio_playlist_305041_253178_44618").addTracks(this, R.array.Radio44618_track_files,
					R.array.Radio44618_track_titles, R.array.Radio44618_track_descriptions, R.array.Radio44618_track_types).setExpandMode(
					ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();				
				setupListAdapter(lv);
			}
		} else {
			// A load already in progress answers through the playlist receiver; on a fresh start
			// the flags are recomputed, while after recreation they came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44618_track_types, R.array.Radio44618_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44618_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		Tracker.start(this);
	}

	/**
	 * Offers the sound and share entries allowed by the flags, plus track info when the row has an
	 * item, and only for rows that map to a valid playlist index. The raw adapter position is used
	 * as the item id, and onContextItemSelected adds listOffset to it again.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View listView, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, listView, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed) {
				menu.add(1, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {	
				menu.add(2, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundAllowed) {
				menu.add(3, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Saved scroll offset of the track-info dialog's scroll view.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched or shown; non-null means a fetch is pending, and it is
	 * saved across recreation under GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info loader, cancelled with interruption in onDestroy.
	 */
	TrackInfoTask loadingTask;
	boolean showingTrackInfo;

	/**
	 * Drops the loader and the pending item together.
	 */
	final void resetInfoState() {
		loadingTask = null;
		trackInfoItem = null;
	}

	/**
	 * Shows the paused state when the service is found paused on this playlist.
	 */
	final void showPausedState() {
		updatePlayPauseButtons(false);
		startBlinking();
	}
	
	/**
	 * Dialogs are created once per id by the managed-dialog mechanism and refilled by
	 * onPrepareDialog before each show. The track-info view is kept in trackInfoView so that
	 * onPrepareDialog and onSaveInstanceState can reach it; the fetch dialog is an indeterminate
	 * spinner whose cancel listener receives the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(R.string.ok, new DialogClickListener2(this)).setOnCancelListener(new DialogCancelListener3(this));
			dialog = builder.create();
			break;
		case GET_TRACK_INFO_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			String msg = getString(R.string.getting_track_info);
			progress.setMessage(msg);
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new TaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the radio menu, then the default one, into the same menu. The share item gets a
	 * ShareActionProvider with the current share intent only when enabled, and the refresh item
	 * stays only while needRefreshAction is set, at which point a spinner request recorded before
	 * the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);			
		
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent intent = createShareIntent();
				provider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu,  menu);
	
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
	 * Cancels any info loader with interruption and clears the pending item, the service reference
	 * and the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
		AudioService service = audioService;
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		trackInfoItem = null;
		// The service keeps running after the activity is destroyed.
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView lView, final View v, final int position, final long id) {
		// Adapter positions are shifted by listOffset; a negative result does not start playback.
		int index = listOffset + position;
		if (index >= 0) { 
			playTrack(index);
		}
		super.onListItemClick(lView, v, position, id);
	}

	/**
	 * Shuffle items set the mode but stay unhandled, so ThemeHelper and then the superclass also
	 * see them; repeat items count as handled only when a playlist exists. goto_current_track
	 * always shows the no-current-track toast. Unhandled items go to ThemeHelper first, then to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before expansion so setupListAdapter can restore it
			// when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			break;
		case R.id.share:
			Intent sendIntent = createShareIntent();
			startActivity(sendIntent);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			if (!ThemeHelper.handleOptionsItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		savePlaybackState();
		configurationRetained = false;
	}

	/**
	 * For the info dialog, each section is filled from the stored strings: the title falls back to
	 * no_title, and the artist, album, year, shoutcast and description sections show heading,
	 * divider and text only when the text is non-empty, hiding all three otherwise. For the fetch
	 * dialog it starts a loader chosen by the item's type.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.no_title));
						}
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
						
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
						
					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
										
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							
							// Posted so it runs after the dialog's views are laid out.
							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new ScrollRunnable3(this, sv));
							}
						}	
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}					
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use InfoFetchTask on the URI. Assets use MetadataLoader on a
				// descriptor opened from the playlist folder joined to the URI, so folder "music"
				// and "a.mp3" give "music/a.mp3", or the bare URI when there is no folder.
				// Anything else uses UrlLoadTask.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					StatusInfoCallback callback = new StatusInfoCallback(this, item);
					InfoFetchTask task = new InfoFetchTask(callback);
					loadingTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						loadingTask = loader;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							ex.printStackTrace();
							loadingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetInfoRunnable(this, item));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(callback);
						loadingTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Preparing the fetch dialog without an item posts TrackInfoErrorRunnable instead
				// of loading.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));	
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean handlerPosted = super.onPrepareOptionsMenu(menu);
		return handlerPosted;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isLoaded();
		}		
	}

	/**
	 * The list state is only stored here; onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list position from the saved instance state.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdManager.onActivityResumed(this);
	}

	/**
	 * Marks that the activity is being replaced for a configuration change; onPause clears the
	 * flag again on the next pause.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {		
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys written here have to match those read in onCreate and onRestoreInstanceState. The
	 * dialog scroll offset is captured only while the info dialog is showing and its scroll view
	 * exists; otherwise TrackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Save ListView scroll position.
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
		
	}

	/**
	 * Binds AudioService once, guarded by bound and bindRequested, binds AudioCacheService unless
	 * audioServiceActive is set, registers the three receivers, and resyncs the controls; the
	 * resync does nothing while audioService is null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AdManager.isEnabled();
		
		ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayerType(this);

		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioServiceActive) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, playlistServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {			
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio44618$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio44618$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio44618$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Syncs UI in existing activity with playlist state.
	 */
	final void refreshPlaybackUi() {
		// Nothing changes unless the service holds this playlist.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}				
				// A position of -1 is shown as 0:00.
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				// pos is reused as a delay: 1000 ms while playing, -1 otherwise, and the updater
				// is posted only when the time label has been found.
				pos = audioService.isPlaying() ? 1000 : -1;
				if (pos > 0 && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the refresh task,
	 * unbinds both services and resets their flags so onStart binds again, and unregisters the
	 * receivers. The cached title view and seek bar are dropped so they are looked up afresh, and
	 * hideRefreshProgress also clears progressPending.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio44618_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (bound) {
			unbindService(audioServiceConnection);
			bound = false;
			bindRequested = false;
		}

		if (audioServiceActive) {
			unbindService(playlistServiceConnection);
			audioServiceActive = false;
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
	 * Sends the activity's current playlist to the manager under the shared JSON filename; the
	 * resulting PLAYLIST_SAVED broadcast is matched by the playlist receiver but changes nothing
	 * there.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44618.PlaylistManager.action.SAVE", null, this, Radio44618_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44618_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	void stopBlinking() {
		// Does nothing until the time label has been found; then it stops the blinker and forces
		// the label visible.
		if (progressController != null && currentTimeView != null) {
			progressController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (progressController != null) {
			progressController.start();
		}
	}

	/**
	 * Without the menu item, the request is remembered in progressPending, and onCreateOptionsMenu
	 * replays it.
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
	 * Also clears a pending request, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	TextView currentTimeView;
	/**
	 * Prefers the service's now-playing text, unless it equals the no_track placeholder, prefixed
	 * with listening_to and followed by the playing item's URI when the item allows sharing.
	 * Otherwise it uses buildNowPlayingText for the playlist's current item. An empty result, for
	 * example when no track is chosen, becomes listening_to plus the app name.
	 */
	private Intent createShareIntent() {
		String str = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {				
				String listening = getString(R.string.listening_to);
				str = listening + " " + title;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (str.length() > 0) {
					str = str + " ";
				}
				str = str + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			str = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (str.length() == 0) {
			String appName = ThemeHelper.getAppName(this, themeColor);
			String listening = getString(R.string.listening_to);
			str = listening + " " + appName;
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, str);
		
		return sendIntent;
	}

	SeekBar seekBar;
	/**
	 * The seek bar is looked up lazily because onStop nulls it; the time label is reset even when
	 * no seek bar exists.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}				
		setCurrentTimeText("0:00");
	}
}
