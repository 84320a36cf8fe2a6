/*
 * Shows a fixed radio playlist in a list and drives playback through a bound audio service and an
 * audio cache service. onCreate loads or builds the playlist, going through the playlist manager
 * service when the track list is expandable. onStart binds both services and registers three
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters them. Buttons and both
 * menus become intents or calls to the services, while the receivers feed results back through
 * package-private fields and methods such as playlist, setTrackTitle and updatePlaybackUi. Shuffle
 * and repeat choices are kept in shared preferences and mirrored into the activity's and the
 * service's playlists.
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

public class Radio44624 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means no theme has been resolved yet; onCreate then asks ThemeHelper for it.
     */
    int actionBarThemeId = -1;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    protected static final int DIALOG_LOADING = 0;
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Track-info text shown by onPrepareDialog for DIALOG_TRACK_INFO; saved in onSaveInstanceState
     * and read back in onCreate so the dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and searched for its fields
     * in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info fields should be filled into the dialog; it also changes the
     * maximum age passed when onCreate loads the playlist.
     */
    boolean showingTrackInfo;

    /**
     * One toast reused by every showToast call, so a new message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;

    /**
     * Bound audio service; null before the service connection sets it and again after onDestroy,
     * so methods check it before each use.
     */
    AudioService audioService;

    /**
     * serviceConnected and serviceBinding together decide whether onStart binds and whether onStop
     * unbinds; serviceBinding is set before bindService so a second onStart does not bind again.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * These three flags start false and are not changed here, so onCreateContextMenu adds no sound
     * entries and the sound cases of onContextItemSelected skip setAsSound.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, the share item is removed from the options menu instead of getting a
     * ShareActionProvider.
     */
    private boolean shareProviderEnabled = false;
    boolean seekPaused = false;

    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationChanging;

    /**
     * The playlist shown in the list; replaced by the playlist manager receiver after a load or
     * expand, and compared with the service's playlist to decide whether this screen's tracks are
     * the ones playing.
     */
    Playlist playlist;

    /**
     * Views looked up lazily; seekBar and trackTitleView are cleared in onStop so they are looked
     * up again, and a null trackTitleView also makes updatePlaybackUi rewrite the title.
     */
    TextView timeCurrentView;
    SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Added to list positions to get playlist indexes; it stays zero here, so a row position
     * equals its playlist index.
     */
    private int listOffset = 0;

    boolean seekBarReady;

    /**
     * Item whose info is being fetched; kept across recreation under the GettingTrackInfo key and
     * cleared together with trackInfoTask.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private Radio44624CacheRefreshTask loadTask;

    PlaylistTask pendingAction;

    private ImageView albumArtView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * File name the playlist manager uses when loading and saving this playlist.
     */
    public static final String PLAYLIST_PREFERENCE_FILE = "Radio44624_playlist.json";

    /**
     * Created on the main thread, so the track-info error runnables posted from onPrepareDialog
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private Radio44624$AudioServiceReceiver audioServiceReceiver;
    private Radio44624$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * BroadcastReceiver used to listen for results of the playlist manager's load, save and
     * expand requests.
     */
    private Radio44624$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the
     * no-track string by the receivers.
     */
    String statusText;
    /**
     * Blinks the current time display while playback is paused.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable24(this));

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnection22(this);

    /**
     * Connection for AudioCacheService, bound in onStart while cacheBound is false and unbound in
     * onStop while it is true.
     */
    private ServiceConnection playlistServiceConnection = new CacheServiceConnection24(this);
    AudioCacheService audioCacheService;
    boolean cacheBound;

    /**
     * Runnable to update the SeekBar during track play.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable22(this);

    static String getTag() {
        return "Radio44624";
    }

    /**
     * Forgets the running track-info fetch and its item together.
     */
    final void unsetTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Same steps the audio receiver takes on a Paused broadcast: show the play button and start
     * the blinking time display.
     */
    final void showPausedState() {
        updatePlayPauseButtons(false);
        startBlinking();
    }

    final PlaylistMode getPlaylistMode() {
        // The mode comes from the playlist, then the service, and is otherwise sequential.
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
     * Builds "<listening_to> Title (Album, Artist, Year)", leaving out empty parts and dropping
     * the parentheses when all three are empty, then appends the URI if the item asks for it. An
     * item without a title falls back to the URI alone, and a null item or empty URI gives an
     * empty string. Example: title "T", no album, artist "A", year "1999" gives "<listening_to> T
     * (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String listeningToText = getString(R.string.listening_to);

            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                // Build name with track information.
                nowPlayingText = listeningToText + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // The URI is appended only in the titled branch; the untitled branch already uses
                // the URI as the name.
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            } else {
                // Build name without track information.
                String itemName = item.getUri();
                if (itemName != null && itemName.length() > 0) {
                    nowPlayingText = listeningToText + " " + item.getUri();
                }
            }
        }

        return nowPlayingText;
    }

    /**
     * Starts SetRingtoneService for the item at clickPosition after checking, in order, that
     * external storage is mounted, a playlist is attached, the index yields an item, the item is
     * not a live stream and, for ringtones only, the device has telephony. Each failed check shows
     * its own toast instead.
     */
    private void setAsSound(int clickPosition, int type) {
        // Checks for the presence of external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(clickPosition)) {
                    item = playlist.getItem(clickPosition);
                }
                if (item != null) {
                    // Live streams can't be used as sounds.
                    if (item.getType().isLiveStream()) {
                        // Display a message to the user.
                        String errorTypeText = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, errorTypeText);
                        Toast errorToast = Toast.makeText(Radio44624.this,
                                errorMessage, Toast.LENGTH_LONG);
                        errorToast.show();
                    } else {
                        // Check for telephony support.
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean connectionAvailable = false;
                        // A missing TelephonyManager counts as having telephony, so only a device
                        // reporting PHONE_TYPE_NONE is refused a ringtone.
                        if (manager != null) {
                            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                                connectionAvailable = true;
                            }
                        } else {
                            connectionAvailable = true;
                        }

                        // Disallow ringtone selection on devices without telephony.
                        if (!connectionAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast errorToast = Toast.makeText(Radio44624.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            errorToast.show();
                        } else {
                            // Start the service that sets the item as the chosen sound.
                            Intent nextIntent = new Intent(Radio44624.this, SetRingtoneService.class);
                            nextIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            nextIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            nextIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(nextIntent);
                        }
                    }
                } else {
                    Toast errorToast = Toast.makeText(Radio44624.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                Toast errorToast = Toast.makeText(Radio44624.this,
                        R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            // Display a message to the user.
            String errorTypeText = getSoundTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, errorTypeText);
            Toast errorToast = Toast.makeText(Radio44624.this,
                    errorMessage, Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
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

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be a
     * different object, then stores its name under PLAYLIST_MODE; mode must not be null because
     * mode.name() is called.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // Save the new mode to the playlist.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        // Apply the mode to the service's playlist too.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(mode);
        }

        // Save the new mode for later use.
        SharedPreferences credentials = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (credentials != null) {
            SharedPreferences.Editor editor = credentials.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the choice is stored before the toast appears.
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the shuffle box passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except that the service takes the mode
     * directly through setRepeatMode; savedRepeatMode reads back the REPEAT_MODE key written here.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Save the new mode to the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Save the new mode to the playlist.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save the new mode for later use.
        SharedPreferences credentials = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (credentials != null) {
            SharedPreferences.Editor editor = credentials.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages; the shared toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio44624.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * onClick event handling method for main activity widgets. This method handles
     * buttons that implement next, previous, play, pause, stop, shuffle and repeat.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the activity's playlist to the service, then asks it to play that
            // playlist's current index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent nextIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int actionTrackIndex = 0;
                    if (playlist != null) {
                        actionTrackIndex = playlist.getCurrentIndex();
                    }
                    nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", actionTrackIndex);
                    nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(nextIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent nextIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent nextIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and Next go through the service only when it plays this playlist; otherwise
                // they just move the local current index and redraw the rows, without starting
                // playback.
                if (isOwnPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorToast = Toast.makeText(Radio44624.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else if (viewId == R.id.next) {
                if (isOwnPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorToast = Toast.makeText(Radio44624.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Get the current shuffle mode.
                PlaylistMode currentMode = getPlaylistMode();
                // Only SEQUENTIAL turns shuffle on; any other mode, including null, switches back
                // to SEQUENTIAL.
                if (currentMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // The current mode is read from preferences, so the cycle continues from the last
                // value setRepeatMode stored.
                RepeatMode currentMode = savedRepeatMode();

                // Cycle to the next value in the series: Off-->Single Track-->Repeat All-->Off.
                switch (currentMode) {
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
     * Asks the playlist manager to expand a playlist built from the template without adding
     * tracks, passing the resource arrays that hold the track data and asking it to save the
     * result; PlaylistManagerReceiver handles the reply. The repeat mode starts as OFF here and is
     * replaced by the saved one when the expanded playlist arrives.
     */
    final void expandPlaylist() {
        Intent nextIntent = new Intent("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.action.EXPAND",
                null, this, Radio44624_PlaylistManager.class);

        // Build a new playlist from the template.
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setPath("Radio44624/radio_playlist_305041_253178_44624")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // If the builder returns null no request is sent, and the current playlist is shown again
        // after the error toast.
        if (newPlaylist != null) {
            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", newPlaylist);

            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44624_track_files);
            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44624_track_titles);
            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44624_track_descriptions);
            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44624_track_types);
            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    PLAYLIST_PREFERENCE_FILE);
            nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(nextIntent);

            // Update the refresh indicator in the action bar.
            showRefreshProgress();
        } else {
            // Display an error message.
            Toast error = Toast.makeText(Radio44624.this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG);
            error.show();
            refreshListAdapter(getListView());
        }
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

    /**
     * Item ids hold the row's list position and listOffset turns it into a playlist index. Every
     * known group is reported handled even when its flag is off or nothing was done, so the
     * superclass only sees unknown groups or an id of -1.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int clickPosition = item.getItemId();
        if (clickPosition != -1) {
            clickPosition += listOffset;

            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_RINGTONE:
                    if (ringtoneAllowed) {
                        setAsSound(clickPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        setAsSound(clickPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case CONTEXT_ALARM_SOUND:
                    if (alarmAllowed) {
                        setAsSound(clickPosition, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(clickPosition);
                            if (item1 != null) {
                                String nowPlayingText = buildNowPlayingText(item1);
                                // An item whose title and URI are both empty yields empty text, so
                                // the app name is shared instead.
                                if (nowPlayingText.length() == 0) {
                                    String theme = ThemeHelper.getAppName(this, actionBarThemeId);
                                    nowPlayingText = getString(R.string.listening_to) + " " + theme;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast errorToast = Toast.makeText(Radio44624.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                        } else {
                            Toast errorToast = Toast.makeText(Radio44624.this,
                                    R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(clickPosition);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // Go get the track info.
                            trackInfoItem = audioItem;
                            // onPrepareDialog for this dialog starts the fetch from trackInfoItem,
                            // which is why it is set just before showDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_PLAY:
                    playTrack(clickPosition);
                    handled = true;
                    break;
                // Skip behaves exactly like Play: both start the chosen track.
                case CONTEXT_SKIP:
                    playTrack(clickPosition);
                    handled = true;
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is ignored but still reported handled.
                case CONTEXT_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) &&
                                playlist.isCurrentIndex(clickPosition)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent nextIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) &&
                                playlist.isCurrentIndex(clickPosition)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent nextIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    handled = true;
                    break;
                // Removes the row's cached entry. For the playing track the service is stopped
                // first; for other rows only the cache entry changes. The rows are redrawn only if
                // something was removed.
                case CONTEXT_MARK_COMPLETE:
                    if (audioService != null && playlist != null) {
                        boolean reloadList = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) &&
                                playlist.isCurrentIndex(clickPosition)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getEntry(clickPosition));
                            }
                            reloadList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlist.getEntry(clickPosition));
                            reloadList = true;
                        }

                        if (reloadList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Only cacheable, non-live items are downloaded, either by calling the bound cache
                // service or, when it is not bound, by starting it with a DOWNLOAD intent for the
                // same URI. The third download argument and the AUTOPLAY extra are true here and
                // false in the pending-download case below.
                case CONTEXT_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(clickPosition);
                        if (item1 != null &&
                                item1.isCacheable() &&
                                !item1.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, true);
                            } else {
                                Intent nextIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, Radio44624.this, AudioCacheService.class);
                                nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item1.getUri());
                                nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(nextIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_DOWNLOAD_PENDING_TRACK:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(clickPosition);
                        if (item1 != null &&
                                item1.isCacheable() &&
                                !item1.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, false);
                            } else {
                                Intent nextIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, Radio44624.this, AudioCacheService.class);
                                nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item1.getUri());
                                nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(nextIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_CANCEL_DOWNLOAD_TRACK:
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(clickPosition);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.getUri());
                        }
                    }
                    handled = true;
                    break;
                // Deleting falls back to a DELETE intent when the cache service is not bound.
                case CONTEXT_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(clickPosition);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.getUri());
                            } else {
                                Intent nextIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                        null, Radio44624.this, AudioCacheService.class);
                                nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item1.getUri());
                                startService(nextIntent);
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
     * Inflates the list and the radio controls, wires the three buttons, applies the theme and
     * restores saved state. It then gets the playlist either from the playlist manager, for
     * expandable track lists, or by building it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id the controls' root view has in its
            // own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Connect controls to buttons.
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

        // Set the current action bar theme.
        if (actionBarThemeId == -1) {
            actionBarThemeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, actionBarThemeId);
        }

        ListView listView = getListView();

        registerForContextMenu(listView);

        // Restore the saved instance state, if any.
        boolean playlistLoadHackapproved = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch or dialog was active before recreation, which changes
            // the maximum playlist age used below.
            playlistLoadHackapproved = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Whether a refresh spinner is still owed once the refresh menu item exists; see
            // showRefreshProgress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (Radio44624_PlaylistManager.isLoading(this)) {
            // The playlist manager is already working on the playlist, so wait for its result.
            if (savedInstanceState == null) {
                // Without saved state the flags are computed fresh; with saved state the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44624_track_types,
                        R.array.Radio44624_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio44624_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Check if the playlist contains entries that can be expanded
            // automatically.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44624_track_types,
                    R.array.Radio44624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to 24 hours old, or of any age while track info is shown.
                long expiration = playlistLoadHackapproved || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;

                // Load the playlist using the playlist manager service.
                Intent nextIntent = new Intent("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.action.LOAD",
                        null, this, Radio44624_PlaylistManager.class);
                nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        PLAYLIST_PREFERENCE_FILE);
                nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expiration);
                startService(nextIntent);
            } else {
                // A non-expandable playlist is built synchronously with its tracks, so the adapter
                // is set at once and no playlist manager broadcast follows.
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44624/radio_playlist_305041_253178_44624")
                        .addTracks(this,
                                R.array.Radio44624_track_files,
                                R.array.Radio44624_track_titles,
                                R.array.Radio44624_track_descriptions,
                                R.array.Radio44624_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        }

        // Set the app volume to allow hardware buttons to control it.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);

        Tracker.start(this);
    }

    /**
     * True when a refresh started before the refresh menu item existed; onCreateOptionsMenu shows
     * the spinner then, and the flag is carried across recreation.
     */
    boolean refreshInProgress;

    /**
     * Shows the spinner on the refresh item, or only records it in refreshInProgress when the
     * options menu has not been created yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * With no menu item only the pending flag is cleared.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only gives it the current
     * playlist, then scrolls to the position savePlaybackPosition stored. A null listView does
     * nothing.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(Radio44624.this, playlist, R.layout.audio_list_row_radio44624));
            } else {
                // Give the existing adapter the current playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Retrieve saved list position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // With nothing saved the list goes to row 0 at offset 0.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);

                // Set the saved list position as the first visible item.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Refresh item from the options menu; null until onCreateOptionsMenu runs, and kept null when
     * no refresh action is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Items use the raw row position as their id, and onContextItemSelected adds listOffset back.
     * The track-info entry is added only when the row has an item, the sound and share entries
     * only when their flags allow, and rows outside the playlist get no header or entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int clickPosition = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(clickPosition)) {
                AudioItem item = playlist.getItem(clickPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    menu.add(CONTEXT_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Each dialog is created once; onPrepareDialog fills DIALOG_TRACK_INFO and starts the fetch
     * for DIALOG_GETTING_TRACK_INFO every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;
        switch (id) {
            case DIALOG_LOADING:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new Radio44624DismissListener(this))
                        .setOnCancelListener(new Radio44624CancelListener(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new Radio44624CancelTaskListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, then the default menu. The share provider gets an intent built from
     * the track playing now, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        } else {
            // Omit the share item.
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is shown now, and showRefreshProgress
            // then clears the pending flag.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track-info fetch and drops the references to the service and the album
     * art.
     */
    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();

        AudioService serviceRef = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (albumArtView != null) {
            // Both drawables are cleared before the view reference is dropped, so the view keeps
            // no image.
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * A row click plays the track at the matching playlist index; negative positions are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int clickPosition = position + listOffset;
        if (clickPosition >= 0) {
            playTrack(clickPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Stop, refresh, share and goto_current_track are always consumed here. The shuffle items
     * report unhandled, so ThemeHelper and then the superclass also get them, and the repeat items
     * stay unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent nextIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Save current list position before refreshing list adapter.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;  // let the theme handler and the superclass see the item too
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;  // let the theme handler and the superclass see the item too
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This item always ends with the no-current-track toast and counts as handled.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast errorToast = Toast.makeText(this, R.string.no_current_track_available,
                        Toast.LENGTH_LONG);
                errorToast.show();
                handled = true;
                break;
        }
        // Unhandled items go to ThemeHelper first; the superclass sees them only when ThemeHelper
        // declines.
        if (!handled) {
            if (ThemeHelper.handleOptionsItem(this, item)) {
                return true;
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground, and
     * clears the configuration-change flag.
     */
    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();

        super.onPause();

        // Save the list position and the playlist's state.
        savePlaybackPosition();

        configurationChanging = false;
    }

    /**
     * For DIALOG_TRACK_INFO, sets the title, or the no-title text, and shows each of artist,
     * album, year, Shoutcast and description with its heading and line only when it is non-empty.
     * For DIALOG_GETTING_TRACK_INFO, starts fetching info for trackInfoItem with a stream task for
     * live streams, a metadata loader for assets or a URL task otherwise, and stores it in
     * trackInfoTask so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless showingTrackInfo is set.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title.
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Radio44624ScrollRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    // Get the track info from the live stream.
                    trackInfoItem = audioItem;
                    StreamInfoListener22 streamInfoListener = new StreamInfoListener22(this, audioItem);
                    InfoFetchTask streamTask = new InfoFetchTask(streamInfoListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.getUri()});
                } else {
                    // Get the track info from the file.
                    trackInfoItem = audioItem;
                    Radio44624TrackInfoListener loader = new Radio44624TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(loader);
                        trackInfoTask = metadataLoader;
                        try {
                            final String path = audioItem.getUri();
                            String assetPath = path;
                            // Asset URIs are relative to the playlist folder. Example: folder "f"
                            // and URI "a.mp3" open the asset "f/a.mp3". Without an attached
                            // playlist the fetch fails like a missing asset.
                            String folderPath = playlist != null ? playlist.getFolder() : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }
                            // openFd fails for a missing or compressed asset; any IOException
                            // clears the fetch state and posts the error runnable.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            metadataLoader.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Display an error message.
                            if (mainHandler != null) {
                                mainHandler.post(new Radio44624TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        UrlLoadTask urlTask = new UrlLoadTask(loader);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (mainHandler != null) {
                    mainHandler.post(new Radio44624ErrorRunnable(this));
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

        // The list state is restored in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * List scroll state taken from the saved instance state, applied once in onResume and then
     * cleared.
     */
    private Parcelable listState;

    /**
     * Clearing listState after applying it stops later resumes from jumping back to the old scroll
     * position.
     */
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
     * Sets configurationChanging; onPause sets it back to false.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the track-info fetch and dialog contents, the refresh flags and
     * the title; onCreate reads back all of these but listState, which onRestoreInstanceState
     * takes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is shown; otherwise the value from the
        // last restore or save is written again.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Vertical scroll of the track-info dialog, saved with the instance state.
     */
    int trackInfoScrollY;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item;
     * playlistExpandable marks a playlist that goes through the playlist manager, which onStop
     * saves again.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Saves the list position and, if there is a playlist, its playback state and current track.
     */
    void savePlaybackPosition() {
        ListView listView = getListView();
        int listIndex = listView.getFirstVisiblePosition();
        int listTop = 0;
        // listTop is the pixel offset of the first visible row; refreshListAdapter passes both
        // values to setSelectionFromTop, so index 5 and top -20 put row 5 twenty pixels above the
        // list top.
        View v = listView.getChildAt(0);
        if (v != null)
            listTop = v.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Everything bound or registered here is undone in onStop, so services and receivers are
     * attached only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();
        ThemeHelper.applyTheme(getSupportActionBar(), actionBarThemeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless it is already bound or binding.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the audio service if it is not running.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is not set here, so the cache service is bound on every onStart while the
        // flag is still false.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so it is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            // An intent with no categories matches a filter whatever its categories, so broadcasts
            // are matched by action alone.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44624$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio44624$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for results from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44624$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI in case the current track was changed while the activity's receiver
        // was unregistered.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the load task,
     * unbinds both services, unregisters the receivers and drops the title and seek bar views,
     * which are looked up again on next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current list of items if necessary.
        if (playlistExpandable &&
                !Radio44624_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds only when connected or binding; unbindService on a connection that is not bound
        // throws IllegalArgumentException.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(playlistServiceConnection);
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        AdManager.onStop();
    }

    /**
     * Sends the current playlist to the playlist manager to be saved under
     * PLAYLIST_PREFERENCE_FILE.
     */
    final void savePlaylist() {
        Intent nextIntent = new Intent("com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.action.SAVE",
                null, this, Radio44624_PlaylistManager.class);

        nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                PLAYLIST_PREFERENCE_FILE);
        nextIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(nextIntent);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Shows exactly one of play and pause; a playing playlist that is not this screen's still
     * shows play, because isOwnPlaylistPlaying is false.
     */
    void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown while this activity's playlist is playing.
        boolean showPauseButton = playing && isOwnPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is still saved with
     * the instance state.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, as after onStop or playTrack; the time shows the service position,
     * or 0:00 for position -1 or no current track.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isOwnPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Set track name.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeCurrent(TimeFormat.format(seekPosition));
                } else {
                    setTimeCurrent("0:00");
                }

                // Start updating the time display.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The first seek update runs 1000 ms later and needs the time view; if
                    // setTimeCurrent found no view, none is scheduled.
                    timeCurrentView.postDelayed(seekUpdater, 1000L);
                }
            } else {
                setTimeCurrent("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches the
     * service's playlist.
     */
    final boolean isOwnPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();
                playing = playlist.isSamePlaylist(playbackPlaylist);
            }
        }
        return playing;
    }

    /**
     * Uses the service's current track first: its now-playing text, unless empty or the no-track
     * string, plus the URI when the item asks for it. Otherwise the text comes from the playlist's
     * current item, and if the result is empty it shares the listening-to text with the app name.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            // Use the service's now playing text if available.
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 &&
                    !name.equals(getString(R.string.no_track))) {
                String listeningToText = getString(R.string.listening_to);
                nowPlayingText = listeningToText + " " + name;
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(item);
        }

        if (nowPlayingText.length() == 0) {
            String theme = ThemeHelper.getAppName(this, actionBarThemeId);
            nowPlayingText = getString(R.string.listening_to) + " " + theme;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return share;
    }

    /**
     * Context-menu group ids; onContextItemSelected switches on the group and reads the row
     * position from the item id. onCreateContextMenu adds only CONTEXT_TRACK_INFO, the three sound
     * groups and CONTEXT_SHARE.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_DOWNLOAD_PENDING_TRACK = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int CONTEXT_DELETE_TRACK = 19;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_SKIP = 15;
    private static final int CONTEXT_PAUSE_TRACK = 16;
    private static final int CONTEXT_STOP_TRACK = 17;
    private static final int CONTEXT_MARK_COMPLETE = 18;
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;

    /**
     * Makes position the playlist's current track and sends it to the service as TRACK_INDEX;
     * nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrack(int position) {
        // Make the chosen track the playlist's current one.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.refresh();
                audioService.setAutoResume(false);
                Intent nextIntent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                nextIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);

                // Start the service to play the track.
                startService(nextIntent);

                // Setting the title view to null forces the title to be updated.
                trackTitleView = null;

                // When not yet connected the play intent is also used to bind; when connected the
                // UI is updated at once.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(nextIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Hands a reloaded playlist to the audio service, keeping the service's current track selected.
     */
    void syncServicePlaylist(Playlist refreshedPlaylist) {
        // If the service already holds this same object, only the playback state is copied. For
        // another object of the same playlist, the service's index is kept while it still points
        // at the service's current item; otherwise that item is looked up by identity, then by
        // URI, and the index stays as it was when none is found. Example: the old index 3 no
        // longer holds item X, the new list has X at 5, so 5 becomes current. A different playlist
        // in the service returns early and leaves the service unchanged.
        if (audioService != null && refreshedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below.
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (currentPlaylist != refreshedPlaylist) {
                    if (!currentPlaylist.isSamePlaylist(refreshedPlaylist)) {
                        return;
                    }
                    int actionTrackIndex = currentPlaylist.getCurrentIndex();
                    if (actionTrackIndex == -1 ||
                            !AudioItem.isSame(currentPlaylist.getItem(actionTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current item in the new list, first by item, then by URI.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            actionTrackIndex = refreshedPlaylist.indexOf(currentItem);
                            if (actionTrackIndex == -1) {
                                actionTrackIndex = refreshedPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            actionTrackIndex = -1;
                        }
                    }
                    if (refreshedPlaylist.isValidIndex(actionTrackIndex)) {
                        refreshedPlaylist.setCurrentIndex(actionTrackIndex);
                    }
                }
                refreshedPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(refreshedPlaylist);
            audioService.refresh();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for that URI.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Making the time view visible leaves the time shown once blinking stops; nothing happens
     * until the time view has been looked up.
     */
    void stopBlinking() {
        if (progressIndicator != null && timeCurrentView != null) {
            progressIndicator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startBlinking() {
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }

    /**
     * Looks the seek bar up again after onStop cleared it, then resets it and the time text to
     * zero.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Reads the REPEAT_MODE key written by setRepeatMode, defaulting to OFF; a stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Fixed feature switches for this screen: album art and the audio cache report off, the seek
     * bar and now-playing text report on.
     */
    static boolean isAlbumArtEnabled() {
        return false;
    }

    static boolean isSeekBarEnabled() {
        return true;
    }

    static boolean isNowPlayingTextEnabled() {
        return true;
    }

    static boolean isAudioCacheEnabled() {
        return false;
    }
}
