/*
 * The list screen for one radio station: it shows the tracks, sends play commands to the audio
 * service and keeps the station's playlist through the playlist manager service. For a station
 * with entries to expand, onCreate asks the manager to load the saved JSON. If that fails, it asks
 * for an expansion, and PlaylistManagerReceiver installs each result, syncs it with the service
 * and rebinds the list. A station without such entries is built directly from its resource arrays.
 * AudioServiceReceiver acts only while the service is playing this playlist and updates the title,
 * time, seek bar and buttons. Services and receivers are attached in onStart and released in
 * onStop, and the track info dialog state is carried through the saved bundle.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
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
 * Acts as the click listener for its own controls. onCreate registers it on the play, pause and
 * stop buttons.
 */
public class Radio44612 extends SherlockListActivity implements View.OnClickListener
{
    private static final String TAG = "Radio44612";

    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog. Each time it is prepared, it starts the lookup for trackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, or in
     * onRestoreInstanceState for the list state.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_LIST_STATE = "listState";
    private static final String SAVED_STATE_START_PROGRESS_ON_REFRESH = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The groups from here down are handled in onContextItemSelected. onCreateContextMenu adds
     * none of them.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Replaced whole when the manager broadcasts a loaded or expanded playlist. For an expandable
     * station it is null until the first such broadcast.
     */
    Playlist playlist;
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indexes. Nothing here assigns it, so it stays 0.
     */
    private int listOffset;
    /**
     * -1 means not yet read. onCreate fills it from ThemeHelper once.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The menu's refresh entry. Its action view becomes a progress spinner while an expansion
     * runs.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu shows the
     * spinner once refreshItem is set.
     */
    private boolean progressRequested;
    /**
     * Whether the menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Decides in onCreate between asking the manager for the saved file and building the playlist
     * in place. It also decides whether onStop saves the file.
     */
    private boolean playlistExpandable;

    private TextView trackTitleView;
    TextView currentTimeView;
    SeekBar seekBar;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * The last text given to the title view. It is saved in the bundle and compared with the
     * no-track string by the receivers.
     */
    String statusText;

    AudioService audioService;
    boolean serviceBound = false;
    /**
     * Keeps onStart and playTrack from binding again while a bind is on its way. onStop clears it
     * after unbinding.
     */
    private boolean bindRequested = false;
    AudioCacheService audioCacheService;
    /**
     * While false, onStart binds the cache service again. onStop clears it after unbinding.
     */
    boolean cacheEnabled = false;
    /**
     * Cancelled with interruption in onStop.
     */
    private CacheRefreshTask22 cacheRefreshTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * The share action appears in the options menu only when this is true. It starts false and
     * nothing here changes it.
     */
    private boolean shareVisible = false;

    // Track info
    private View trackInfoView;
    /**
     * Whether the track info dialog should show its fields. It is saved so a recreated dialog is
     * filled again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up. When non-null it is saved in the bundle, and a
     * recreated activity passes max age 0 to the manager.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Made during field setup on the main thread, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new PlayerServiceConnection3(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection5(this);

    // Blink state of the time view while paused
    boolean refreshOnResume;
    /**
     * Blinks the time view through BlinkRunnable4. resetIndicator stops it and makes the view
     * visible again.
     */
    ProgressIndicator indicator = new ProgressIndicator(new BlinkRunnable4(this));
    /**
     * Posted 1000 ms ahead by updateNowPlaying while the service is playing.
     */
    Runnable progressUpdater = new PlaybackProgressUpdater(this);

    //region Helper Methods
    static PlaylistMode getCurrentMode() {
        // Always SEQUENTIAL. The instance method currentMode() reads the playlist or the service
        // instead.
        return PlaylistMode.SEQUENTIAL;
    }

