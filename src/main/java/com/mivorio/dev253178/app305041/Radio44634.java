/*
 * Activity that lists a radio playlist with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives the audio service by starting it with action intents. An expandable
 * playlist is loaded, expanded and saved by the playlist manager service and arrives through the
 * playlist receiver; otherwise it is built at once from track resource arrays. Player state,
 * position and title come back through the audio service receiver, which calls the package-visible
 * update methods here. onStart binds the audio and cache services and registers the receivers, and
 * onStop undoes this, so audioService and audioCacheService can be null and calls on them sit
 * behind null checks. Shuffle and repeat choices go to shared preferences, the list scroll
 * position goes to the activity's own preferences, and track details are fetched by background
 * tasks started from onPrepareDialog.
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

public class Radio44634 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds for postDelayed in refreshPlayerState, so the progress updater first
     * runs one second after playback is seen.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * The same file name is passed to the load, save and expand requests, so a playlist saved on
     * stop is the one the next load finds.
     */
    private static final String PLAYLIST_FILENAME = "Radio44634_playlist.json";

    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them, so each must
     * stay distinct.
     */
    private static final int BLOCKING_PROGRESS_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * These values are context menu group ids, not item ids. onCreateContextMenu puts the row
     * position in the item id, and onContextItemSelected switches on the group id and reads the
     * position back from the item id.
     */
    private static final int SET_AS_RINGTONE_CONTEXT_MENU_ITEM_ID = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_ITEM_ID = 2;
    private static final int SET_AS_ALARM_SOUND_CONTEXT_MENU_ITEM_ID = 3;
    private static final int SHARE_AUDIO_MENU_ITEM_ID = 4;
    private static final int GET_TRACK_INFO_CONTEXT_MENU_ITEM_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_ITEM_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_ID = 13;
    private static final int PLAY_CONTEXT_MENU_ITEM_ID = 14;
    private static final int TOGGLE_PLAY_PAUSE_CONTEXT_MENU_ITEM_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ITEM_ID = 16;
    private static final int STOP_CONTEXT_MENU_ITEM_ID = 17;
    private static final int TOGGLE_CURRENT_TRACK_CONTEXT_MENU_ITEM_ID = 18;
    private static final int DELETE_FROM_CACHE_CONTEXT_MENU_ITEM_ID = 19;

    /**
     * -1 marks the theme as unresolved; onCreate fills it from ThemeHelper, and it also selects
     * the app name used as fallback share text.
     */
    int themeColor = -1;

    /** Offset added to list positions to get playlist indexes. */
    private int listOffset;

    /** Whether playlist needs expansion */
    private boolean playlistExpandable;

    /** Playlist to be played. */
	Playlist playlist;
	
	/** Service responsible for controlling the player. */
    AudioService audioService;

    /**
     * While true, onStart skips binding the cache service; onStop unbinds it and clears the flag.
     */
    boolean cacheReady;

    /** Binder to audio cache service */
    AudioCacheService audioCacheService;

    /** Player type to use */
    private PlayerType playerType = PlayerType.STREAM;

    PlaylistTask playerController;

    /** Saved list scroll state */
    private Parcelable listState;

    /** Receives audio service broadcasts. */
    private Radio44634$AudioServiceReceiver audioServiceReceiver;

    /** Receives playlist manager broadcasts. */
    private Radio44634$PlaylistManagerReceiver playlistReceiver;

    /** Receives ringtone service broadcasts. */
    private Radio44634$SetRingtoneReceiver setRingtoneReceiver;

    /** Set when a configuration change is pending. */
    @SuppressWarnings("All")
    private boolean configChanging;

    /** The refresh action menu item. */
    private MenuItem refreshMenuItem;

    /** Set if refresh has been requested but not started due to action bar not ready yet. */
    private boolean refreshInProgress;

    /** Whether refresh item is present in action bar. */
    private boolean needRefreshAction;

    /** The "Now playing" text displayed in the header. */
    private TextView trackTitleView;

    /** The seekbar */
    SeekBar seekBar;

    /** The current timecode display. */
    TextView timeCurrentView;

    /** The album art */
    private ImageView albumArtView;

    /** Play button */
    private ImageButton playButton;

    /** Pause button */
    private ImageButton pauseButton;

    /** Stop button */
    private ImageButton stopButton;

    /** Text displayed as track title */
    String statusText;

    /** Handler for posting track info results */
    private final Handler handler = new Handler();

    /** Track info dialog content. */
    View trackInfoView;

    /** Whether track info is being shown */
    boolean showingTrackInfo;

    /** Track info captured in onSaveInstanceState. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /** Scroll position of track info dialog */
    int trackInfoScrollY;

    /** Item whose info is being fetched by background task. */
    AudioItem trackInfoItem;

    /** Background task */
    TrackInfoTask trackInfoTask;

    /** Context menu options */
    private boolean ringtoneAllowed = false;
    /**
     * Each sound and share flag decides both whether onCreateContextMenu offers the entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item with a ShareActionProvider or
     * removes it.
     */
    private boolean shareEnabled = false;
    boolean mediaEnabled = false;

    /** Reused toast for short messages */
    private Toast toast = null;

    /** True if we called bindService but not yet notified. */
    private boolean bindPending = false;

    /** Whether audio service is bound */
    boolean serviceBound = false;

    /** Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new AltRadioServiceConnection2(this);

    /** Defines callbacks for audio cache service binding
     */
    private ServiceConnection cacheServiceConnection = new AltCacheServiceConnection(this);

    /** Loading/buffering state of the time display. */
    ProgressIndicator progressController = new ProgressIndicator(new AltLoadingBlinker(this));

    /** Runnable for updating seekbar */
    Runnable progressUpdater = new AltProgressUpdater2(this);

    /** Task that is cancelled when the activity stops */
    private CacheSyncTask8 backgroundTask;

    static String getTag() {
        return "Radio44634";
    }

    /** Forgets the finished or cancelled track info task and its item. */
    final void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Shows the paused state: the play button and the blinking time display. */
    final void showPausedState() {
        updatePlayPauseButtons(false);
        startProgressIndicator();
    }

    /**
     * Builds share text for a single item from the listening_to string and the item's metadata.
     * With a title, the non-empty album, artist and year follow in parentheses, comma-separated in
     * that order, and the URI is appended when the item asks for it. For title "Song", no album,
     * artist "Band" and year "1999" the result is listening_to + " Song (Band, 1999)". Without a
     * title only the URI is used, never the details. A null item, or an item with neither title
     * nor URI, gives "", which callers replace with the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowPlayingText = listeningTo + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean albumExists = album != null &&
                        album.length() > 0;
                boolean artistExists = artist != null &&
                        artist.length() > 0;
                boolean yearExists = year != null &&
                        year.length() > 0;
                // Parentheses are added only when at least one detail exists, so an item with just
                // a title never gets "()".
                if (albumExists || artistExists || yearExists) {
                    nowPlayingText += " (";
                    if (albumExists) {
                        nowPlayingText += album;
                        if (artistExists) {
                            nowPlayingText += ", " + artist;
                        }
                        if (yearExists) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else
                    if (artistExists) {
                        nowPlayingText += artist;
                        if (yearExists) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else
                    if (yearExists) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            }
            else {
                String name = item.getUri();
                if (name != null && name.length() > 0) {
                    nowPlayingText = listeningTo + " " + item.getUri();
                }
            }
        }
        return nowPlayingText;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is a valid index, that the item isn't a live stream and, for ringtones, that the
     * device has a phone. The first failed check shows a long toast and stops. On success
     * SetRingtoneService is started with the item, the playlist folder and the type, and its
     * outcome arrives as a broadcast. sound_type must be one of the three RingtoneManager types,
     * because getSoundTypeName, used in the toasts, throws for any other.
     */
    private void setItemAsSound(int position, int sound_type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(Radio44634.this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(sound_type)),
                            Toast.LENGTH_LONG
                            ).show();
                    }
                    else {
                        TelephonyManager manager =
                            (TelephonyManager)getSystemService(
                                Context.TELEPHONY_SERVICE
                                );
                        // A missing TelephonyManager counts as having a phone, so only a device
                        // reporting PHONE_TYPE_NONE is refused a ringtone.
                        boolean noPhone = manager != null &&
                            manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        /* A ringtone can't be set on a device without phone */
                        if (noPhone && sound_type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio44634.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                                ).show();
                        }
                        else {
                            Intent serv = new Intent(Radio44634.this, SetRingtoneService.class);
                            serv.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            serv.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serv.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", sound_type);
                            startService(serv);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio44634.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                        ).show();
                }
            }
            else {
                Toast.makeText(Radio44634.this,
                    R.string.error_no_attached_playlist,
                    Toast.LENGTH_LONG
                    ).show();
            }
        }
        else {
            Toast.makeText(Radio44634.this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(sound_type)),
                Toast.LENGTH_LONG
                ).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps the playlist into it,
     * then scrolls back to the position saveListPosition stored. Both keys default to 0, so with
     * nothing saved the list starts at the top. The argument only guards against null; the scroll
     * is applied through getListView.
     */
    void refreshListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    playlist,
                	R.layout.audio_list_row_radio44634
                	);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            /* Go back to last list position */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // These keys are written by saveListPosition. listTop is the pixel offset of that
                // row's top edge, so -20 leaves row 7 scrolled 20 pixels up.
                int lstIndex = prefs.getInt("listIndex", 0);
                int lstTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(
                    lstIndex,
                    lstTop
                    );
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist separately, since
     * they can be different objects, then stores the mode's name under PLAYLIST_MODE.
     * getPlaylistMode reads the playlists, not this preference. A null or empty toastMessage keeps
     * it silent, as the options menu calls do.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist radioPlaylist = null;
        if (audioService != null) {
            radioPlaylist = audioService.getPlaylist();
        }
        if (radioPlaylist != null) {
            radioPlaylist.setPlaylistMode(mode);
        }
        // Save preference
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev253178.app305041.AudioActivity",
            MODE_PRIVATE
            );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern for repeat: the service, then the playlist, then the REPEAT_MODE
     * preference. savedRepeatMode and the repeat toggle read that preference, so the toggle
     * advances from the stored value even when there is no playlist.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Save preference
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev253178.app305041.AudioActivity",
            MODE_PRIVATE
            );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when it is unset; valueOf throws if the stored text
     * isn't a RepeatMode constant name. The playlist receiver uses it to carry the repeat choice
     * onto newly loaded playlists.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences(
            "com.mivorio.dev253178.app305041.AudioActivity",
            MODE_PRIVATE
            ).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * One Toast object is reused, so quick successive messages replace the shown text instead of
     * queueing separate toasts; it is created lazily with empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                    );
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The flag is forced false unless the service
     * holds this activity's playlist, so playback of another list shows play here. The buttons are
     * looked up lazily and cached; a failed lookup leaves null and is retried on the next call.
     */
    void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether the given uri has a file in the audio cache. */
    boolean isCachedFile(String uri) {
        // The conditions short-circuit, so getFilePath runs only with a bound cache service and a
        // non-empty uri.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes position the current track, hands the playlist to the service with auto resume off,
     * and starts the service's play action with that TRACK_INDEX. If the service isn't bound yet,
     * the same intent binds it, and bindPending keeps onStart from binding twice; otherwise the
     * screen is refreshed right away.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is fetched through the list adapter; when it is null nothing is played, though
        // the current index set above stays changed.
        AudioItem item = (AudioItem)getListAdapter(
            ).getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio44634.this,
                    audioService.getClass()
                    );
                intent.putExtra(
                    "com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                    position
                    );
                // trackTitleView is dropped after this so that refreshPlayerState, which sets the
                // title only while that view is unresolved, shows the new track's text.
                startService(intent);
                /* Change of track */
                trackTitleView = null;
                /* Bind service to get event notifications from it */
                if (!serviceBound) {
                    bindPending = true;
                    bindService(
                        intent,
                        audioServiceConnection,
                        BIND_AUTO_CREATE
                        );
                }
                else {
                    // The service is already bound, so the controls are updated from it
                    // immediately.
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it plays the same playlist.
     */
    void attachPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or playlist. It returns early, attaching nothing, when
        // the service holds a playlist that isSamePlaylist rejects. For an equal playlist in
        // another object, the service's current track is carried over. The attached index is kept
        // if its item matches the service's current item; otherwise that item is searched in the
        // new playlist by equality and then by URI. For example, attached index 3 holding the
        // service's item gives 3, and a mismatch with the item found at 5 gives 5. No match gives
        // -1, which isValidIndex rejects, so the new playlist keeps its own index.
        if (audioService != null && newPlaylist != null) {
            Playlist attachedPlaylist = audioService.getPlaylist();
            if (attachedPlaylist != null) {
                Playlist.checkState();
                if (attachedPlaylist != newPlaylist) {
                    if (!attachedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = attachedPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.isSame(
                                attachedPlaylist.getItem(currentTrack),
                                audioService.getCurrentItem()
                                )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied whenever the service already held a
                // playlist, including when it is the same object.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // refresh follows setPlaylist, as in playTrackAt and the play button handler.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * The time view is resolved lazily and cached; until the layout holds it, the text is dropped.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view can't be found, because the receivers compare it
     * with the no-track text and onSaveInstanceState saves it.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the playlist associated with this activity and saves the file.
     */
    final void expandPlaylist() {
        // Sends a blank playlist, the track resource array ids and the file name to the playlist
        // manager with SAVE_AFTER_EXPANDING set. The result returns as a PLAYLIST_EXPANDED or
        // ERROR broadcast, which the playlist receiver uses to attach the playlist and hide the
        // spinner started here. Repeat mode is OFF in the request, but the receiver replaces it
        // with the saved one.
        Intent intent = new Intent(
            "com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.EXPAND",
            null,
            Radio44634.this,
            Radio44634_PlaylistManager.class
            );
        /* Create a blank playlist to be expanded */
        Playlist playlist = new PlaylistBuilder(this)
            .setPath("Radio44634/radio_playlist_305041_253178_44634")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        // If the builder yields no playlist, the list is redrawn with whatever playlist is already
        // held.
        if (playlist != null) {
            intent.putExtra(
                "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
                playlist
                );
            intent.putExtra(
                 "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                 R.array.Radio44634_track_files
                 );
            intent.putExtra(
                "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio44634_track_titles
                );
            intent.putExtra(
                "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio44634_track_descriptions
                );
            intent.putExtra(
                "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio44634_track_types
                );
            intent.putExtra(
                "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
                );
            intent.putExtra(
                "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
                );
            startService(intent);
            // The spinner stays until the playlist receiver calls hideRefreshProgress.
            showRefreshProgress();
        }
        else {
            Toast.makeText(
                this,
                "Unable to expand playlist.",
                Toast.LENGTH_LONG
                ).show();
            refreshListView(getListView());
        }
    }

    /**
     * Takes the mode from the activity's playlist, then from the service, then falls back to
     * SEQUENTIAL; the stored PLAYLIST_MODE preference is not consulted.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else
            if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top edge offset in pixels, the pair refreshListView
     * restores with setSelectionFromTop. It also stores the playlist's player state and current
     * index when a playlist exists. With no child views the offset is 0. For example, row 7
     * scrolled 20 pixels off the top stores listIndex 7 and listTop -20.
     */
    private void saveListPosition() {
        int position = getListView(
            ).getFirstVisiblePosition();
        View v = getListView(
            ).getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor commitor = prefs.edit();
            if (commitor != null) {
                commitor.putInt("listIndex", position);
                commitor.putInt("listTop", offset);
                if (playlist != null) {
                    commitor.putString(
                        "playerState",
                        playlist.getPlayerState().name()
                        );
                    commitor.putInt(
                        "currentTrack",
                        playlist.getCurrentIndex()
                        );
                }
                commitor.commit();
            }
        }
    }

    /**
     * True when the service's playlist is the same as the activity's; it says nothing about
     * whether audio is actually playing, and it is false whenever either side is missing.
     */
    final boolean isPlayingPlaylist() {
        boolean playing;
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        }
        else {
            playing = false;
        }
        return playing;
    }

    /**
     * Takes the text from the service's current track, then from the activity playlist's current
     * item through buildNowPlayingText, then from listening_to plus the app name. The service
     * branch is taken whenever the service has a current track, even one from another playlist.
     * Its now-playing text is skipped when it equals the no-track string, and the URI is appended
     * when the item asks for it.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String statusText = audioService.getNowPlayingText();
            if (statusText != null && statusText.length() > 0) {
                if (!statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to);
                    nowPlayingText += " " + statusText;
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            }
        }
        else
        if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(
                    item
                    );
            }
        }
        if (nowPlayingText.length() == 0) {
            String title = ThemeHelper.getAppName(
                this,
                themeColor
                );
            nowPlayingText = getString(R.string.listening_to) + " " + title;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return sendIntent;
    }

    /** Stops the time display indicator and shows the time. */
    void stopProgressIndicator() {
        // Needs timeCurrentView resolved; until setTimeText or resetSeekBar has found it, the
        // indicator is not stopped.
        if (progressController != null && timeCurrentView != null) {
            progressController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before onCreateOptionsMenu has produced the refresh item, the request is only remembered in
     * refreshInProgress, which onCreateOptionsMenu replays and onSaveInstanceState preserves. Once
     * the spinner is applied, the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending spinner request isn't replayed
     * after the work has finished.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is resolved lazily like the other views; the time text resets to 0:00 either
     * way.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only while the service holds this activity's playlist. The title is taken from the
     * service only when trackTitleView is unresolved, which is the case after onStop and after
     * playTrackAt. A position of -1, or no current track, shows 0:00. While playing,
     * progressUpdater is posted on the time view to run after PROGRESS_UPDATE_INTERVAL
     * milliseconds.
     */
    final void refreshPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormat.format(seekPos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(
                            progressUpdater,
                        PROGRESS_UPDATE_INTERVAL
                        );
                }
            }
            else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to PLAYLIST_FILENAME; the request is
     * sent even if playlist is null.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.SAVE",
            null,
            Radio44634.this,
            Radio44634_PlaylistManager.class
            );
        intent.putExtra(
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
            );
        intent.putExtra(
            "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
            playlist
            );
        startService(intent);
    }

    /** Starts the time display indicator. */
    void startProgressIndicator() {
        if (progressController != null) {
            progressController.start();
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data
        ) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        // AdManager gets the back press before the default handling finishes the activity.
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play gives the service this activity's playlist
     * and starts it at the current index, or at 0 without a playlist, with the same PLAYER_TYPE
     * value that onStart uses. Previous and next go to the service only when it holds this
     * playlist; otherwise they just move the playlist's current index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
     * stored preference.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                        );
                    intent.putExtra(
                        "com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                        );
                    intent.putExtra(
                        "com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
                        3
                        );
                    startService(intent);
                }
            }
            else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                        );
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                        );
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist has already checked audioService for null.
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                        );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Playback is not touched here; only the highlighted row moves.
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            Radio44634.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                            ).show();
                    }
                }
            }
            else
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                        );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            Radio44634.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                            ).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL turns shuffle off.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(
                        PlaylistMode.SHUFFLE,
                        "Shuffle is on."
                        );
                }
                else {
                    setPlaylistMode(
                        PlaylistMode.SEQUENTIAL,
                        "Shuffle is off."
                        );
                }
            }
            else
            if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = savedRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        "Repeating current song."
                        );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        "Repeating all songs."
                        );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        RepeatMode.OFF,
                        "Repeat is off."
                        );
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row position stored by onCreateContextMenu, and the group id carries
     * the action. An id of -1 goes straight to the superclass. Each known group returns true even
     * when its permission flag is off and nothing happened; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int menuInfoPosition = item.getItemId();
        if (menuInfoPosition != -1) {
            // listOffset turns the row position back into a playlist index, so row 4 with offset 0
            // is index 4.
            menuInfoPosition += listOffset;
            switch (item.getGroupId()) {
            case SET_AS_RINGTONE_CONTEXT_MENU_ITEM_ID:
                if (ringtoneAllowed) {
                    setItemAsSound(
                        menuInfoPosition,
                        RingtoneManager.TYPE_RINGTONE
                        );
                }
                break;

            case SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_ITEM_ID:
                if (notificationSoundAllowed) {
                    setItemAsSound(
                        menuInfoPosition,
                        RingtoneManager.TYPE_NOTIFICATION
                        );
                }
                break;

            case SET_AS_ALARM_SOUND_CONTEXT_MENU_ITEM_ID:
                if (alarmSoundAllowed) {
                    setItemAsSound(
                        menuInfoPosition,
                        RingtoneManager.TYPE_ALARM
                        );
                }
                break;

            case SHARE_AUDIO_MENU_ITEM_ID:
                if (shareAllowed) {
                    Intent sendIntent;
                    // Shares the chosen row's item, not the playing track, and falls back to the
                    // app name when buildNowPlayingText yields nothing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                            menuInfoPosition
                            );
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                String title = ThemeHelper.getAppName(
                                    this,
                                    themeColor
                                    );
                                nowPlayingText = getString(R.string.listening_to) + " " + title;
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                                ).show();
                            sendIntent = null;
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_attached_playlist,
                            Toast.LENGTH_LONG
                            ).show();
                        sendIntent = null;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case GET_TRACK_INFO_CONTEXT_MENU_ITEM_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                        menuInfoPosition
                        );
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // onPrepareDialog reads trackInfoItem to start the fetch, so it must be
                        // set before showDialog.
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                        menuInfoPosition
                        );
                    // Only cacheable, non-live items are downloaded. A bound cache service is
                    // called directly; otherwise that service is started with a DOWNLOAD intent
                    // carrying the same URI and autoplay choice.
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                audioItem.getUri(),
                                false,
                                true    /* autoplay */
                                );
                        }
                        else {
                            Intent intent = new Intent(
                                "com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                null,
                                Radio44634.this,
                                AudioCacheService.class
                                );
                            intent.putExtra(
                                "com.mivorio.dev253178.app305041.extra.FROM_URI",
                                audioItem.getUri()
                                );
                            intent.putExtra(
                                "com.mivorio.dev253178.app305041.extra.AUTOPLAY",
                                true
                                );
                            startService(intent);
                        }
                    }
                }
                break;
                
            case DOWNLOAD_CONTEXT_MENU_ITEM_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                        menuInfoPosition
                        );
                    // Works like download-and-play, but with autoplay false on both paths.
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                audioItem.getUri(),
                                false,
                                false   /* autoplay */
                                );
                        }
                        else {
                            Intent intent = new Intent(
                                "com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                null,
                                Radio44634.this,
                                AudioCacheService.class
                                );
                            intent.putExtra(
                                "com.mivorio.dev253178.app305041.extra.FROM_URI",
                                audioItem.getUri()
                                );
                            intent.putExtra(
                                "com.mivorio.dev253178.app305041.extra.AUTOPLAY",
                                false
                                );
                            startService(intent);
                        }
                    }
                }
                break;
                
            case CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_ID:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(
                        menuInfoPosition
                        );
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(
                            audioItem.getUri()
                            );
                    }
                }
                break;

            case PLAY_CONTEXT_MENU_ITEM_ID:
                playTrackAt(menuInfoPosition);
                break;
                
            case TOGGLE_PLAY_PAUSE_CONTEXT_MENU_ITEM_ID:
                // Behaves exactly like the play entry.
                playTrackAt(menuInfoPosition);
                break;
                
            case PAUSE_CONTEXT_MENU_ITEM_ID:
                // Acts only when the row is the current track of the playlist the service holds;
                // auto resume is turned off before the pause is sent.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(
                        audioService.getPlaylist()
                        ) &&
                        playlist.isCurrentIndex(
                        menuInfoPosition
                        )) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Radio44634.this,
                        audioService.getClass() 
                        );
                    startService(intent);
                }
                break;
                
            case STOP_CONTEXT_MENU_ITEM_ID:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(
                        audioService.getPlaylist()
                        ) &&
                        playlist.isCurrentIndex(
                        menuInfoPosition
                        )) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Radio44634.this,
                        audioService.getClass()
                        );
                    startService(intent);
                }
                break;
                
            case TOGGLE_CURRENT_TRACK_CONTEXT_MENU_ITEM_ID:
                // For the service's current track, the player is released before its cache entry
                // is deleted; other rows only lose their cache entry. handled records whether
                // anything was done, so the rows are redrawn only then.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist()
                            ) &&
                            playlist.isCurrentIndex(
                            menuInfoPosition
                            )) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(
                                playlist.getEntry(menuInfoPosition)
                                );
                        }
                        handled = true;
                    }
                    else
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(
                            playlist.getEntry(menuInfoPosition)
                            );
                        handled = true;
                    }
                    if (handled) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case DELETE_FROM_CACHE_CONTEXT_MENU_ITEM_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                        menuInfoPosition
                        );
                    if (audioItem != null) {
                        // Without a bound cache service, the deletion is sent as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(
                                audioItem.getUri()
                                );
                        }
                        else {
                            Intent intent = new Intent(
                                "com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                null,
                                Radio44634.this,
                                AudioCacheService.class
                                );
                            intent.putExtra(
                                "com.mivorio.dev253178.app305041.extra.FROM_URI",
                                audioItem.getUri()
                                );
                            startService(intent);
                        }
                    }
                }
                break;
 
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Builds the screen, then restores saved state and sets up the playlist. When the playlist
     * manager is idle, an expandable playlist is loaded asynchronously from PLAYLIST_FILENAME and
     * arrives through the playlist receiver, while a non-expandable one is built at once from the
     * track resource arrays. While the manager is busy, no new request is made; expandability is
     * recomputed only on a fresh start, and the spinner is shown if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub)findViewById(
            R.id.music_controls
            );
        if (viewStub != null) {
            viewStub.setLayoutResource(
                R.layout.radio_controls
                );
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(
                actionBar,
                false
                );
            ThemeHelper.applyTheme(
                actionBar,
                themeColor
                );
        }
        /* Attach underlying audio list to our context menu */
        ListView listView = getListView();
        registerForContextMenu(listView);
        /* Whether track info is shown or being fetched */
        boolean restoringTrackInfo;
        // A non-null GettingTrackInfo item means a fetch was running; restoringTrackInfo covers
        // either that or a shown dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY",
                0
                );
            // The title is restored directly, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
                    );
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction"
                );
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable"
                );
        }
        else {
            restoringTrackInfo = false;
        }
        // Skips starting a second load while the manager is still busy with one.
        if (!Radio44634_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio44634_track_types,
                R.array.Radio44634_track_files
                );
            if (playlistExpandable) {
                needRefreshAction = true;
                /* Load the existing playlist asynchronously. */
                long maxAge = 24 * 60 * 60 * 1000L;
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as
                // MAX_AGE_MILLISECS; restoring track info sends 0 instead.
                if (showingTrackInfo || restoringTrackInfo) {
                    /* Force non-cached reload of list */
                    maxAge = 0;
                }
                Intent intent = new Intent(
                    "com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.action.LOAD",
                    null,
                    Radio44634.this,
                    Radio44634_PlaylistManager.class
                    );
                intent.putExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME
                    );
                intent.putExtra(
                    "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge
                    );
                startService(intent);
            }
            else {
                /* Build the playlist from the track resources */
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44634/radio_playlist_305041_253178_44634")
                        .addTracks(
                            this,
                            R.array.Radio44634_track_files,
                            R.array.Radio44634_track_titles,
                            R.array.Radio44634_track_descriptions,
                            R.array.Radio44634_track_types
                            )
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // The built playlist is shown at once, since no manager broadcast follows this
                // path.
                refreshListView(listView);
            }
        }
        else {
            // With saved state the flags already came from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio44634_track_types,
                    R.array.Radio44634_track_files
                    );
            }
            /* Expansion in progress, so start spinning wheel */
            if (Radio44634_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInterstitial(this);
        StartupHelper.init(this);
    }

    /**
     * Uses the adjusted position to look up the item, but stores the raw info.position as each
     * entry's item id, and onContextItemSelected adds listOffset back. No entries are added when
     * the index is invalid. The track info entry needs a non-null item, and the other entries
     * follow the permission flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
        ) {
        super.onCreateContextMenu(
            menu,
            v,
            menuInfo
            );
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.getTitle());
                menu.add(
                    GET_TRACK_INFO_CONTEXT_MENU_ITEM_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_track_info
                    );
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                menu.add(
                    SET_AS_RINGTONE_CONTEXT_MENU_ITEM_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_ringtone
                    );
            }
            if (notificationSoundAllowed) {
                menu.add(
                    SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_ITEM_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound
                    );
            }
            if (alarmSoundAllowed) {
                menu.add(
                    SET_AS_ALARM_SOUND_CONTEXT_MENU_ITEM_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                    );
            }
            if (shareAllowed) {
                menu.add(
                    SHARE_AUDIO_MENU_ITEM_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_share
                    );
            }
        }
    }

    /**
     * Runs once per id. The track info view is kept in trackInfoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case BLOCKING_PROGRESS_DIALOG:
            dialog = DialogFactory.create(this);
            break;

        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).
                inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                R.string.ok,
                new AltDialogClickListener(this)
                )
                .setOnCancelListener(
                    new AltDialogCancelListener(this)
                    )
                .create();
            break;

        case GET_TRACK_INFO_DIALOG:
            ProgressDialog progressDlg = new ProgressDialog(this);
            dialog = progressDlg;
            progressDlg.setMessage(
                getString(R.string.getting_track_info)
                );
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(
                new AltCancelLoadDialogListener(this)
                );
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so it reflects the track at the time the menu
     * is created. The refresh item is captured so showRefreshProgress can set its spinner, and a
     * request made before the menu existed is replayed. Without needRefreshAction the item is
     * removed and refreshMenuItem cleared, so later requests are only remembered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();
        // Running track info work is cancelled with interruption and its references dropped; the
        // album art drawables are cleared and the view released.
        if (trackInfoTask != null) {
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


    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id) {
        // listOffset turns the row into a playlist index; negative results are ignored, but the
        // superclass is still called.
        int absolutePosition = position + listOffset;
        if (absolutePosition >= 0) {
            playTrackAt(absolutePosition);
        }
        super.onListItemClick(lv, view, position, id);
    }

    /**
     * Items marked unhandled go to ThemeHelper first and then to the superclass. The shuffle items
     * change the mode yet report unhandled, and the repeat items report unhandled when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                    );
                startService(intent);
            }
            break;

        case R.id.refresh:
            // The scroll position is saved first so the list returns to it once the expanded
            // playlist is shown.
            saveListPosition();
            expandPlaylist();
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(
                PlaylistMode.SHUFFLE,
                null
                );
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(
                PlaylistMode.SEQUENTIAL,
                null
                );
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(
                    RepeatMode.OFF,
                    null
                    );
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(
                    RepeatMode.ONE_TRACK,
                    null
                    );
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(
                    RepeatMode.ALL_TRACKS,
                    null
                    );
            }
            else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // No lookup is done; this item always shows the no-current-track message.
            Toast.makeText(
                this,
                R.string.no_current_track_available,
                Toast.LENGTH_LONG
                ).show();
            break;

        default:
            handled = false;
            break;
        }
        /* Look for default handling of the remaining items */
        if (!handled) {
            if (!ThemeHelper.handleOptionsItem(this, item)) {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();
        // The list position is saved on every pause, so it survives leaving the screen as well as
        // refreshes.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For the track info dialog it fills the title, falling back to
     * no_title. For artist, album, year, shoutcast and description it shows the heading, line and
     * text only when the value is non-empty, and hides all three otherwise. For the fetch dialog
     * it starts the background task for trackInfoItem and keeps it in trackInfoTask so onDestroy
     * can cancel it.
     */
    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog
        ) {
        super.onPrepareDialog(
            id,
            dialog
            );
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View accessoryView;
                textView = (TextView)trackInfoView.findViewById(
                        R.id.title_text
                        );
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(
                            Radio44634.this.getString(R.string.no_title)
                            );
                    }
                }
                headingView = trackInfoView.findViewById(
                        R.id.artist_heading
                        );
                accessoryView = trackInfoView.findViewById(
                    R.id.artist_line
                    );
                textView = (TextView)trackInfoView.findViewById(
                    R.id.artist_text
                    );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(
                    R.id.album_heading
                    );
                accessoryView = trackInfoView.findViewById(
                    R.id.album_line
                    );
                textView = (TextView)trackInfoView.findViewById(
                    R.id.album_text
                    );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(
                    R.id.year_heading
                    );
                accessoryView = trackInfoView.findViewById(
                    R.id.year_line
                    );
                textView = (TextView)trackInfoView.findViewById(
                    R.id.year_text
                    );
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(
                    R.id.shoutcast_heading
                    );
                accessoryView = trackInfoView.findViewById(
                    R.id.shoutcast_line
                    );
                textView = (TextView)trackInfoView.findViewById(
                    R.id.shoutcast_text
                    );
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(
                    R.id.description_heading
                    );
                accessoryView = trackInfoView.findViewById(
                    R.id.description_line
                    );
                textView = (TextView)trackInfoView.findViewById(
                    R.id.description_text
                    );
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                            R.id.scrollview
                            );
                        if (scrollView != null) {
                            scrollView.post(
                                    new AltScrollToBottomRunnable(this, scrollView)
                                );
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (accessoryView != null) {
                        accessoryView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == GET_TRACK_INFO_DIALOG) {
            /* Start fetching the track info for the selected item. */
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried by URI with InfoFetchTask; other items go to
                // MetadataLoader for assets or to UrlLoadTask for anything else.
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    InfoFetchTask infoFetchTask = new InfoFetchTask(
                        new TrackStatsCallback2(
                            this,
                            item
                            )
                        );
                    trackInfoTask = infoFetchTask;
                    infoFetchTask.execute(
                        new String[] {
                            item.getUri()
                            }
                        );
                }
                else {
                    trackInfoItem = item;
                    AltTrackInfoCallback altTrackInfoCallback = new AltTrackInfoCallback(
                            this,
                            item
                        );
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(
                                altTrackInfoCallback
                            );
                        trackInfoTask = metadataLoader;
                        try {
                            String filenameString = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The playlist folder is prefixed to the asset name, so folder "music"
                            // and URI "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                            // URI alone.
                            if (folder != null && !"".equals(folder)) {
                                filenameString = folder + "/" + filenameString;
                            }
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor, which the catch below handles.
                            metadataLoader.execute(
                                new AssetFileDescriptor[] {
                                    getAssets().openFd(
                                        filenameString
                                        )
                                    }
                                );
                        }
                        catch (IOException e) {
                            // On failure, the task and item are cleared before posting to the
                            // handler, so no stale fetch remains for onSaveInstanceState or
                            // onDestroy.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new AltTrackInfoRunnable2(
                                        this,
                                        item
                                        )
                                );
                            }
                        }
                    }
                    else {
                        UrlLoadTask urlLoadTask = new UrlLoadTask(
                                altTrackInfoCallback
                            );
                        trackInfoTask = urlLoadTask;
                        urlLoadTask.execute(
                            new String[] {
                                item.getUri()
                                }
                            );
                    }
                }
            }
            else {
                // Without a selected item, only the error runnable is posted.
                if (handler != null) {
                    handler.post(
                        new AltTrackInfoErrorRunnable(this)
                    );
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list once and then clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(
                listState
                );
            listState = null;
        }
        AdManager.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a pending configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything written here is read back in onCreate, except listState, which
        // onRestoreInstanceState takes; the key strings must match on both sides.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                R.id.scrollview
                );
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
        outState.putBoolean(
            "StartProgressWhenActionReady",
            refreshInProgress
            );
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Applies the theme and reads the player type preference. It binds the audio service with a
     * START intent unless it is bound or a bind is pending, binds the cache service unless
     * cacheReady is set, and registers whichever of the three receivers aren't registered yet.
     * Each of these is undone in onStop, so they last only while the screen is started. The
     * closing refreshPlayerState does nothing while audioService is null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.isEnabled();
        ThemeHelper.applyTheme(
            getSupportActionBar(),
            themeColor
            );
        playerType = PodcastPreferences.getPlayerType(this);
        /* Reconnect to audio service */
        if (!serviceBound && !bindPending) {
            // bindPending blocks a second bind from a later onStart before this one completes.
            bindPending = true;
            Intent intent = new Intent(
                "com.mivorio.dev253178.app305041.audio.action.START",
                null,
                this,
                AudioService.class
                );
            intent.putExtra(
                "com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
                3
                );
            bindService(
                intent,
                audioServiceConnection,
                BIND_AUTO_CREATE
                );
        }
        /* Connect to audio cache service */
        if (!cacheReady) {
            Intent cacheIntent = new Intent(
                "com.mivorio.dev253178.app305041.AudioCache.action.START",
                null,
                this,
                AudioCacheService.class
                );
            bindService(
                cacheIntent,
                cacheServiceConnection,
                BIND_AUTO_CREATE
                );
        }
        /* Receive player state change notifications */
        if (audioServiceReceiver == null) {
            // The receiver is created once per start; onStop unregisters it and nulls the field,
            // so the next onStart registers it again.
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44634$AudioServiceReceiver(
                Radio44634.this
                );
            if (audioServiceReceiver != null) {
                registerReceiver(
                    audioServiceReceiver,
                    filter
                    );
            }
        }
        /* Receive ringtone setting notifications */
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio44634$SetRingtoneReceiver(
                Radio44634.this
                );
            if (setRingtoneReceiver != null) {
                registerReceiver(
                    setRingtoneReceiver,
                    filter
                    );
            }
        }
        /* Receive playlist load notifications */
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio44634$PlaylistManagerReceiver(
                Radio44634.this
                );
            if (playlistReceiver != null) {
                registerReceiver(
                    playlistReceiver,
                    filter
                    );
            }
        }
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio44634_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // Bindings and receivers are released only if they were made, and their flags are reset so
        // onStart makes them again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheReady) {
            unbindService(cacheServiceConnection);
            cacheReady = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next refreshPlayerState re-read the title from the
        // service and look the views up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden here because the playlist receiver that would hide it has just
        // been unregistered.
        hideRefreshProgress();
        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
