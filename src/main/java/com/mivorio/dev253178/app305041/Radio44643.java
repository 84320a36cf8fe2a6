/*
 * Screen that lists a radio playlist and drives playback through AudioService, sending commands as
 * intents via startService and reading state from the bound service. The playlist is either built
 * directly from resource arrays or, when expandable, loaded and expanded by
 * Radio44643_PlaylistManager. The manager's broadcasts reach Radio44643$PlaylistManagerReceiver
 * and replace the playlist field, while playback broadcasts reach Radio44643$AudioServiceReceiver.
 * onStart binds both services and registers the receivers, and onStop undoes both and may save the
 * playlist. Repeat mode, playlist mode and list scroll position are kept in preferences, and track
 * details are fetched by background tasks started from a progress dialog.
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

public class Radio44643 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one once, and
     * onPrepareDialog fills or starts work for the two track-info dialogs every time they are
     * shown.
     */
    private static final int STATUS_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * -1 means the theme has not been resolved yet; onCreate looks it up once through ThemeHelper,
     * and later theme calls reuse it.
     */
    int themeId = -1;

    // Context menu group ids
    private static final int SET_DEFAULT_RINGTONE = 1;
    private static final int SET_DEFAULT_NOTIFICATION = 2;
    private static final int SET_DEFAULT_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    private static final int GET_TRACK_INFO = 6;

    private static final int PLAY = 14;
    private static final int RESUME = 15;
    private static final int PAUSE = 16;
    private static final int STOP_PLAYING = 17;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int MARK_FOR_SYNC = 13;
    private static final int REMOVE_ITEM = 18;
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    Playlist playlist;
    /**
     * Added to list adapter positions to turn them into playlist indices in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int listOffset;

    private Toast statusToast = null;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask activeTrackTask;
    PlaylistTask infoItemTask;

    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Guards the AudioCacheService binding: onStart binds cacheServiceConnection while this is
     * false, and onStop unbinds that connection and clears the flag when it is true.
     */
    boolean audioServiceBound;
    boolean serviceBound = false;
    /**
     * Set as soon as a bind to the audio service is requested, so onStart and playTrack do not
     * bind a second time before the connection is reported; onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * These flags decide both which context menu entries are added and whether a chosen entry
     * acts; shareActionEnabled instead decides whether the options menu keeps its share action
     * provider.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = false;

    /**
     * Each receiver is non-null exactly while it is registered: it is created and registered in
     * onStart, then unregistered and nulled in onStop.
     */
    private Radio44643$AudioServiceReceiver audioServiceReceiver;
    private Radio44643$SetRingtoneReceiver ringtoneReceiver;
    private Radio44643$PlaylistManagerReceiver playlistManagerReceiver;

    boolean debugFlag = false;

    /**
     * Runs fallback runnables on the UI thread when a track-info fetch cannot start or has no
     * item.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    /**
     * Started when playback pauses, and stopped by the audio receiver on Preparing, Playing or
     * Stopped.
     */
    ProgressIndicator progressPoller = new ProgressIndicator(new BlinkRunnable(this));
    /**
     * Posted one second later by updateNowPlaying while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdater(this);

    /**
     * The views below are found lazily with findViewById and cached; trackTitleView and seekBar
     * are reset in onStop so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track message by the receivers.
     */
    String statusText;
    /**
     * List scroll state taken from the saved bundle, applied once in onResume and then cleared.
     */
    private Parcelable savedListState;

    SeekBar seekBar;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it from the
     * trackInfo fields.
     */
    private View trackInfoView;
    /**
     * Track info shown in the dialog. All of these are saved in onSaveInstanceState and restored
     * in onCreate, and a non-null trackInfoItem marks a fetch that was still in progress.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The refresh action item, kept only when needRefreshAction is set; showRefreshProgress puts a
     * spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed, so onCreateOptionsMenu can
     * show it later; it is also saved across recreation.
     */
    private boolean refreshInProgress;
    TrackInfoTask infoLoadTask;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the playlist comes from the playlist manager instead of being built in place;
     * onCreate decides it from the track type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu when set.
     */
    private boolean needRefreshAction;

    /**
     * Drops the running info task and its item together, so onSaveInstanceState no longer records
     * a fetch as in progress.
     */
    final void clearInfoTask() {
        infoLoadTask = null;
        trackInfoItem = null;
    }

    /**
     * Builds share text for an item. A titled item gives the listening-to string and its title,
     * then any album, artist and year in brackets joined by commas, then the URI when
     * shouldShareUri allows it. For example, title Song, album A, no artist and year 1999 gives
     * the listening-to string followed by Song (A, 1999). An untitled item falls back to the
     * listening-to string plus its URI. A null item, or one with neither title nor URI, gives an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {

        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String album;
        String artist;
        String year;
        String title;

        String text = "";

        if (item != null) {

            String listeningTo = getString(R.string.listening_to);
            title = item.getTitle();

            if (title != null && title.length() > 0) {
                text = listeningTo + " " + title;

                album = item.getAlbum();
                artist = item.getArtist();
                year = item.getYear();

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended only to titled items; the untitled branch below already
                // shows it.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.getUri();
                }
            }
            else {
                title = item.getUri();
                if (title != null && title.length() > 0) {
                    text = listeningTo
                            + " " + item.getUri();
                }
            }
        }

        return text;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist is attached, the index is
     * valid and the item is not a live stream; for ringtones only, it also checks that the device
     * has a phone radio. Each failure shows a toast, and on success SetRingtoneService is started
     * with the item, the playlist folder and the type. ringtoneType must be one of the three
     * RingtoneManager types, or ringtoneTypeName throws when the storage or live-stream message is
     * built.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist p = playlist;

        if (p != null) {

            AudioItem audio = null;
            if (p.isValidIndex(position)) {
                audio = p.getItem(position);
            }

            if (audio != null) {

                if (audio.getType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    // Assumed true when no TelephonyManager is available. Only a device reporting
                    // PHONE_TYPE_NONE counts as having no phone network, and that blocks the
                    // ringtone type alone, not notifications or alarms.
                    boolean onPhoneNetwork = true;
                    TelephonyManager tm =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        onPhoneNetwork = false;
                    }

                    if (!onPhoneNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The outcome comes back as a broadcast to Radio44643$SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", audio);
                        i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", p.getFolder());
                        i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Binds the playlist to the list. The first call creates a PlaylistAdapter, and later calls
     * hand the current playlist to the existing adapter. The scroll position saved by
     * savePlaybackState, meaning the first visible index and its top offset in pixels, is then
     * restored; it defaults to the top. A null list does nothing.
     */
    void setupList(ListView list) {

        if (list != null) {

            Playlist p = playlist;
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, p, R.layout.audio_list_row_radio44643);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (null != state) {
                // Restore index
                int idx = state.getInt("listIndex", 0);

                // and position
                int position = state.getInt("listTop", 0);
                getListView().setSelectionFromTop(idx, position);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object or a separate copy. It then stores the mode name under PLAYLIST_MODE and shows
     * statusText as a toast if it is non-empty.
     */
    private void setPlaylistMode(PlaylistMode mode, String statusText) {

        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        AudioService as = audioService;
        Playlist asPlaylist = as != null ? as.getPlaylist() : null;
        if (asPlaylist != null) {
            asPlaylist.setPlaylistMode(mode);
        }

        SharedPreferences state = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor edit = state.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service itself is told. The stored REPEAT_MODE
     * is what savedRepeatMode reads, so the repeat toggle and reloaded playlists follow the last
     * value set here.
     */
    private void setRepeatMode(RepeatMode mode, String statusText) {

        AudioService as = audioService;
        if (as != null) {
            as.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences state = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor edit = state.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
     * RepeatMode name.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Prefers the activity's playlist, then the service's mode, and gives SEQUENTIAL when neither
     * exists.
     */
    final PlaylistMode getPlaylistMode() {

        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reuses one Toast, created on first use, and only changes its text, so each call updates the
     * same toast; null or empty messages are ignored.
     */
    private void showToast(String statusMessage) {

        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * The pause button is shown only when the caller says playing and the service holds this
     * playlist; in every other case the play button is shown. For example, a service playing
     * another playlist leaves the play button visible here.
     */
    void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = false;

        if (isPlaying) {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

    // True if the cache service has a downloaded file for this uri.
    boolean isTrackCached(String uri) {

        // A null or empty uri and an unbound cache service both give false before any file path is
        // looked up.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes index current in the activity's playlist. With the service connected, it then hands
     * the service the playlist, turns auto-resume off and starts the service's play action with
     * TRACK_INDEX. index is a playlist index but is also used to look up the adapter item. Without
     * a service, only the current index changes.
     */
    private void playTrack(int index) {

        Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing the cached title view makes updateNowPlaying set the title from the service
            // on its next call.
            trackTitleView = null;
            // When not yet bound, the same play intent is used for the bind, so the connection is
            // made after the play request has been sent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Moves the service onto activityPlaylist while keeping its place. If the service holds a
     * different playlist by isSamePlaylist, nothing changes. If it holds another object of the
     * same playlist, the current track is carried over and the service's playback state is copied,
     * and the service then gets the new object and is refreshed. With no service playlist, the
     * object is installed directly.
     */
    void syncServicePlaylist(Playlist activityPlaylist) {

        AudioService as = audioService;
        if (as != null && activityPlaylist != null) {
            Playlist asPlaylist = as.getPlaylist();
            if (asPlaylist != null) {

                AudioItem enclosure;
                int idx;
                Playlist.checkState();

                if (asPlaylist != activityPlaylist) {

                    // bail if the service holds a different playlist
                    if (!asPlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }

                    // Find the current track.
                    idx = asPlaylist.getCurrentIndex();
                    // The service playlist's index is reused directly when its item matches the
                    // service's current item. Otherwise the current item is searched for in the
                    // new playlist, first as an item and then by URI. For example, an index of -1
                    // with the service playing URI X, found at position 5 of the new list, gives
                    // 5.
                    if (idx == -1 || !AudioItem.isSame(asPlaylist.getItem(idx), as.getCurrentItem())) {
                        // Get the current track from the service and try to find
                        // the matching index in the new playlist
                        enclosure = as.getCurrentItem();
                        if (enclosure != null) {
                            idx = activityPlaylist.indexOf(enclosure);
                            if (idx == -1) {
                                idx = activityPlaylist.indexOfUri(enclosure.getUri());
                            }
                        }
                        else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (activityPlaylist.isValidIndex(idx)) {
                        activityPlaylist.setCurrentIndex(idx);
                    }
                }
                activityPlaylist.setPlaybackState(as.getState());
            }

            as.setPlaylist(activityPlaylist);
            as.refresh();
        }
    }

    void setElapsedTime(String elapsedTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {

        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Records the title in statusText even when the view cannot be found, so it survives
     * recreation.
     */
    void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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
     * Dispatches the control buttons. Play hands the activity's playlist to the service and starts
     * its play action at the playlist's current index, or at 0 without a playlist. Pause and stop
     * just send the matching action.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(play);
                }
            }
            else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (i == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist. Otherwise
                // they just move the activity playlist's current index and redraw the list,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {

                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {

                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (i == R.id.indicator_shuffle_box) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns shuffle off.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (i == R.id.indicator_repeat_box) {

                // Repeat cycles from the stored value: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // and ALL_TRACKS back to OFF.
                RepeatMode mode = savedRepeatMode();
                switch (mode) {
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

    /**
     * The menu item id carries the list position set in onCreateContextMenu, and listOffset is
     * added again here; the group id picks the action. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;

            switch (item.getGroupId()) {
                case GET_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            // Live streams and files both show the progress dialog
                            // while their info is fetched.
                            if (audio.getType().isLiveStream()) {
                                // trackInfoItem must be set before showDialog, because
                                // onPrepareDialog reads it to start the fetch.
                                trackInfoItem = audio;
                                showDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                            else {
                                trackInfoItem = audio;
                                showDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only when the service holds this playlist and position is its
                // current index; any other row does nothing.
                case PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Play and resume both start playback at the row through playTrack.
                case PLAY: {
                    playTrack(position);
                    break;
                }
                case RESUME: {
                    playTrack(position);
                    break;
                }
                case STOP_PLAYING: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Only cacheable items that are not live streams are downloaded. A bound cache
                // service is called directly with autoplay as the third argument; otherwise the
                // same request goes out as a DOWNLOAD intent with an AUTOPLAY extra.
                case DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {

                            AudioCacheService svc = audioCacheService;
                            if (svc != null) {
                                svc.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {

                            AudioCacheService svc = audioCacheService;
                            if (svc != null) {
                                svc.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // Cancels a download of the item's URI; this needs the cache service bound and
                // does nothing otherwise.
                case MARK_FOR_SYNC: {
                    if (playlist != null) {
                        AudioCacheService svc = audioCacheService;
                        if (svc != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                svc.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service or, when it is unbound,
                // through a DELETE intent.
                case DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService svc = audioCacheService;
                            if (svc != null) {
                                svc.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // When the row is the current track of this playlist, the service's player is
                // released before the cache entry is deleted, and the list is redrawn. Other rows
                // only have their cache entry deleted, which needs the cache service bound.
                case REMOVE_ITEM: {
                    boolean dataSetChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getEntry(position));
                            }
                            dataSetChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlist.getEntry(position));
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Share text comes from buildNowPlayingText, falling back to the listening-to
                // string with the app name when it is empty. The send intent is started only when
                // an item was found.
                case SHARE_TRACK: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String appName = ThemeHelper.getAppName(this, themeId);
                                    text = getString(R.string.listening_to) + " " + appName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Ringtone, alarm and notification entries act only while their menu flag is set,
                // matching what onCreateContextMenu adds.
                case SET_DEFAULT_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case SET_DEFAULT_ALARM: {
                    if (alarmMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case SET_DEFAULT_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the layout and controls and restores saved dialog and refresh state. It then chooses
     * where the playlist comes from: wait for a playlist manager that is already busy, request a
     * load from it when the playlist is expandable, or build the playlist here from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        boolean trackInfoShowing = false;

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated controls with the ids from their own
            // layout, so findViewById below can find play, pause and stop.
            viewStub.setInflatedId(-1);

            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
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
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeId);
        }

        ListView list = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        if (savedInstanceState != null) {
            // trackInfoShowing also becomes true when a fetch was in progress, because that case
            // saves trackInfoItem; either way, the load below is requested with a maximum age of
            // 0.
            trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the menu existed is restored so onCreateOptionsMenu can
            // show it.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // With the manager already loading or expanding, no new request is made, and its broadcast
        // delivers the playlist. Without saved state, the expandable flags are recomputed from the
        // arrays.
        if (Radio44643_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio44643_track_types,
                    R.array.Radio44643_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio44643_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists, this only sets refreshInProgress; the spinner
                // appears when onCreateOptionsMenu runs.
                showRefreshProgress();
            }
        }
        else {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio44643_track_types,
                    R.array.Radio44643_track_files);

            // An expandable playlist is requested from the manager by file name with
            // MAX_AGE_MILLISECS as a limit. The result arrives as PLAYLIST_LOADED or as
            // PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
            if (playlistExpandable) {

                needRefreshAction = true;
                long maxAgeMillis = 86400000;   // 24 hours
                if (showingTrackInfo || trackInfoShowing) {
                    // Recreated while showing or fetching track info.
                    maxAgeMillis = 0;
                }

                Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.LOAD",
                        null, this, Radio44643_PlaylistManager.class);
                i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44643_playlist.json");
                i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(i);
            }
            else {

                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays. It starts with repeat off and the mode from
                // getPlaylistMode, which falls back to SEQUENTIAL when there is no playlist or
                // service.
                Playlist builtPlaylist = new PlaylistBuilder(this)
                        .setPath("Radio44643/radio_playlist_305041_253178_44643")
                        .addTracks(this,
                                R.array.Radio44643_track_files,
                                R.array.Radio44643_track_titles,
                                R.array.Radio44643_track_descriptions,
                                R.array.Radio44643_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                playlist = builtPlaylist;
                setupList(list);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);
        StartupHelper.init(this);
    }

    /**
     * Only valid playlist rows get a menu. Items use the raw list position as their id and the
     * action as their group, and onContextItemSelected adds listOffset back. The track info entry
     * needs an item, while the other entries follow the menu flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;

        Playlist p = playlist;
        if (p != null && p.isValidIndex(position)) {
            AudioItem item = p.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(GET_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                menu.add(SET_DEFAULT_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_DEFAULT_NOTIFICATION, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_DEFAULT_ALARM, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_TRACK, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds each managed dialog once. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and the progress dialog is indeterminate with
     * CancelTaskListener attached.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case STATUS_DIALOG: {
                dialog = DialogFactory.create(this);
                break;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener(this));
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built at menu creation, so it reflects the track at that
     * moment. The refresh item is kept only when needRefreshAction is set. Its stored reference
     * lets showRefreshProgress attach a spinner, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                        (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        mi.inflate(R.menu.default_options_menu, menu);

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

    /**
     * Cancels any running info fetch and drops the references to the service and to the album art
     * drawables.
     */
    @Override
    protected void onDestroy() {

        AdManager.onPause();
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Negative indices after the offset are ignored; otherwise tapping a row plays that track.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        int idx = position + listOffset;
        if (idx >= 0) {
            playTrack(idx);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items handled here set result to true. Unhandled items, and the shuffle items, which leave
     * result false, are passed to ThemeHelper.handleOptionsItem and then to the superclass.
     * statusMessage stays null, so these mode changes show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        String statusMessage = null;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share: {
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so setupList can restore it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, statusMessage);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, statusMessage);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items are consumed only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, statusMessage);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, statusMessage);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, statusMessage);
                    result = true;
                }
                break;
            }
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track_available,
                        Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                break;
            }
        }

        if (!result) {
            result = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {

        AdManager.prepare();

        AdManager.onDestroy();

        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog, and starts the fetch behind the progress dialog, each time one
     * of them is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each optional field shows its heading, divider and text together when non-empty and
            // hides all three otherwise. The title always stays visible, falling back to the
            // no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView v;
                View labelView;
                View divider;
                ScrollView sv;

                v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        v.setText(trackInfoTitle);
                    }
                    else {
                        v.setText(getString(R.string.no_title));
                    }
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        // The scroll restore is posted to the scroll view, so it runs after the
                        // description text is in place.
                        sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new ScrollToPositionRunnable(this, sv));
                        }
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Picks the fetch by item type. Live streams get their metadata through InfoFetchTask
            // on the URI, asset items are read through MetadataLoader from an asset file
            // descriptor, and all other items go to UrlLoadTask. The task is kept in infoLoadTask
            // so onDestroy can cancel it.
            AudioItem item = trackInfoItem;
            if (null != item) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;

                    // Try to get shoutcast metadata
                    TrackStatsCallback cb = new TrackStatsCallback(this, item);
                    InfoFetchTask t = new InfoFetchTask(cb);
                    infoLoadTask = t;
                    t.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;
                    TrackDetailsCallback cb = new TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader t = new MetadataLoader(cb);
                        infoLoadTask = t;
                        try {
                            String uri = item.getUri();
                            // Asset paths are taken relative to the playlist folder when one is
                            // set; for example, folder music and URI a.mp3 open music/a.mp3.
                            String parent = playlist != null ? playlist.getFolder() : null;
                            if (parent != null && !"".equals(parent)) {
                                uri = parent + '/' + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            t.execute(fd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and
                            // ShowTrackInfoRunnable is posted for the item instead.
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlLoadTask t = new UrlLoadTask(cb);
                        infoLoadTask = t;
                        t.execute(item.getUri());
                    }
                }
            }
            else if (uiHandler != null) {
                // With no item to fetch, UnableToGetInfoRunnable is posted.
                uiHandler.post(new UnableToGetInfoRunnable(this));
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
        savedListState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Applies the list scroll state restored from the bundle once, after the adapter is in place.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        AdManager.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, any fetch in progress, the track info texts, the refresh flags and the
     * title. The dialog's scroll offset is read only while the dialog is showing; otherwise the
     * key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save the state of the list
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Binds the services and registers the three receivers, each only if not already done, then
     * updates the now-playing display from whatever service is already connected.
     */
    @Override
    protected void onStart() {

        super.onStart();

        AdManager.isEnabled();

        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyTheme(actionBar, themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action, and serviceBindRequested prevents a second bind while
        // the first is pending.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev253178.app305041.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44643$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio44643$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44643$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is written only when it comes from the manager and the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Radio44643_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (activeTrackTask != null) {
            activeTrackTask.cancel(true);
            activeTrackTask = null;
        }

        // Both bindings and all receivers are released here, and onStart sets them up again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceBound) {
            unbindService(cacheServiceConnection);
            audioServiceBound = false;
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

        // Cached views are dropped so the receivers and updateNowPlaying look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to rebuild the playlist. The request carries a playlist built
     * without tracks, holding the path, modes and owner, plus the resource ids of the track
     * arrays, the file name and SAVE_AFTER_EXPANDING. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner is shown meanwhile. If no playlist could be built, a toast is
     * shown and the list is rebound to the current playlist.
     */
    final void expandPlaylist() {

        Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.EXPAND",
                null, this, Radio44643_PlaylistManager.class);

        Playlist builtPlaylist = new PlaylistBuilder(this)
                .setPath("Radio44643/radio_playlist_305041_253178_44643")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (builtPlaylist != null) {
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
                    builtPlaylist);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44643_track_files);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44643_track_titles);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44643_track_descriptions);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44643_track_types);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44643_playlist.json");
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG).show();
            setupList(getListView());

        }
    }

    /**
     * Builds share text from the service's current track when it has one. Its now-playing text is
     * skipped if empty or equal to the no-track message, and its URI is appended when allowed.
     * Otherwise the text comes from the activity playlist's current item. The final fallback is
     * the listening-to string with the app name.
     */
    private Intent createShareIntent() {

        String text = "";

        AudioService as = audioService;
        if (as != null && as.hasCurrentTrack()) {
            String trackTitle = as.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to)
                        + " " + trackTitle;
            }
            AudioItem ai = as.getCurrentItem();
            if (ai != null && ai.shouldShareUri()) {
                if (text.length() > 0) {
                    text += ' ';
                }
                text += ai.getUri();
            }
        }
        else if (playlist != null) {
            int curIdx = playlist.getCurrentIndex();
            if (curIdx != -1) {
                AudioItem item = playlist.getCurrentItem();
                text = buildNowPlayingText(item);
            }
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
     * When the refresh item already exists, the spinner goes on at once and the pending flag is
     * cleared; otherwise the request is only recorded in refreshInProgress for
     * onCreateOptionsMenu.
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

    final void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * True when the service holds this playlist, whatever its playback state; a stopped or paused
     * service still counts.
     */
    final boolean isPlayingThisPlaylist() {

        boolean result = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Only acts while the service holds this playlist. The title is set here only when no title
     * view is cached, which is the case after onStop or playTrack; later titles come from
     * NOW_PLAYING_TEXT_CHANGED broadcasts. A position of -1, or no current track, shows 0:00, and
     * a playing service schedules positionUpdater one second later.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setElapsedTime(TimeFormat.format(pos));
                }
                else {
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else {
                setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Records the first visible row and the pixel offset of its top edge, which setupList passes
     * to setSelectionFromTop, plus the playlist's player state and current index. With no rows on
     * screen, the offset is 0.
     */
    private void savePlaybackState() {

        int listIndex = getListView().getFirstVisiblePosition();

        View topView = getListView().getChildAt(0);
        int topOfList = (topView == null) ? 0 : topView.getTop();

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", topOfList);
                Playlist pl = playlist;
                if (pl != null) {
                    editor.putString("playerState", pl.getPlayerState().name());
                    editor.putInt("currentTrack", pl.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Sends the current playlist to the manager under the same file name that onCreate loads from;
     * the result returns as PLAYLIST_SAVED, which the receiver ignores.
     */
    final void savePlaylist() {

        Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44643.PlaylistManager.action.SAVE",
                null, this, Radio44643_PlaylistManager.class);
        i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                "Radio44643_playlist.json");
        i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(i);
    }

}