    static void logBinding() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Audio service bound.");
        }
    }

    // The track info lookup is over: it no longer needs cancelling or restoring.
    static void resetInfoState(Radio44612 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    static void clearLoadingState(Radio44612 radio) {
        if (radio.refreshItem != null) {
            radio.refreshItem.setActionView(null);
        }
        // Removes the spinner and drops any pending request, so a menu built later shows none.
        radio.progressRequested = false;
    }

    // New track info starts at the top of the dialog.
    static void prepareTrackInfo(Radio44612 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void restorePlaybackState(Radio44612 radio) {
        // Used for the Paused state: shows the play button and starts the time blink.
        radio.updatePlayPause(false);
        radio.blinkIndicator();
    }

    // Without the service no cache entry can be asked about.
    static void resetCacheFlags(Radio44612 radio) {
        radio.audioCacheService = null;
    }

    // True if the cache service holds a downloaded file for the uri
    static boolean isItemInUse(Radio44612 radio, String uri) {
        // Asks the disk, so a path the cache service still tracks counts only if its file exists.
        return radio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(radio.audioCacheService.getFilePath(uri)).exists();
    }
    //endregion

    //region Local Methods
    private String buildNowPlayingText(AudioItem item) {
        // A null item gives "", so callers can test the length.
        String text = "";
        if (item == null) {
            return text;
        }

        String prefix = getString(R.string.listening_to);
        String title = item.getTitle();
        // Without a title, the uri stands in and no details or share link are added. With neither
        // a title nor a uri, the text stays empty.
        if (title == null || title.length() == 0) {
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
                text = prefix + " " + uri;
            }
            return text;
        }

        text = prefix + " " + title;

        String description = item.getDescription();
        String artist = item.getArtist();
        String album = item.getAlbum();
        boolean haveDescription = description != null && description.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        // Details go in parentheses in the order description, artist, album, skipping empty ones.
        // Description "Jazz" and album "Live" with no artist give the prefix, the title, then "
        // (Jazz, Live)".
        if (haveDescription || haveArtist || haveAlbum) {
            text += " (";
            if (haveDescription) {
                text += description;
                if (haveArtist) {
                    text += ", " + artist;
                }
                if (haveAlbum) {
                    text += ", " + album;
                }
            } else if (haveArtist) {
                text += artist;
                if (haveAlbum) {
                    text += ", " + album;
                }
            } else {
                text += album;
            }
            text += ")";
        }

        // Items that allow it get their uri added after a space.
        if (item.shouldShareUri()) {
            if (text.length() > 0) {
                text += " ";
            }
            text += item.getUri();
        }
        return text;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws, so callers pass only these
     * three.
     */
    private String getSoundLabel(int type) {
        String label;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist attached, a valid item, not a
     * live stream, and for ringtones a phone. Each failure shows a long toast and sends nothing.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as a phone. Only a device reporting
                        // PHONE_TYPE_NONE is refused, and only for ringtones; notification and
                        // alarm sounds still go ahead there.
                        boolean isPhone = telephonyManager == null
                                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService by intent. SetRingtoneReceiver, registered in
                            // onStart, listens for its RINGTONE_SET and ERROR actions.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    void setTrackTitle(String title) {
        // statusText is kept even when the view can't be found, so onSaveInstanceState still has
        // it.
        statusText = title;
        // The view is looked up lazily and cached. onStop and playTrack reset the cache, which
        // updateNowPlaying uses as its cue to write the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void resetIndicator() {
        // Does nothing until currentTimeView has been looked up, since the blink must end with
        // that view visible.
        if (indicator != null && currentTimeView != null) {
            indicator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkIndicator() {
        if (indicator != null) {
            indicator.start();
        }
    }

    private void updatePlayPause(boolean playing) {
        // Pause shows only when playing and the service holds this playlist, otherwise play shows.
        // With another station playing, this screen shows play.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One toast is reused, so quick repeats replace its text instead of queuing. Empty or null
     * messages show nothing.
     */
    private void showToast(String message) {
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
     * The activity's playlist wins. Without one it is the service's mode, and SEQUENTIAL without
     * either.
     */
    final PlaylistMode currentMode() {
        if (playlist != null) {
            return playlist.getPlaylistMode();
        }
        return audioService != null ? audioService.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to the local and the service playlist. It stores the mode's name under
     * PLAYLIST_MODE in the shared AudioActivity preferences.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist and the REPEAT_MODE preference all get the mode.
     * savedRepeatMode reads the preference back for the repeat button's cycle.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * OFF when nothing is stored. valueOf throws if the stored name is not a RepeatMode.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the playlist is handed to the service, and
            // the intent carries it too.
            playlist.setCurrentIndex(index);
        }
        // Read through the adapter, whose getItem returns null when it has no playlist.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            // Starting the service keeps it running past an unbind. A bind is added only when no
            // connection exists.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updateNowPlaying write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Only when already bound: without a binding there is no service object to read
                // yet.
                updateNowPlaying();
            }
        }
    }

    final void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // trackTitleView is null only before the first setTrackTitle or after onStop or
                // playTrack cleared it. The service's text is written once per reset, not on every
                // call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means no position, shown as 0:00.
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // One post starts the updater, which runs 1000 ms later.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    // Hands the new playlist to the audio service, keeping the playing track selected.
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The same object needs no index work, only the state copy below.
                if (servicePlaylist != newPlaylist) {
                    // A different station: the service's playlist is left as it is.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index while its item is still the one playing. Otherwise
                    // the playing item is looked up in the new list, first by equality and then by
                    // uri.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        }
                    }
                    // When the playing item isn't found (-1), the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service had no playlist: the new one is handed over without
            // index work.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Makes the adapter on first use and later only swaps its playlist. It then scrolls to the row
     * and offset that saveListPosition stored in this activity's preferences, 0 and 0 when none
     * were stored.
     */
    private void bindList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44612));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    private void saveListPosition() {
        // The first visible row and its pixel offset from the top. With no child views the offset
        // is 0.
        int index = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int top = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The playback state and current index are stored alongside in the same
                    // preferences.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Prefers the service's now-playing text unless it is the no-track text. Next comes the local
     * current item's text, and last a line naming the app.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to) + " " + nowPlaying;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            String appName = ThemeHelper.getAppName(this, themeId);
            text = getString(R.string.listening_to) + " " + appName;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Before the menu exists the request is only remembered. onCreateOptionsMenu calls this again
     * once refreshItem is set.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Builds a playlist with only id, owner and modes, since no tracks are added, so build()
     * fetches nothing here. It is sent with the four array ids, the file name and
     * SAVE_AFTER_EXPANDING.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.EXPAND", null,
                this, Radio44612_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setPath("Radio44612/radio_playlist_305041_253178_44612")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(currentMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (newPlaylist != null) {
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", newPlaylist);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44612_track_files);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44612_track_titles);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44612_track_descriptions);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44612_track_types);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44612_playlist.json");
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            // The spinner stays until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
            // reaches PlaylistManagerReceiver.
            showRefreshing();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            bindList(getListView());
        }
    }

    /**
     * Sends the current playlist to the manager to write under the station's file name.
     */
    final void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.SAVE", null,
                this, Radio44612_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                "Radio44612_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(serviceIntent);
    }

    //endregion

    //region Activity Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The stub gets the radio controls layout before inflating, and the buttons below exist
        // only after this.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID); // Keep the inflated layout's own id
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Read once and kept for later onStart calls.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ThemeHelper.setHomeEnabled(bar, false);
            ThemeHelper.applyTheme(bar, themeId);
        }

        ListView list = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // Records a lookup that was running when the previous activity was destroyed.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            // Saved only when non-null, so null here means no lookup was pending.
            trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_ON_REFRESH);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // When isLoadingOrExpanding reports true, no job is started here and the playlist arrives
        // through PlaylistManagerReceiver.
        if (!Radio44612_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44612_track_types,
                    R.array.Radio44612_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or pending, 0 is sent instead of the 24-hour value.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 86400000L; // 24 hours
                // Load any saved playlist
                Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.action.LOAD",
                        null, this, Radio44612_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44612_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                // Built at once on the UI thread and bound straight away, without the manager.
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44612/radio_playlist_305041_253178_44612")
                        .addTracks(this, R.array.Radio44612_track_files, R.array.Radio44612_track_titles,
                                R.array.Radio44612_track_descriptions, R.array.Radio44612_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(currentMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                bindList(list);
            }
        } else {
            // Without a saved bundle the refresh flags are recomputed. With one, the values
            // restored above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44612_track_types,
                        R.array.Radio44612_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner again on the new activity.
            if (Radio44612_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInterstitial(this);
        StartupHelper.init(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ResultCancelListener(this));
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new ResetFlagOnClickListener(this))
                        .setOnCancelListener(new ResetFlagOnCancelListener(this))
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.no_title));
                        }
                    }

                    showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    // ScrollToPositionTask2 is posted only when a description is shown, so it runs
                    // after the queued layout work.
                    if (showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text,
                            trackInfoDescription)) {
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionTask2(this, scrollView));
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Each showing starts a fresh lookup for trackInfoItem, including the re-show of a
                // managed dialog after recreation.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams go to InfoFetchTask with the uri. Other items read their
                    // metadata from an asset file or from a URL.
                    if (item.getType().isLiveStream()) {
                        trackInfoItem = item;
                        InfoFetchTask task = new InfoFetchTask(new InfoResultHandler(this, item));
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    } else {
                        trackInfoItem = item;
                        InfoLoadedHandler listener = new InfoLoadedHandler(this, item);
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(listener);
                            trackInfoTask = loader;
                            try {
                                String fileName = item.getUri();
                                // Asset names are relative to the playlist's folder when it has
                                // one: folder "a" and uri "b.mp3" open "a/b.mp3".
                                String folder = playlist != null ? playlist.getFolder() : null;
                                if (folder != null && !"".equals(folder)) { // Path has folder element
                                    fileName = folder + "/" + fileName;
                                }
                                loader.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowInfoRunnable3(this, item));
                                }
                            }
                        } else {
                            UrlLoadTask loader = new UrlLoadTask(listener);
                            trackInfoTask = loader;
                            loader.execute(item.getUri());
                        }
                    }
                } else if (handler != null) {
                    // With no item no lookup can start, and InfoErrorToast is posted.
                    handler.post(new InfoErrorToast(this));
                }
                break;
        }
    }

    // Shows one heading, line and text of the track info dialog when there is text for it.
    private boolean showInfoLine(int headingId, int lineId, int textId, String text) {
        boolean show = text != null && text.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        if (textView != null) {
            if (show) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        // True only when the text is non-empty and its TextView exists. The caller uses it to gate
        // the scroll restore.
        return show && textView != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareVisible starts false, so unless it is changed the share item is removed.
        if (shareVisible) {
            // Set file with share history to the provider and set the share intent.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The second menu resource is inflated into the same menu; it holds the refresh item.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressRequested) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to ThemeHelper, then to the superclass. The shuffle items
        // leave handled false, so they reach both.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            // Always answers with a toast: no current track can be jumped to here.
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes need a playlist, or they fall through unhandled.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so bindList can restore it when the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else if (id == R.id.share) {
            startActivity(createShareIntent());
            handled = true;
        }

        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the playlist to the service and asks for its current index, or 0
                // without a playlist. It sends the same PLAYER_TYPE value that onStart binds with.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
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
                // Step the service if it is playing this playlist, otherwise just the list
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Only the list's current marker moves; nothing plays.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (currentMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
                // preference rather than the playlist.
                RepeatMode mode = savedRepeatMode();
                switch (mode) {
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

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // With listOffset at 0, row 2 plays index 2.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The menu is built only for a valid row of an attached playlist.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Item ids carry the list position, not the playlist index. onContextItemSelected
                // adds listOffset back.
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled;
        // The id is the row position stored by onCreateContextMenu. -1 goes to the superclass.
        int index = menuItem.getItemId();
        if (index != -1) {
            handled = true;
            index += listOffset;
            AudioItem item;
            boolean current;
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Each enabled flag is checked again here, not only when the menu was built.
                    if (ringtoneEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    String appName = ThemeHelper.getAppName(this, themeId);
                                    text = getString(R.string.listening_to) + " " + appName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Stores the item and shows the progress dialog, and onPrepareDialog
                            // starts the lookup.
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(index);
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the row the service is playing from this
                    // playlist.
                    current = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (current) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    current = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (current) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case MENU_GROUP_CLEAR:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        // Clearing the playing row releases the player before its cached entry is
                        // deleted.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getEntry(index));
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlist.getEntry(index));
                            modified = true;
                        }
                        if (modified) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded.
                        if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                            boolean autoplay = menuItem.getGroupId() == MENU_GROUP_DOWNLOAD_AND_PLAY;
                            // Goes through the bound cache service when connected, otherwise
                            // through a DOWNLOAD intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, autoplay);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", autoplay);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.getUri());
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();
        ThemeHelper.applyTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags false means no connection and no bind on its way. onStop clears both after
        // unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound again on each start until cacheEnabled is set. onStop clears the flag after
        // unbinding.
        if (!cacheEnabled) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and removed in onStop, so broadcasts reach this screen
        // only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            registerReceiver(playlistManagerReceiver, filter);
        }

        // Catches up with playback changes made while stopped. It does nothing until the service
        // is bound.
        updateNowPlaying();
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
        // Applied in onResume, once the list has had its adapter set.
        listState = savedInstanceState.getParcelable(SAVED_STATE_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once, then cleared so a later resume keeps the user's scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdManager.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(SAVED_STATE_LIST_STATE, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing. Otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_ON_REFRESH, progressRequested);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();
        // Saved on every pause so bindList can restore the scroll later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable station writes its playlist on every stop unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio44612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding lets the service stop unless it was also started by intent.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheEnabled) {
            unbindService(cacheConnection);
            cacheEnabled = false;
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

        // Cached views are dropped so they are looked up again. A null title view also lets
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        clearLoadingState(this);
        AdManager.onStop();
    }

    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();

        // Cancels the lookup with interruption and clears its item, so no lookup outlives the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (artView != null) {
            // Drops the art drawables so they no longer hold the image view.
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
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

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
    //endregion

    //region Receivers
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        final Radio44612 radio;

        public AudioServiceReceiver(Radio44612 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist.
            if (radio.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    PlaybackState state = PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows pause at once and zeroes the bar and the time before
                        // playback starts.
                        case Preparing:
                            if (radio.audioService != null) {
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            radio.updatePlayPause(true);
                            radio.resetIndicator();
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setCurrentTime("0:00");
                            break;

                        case Playing:
                            radio.updateNowPlaying();
                            radio.updatePlayPause(true);
                            radio.resetIndicator();
                            break;

                        // Paused shows play and starts the time blink.
                        case Paused:
                            restorePlaybackState(radio);
                            break;

                        // Stopped resets the bar and time. The title is blanked unless it already
                        // shows the no-track text.
                        case Stopped:
                            radio.resetSeekBar();
                            radio.updatePlayPause(false);
                            radio.resetIndicator();
                            if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn on every state change so the current marker follows.
                    BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action)) {
                    // 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
                    if (radio.seekBar != null) {
                        radio.seekBar.setProgress(position);
                    }
                    radio.setCurrentTime(TimeFormat.format(position));
                } else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While stopped, other text becomes ""
                    // unless the title already shows no-track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = radio.getString(R.string.no_track);
                    } else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped
                            && radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    radio.setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        radio.setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        final Radio44612 radio;

        public PlaylistManagerReceiver(Radio44612 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService service = radio.audioService;
                // Computed before radio.playlist is replaced. It is true when the service holds no
                // playlist or one that is the same as this screen's old one.
                boolean needSync = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(radio.playlist));
                Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    // currentMode() still reads the old playlist here, so the mode carries over.
                    // Repeat comes from the stored preference.
                    newPlaylist.setPlaylistMode(radio.currentMode());
                    radio.playlist = newPlaylist;
                    radio.playlist.setRepeatMode(radio.savedRepeatMode());
                    radio.syncPlaylist(radio.playlist);
                    radio.bindList(radio.getListView());
                    // The manager is asked to write the loaded playlist back to the file.
                    radio.savePlaylistFile();
                    if (needSync) {
                        service.setPlaylist(radio.playlist);
                        service.refresh();
                    }
                    radio.updateNowPlaying();
                    // A paused service restarts the blink for the new list.
                    if (service != null && radio.isPlayingThisPlaylist() && service.getState() == PlaybackState.Paused) {
                        radio.blinkIndicator();
                    }
                }
            } else if ("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so a fresh expansion is requested.
                radio.expandPlaylist();
            } else if ("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService service = radio.audioService;
                boolean needSync = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(radio.playlist));
                Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    newPlaylist.setPlaylistMode(radio.currentMode());
                    radio.playlist = newPlaylist;
                    radio.playlist.setRepeatMode(radio.savedRepeatMode());
                    radio.syncPlaylist(radio.playlist);
                    radio.bindList(radio.getListView());
                    if (needSync) {
                        service.setPlaylist(radio.playlist);
                        service.refresh();
                    }
                }
                // The spinner is cleared even when the broadcast carried no playlist.
                clearLoadingState(radio);
            } else if ("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev253178.app305041.Radio44612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING clears the spinner. valueOf throws if the status is not a
                // PlaylistStatus name.
                String statusName = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
                if (statusName != null && PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
                    clearLoadingState(radio);
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver
    {
        final Radio44612 radio;

        public SetRingtoneReceiver(Radio44612 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion
}
