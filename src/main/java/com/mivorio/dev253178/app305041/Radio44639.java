/*
 * An Android list screen that shows a radio playlist and controls its playback through a bound
 * AudioService, with a bound AudioCacheService for downloaded copies. onCreate either asks
 * Radio44639_PlaylistManager to load a saved playlist or builds a fixed one from resource arrays.
 * The loaded or expanded result comes back as a broadcast that swaps the shared playlist field
 * into the list adapter and the service. AudioServiceReceiver mirrors the service's state,
 * position and title into the controls, and only does so while the service plays this screen's
 * playlist. onStart binds the services and registers the receivers, and onStop undoes both and
 * saves the playlist; context menu, option menu and button handlers all go through the same
 * playlist and audioService fields.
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
 * Activity that owns the playlist, the service references and the cached control views; broadcast
 * receivers are inner classes so they can update these fields directly.
 */
public class Radio44639 extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * Dialog ids used with showDialog and matched in onCreateDialog and onPrepareDialog: PROGRESS
     * builds the DialogFactory dialog, TRACK_INFO the metadata view, and GET_TRACK_INFO the
     * spinner shown while metadata is fetched.
     */
    private static final int PROGRESS = 0;
    private static final int TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;
    /**
     * Set to -1 until onCreate resolves it once through ThemeHelper; onStart and the share text
     * reuse the resolved id.
     */
    int themeId = -1;
    /**
     * Replaced in every onStart from PodcastPreferences, so this initial value only holds before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast created lazily by showToast and reused, so a new mode message updates the
     * text of the shown toast instead of stacking a second one.
     */
    private Toast toast = null;
    /**
     * Null until the service connection supplies it, and cleared again in onDestroy; callers check
     * it for null before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * serviceBound tells onStop whether to unbind playerConnection, and serviceBindRequested stops
     * onStart and playTrack from issuing a second bindService while one is pending; onStop clears
     * both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configurationRetained;

    // Indicates whether the ringtone settings is enabled.
    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled, these flags decide both whether onCreateContextMenu adds the entry and
     * whether onContextItemSelected acts on it; with these values, of the four sound and share
     * entries only share is offered.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    // Indicates whether the share action provider is used for the share menu item.
    private boolean shareProviderEnabled = false;

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless isServicePlayingPlaylist confirms that the service's
         * playlist is this screen's playlist, and then dispatches on the action to update the
         * buttons, seek bar, time text and title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only listen to broadcasts if we are playing the current playlist.
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws on null or an unknown name, so the service has to send exactly these
                    // names.
                    switch(PlaybackState.valueOf(state)) {
                        // Playing re-reads title, time and buttons from the service, shows the
                        // pause button, and stops the progress indicator so the time stays plainly
                        // visible.
                        case Playing:
                            updatePlaybackState();
                            updatePlayPauseButtons(true);
                            if(progressIndicator != null && currentTimeView != null) {
                                progressIndicator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the progress indicator, the same
                        // two steps as showPausedState.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(progressIndicator != null) {
                                progressIndicator.start();
                            }
                            break;
                        // Preparing takes the new title straight from the service and resets the
                        // seek bar and clock to zero before the new track reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(progressIndicator != null && currentTimeView != null) {
                                progressIndicator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before it
                            // is reset.
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if(progressIndicator != null && currentTimeView != null) {
                                progressIndicator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the track title unless it currently is "No Track".
                            if(statusText != null) {
                                // statusText holds the last title passed to setTrackTitle; a "No
                                // Track" title is kept, while any other title is blanked once
                                // playback stops.
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    // Redraws the rows after any state change so the list reflects the new
                    // playback state of the current row.
                    BaseAdapter a = (BaseAdapter)getListAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A null or empty text becomes the "No Track" string; non-empty text is
                    // replaced by blank while the service is stopped, unless the shown title is
                    // already "No Track". For example, text "Song" while Stopped with title "Song"
                    // gives "".
                    String str = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                    if (str == null || str.length() == 0) {
                        str = getString(R.string.no_track);
                    } else  if(audioService != null &&
                            audioService.getState() == PlaybackState.Stopped) {
                           if (statusText != null) {
                                // Set to blank unless status text is "No Track".
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    str = "";
                                }
                           }
                    }
                    setTrackTitle(str);
                } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title with the service's message; an error without
                    // a message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onStart and unregistered and cleared in onStop, so the null check
     * there registers it at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Main-thread handler that onPrepareDialog uses to post the fallback track-info task and the
     * error toast instead of running them while the dialog is being prepared.
     */
    private final Handler handler = new Handler();

    /**
     * Applies results from Radio44639_PlaylistManager: a loaded or expanded playlist replaces the
     * shared field, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save the state.
                boolean playerActive;
                // playerActive must be computed before the playlist field is replaced, because
                // isSamePlaylist compares the service's playlist with the old one; a service with
                // no playlist yet also counts as active.
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    playerActive = current == null || current.isSamePlaylist(playlist);
                } else {
                    playerActive = false;
                }
                // Both modes are read before the replacement: getPlaylistMode reads the current
                // playlist field, so once it is reassigned it would return the incoming playlist's
                // own mode instead of the one the user had.
                RepeatMode repeatMode = savedRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();

                // A broadcast without a playlist extra leaves everything unchanged.
                Playlist extra = (Playlist) intent.getParcelableExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (extra != null) {
                    playlist = extra;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    // Order matters: attachPlaylist carries the playing index over to the new
                    // playlist and hands it to the service, the adapter then shows it with the
                    // restored scroll position, and only then is it written back through
                    // savePlaylist.
                    attachPlaylist(playlist);

                    refreshListAdapter(getListView());
                    savePlaylist();

                    /*
                     * If there was an active track being played, highlight
                     * it in the updated list.
                     */
                    if (playerActive) {
                        // Reached only when audioService was non-null, because playerActive is
                        // false otherwise.
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }

                    // Re-reads title, time and buttons, which only takes effect once the service
                    // is bound and playing this playlist.
                    updatePlaybackState();

                    // Indicate the paused state.
                    if(audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (progressIndicator != null) {
                            progressIndicator.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /*
                 * The playlist file could not be loaded.  Expand the current playlist.
                 */
                expandPlaylist();
            } else if ("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save the state.
                boolean playerActive;
                // The EXPANDED case repeats the LOADED steps with the same reason for capturing
                // playerActive and the modes first, but it does not call savePlaylist:
                // expandPlaylist already asks the manager to save after expanding.
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    playerActive = current == null || current.isSamePlaylist(playlist);
                } else {
                    playerActive = false;
                }
                RepeatMode repeatMode = savedRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();

                Playlist extra = (Playlist) intent.getParcelableExtra(
                        "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (extra != null) {
                    playlist = extra;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    attachPlaylist(playlist);

                    refreshListAdapter(getListView());

                    /*
                     * If there was an active track being played, highlight
                     * it in the updated list.
                     */
                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                }
                // Runs even when the broadcast has no playlist, so the refresh spinner stops
                // whether or not the expansion produced a result.
                hideRefreshProgress();
            } else if ("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes anything here, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Manages setting the sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Found lazily with findViewById and cleared in onStop, so every use checks for null or looks
     * it up again.
     */
    SeekBar seekBar;
    /**
     * Set lazily in setTrackTitle; updatePlaybackState only rewrites the title while this is null,
     * so playTrack and onStop clear it to force a fresh title.
     */
    private TextView trackTitleView;
    /**
     * Also serves as the view on which updatePlaybackState posts positionUpdater; without it no
     * periodic position update is scheduled.
     */
    TextView currentTimeView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null when the refresh item was removed from the menu or the menu is not built yet;
     * showRefreshProgress then defers through showProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Only cancelled and cleared in onStop.
     */
    private CacheStateSyncTask2 loadTask;
    boolean unusedFlag = false;
    /**
     * Mirror of the last title given to setTrackTitle, saved as StatusText and restored in
     * onCreate, and compared with "No Track" before blanking.
     */
    String statusText;
    /**
     * Added to list positions to get playlist indexes; nothing in this class assigns it, so it
     * stays 0 and a tapped row 3 plays playlist item 3.
     */
    private int playlistOffset;
    
    /**
     * Builds share text from a track's metadata: "<listening to> Title (Artist, Album, Year)",
     * leaving out missing parts and adding the URI when the track asks for it to be shared. For
     * example, title "Song", artist "A", no album, year "1999" gives "<listening to> Song (A,
     * 1999)". A null track gives "", which callers replace with the app name.
     */
    private String describeTrack(AudioItem track) {

        // Get the current track description.
        String ret = "";
        if (track != null) {

            String format = getString(R.string.listening_to);
            String title = track.getTitle();
            if (title != null && title.length() > 0) {
                ret = format + " " + title;
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add info, if available.
                if (hasArtist || hasAlbum || hasYear) {
                    ret += " (";
                    if (hasArtist) {
                        ret += artist;
                        if (hasAlbum) {
                            ret += ", " + album;
                        }
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    } else if (hasAlbum) {
                        ret += album;
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    } else if (hasYear) {
                        ret += year;
                    }
                    ret += ")";
                }

                // Add shoutcast, if available.
                if (track.shouldShareUri()) {
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += track.getUri();
                }
            } else { // No title? Use the track's URI.
                // Without a title the URI stands in, as "<listening to> uri"; with neither a title
                // nor a URI the result stays "".
                String shoutcast = track.getUri();
                if (shoutcast != null && shoutcast.length() > 0) {
                    ret = format + " " + track.getUri();
                }
            }

        }
        return ret;
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     *
     * @param position the playlist index of the track.
     */
    private void setAsSound(int position, int type) {
        // Do nothing unless the external storage is mounted.
        String state = Environment.getExternalStorageState();
        // Checks run in a fixed order, and each failure shows a long toast and stops: storage
        // mounted, playlist present, valid index, not a live stream, and telephony for ringtones.
        // Only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Make sure there is a current playlist.
            if (playlist != null) {

                // Make sure there is an item.
                AudioItem item =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // or alarm, so callers must pass one of those three RingtoneManager
                        // constants.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony cannot set a ringtone.
                        TelephonyManager telephony =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only a manager that
                        // reports PHONE_TYPE_NONE blocks a ringtone, and notification and alarm
                        // sounds are still allowed on such devices.
                        boolean isPhone = (telephony == null ||
                                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            // Start service to set ringtone.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            // The folder travels with the item so the service can locate asset
                            // tracks relative to the playlist's folder, the same joining used for
                            // track info.
                            String folder = playlist.getFolder();
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    folder);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else { // Should not happen, but check to be sure.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else { // Should not happen, but check to be sure.
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call creates a PlaylistAdapter and later calls swap the playlist into the existing
     * one, then the scroll position saved by savePlaybackPosition is restored. With no saved
     * values, index 0 and top 0 put the list at its start.
     */
    private void refreshListAdapter(ListView list) {
        if (list != null) {

            // Update the adapter to show the playlist.
            PlaylistAdapter playlistAdapter;
            if (getListAdapter() == null) {
                playlistAdapter = new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_radio44639);
                setListAdapter(playlistAdapter);
            } else {
                // The cast holds because this method is the only place in this class that sets the
                // list adapter.
                playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // Restores the row index and its pixel offset from the top, the pair that
                // savePlaybackPosition writes under listIndex and listTop.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Whether the given track has been downloaded to the cache.
     */
    boolean isCached(String uri) {
        // False while the cache service is unbound or the URI is null or empty; otherwise true
        // only if the file at the service's path for that URI exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * currently playing track selected.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the playing track selected.
        // When the service already has an equivalent playlist, it finds the playing track in the
        // new list, first by the old index, then by item, then by URI, and copies the playback
        // state. An unrelated playlist returns early and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkState();
                // When the service already holds this very object, no index search is needed; only
                // the playback state is re-applied below.
                if (playingPlaylist != newPlaylist) {

                    // Returning here skips both setPlaylist and refresh, so a playlist from
                    // another owner is never swapped into a service that is playing something
                    // else.
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        // The two playlists are unrelated.
                        return;
                    }

                    /*
                     * If the currently playing track is not visible, attempt to
                     * find the track.
                     */
                    int index = playingPlaylist.getCurrentIndex();
                    // The old index is trusted only if it is set and its item still matches what
                    // the service is playing. For example, if the service plays item X at old
                    // index 4 but the reloaded list holds X at 6, indexOf finds 6; if the item
                    // differs but has the same URI, indexOfUri finds it instead.
                    if (index == -1 || !AudioItem.isSame(
                            playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        /*
                         * Unable to find the position by playlist index.
                         * Attempt to find by track data.
                         */
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index =
                                        newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                /*
                 * Reassert the current state of playback so the playlist
                 * shows it after loading.
                 */
                newPlaylist.setPlaybackState(audioService.getState());
            }

            /*
             * Set the service's playlist.
             */
            audioService.setPlaylist(newPlaylist);
            // Runs whenever a service and a playlist exist, including when the service had no
            // playlist before and no state was copied.
            audioService.refresh();
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, which may be
     * different objects, persists it under PLAYLIST_MODE, and toasts a non-empty message; the menu
     * items pass null to stay silent.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {

        if(playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist songService =
                audioService != null ?
                        audioService.getPlaylist() : null;
        if (songService != null) {
            songService.setPlaylistMode(mode);
        }

        // Save preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the value is on disk before the
                // toast.
                e.commit();
            }
        }
        if (message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and persists it under
     * REPEAT_MODE, the key that savedRepeatMode reads back for the repeat button cycle and for
     * reloaded playlists.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; a stored string that is not a RepeatMode name makes
     * valueOf throw.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Empty or null messages are dropped; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio44639.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Play and pause are shown one at a time: pause only when show is true and the service is on
     * this playlist, play otherwise. For example, show true while the service plays another
     * playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = show && isServicePlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void playTrack(int position) {
        // Start playing from the selected position.
        if (playlist != null) {
            // The current index is moved before the service gets the playlist, so the service
            // starts from the chosen row.
            playlist.setCurrentIndex(position);
        }
        // The row comes from the adapter; if it is null or the service is not bound, nothing
        // starts, although the playlist's current index has already moved.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-resume is turned off before the explicit play request, so the service starts
            // the requested track rather than resuming.
            audioService.setAutoResume(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX carries the playlist index of the row to play.
            intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(intent);

            /*
             * Forget the title view; the title is set again once the audio
             * service reports the new track.
             */
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // display is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Looks the view up lazily because onStop and configuration changes can leave the field unset.
     */
    void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Posted one second after updatePlaybackState while the service is playing.
     */
    Runnable positionUpdater = new SecondaryProgressTask(this);

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so it is only called with the three constants used in
     * onContextItemSelected.
     */
    private String getSoundTypeName(int type) {
        String name;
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

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the title still survives
        // into onSaveInstanceState.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both connections get this activity; playerConnection is used for the audio service binds in
     * onStart and playTrack, and secondaryConnection for the cache service.
     */
    private ServiceConnection playerConnection = new SecondaryPlaylistServiceConnection(this);
    private ServiceConnection secondaryConnection = new SecondaryCacheServiceConnection(this);

    /**
     * Sets up the list and controls, restores the track-info and refresh state from a saved
     * bundle, then either starts a playlist load, builds the fixed playlist, or, if the manager is
     * already loading, only restores the flags and spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate the radio controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in radio_controls, so findViewById for play, pause and
            // stop finds the inflated buttons.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden and the button lookups below find
            // nothing and attach no listeners.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // themeId is -1 only before the first resolution, so the theme is looked up once per
        // instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeId);
        }

        ListView list = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        boolean dialogPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog counts as pending if a track-info fetch was running or its dialog was
            // showing when the state was saved.
            dialogPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is re-applied at once so the header is not blank until the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogPending = false;
        }

        // When the manager is idle, an expandable playlist is loaded from Radio44639_playlist.json
        // through a LOAD request, and a fixed one is built directly from the resource arrays.
        if (!Radio44639_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44639_track_types,
                    R.array.Radio44639_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; reload it after a day unless a dialog is pending.
                long maxAge = !showingTrackInfo && !dialogPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.LOAD",
                        null, this, Radio44639_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44639_playlist.json");
                loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // Fixed playlists are built synchronously with all tracks from the arrays and
                // shown at once, so no manager broadcast is involved.
                playlist =
                        new PlaylistBuilder(this).
                                setPath("Radio44639/radio_playlist_305041_253178_44639").
                                addTracks(this, R.array.Radio44639_track_files,
                                        R.array.Radio44639_track_titles,
                                        R.array.Radio44639_track_descriptions,
                                        R.array.Radio44639_track_types).
                                setExpandMode(ExpandMode.AUTOMATIC).
                                setPlaylistMode(getPlaylistMode()).
                                setRepeatMode(RepeatMode.OFF).
                                setOwner(getClass().getName()).
                                build();
                refreshListAdapter(list);
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start while the manager is already busy recomputes the flag; after a
                // configuration change the values restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio44639_track_types, R.array.Radio44639_track_files);
            }
            // If an expansion is running, the spinner is requested; it is deferred through
            // showProgress because the menu does not exist yet.
            if (Radio44639_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInterstitial(this);
        Tracker.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * needRefreshAction keeps the refresh item in the options menu; showProgress records a spinner
     * request made before that item existed, which onCreateOptionsMenu then replays.
     */
    private boolean needRefreshAction;
    private boolean showProgress;
    /**
     * The share item comes from radio_list_options_menu and is removed unless the share provider
     * is enabled. The refresh item comes from default_options_menu and is kept only for expandable
     * playlists, and any deferred spinner is replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                // The provider keeps its share history in share_history.xml, and the intent gives
                // it the current now-playing text.
                provider.setShareHistoryFileName("share_history.xml");
                Intent intent = createShareIntent();
                provider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    PlaylistTask pendingTask;
    /**
     * The playlist shown by this screen, replaced by the playlist manager broadcasts and read by
     * almost every handler.
     */
    Playlist playlist;
    /**
     * Builds an empty playlist carrying only path, modes and owner, and sends it with the four
     * resource array ids so the manager can fill it, marked SAVE_AFTER_EXPANDING. The spinner
     * starts right away and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.EXPAND",
                null, this, Radio44639_PlaylistManager.class);

        Playlist oldPlaylist =
                new PlaylistBuilder(this).
                        setPath("Radio44639/radio_playlist_305041_253178_44639").
                        setExpandMode(ExpandMode.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setOwner(getClass().getName()).
                        build();
        if (oldPlaylist != null) {
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", oldPlaylist);
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44639_track_files);
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44639_track_titles);
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44639_track_descriptions);
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44639_track_types);
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44639_playlist.json");
            startIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(startIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();

            // Without a playlist to send, the list is redrawn with whatever playlist is already
            // attached.
            refreshListAdapter(getListView());
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Returns the mode of the screen's playlist, else the service's, else SEQUENTIAL; nothing here
     * reads the persisted PLAYLIST_MODE.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;

        /*
         * Fall back to the mode of the existing playlist or of the service.
         */
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Cancels any running track-info fetch and drops the service reference and the album art
     * drawables.
     */
    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();
        AudioService savedService = audioService;
        if(trackInfoTask != null) {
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

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Records the first visible row and its pixel offset for refreshListAdapter, plus the
     * playlist's player state name and current index when a playlist exists.
     */
    private void savePlaybackPosition() {

        // Remember scroll position.
        int index = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int top = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", index);
                e.putInt("listTop", top);
                if (playlist != null) {
                    e.putString("playerState", playlist.getPlayerState().name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    private boolean playlistExpandable;
    /**
     * Saves the scroll position on every pause, so a later adapter refresh or reload returns to
     * the same rows.
     */
    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();
        savePlaybackPosition();
        configurationRetained = false;
    }

    /**
     * Asks the manager to write the current playlist to Radio44639_playlist.json, the file that
     * onCreate loads.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.action.SAVE",
                null, this, Radio44639_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                "Radio44639_playlist.json");
        saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    boolean restartPending;
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isLoaded();
        }
    }

    /**
     * Held from onRestoreInstanceState until onResume, which the framework calls after onStart, so
     * the list scroll is applied once the adapter is in place.
     */
    private Parcelable listState;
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
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back: list state, the
     * track-info fields and dialog flags, spinner and refresh flags, expandability and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The pending item is stored only while a fetch is in progress, and onCreate treats its
        // presence as a pending dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds the audio and cache services, and registers the three
     * receivers. The final updatePlaybackState does nothing until the service connection has
     * supplied audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.isEnabled();
        ThemeHelper.applyTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the controller service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                    new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value the play button sends.
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service.
        if (!restartPending) {
            Intent cacheIntent =
                    new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, secondaryConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook up the audio service receivers.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, f);
            }
        }

        // Hook up the ringtone setter receivers.
        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, f);
            }
        }

        // Hook up the playlist manager receivers.
        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev253178.app305041.Radio44639.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, f);
            }
        }

        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the load task,
     * unbinds, unregisters all three receivers, drops cached views so they are found again later,
     * and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio44639_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            // Both flags are reset after unbinding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (restartPending) {
            unbindService(secondaryConnection);
            restartPending = false;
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

        // Drop the cached views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // Converts the row position to a playlist index; a negative result plays nothing.
        final int positionFinal = playlistOffset + position;
        if (positionFinal >= 0) {
            // Start playing from the selected position.
            playTrack(positionFinal);
        }
        super.onListItemClick(list, v, position, id);
    }

    /**
     * Each entry uses the list position as its item id and the action as its group id: 6 for track
     * info, 1 to 3 for the sound types, and 4 for share. onContextItemSelected adds playlistOffset
     * back to the id and dispatches on the group.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The track-info entry appears only when the row has an item; an empty slot gets
                // the generic menu title instead.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Dispatches on the group id, with the item id converted back to a playlist index. Every
     * matched group returns true even when its flag is off or its checks fail; unknown groups and
     * ids of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        if (itemId != -1) {

            // The item id is the list position; add the offset of the first item.
            itemId = playlistOffset + itemId;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Share text comes from describeTrack; when that is empty, "<listening
                            // to> <app name>" is used, the same fallback as createShareIntent.
                            AudioItem aItem = playlist.getItem(itemId);
                            if (aItem != null) {
                                String text = describeTrack(aItem);
                                if (text.length() == 0) {
                                    String name = ThemeHelper.getAppName(this, themeId);
                                    text = getString(R.string.listening_to) + " " +
                                            name;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 14 and 15 both go through playTrack with the converted index.
                case 14: // Play
                    playTrack(itemId);
                    break;
                case 15: // Play downloaded
                    playTrack(itemId);
                    break;
                case 16: // Pause
                    // Pause and stop act only when this row is the service's current track on the
                    // same playlist; other rows are ignored.
                    if(audioService != null && playlist != null) {
                        Playlist service = audioService.getPlaylist();
                        boolean current = playlist.isSamePlaylist(service) && playlist.isCurrentIndex(itemId);
                        if (current) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if(audioService != null && playlist != null) {
                        Playlist service = audioService.getPlaylist();
                        boolean current = playlist.isSamePlaylist(service) && playlist.isCurrentIndex(itemId);
                        if (current) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Cache
                    // The player is released first when this row is playing, then the cached entry
                    // is deleted. The list is redrawn whenever the cache service was bound, or
                    // when it was not but the player was released.
                    if(audioService != null && playlist != null) {
                        boolean current = false;
                        boolean changed;
                        Playlist playing = audioService.getPlaylist();
                        current = playlist.isSamePlaylist(playing) && playlist.isCurrentIndex(itemId);
                        if (current) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                        }
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlist.getEntry(itemId));
                            changed = true;
                        } else {
                            changed = current;
                        }
                        if (changed) {
                            BaseAdapter a = (BaseAdapter)getListAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete the downloaded file
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            // When the cache service is not bound, the deletion is sent as a
                            // DELETE intent with the URI in FROM_URI, which starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.getUri());
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                                null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
                                        item1.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel the download
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;
                case 12: // Download
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams can be downloaded; others
                        // are ignored.
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument is false here and true for group 11, the same
                                // values the fallback intent sends as AUTOPLAY.
                                audioCacheService.download(item2.getUri(), false, false);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                                null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
                                        item2.getUri());
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11: // Download and play
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.getUri(), false, true);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                                null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
                                        item2.getUri());
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6: // Track info
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            item1.getType().isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // GET_TRACK_INFO reads it to start the fetch.
                            trackInfoItem = item1;
                            showDialog(GET_TRACK_INFO);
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

    /**
     * Handles the playback control buttons.
     */
    @Override
    public void onClick(View view) {
        // Handles the play, pause and stop buttons, prev and next, and the shuffle and repeat
        // boxes by id; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist, after handing the playlist to the service.
                    int index = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next are sent to it; otherwise
                // only the local highlight moves and the list is redrawn.
                boolean isServicePlayingPlaylist = isServicePlayingPlaylist();
                if(isServicePlayingPlaylist) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist: just move the highlight.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter a = (BaseAdapter)getListAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next){
                boolean isServicePlayingPlaylist = isServicePlayingPlaylist();
                if(isServicePlayingPlaylist) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist: just move the highlight.
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter a = (BaseAdapter)getListAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, with a
                // toast for each.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id ==  R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // persisted value rather than the playlist's own mode.
                RepeatMode repeat = savedRepeatMode();
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    final boolean isServicePlayingPlaylist() {
        // True only with a bound service and a playlist that isSamePlaylist matches against the
        // service's playlist; the receivers and buttons use it to ignore playback of other
        // playlists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    final void showPausedState() {
        updatePlayPauseButtons(false);
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }
    
    private Intent createShareIntent() {
        Intent intent;

        // Get the track description.
        String text = "";
        // With a current track in the service, the text is "<listening to> <now playing>" unless
        // the now-playing text is empty or "No Track". The URI is appended when the item asks for
        // it, so a text of "Song" with a shared URI gives "<listening to> Song uri".
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                String format = getString(R.string.listening_to);
                text = format + " " + nowPlaying;
            }
            AudioItem shareItem = audioService.getCurrentItem();
            if(shareItem != null && shareItem.shouldShareUri()) {
                String extra = shareItem.getUri();
                if(text.length() > 0) {
                    text += " ";
                }
                text += extra;
            }
        } else {
            // Get the current track description.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem track = playlist.getCurrentItem();
                text = describeTrack(track);
            }
        }
        // Any empty result falls back to the app name, so the share text is never blank.
        if (text.length() == 0) {
            String name = ThemeHelper.getAppName(this, themeId);
            text = getString(R.string.listening_to) + " " + name;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * Displays the refresh button as an indeterminate progress spinner.
     */
    private void showRefreshProgress() {
        // If the refresh item does not exist yet, the request is kept in showProgress for
        // onCreateOptionsMenu; otherwise the spinner replaces the item and the request is cleared.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Restores the normal refresh button.
     */
    final void hideRefreshProgress() {
        // Clears any deferred request as well as the spinner itself.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showProgress = false;
    }


    /**
     * Menu items that return false, such as the shuffle items or repeat items without a playlist,
     * are offered to ThemeHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the adapter refresh after
                // PLAYLIST_EXPANDED brings the list back to the same rows.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                intent = createShareIntent();
                startActivity(intent);
                handled = true;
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
                // This item always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track_available,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if(ThemeHelper.handleOptionsItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Updates the title, the time and the buttons from the service's playback state.
     */
    final void updatePlaybackState() {
        // Only acts when the service is bound and playing this playlist; otherwise the controls
        // keep their last values.
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view reference has been cleared, as playTrack
                // and onStop do, so repeated calls do not overwrite newer broadcast titles.
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                // A position of -1 means the service has none, and the clock shows "0:00".
                if (time != -1) {
                    setCurrentTimeText(TimeFormat.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }

                // If playing, set timer to update progress.
                if (audioService.isPlaying()) {
                    if(currentTimeView != null) {
                        // The next position update is scheduled one second later, and only while
                        // the service is playing.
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
     * Started for paused playback and stopped for the other states by the receivers and
     * showPausedState.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new SecondaryBlinkTask(this));

    /**
     * Set when the TRACK_INFO dialog is built, and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    boolean showingTrackInfo;
    /**
     * For TRACK_INFO, fills the title and shows each of artist, album, year, shoutcast and
     * description with its heading and divider only when its text is non-empty. For
     * GET_TRACK_INFO, starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        // An empty or missing title shows the "no title" string rather than
                        // leaving the field blank.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restoring the scroll is posted so it runs after the description
                                // has been laid out; an earlier scroll would be clamped to the
                                // old, shorter content.
                                scrollView.post(new ScrollToSavedPositionRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO:
                if (trackInfoItem != null) {
                    SecondaryStreamStatsCallback streamCallback;
                    SecondaryTrackInfoCallback trackInfoCallback;
                    AudioItem item = trackInfoItem;
                    // Live streams are queried through InfoFetchTask with the stream URI, assets
                    // are read through MetadataLoader from an AssetFileDescriptor, and other
                    // tracks go through UrlLoadTask with their URI; the running task is kept in
                    // trackInfoTask so onDestroy can cancel it.
                    if (item.getType().isLiveStream()) {
                        trackInfoItem = item;
                        streamCallback =
                                new SecondaryStreamStatsCallback(this, item);
                        InfoFetchTask fetchTask = new InfoFetchTask(streamCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.getUri()});
                    } else {
                        trackInfoItem = item;
                        trackInfoCallback = new SecondaryTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            MetadataLoader metadataLoader = new MetadataLoader(trackInfoCallback);
                            trackInfoTask = metadataLoader;
                            try {
                                // Assets live in the playlist's folder, if it has one.
                                String fileName = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                // Assets are opened relative to the playlist folder: folder
                                // "radio" and URI "a.mp3" give "radio/a.mp3", while a missing or
                                // empty folder opens "a.mp3" directly.
                                String fromUri = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor retriever = getAssets().openFd(fromUri);
                                metadataLoader.execute(new AssetFileDescriptor[]{retriever});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the task and item are cleared and
                                // a follow-up track-info task for the item is posted instead of
                                // the metadata load.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new SecondaryShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            UrlLoadTask urlLoadTask = new UrlLoadTask(trackInfoCallback);
                            trackInfoTask = urlLoadTask;
                            urlLoadTask.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // This should not happen.
                    if (handler != null) {
                        // Reached when the dialog is prepared without a stored item; an error
                        // toast task is posted instead of a fetch.
                        handler.post(new SecondaryErrorToastTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Dialogs are built once per id here and filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case PROGRESS:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok,
                            new SecondaryDismissClickListener(this))
                    .setOnCancelListener(new SecondaryDismissCancelListener(this))
                    .create();
                break;
            case GET_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new SecondaryCancelLoadListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }


}
