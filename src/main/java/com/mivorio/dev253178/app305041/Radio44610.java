/*
 * A list activity that shows a radio playlist, drives an AudioService and an AudioCacheService
 * through bindings and started intents, and mirrors the playback state back into its controls.
 * onCreate either asks the playlist manager service to load a saved playlist, expanding it when
 * that fails, or builds the playlist directly from resource arrays; manager results come back
 * through the playlist receiver. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters, so any code that uses a service has to allow for
 * audioService or cacheService being null. Shuffle and repeat modes live in one named preferences
 * file, and the list scroll position lives in the activity's own preferences.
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

public class Radio44610 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeHelper, and it then
	 * picks the action bar theme and the app name used in share text.
	 */
	int playerType = -1;
	
	/**
	 * Builds "<listening_to> title (artist, album, year)", keeping only the non-empty parts,
	 * separated by commas, and adds the URI for live streams. For example, with title "Song", no
	 * artist, album "A" and year "1999" it gives "<listening_to> Song (A, 1999)". An item with no
	 * title falls back to "<listening_to> uri". A null item, or one with neither title nor URI,
	 * returns "".
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";

		if (item != null) {
			final String titleText = getString(R.string.listening_to);
			final String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				text = titleText + " " + trackTitle;
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// Here text already holds the title, so the length check always passes and the URI
				// is separated by one space.
				if (item.getType().isLiveStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				// No track title, fall back to the item's URI
				final String nameText = item.getUri();
				if (nameText != null && nameText.length() > 0) {
					text = titleText + " " + item.getUri();
				}
			}
		}
		return text;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream and, for TYPE_RINGTONE only, that the device
	 * has a phone radio. The first check that fails shows a toast. Once all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type, and its reply
	 * arrives as a broadcast to the ringtone receiver. The storage and live-stream messages name
	 * the type through getRingtoneTypeName, which throws for any type other than the three it
	 * knows.
	 */
	private void setAsRingtoneOrSound(final int index, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// Get the selected item
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (!item.getType().isLiveStream()) {
						// A device without a phone radio can't use a ringtone
						TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// hasPhone is also true when no TelephonyManager is returned; only
						// PHONE_TYPE_NONE blocks, and only for ringtones, so notification and
						// alarm sounds still go ahead.
						boolean hasPhone = !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Creates the playlist adapter on the first call and otherwise swaps the current playlist into
	 * the existing one, then scrolls to the row and pixel offset stored by saveListPosition,
	 * defaulting to row 0 at offset 0. A null list view skips everything, although the scrolling
	 * itself uses getListView rather than the argument.
	 */
	void restoreListPosition(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44610);
				setListAdapter(adapter);
			} else {
				// An existing adapter must be a PlaylistAdapter, or this cast throws.
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, which may be
	 * separate objects, stores the mode name under PLAYLIST_MODE, and shows the title as a toast
	 * when one is given. The menu paths pass null, so they change the mode without a toast.
	 */
	private void setPlaylistMode(final PlaylistMode newMode, final String modeTitle) {
		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(newMode);
		}
		
		// This is the same preferences file that savedRepeatMode reads, and commit writes it
		// synchronously before the method goes on.
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor settings = preferences.edit();
			if (settings != null) {
				settings.putString("PLAYLIST_MODE", newMode.name());
				settings.commit();
			}
		}
		
		if (modeTitle != null && modeTitle.length() > 0) {
			showToast(modeTitle);
		}
	}
	
	/**
	 * Unlike the shuffle mode, the service receives the repeat mode through its own setter, and
	 * the stored REPEAT_MODE name is what savedRepeatMode, the repeat button and the playlist
	 * receiver read back.
	 */
	private void setRepeatMode(final RepeatMode newMode, final String modeTitle) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
	
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor settings = preferences.edit();
			if (settings != null) {
				settings.putString("REPEAT_MODE", newMode.name());
				settings.commit();
			}
		}
		
		if (modeTitle != null && modeTitle.length() > 0) {
			showToast(modeTitle);
		}
	}
	
	/**
	 * Defaults to OFF when nothing is stored. The stored value is written only from name() in
	 * setRepeatMode, and valueOf throws if it is not a RepeatMode constant.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * A single Toast is reused, so a quick run of messages replaces the text shown rather than
	 * queuing one toast after another. Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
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
     * Exactly one of play and pause is visible: pause shows only when validItem is true and the
     * service is playing this screen's playlist. The buttons are looked up lazily, and a missing
     * button is skipped.
     */
    void updatePlayPauseButtons(final boolean validItem) {
    	boolean playing = validItem && isPlaylistPlaying();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
	        if (playing) {
	            playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
		}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service reports for that URI.
     */
    boolean isFileCached(final String uri) {
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Marks the index as current, gives the playlist to the service with auto-resume off, and
     * starts the service's play action with TRACK_INDEX. The item comes from the adapter, so the
     * index must be within the adapter's range. Without a service the playlist index still
     * changes, but nothing starts playing.
     */
    private void playTrack(final int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	AudioItem item = (AudioItem)getListAdapter().getItem(index);
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
	    	startService(intent);
	    	trackTitleView = null; // Look the title view up again
			// When not yet bound, the same play intent is used to bind, and serviceBinding keeps
			// onStart from binding a second time; only an already bound service gets an immediate
			// UI refresh.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
    	}
    }
    
    // Attaches the new playlist to the service, keeping the service's current track selected
    void retainPlayerState(final Playlist newPlaylist) {
    	// Does nothing without a service or a new playlist. If the service holds a different
    	// playlist, the method returns without touching it. If the service holds another object
    	// for the same playlist, the new one takes over the service's current track and playback
    	// state, and then it replaces the service's playlist.
    	if (audioService != null && newPlaylist != null) {
    		Playlist currentPlaylist = audioService.getPlaylist();
    		if (currentPlaylist != null) {
    			Playlist.checkState();
    			if (currentPlaylist != newPlaylist) {
    				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				int index = currentPlaylist.getCurrentIndex();
    				// The old index is kept only while it still points at the service's current
    				// item; otherwise the item is looked up in the new playlist, first as an item
    				// and then by URI. For example, if the old index was 3 but the playing item
    				// now sits at 5, indexOf gives 5.
    				if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
    				// The index is applied only when isValidIndex accepts it, so a failed lookup
    				// leaves the new playlist's own current index.
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The playback state is copied even when both references are the same object.
    			newPlaylist.setPlaybackState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
    /**
     * The view is looked up on first use; if the layout has no such view, the call does nothing.
     */
    void setTimeText(final String timeText) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
    	}
    }
    
    /**
     * Needs both the blinker and the time view; after stopping, the time view is set visible so
     * that the blink ends with the time shown.
     */
    void stopTimeBlink() {
    	if (controls != null && timeCurrentView != null) {
    		controls.stop();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Looks up the seek bar again if onStop cleared it, then puts both the bar and the label back
     * at zero.
     */
    void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setTimeText("0:00");
    }
    
    void startTimeBlink() {
    	if (controls != null) {
    		controls.start();
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
    	String typeName;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE:
    			typeName = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			typeName = getString(R.string.alarm_sound);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			typeName = getString(R.string.notification_sound);
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    		}
    	return typeName;
    }
    
    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the service receiver compares it with the no-track placeholder.
     */
    void setTrackTitle(final String message) {
    	statusText = message;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    	   trackTitleView.setText(message);
    	}
    }
    
	/**
	 * Sends the playlist manager an EXPAND request that carries an empty playlist with the
	 * expansion path, shuffle mode and owner, plus the resource array IDs to fill it from, and
	 * then shows the refresh spinner. The playlist receiver handles the PLAYLIST_EXPANDED or ERROR
	 * reply and applies the saved repeat mode there, because this one is sent with OFF. If the
	 * builder returns null, a toast is shown and the list is rebound to the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.EXPAND",
				null,
				this,
				Radio44610_PlaylistManager.class);
		
		// This local variable hides the playlist field, and the field changes only when the
		// expanded playlist comes back through the receiver.
		Playlist playlist = new PlaylistBuilder(this)
         		.setPath(EXPANSION_PATH)
         		.setExpandMode(ExpandMode.AUTOMATIC)
         		.setPlaylistMode(currentPlaylistMode())
         		.setRepeatMode(RepeatMode.OFF)
         		.setOwner(getClass().getName())
 				.build();
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
         	intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44610_track_files);
	        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44610_track_titles);
	        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44610_track_descriptions);
	        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44610_track_types);
	        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44610_playlist.json");
	        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
		    showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListPosition(getListView());
		}
	}
	
	/**
	 * Prefers the screen's playlist, then the service's mode, and falls back to SEQUENTIAL when
	 * neither exists; the PLAYLIST_MODE preference is not read here.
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
	 * Stores the first visible row and its top offset, so restoreListPosition can return to the
	 * same pixel position. For example, row 12 scrolled 30 pixels up is stored as listIndex 12 and
	 * listTop -30. With a playlist it also stores the player state name and the current track
	 * index.
	 */
	void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
     * True only when the service is present and is playing a playlist that isSamePlaylist matches
     * to this screen's; the receivers and controls use it to decide whether to act.
     */
    final boolean isPlaylistPlaying() {
    	return (audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
	/**
	 * Uses the service's now-playing text, unless it is the no-track placeholder, and adds the URI
	 * for live streams. The service branch is taken whenever the service has a current track, even
	 * from another playlist. Failing that, it builds text from the playlist's current item, and an
	 * empty result becomes "<listening_to> <app name>".
	 */
	private Intent createShareIntent() {
        String bodyText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String streamCaption = audioService.getNowPlayingText();
			if (streamCaption != null && streamCaption.length() > 0 && !streamCaption.equals(getString(R.string.no_track))) {
				bodyText = getString(R.string.listening_to) + " " + streamCaption;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.getType().isLiveStream()) {
				if (bodyText.length() > 0) {
					bodyText += " ";
				}
				bodyText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			bodyText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (bodyText.length() == 0) {
			String appName = ThemeHelper.getAppName(this, playerType);
			bodyText = getString(R.string.listening_to) + " " + appName;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, bodyText);
		return intent;
	}
	
	/**
	 * If the refresh menu item exists, its action view becomes the progress layout; otherwise
	 * progressVisible records the request. onCreateOptionsMenu applies it later, and
	 * onSaveInstanceState carries it across recreation.
	 */
	private void showRefreshProgress() {
	    if (refreshMenuItem != null) {
	        refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        progressVisible = false;
	    } else {
	    	// The options menu isn't created yet,
	    	// so set a flag and check for it when onCreateOptionsMenu is invoked.
	    	progressVisible = true;
	    }
	}
	
	final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
	}

	/**
	 * Forgets the info task and its item without cancelling the task.
	 */
	final void clearInfoTask() {
		itemTask = null;
		pendingItem = null;
	}

	/**
	 * Acts only while the service is playing this screen's playlist. The title is written only
	 * when trackTitleView is null, which is the case after playTrack or onStop cleared it;
	 * setTrackTitle then caches the view. While the service is playing, positionUpdater is posted
	 * again one second later.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
		    	if (trackTitleView == null) {
		    		setTrackTitle(audioService.getNowPlayingText());
		    	}
				int position = audioService.getPosition();
				// A position of -1 from the service is shown as "0:00".
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
		        if (audioService.isPlaying() && timeCurrentView != null) {
		        	// Update again in 1 second
		        	timeCurrentView.postDelayed(positionUpdater, 1000);
		        }
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Hands the current playlist and the fixed file name to the manager's SAVE action; the reply
	 * is a PLAYLIST_SAVED broadcast, which the receiver ignores.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.SAVE",
				null,
				this,
				Radio44610_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44610_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	/**
	 * These two views are package-visible so the receivers can update them; they are looked up
	 * lazily, and onStop clears seekBar and the title view so they are found again after a
	 * restart.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageView albumImageView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	
	/**
	 * The no-argument Handler is tied to the looper of the thread that builds the activity, so its
	 * posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();
	private MenuItem refreshMenuItem;
	private boolean progressVisible;
	/**
	 * itemTask is the running track info lookup and pendingItem is the item it belongs to;
	 * pendingItem is saved as GettingTrackInfo so a recreated activity knows a lookup was under
	 * way.
	 */
	TrackInfoTask itemTask;
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * These fill the track info dialog and are saved and restored across recreation under the
	 * TrackInfo keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	Playlist playlist;
	private ServiceConnection audioConnection = new Radio44610ServiceConnection(this);
	AudioService audioService;
    AudioCacheService cacheService;
    /**
     * playlistExpandable says the list comes through the playlist manager; refreshNeeded keeps the
     * refresh menu item, and onCreate sets it from playlistExpandable.
     */
    private boolean playlistExpandable;
	private boolean refreshNeeded;
	private static final String EXPANSION_PATH = "Radio44610/radio_playlist_305041_253178_44610";
	PlaylistTask trackLoader;
	boolean cacheAvailable;
	
	ProgressIndicator controls = new ProgressIndicator(new Radio44610VisibilityToggle(this));
	/**
	 * Added to list positions to turn them into playlist indexes in clicks and context menus.
	 */
	private int pageOffset;
	Runnable positionUpdater = new Radio44610ProgressUpdater(this);

	private Toast toast = null;
	/**
	 * sourceFlag and the fields around it are kept with the activity's state, and the receivers
	 * read statusText directly.
	 */
	boolean sourceFlag = false;
	String statusText;
	boolean showingTrackInfo;
	private Parcelable listState;
	/**
	 * serviceBound and serviceBinding together keep onStart and playTrack from binding the audio
	 * service twice; onStop clears both when it unbinds.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Feature switches for the context menu: ringtone, notification and alarm items are added only
	 * when their flag is on, and shareProviderEnabled picks the action bar share provider over the
	 * plain share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	private Radio44610$AudioServiceReceiver audioServiceReceiver;
	private Radio44610$SetRingtoneReceiver ringtoneReceiver;
	private Radio44610$PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType streamType = PlayerType.STREAM;
	private Radio44610CacheRefreshTask loadTask;
	private ServiceConnection cacheConnection = new Radio44610CacheConnection(this);
	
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
	 * Play gives the playlist to the service and starts at the playlist's current index, or 0
	 * without a playlist. Pause and stop send the matching service actions. Previous and next go
	 * to the service when it is playing this playlist, and otherwise move this playlist's own
	 * index and redraw the list. The shuffle box toggles the playlist mode and the repeat box
	 * steps the repeat mode.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			    	startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// A true result here means audioService is non-null, so the call after it is
				// reached only with a service.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
            } else if (id == R.id.indicator_shuffle_box) {
            	if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
            		setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            	} else {
            		setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            	}
            } else if (id == R.id.indicator_repeat_box) {
	    		// The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
	    		// starting from the stored mode rather than the playlist's.
	    		RepeatMode mode = savedRepeatMode();
	    		switch (mode) {
	    			case ALL_TRACKS:
	    		   		setRepeatMode(RepeatMode.OFF, "Repeat is off.");
	    		   		break;
	    			case OFF:
	    		   		setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
	    		   		break;
	    			case ONE_TRACK:
	    		   		setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
	    		   		break;
	    			default:
	    		   		break;
	    			}
            }
		}
	}
	
	/**
	 * Each item's ID is the adapter position it was added with, and its group selects the action.
	 * A handled group returns true even when its feature flag blocks the action; an unknown group,
	 * or an ID of -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean processed = false;
		final int index = item.getItemId();
		if (index != -1) {
			// For example, position 2 with pageOffset 0 gives playlist index 2.
			final int realIndex = pageOffset + index;
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
			    	if (ringtoneEnabled) {
			    		setAsRingtoneOrSound(realIndex, RingtoneManager.TYPE_RINGTONE);
			    	}
					break;
				case 2:
			    	if (notificationEnabled) {
			    		setAsRingtoneOrSound(realIndex, RingtoneManager.TYPE_NOTIFICATION);
			    	}
					break;
				case 3:
			    	if (alarmEnabled) {
			    		setAsRingtoneOrSound(realIndex, RingtoneManager.TYPE_ALARM);
			    	}
					break;
				case 4:
			    	if (shareEnabled) {
			    		Intent shareIntent = null;
				    	if (playlist != null) {
			    	        AudioItem audioItem = playlist.getItem(realIndex);
			    	    	if (audioItem != null) {
		    		    		String bodyText = buildNowPlayingText(audioItem);
		    		    		if (bodyText.length() == 0) {
		    		    			String appName = ThemeHelper.getAppName(this, playerType);
		    		    			bodyText = getString(R.string.listening_to) + " " + appName;
		    		    		}
		    		    		// Create the share intent and start the share activity
		    		    		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    		    		shareIntent.setType("text/plain");
		    		    		shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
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
				// Stores the item and shows dialog 3, and onPrepareDialog starts the track info
				// lookup for it.
				case 6:
	    	        if (playlist != null) {
	    	    	   	AudioItem audioItem = playlist.getItem(realIndex);
	    	    	   	if (audioItem != null) {
	    	    	   		audioItem.getType().isLiveStream();
			   	    	   	pendingItem = audioItem;
			   			    showDialog(3);
	    	    	   	}
	    	        }
					break;
				// Groups 11 and 12 differ only in the autoplay flag; both skip live streams and
				// items that are not cacheable, and both fall back to a DOWNLOAD intent when the
				// cache service is not bound.
				case 11:
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(realIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			    	    	if (cacheService != null) {
				    	    	cacheService.download(audioItem.getUri(), false, true);
			    	    	} else {
				    	    	// Service not bound, send the request through an intent
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
								startService(intent);
			    	    	}
						}
			        }
					break;
				case 12:
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(realIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			    	    	if (cacheService != null) {
				    	    	cacheService.download(audioItem.getUri(), false, false);
			    	    	} else {
				    	    	// Service not bound, send the request through an intent
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
								startService(intent);
			    	    	}
						}
			        }
					break;
				// A download is cancelled only through a bound cache service; there is no intent
				// fallback here.
				case 13:
			    	if (playlist != null && cacheService != null) {
			    	   	AudioItem audioItem = playlist.getItem(realIndex);
			    	   	if (audioItem != null) {
			    	   		cacheService.cancelDownload(audioItem.getUri());
			    	    }
			        }
					break;
				// Groups 14 and 15 both play the row.
				case 14:
		            playTrack(realIndex);
					break;
				case 15:
		            playTrack(realIndex);
					break;
				// Groups 16 and 17 pause or stop only when the row is the service's current track
				// in this same playlist, with auto-resume turned off first.
				case 16:
					if (audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(realIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 17:
					if (audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(realIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				// For the current track the player is released before the cached entry is deleted,
				// and for any other row deletion needs a bound cache service. The list is redrawn
				// only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(realIndex)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.releasePlayer();
	        	    		if (cacheService != null) {
	        	    			cacheService.deleteItem(playlist.getEntry(realIndex));
	        	    		}
	        	    		changed = true;
						} else if (cacheService != null) {
							cacheService.deleteItem(playlist.getEntry(realIndex));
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
				// Unlike group 18, this deletes by the item's URI and, without a bound cache
				// service, sends a DELETE intent instead.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(realIndex);
						if (audioItem != null) {
				    	    if (cacheService != null) {
				    	    	cacheService.deleteItem(audioItem.getUri());
				    	    } else {
				    	    	// Service not bound, send the request through an intent
								Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
								startService(intent);
				    	    }
						}
			        }
					break;
				default:
					return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The stub is swapped for the radio controls layout; an inflated ID of -1, which is
		// View.NO_ID, keeps the layout's own IDs so the buttons are found below.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			controlsView.setInflatedId(-1);
			View inflatedView = controlsView.inflate();
			if (inflatedView == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

		// Set a Click Listener on the play, pause and stop buttons
        if (playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null ) {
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
		
        // Set theme
		if (playerType == -1) {
	        playerType = ThemeHelper.getThemeId(this);
		}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, playerType);
        }
        
		ListView listView = getListView();
        registerForContextMenu(listView);
        
        // A pending or showing track info dialog marks the restore as pending, which forces the
        // playlist load below to ignore any saved copy.
        boolean isPending = false;
		// Restore the state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isPending = true;
			} else if (showingTrackInfo) {
				isPending = true;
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
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the playlist manager is idle, load or build the playlist here;
		// if it is expanding, show a progress indicator.
        if (!Radio44610_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44610_track_types, R.array.Radio44610_track_files);
        	if (playlistExpandable) {
        		refreshNeeded = true;
        		// The maximum age is 0 while track info is shown or pending, so no saved copy is
        		// accepted.
        		boolean isShowingInfo = showingTrackInfo || isPending;
				Intent intent = new Intent(
						"com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.LOAD",
						null,
						this,
						Radio44610_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44610_playlist.json");
				// A saved playlist is used for up to one day
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", (isShowingInfo ? 0L : 86400000L));
				startService(intent);
        	} else {
        		// A playlist that cannot be expanded is built straight from the four resource
        		// arrays and bound to the list at once, without going through the manager.
        		playlist = new PlaylistBuilder(this)
        				.setPath(EXPANSION_PATH)
        				.addTracks(this, R.array.Radio44610_track_files,
						R.array.Radio44610_track_titles,
						R.array.Radio44610_track_descriptions,
						R.array.Radio44610_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
        				.setPlaylistMode(currentPlaylistMode())
        				.setRepeatMode(RepeatMode.OFF)
        				.setOwner(getClass().getName())
						.build();
        		restoreListPosition(listView);
    		}
        } else {
        	// These flags are recomputed only on a fresh start, so the values restored from the
        	// bundle are kept on recreation.
        	if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44610_track_types, R.array.Radio44610_track_files);
        		refreshNeeded = playlistExpandable;
        	}
        	if (Radio44610_PlaylistManager.isExpanding(this)) {
                // Show indeterminate progress
                showRefreshProgress();
        	}
        }
        
        // Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showInterstitial(this);
        
        StartupHelper.init(this);
	}
	
	/**
	 * The list position becomes each item's ID, and onContextItemSelected adds pageOffset to it
	 * again. The cast assumes the menu comes from the list, and nothing is added for an index the
	 * playlist rejects.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
    	// The menuInfo gives access to the currently long clicked list item
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + pageOffset;
    	if (playlist != null && playlist.isValidIndex(index)) {
	 
	        // Set the context menu header text to the item title
	    	AudioItem audioItem = playlist.getItem(index);
	    	if (audioItem != null) {
	    		menu.setHeaderTitle(audioItem.getTitle());
	        	// The track info entry is offered only when the row has an item.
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
	 * Dialog 0 comes from DialogFactory. Dialog 2 is the track info dialog, whose inflated view is
	 * kept in trackInfoView so onPrepareDialog can fill it. Dialog 3 is an indeterminate progress
	 * dialog whose preparation starts the lookup, and any other ID goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
	    	case 2:
	    		// Inflate the custom layout
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	    	    // Build the dialog
	    	    dialog = 
	    	    	new AlertDialog.Builder(this)
			    		.setTitle(R.string.track_info_dialog_title)
			    		.setView(trackInfoView)
			    		.setPositiveButton(R.string.ok, new Radio44610ClickListener(this))
			    		.setOnCancelListener(new Radio44610CancelListener(this))
			    		.create();
	    		break;
	    	case 3:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new Radio44610LookupCancelListener(this));
	    		break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * The share provider is given a share intent built now, so its text reflects the track at the
	 * time the menu is created; without the provider the share item is removed. The refresh item
	 * is kept only when refreshNeeded, and a spinner requested earlier is applied to it here.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
    	if (shareProviderEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
			    ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
		        // Set file with share history to the provider and set the share intent.
			    shareProvider.setShareHistoryFileName("share_history.xml");
		        Intent shareIntent = createShareIntent();
			    shareProvider.setShareIntent(shareIntent);
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// Set a progress indicator if needed, like during a screen rotation
	        if (progressVisible) {
	            showRefreshProgress();
	        }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
    	return super.onCreateOptionsMenu(menu);
    }

	
	/**
	 * Cancels any running track info lookup, drops the service and pending item references, and
	 * clears the album image drawables.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
        
        if (itemTask != null) {
        	itemTask.cancel(true);
        	itemTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        if (albumImageView != null) {
    		albumImageView.setImageDrawable(null);
    		albumImageView.setBackgroundDrawable(null);
    		albumImageView = null;
        }
	}
	
	/**
	 * Rows that map to a negative playlist index are not played.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        int index = pageOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Stop, refresh, share and goto are always marked handled, and the repeat items only when a
	 * playlist exists. The shuffle items stay unhandled, so they also reach
	 * ThemeHelper.handleOptionsItem and the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
    	
        // See if any of the menu items were selected
    	boolean processed = false;
    	final int id = item.getItemId();
    	switch (id) {
	    	case R.id.stop:
				if (audioService != null) {
			    	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(serviceIntent);
		        }
	    		processed = true;
	    		break;
	    	case R.id.refresh:
				// The position is saved before expanding, so restoreListPosition can return to it
				// when the expanded playlist arrives.
				saveListPosition();
	    		expandPlaylist();
	    		processed = true;
				break;
	    	case R.id.share:
	    		startActivity(createShareIntent());
	    		processed = true;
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
	    			processed = true;
	    		}
	        	break;
    		case R.id.repeat_mode_single:
	    		if (playlist != null) {
	    			setRepeatMode(RepeatMode.ONE_TRACK, null);
	    			processed = true;
	    		}
                break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    			processed = true;
	    		}
	            break;
	    	case R.id.goto_current_track:
	    		Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
	    		processed = true;
	    		break;
	       }
		return processed
				|| ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position each time the screen leaves the foreground and resets
	 * configChanging.
	 */
	@Override
    protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
        super.onPause();
		
		saveListPosition();
		
		configChanging = false;
    }
	
	/**
	 * For dialog 2, while track info is showing, the title falls back to the no-title text, and
	 * each of the artist, album, year, shoutcast and description sections shows its heading, line
	 * and text only when its value is non-empty, hiding all three otherwise. For dialog 3 the
	 * lookup for pendingItem starts: MetadataLoader on an asset file, UrlLoadTask on any other
	 * non-stream URI, or InfoFetchTask for live streams, each reporting back through its callback.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.no_title));
					}
				}
				
		    	View artistView = trackInfoView.findViewById(R.id.artist_heading);
		    	View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

		    	View albumView = trackInfoView.findViewById(R.id.album_heading);
		    	View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumView != null) {
						albumView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

		    	View yearView = trackInfoView.findViewById(R.id.year_heading);
		    	View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearView != null) {
						yearView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

		    	View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

		    	View descriptionView = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionView != null) {
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
						    // Posted so it runs after the dialog has laid out the description.
						    scrollView.post(new Radio44610ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (!item.getType().isLiveStream()) {
					pendingItem = item;
			    	// Resolve the track info
			    	final Radio44610TrackInfoCallback callback = new Radio44610TrackInfoCallback(this, item);
			    	final boolean isAsset = item.isAsset();
			    	if (isAsset) {
				    	MetadataLoader metadataLoader = new MetadataLoader(callback);
				    	itemTask = metadataLoader;
				    	try {
				    		String itemPath = item.getUri();
				    		String audioFolder = playlist != null ? playlist.getFolder() : null;
				    		// The asset path joins the folder and the URI with a slash; for
				    		// example, folder "music" and URI "a.mp3" give "music/a.mp3", and an
				    		// empty or missing folder gives the URI alone.
				    		String assetName = (audioFolder == null || "".equals(audioFolder)) ? itemPath : audioFolder + "/" + itemPath;
							AssetFileDescriptor descriptor = getAssets().openFd(assetName);
							metadataLoader.execute(descriptor);
			    		} catch (IOException ex) {
			    			ex.printStackTrace();
						    itemTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio44610TrackInfoTask(this, item));
							}
			    		}
			    	}
		        	else {
		    		    UrlLoadTask urlLoader = new UrlLoadTask(callback);
				    	itemTask = urlLoader;
				    	urlLoader.execute(item.getUri());
					}
				} else {
					pendingItem = item;
					StreamInfoLoaderC streamInfoLoader = new StreamInfoLoaderC(this, item);
					InfoFetchTask streamLoader = new InfoFetchTask(streamInfoLoader);
			    	itemTask = streamLoader;
			    	streamLoader.execute(item.getUri());
				}
			} else if (handler != null) {
	    		handler.post(new Radio44610TrackInfoToast(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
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
	 * The list state is kept until onResume applies it once and clears it.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is read from the live view only while the dialog is showing;
	 * otherwise the scroll key is not written. The keys here match the ones onCreate and
	 * onRestoreInstanceState read.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service unless it is already bound or binding, binds the cache service
	 * unless cacheAvailable, registers each receiver only when its field is null, and then
	 * refreshes the controls. onStop unbinds and nulls the same fields, so each start and stop
	 * pair binds and registers once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		AdManager.isEnabled();
		
        // In case the theme changed since last created
        ThemeHelper.applyTheme(getSupportActionBar(), playerType);
		
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
    	    // The START action carries player type 3, the same value the play button sends.
    	    Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
    	    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheAvailable) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        if (audioServiceReceiver == null) {
        	// Create playing state changed filter and receiver
        	IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
        	stateChangedFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	stateChangedFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
        	stateChangedFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
        	stateChangedFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
        	stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Radio44610$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }
        
		if (ringtoneReceiver == null) {
	    	// Create ringtone set filter and receiver
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
	    	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new Radio44610$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
		}
		
		if (playlistManagerReceiver == null) {
	    	// Create playlist loaded filter and receiver
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.ERROR");
	    	playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new Radio44610$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	        }
		}

		refreshPlaybackUi();
	}
	
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * method then cancels the cache refresh task, unbinds both services, unregisters the three
	 * receivers and drops the cached views. The spinner is hidden, so a pending expansion shows it
	 * again only if onCreate finds the manager still expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio44610_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
    		loadTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
        }

		if (cacheAvailable) {
			unbindService(cacheConnection);
			cacheAvailable = false;
		}
        
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
    	
		// A null title view makes refreshPlaybackUi write the service's now-playing text at the
		// next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		AdManager.onStop();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
}
