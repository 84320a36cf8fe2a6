/*
 * Shows a radio playlist in a list and drives a bound audio service from control buttons, list
 * taps, the options menu and a context menu, with a cache service for downloads and deletes. When
 * the track arrays are expandable, onCreate asks a playlist manager service to load a saved JSON
 * playlist and the playlist manager receiver swaps the result in; otherwise the playlist is built
 * straight from resource arrays. onStart binds both services and registers three receivers, and
 * onStop undoes this; the receivers write into this class's package-private fields. Repeat and
 * playlist modes persist in shared preferences, list scroll in activity preferences.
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
import android.widget.ListAdapter;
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

public class Radio44619 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Playlist shown in the list, null until onCreate builds it or the manager receiver installs a
     * loaded or expanded one. isPlayingPlaylist compares it with the service's playlist by
     * isSamePlaylist, which gates most UI updates.
     */
    Playlist playlist = null;
    private CacheStateSyncTask loadTask = null;
    /**
     * -1 means unresolved; onCreate fills it once from ThemeHelper.getThemeId, and it then themes
     * the action bar in onCreate and onStart and picks the app name used in fallback share text.
     */
    int themeColor = -1;
    private View trackInfoView = null;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM; // Streaming by default
    /**
     * Set true by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationRetained = false;
    /**
     * List view state read back in onRestoreInstanceState and applied once in onResume, then
     * cleared so later resumes keep the current scroll.
     */
    private Parcelable listState = null;
    /**
     * Whether the options menu keeps its refresh item; follows playlistExpandable and is saved in
     * the instance state, so a recreated activity keeps the item even while the manager is already
     * busy.
     */
    private boolean needRefreshAction = false;
    /**
     * True when the resource arrays allow expansion; it decides whether onCreate loads through the
     * manager and whether onStop saves the playlist.
     */
    private boolean playlistExpandable = false;
    /**
     * Looked up lazily by setTimeText; the receiver also makes it visible after stopping the
     * progress indicator.
     */
    TextView currentTimeView = null;
    /**
     * Cleared in onStop; afterwards only the receiver's Stopped branch looks it up again, so
     * position broadcasts update only the time text until then.
     */
    SeekBar seekBar = null;
    PlaylistTask pendingTask = null;
    /**
     * Lazily found by setTrackTitle. playTrack and onStop set it to null, which lets
     * updatePlaybackUi push the service's now-playing text into the title again.
     */
    private TextView trackTitleView = null;
    private ImageView albumArtView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and the receiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    String statusText = null;

    // Used for working with the audio playback service.
    AudioService audioService = null;
    /**
     * Each receiver field is created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so a started activity holds one registration of each.
     */
    private Radio44619$AudioServiceReceiver audioServiceReceiver = null;

    /**
     * When null, download and delete actions fall back to starting AudioCacheService with an
     * intent, cancelling a download does nothing, and isCached returns false.
     */
    AudioCacheService audioCacheService = null;
    /**
     * Track info shown by dialog 2; all six strings go into the instance state and come back in
     * onCreate, so the dialog can be filled again after recreation.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;

    private Radio44619$PlaylistManagerReceiver playlistManagerReceiver = null;
    private Radio44619$SetRingtoneReceiver ringtoneReceiver = null;
    /**
     * serviceBinding marks a bind request in flight so onStart does not bind again; playTrack sets
     * it too, and onStop clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These sound and share flags gate both the context menu entries and the handlers for their
     * groups, so a disabled group does nothing even if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of giving it a share action
     * provider.
     */
    private boolean shareProviderEnabled = false;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState only while that
     * dialog is shown and restored in onCreate with a default of 0.
     */
    int trackInfoScrollY = 0;
    /**
     * Item whose info is being fetched or shown; set before showDialog(3), read by onPrepareDialog
     * and saved across recreation. While non-null, the LOAD request from onCreate uses a maximum
     * age of 0.
     */
    AudioItem infoItem = null;
    /**
     * Info fetch started by onPrepareDialog; onDestroy cancels it with interruption.
     */
    TrackInfoTask infoTask = null;
    /**
     * Whether dialog 2 is showing; onPrepareDialog fills that dialog only while this is true.
     */
    boolean showingTrackInfo = false;
    boolean unusedFlag = false;
    private MenuItem refreshMenuItem = null;
    /**
     * Remembers a refresh-progress request made before the refresh menu item exists;
     * onCreateOptionsMenu replays it, and both progress methods clear it once they act.
     */
    private boolean progressWhenReady = false;
    boolean playbackFlag = false;
    /**
     * Added to adapter positions to get playlist indices in list taps and context menus; it stays
     * 0 in this class, so both line up.
     */
    private int listOffset = 0;
    /**
     * Created during construction on the main thread, so runnables posted by onPrepareDialog run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Passed to bindService in onStart and playTrack and to unbindService in onStop; the cache
     * connection is bound in onStart.
     */
    private ServiceConnection audioConnection = new RadioPlaybackServiceConnection(this);

    private ServiceConnection cacheConnection = new RadioCacheServiceConnection(this);
    /**
     * Built around RadioBlinkRunnable; started when playback is paused and stopped when playing,
     * preparing or stopped.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new RadioBlinkRunnable(this));
    /**
     * Posted on the time view one second after updatePlaybackUi finds the service playing.
     */
    Runnable progressUpdater = new RadioProgressUpdateRunnable(this);

    /**
     * Starts SetRingtoneService for the item at position after checks that each end in their own
     * toast: external storage mounted, a playlist present, a valid index, and an item that is not
     * a live stream. Only the ringtone type needs a phone radio, and a missing TelephonyManager
     * counts as having one. type must be a RingtoneManager ringtone, notification or alarm type,
     * since getSoundTypeName throws for anything else in the toast branches.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.getType().isLiveStream()) {
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Example: a device reporting PHONE_TYPE_NONE can still set an alarm
                        // sound, but a ringtone request there shows the
                        // unable_to_set_ringtone_on_wifi toast.
                        boolean hasPhone = tm == null ||
                                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on first use or swaps the current playlist into the existing
     * one, then scrolls to the row and pixel offset saved by saveListPosition, or to row 0 at
     * offset 0 when none are saved. A null list view does nothing.
     */
    void setupList(ListView lv) {
        if (lv != null) {
            ListAdapter adapter = getListAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44619);
                setListAdapter(adapter);
            }
            else {
                // Only this method sets the list adapter, so it is always a PlaylistAdapter.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);

            if (p != null) {
                int idx = p.getInt("listIndex", 0);
                int top = p.getInt("listTop", 0);
                getListView().setSelectionFromTop(idx, top);
            }
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's active playlist, which can be
     * separate objects, then stores it under PLAYLIST_MODE. The toast is skipped for null or empty
     * text, which the options menu path passes.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist activePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;

        if (activePlaylist != null) {
            activePlaylist.setPlaylistMode(mode);
        }

        // Save mode setting in a preference so it'll persist.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode first. The value stored under
     * REPEAT_MODE is what savedRepeatMode and the repeat box read back, so the preference, not the
     * playlist, decides the next mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save mode setting in a preference so it'll persist.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Falls back to OFF when nothing is stored; a stored name that matches no RepeatMode constant
     * makes valueOf throw IllegalArgumentException. The playlist manager receiver applies this
     * value to every loaded or expanded list.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Keeps one Toast and changes its text, so repeated calls update a single toast instead of
     * making a new one each time; empty or null text shows nothing.
     */
    private void showToast(String text) {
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

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds this activity's
     * playlist; otherwise play shows and pause hides. Example: isPlaying true while the service
     * plays another list still shows play. Buttons are found lazily and skipped when the control
     * layout lacks them.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // If the playing track is in our playlist, update the
        // play and pause buttons.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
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
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when a cached copy of the given URI exists on disk.
    boolean isCached(String uri) {
        // Needs a bound cache service and a non-empty URI; the file checked is at the path the
        // service maps that URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes position current, hands the playlist to the service, turns off auto-resume and starts
     * the service's play action with TRACK_INDEX. Without a bound service the same intent is used
     * to bind and the UI update waits for the connection; otherwise the UI is updated at once.
     * Nothing is sent when the adapter item is null or no service is known, and a list adapter
     * must already be set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem)getListAdapter().getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio44619.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title from the
            // service, since it only does so while this reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update the UI from the service
                updatePlaybackUi();
            }
        }
    }

    /**
     * Copies the service's current track and playback state onto a freshly loaded list, then makes
     * that list the service's playlist. If the service has no playlist, the new list is handed
     * over without copying; if the service holds a different list by isSamePlaylist, it returns
     * and leaves the service alone.
     */
    void mergePlaylist(Playlist newPlaylist) {
        // If we're observing audio service state changes, copy the
        // state (and current track) to the newly loaded playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                // When the service already plays newPlaylist itself, the index search is skipped
                // and only the state is copied.
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find a matching track, starting with the saved current index.
                    int srcTrackIndex = oldPlaylist.getCurrentIndex();
                    // The saved index is kept only if it points at the item the service is
                    // playing; otherwise the service's current item is searched in the new list,
                    // first as an item and then by URI, giving -1 when there is none. Example: old
                    // index 3 holds track X but the service plays Y, found at 5 in the new list,
                    // so 5 becomes current.
                    int destTrackIndex = srcTrackIndex;

                    // The current track index is wrong. Check the audio service.
                    if (srcTrackIndex == -1 ||
                            !AudioItem.isSame(oldPlaylist.getItem(srcTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        destTrackIndex = -1;

                        if (currentTrack != null) {
                            // First try by item
                            destTrackIndex = newPlaylist.indexOf(currentTrack);

                            // If not there, look by the URI.
                            if (destTrackIndex == -1) {
                                destTrackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(destTrackIndex)) {
                        newPlaylist.setCurrentIndex(destTrackIndex);
                    }
                }

                // The state is copied even when the service already holds this same list object.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Lazily finds the time view and does nothing if the layout lacks it.
     */
    void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;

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
     * statusText is set before the view lookup, so saved state and the receiver see the text even
     * when the title view is missing.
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

    /**
     * Asks the playlist manager to expand a scratch playlist built without tracks, using the same
     * path, owner and current playlist mode, and passes the resource array ids and the JSON
     * filename with SAVE_AFTER_EXPANDING true. The OFF repeat mode here is replaced by the saved
     * repeat mode when the receiver installs the result on PLAYLIST_EXPANDED. The receiver also
     * calls this when PLAYLIST_NOT_LOADED arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.EXPAND",
                null, Radio44619.this, Radio44619_PlaylistManager.class);

        // Create a playlist to use as the basis for expansion.
        Playlist scratchPlaylist = new PlaylistBuilder(this)
                .setPath("Radio44619/radio_playlist_305041_253178_44619")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (scratchPlaylist != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", scratchPlaylist);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44619_track_files);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44619_track_titles);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44619_track_descriptions);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44619_track_types);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44619_playlist.json");
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Shows the progress now or defers it until the refresh item exists; PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        }
        else {
            // Without a scratch playlist no request is sent, and the list is set up from whatever
            // playlist is current.
            Toast.makeText(this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG).show();
            setupList(getListView());
        }
    }

    /**
     * Prefers the shown playlist's mode, then the service's, then SEQUENTIAL when neither exists;
     * the PLAYLIST_MODE preference is not read here.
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
     * Stores the first visible row and its top pixel offset so setupList can restore the exact
     * scroll, using 0 when no row is laid out, plus the player state name and current index when a
     * playlist exists. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        int position = getListView().getFirstVisiblePosition();
        View firstRow = getListView().getChildAt(0);
        int topOffset = firstRow == null ? 0 : firstRow.getTop();

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putInt("listIndex", position);
                e.putInt("listTop", topOffset);

                if (playlist != null) {
                    e.putString("playerState", playlist.getPlayerState().name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }

                e.commit();
            }
        }
    }

    /**
     * Compares by isSamePlaylist rather than identity, so a reloaded copy of the list still
     * counts; false when the service or the playlist is missing.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    /**
     * Picks share text in order: while the service plays, the listening_to string plus the
     * now-playing text (skipped when empty or equal to no_track), followed by the current item's
     * URI if that item shares it; when not playing, the built text for the playlist's current
     * item; and if still empty, listening_to plus the app name. Example: playing 'Morning Show'
     * with a shareable URI gives listening_to, the title and the URI separated by spaces.
     */
    private Intent createShareIntent() {
        String shareText = "";

        // If audio is playing, use it for the text.
        if (audioService != null && audioService.isPlaying()) {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                shareText =
                        getString(R.string.listening_to) +  " " + title;

            }

            AudioItem current = audioService.getCurrentItem();

            if (current != null && current.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += current.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            String prefix = ThemeHelper.getAppName(this, themeColor);
            shareText = getString(R.string.listening_to) + " " + prefix;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Format: (listening to) (track title) ((album), (artist), (year)),
        // followed by the URI for items that share it.
        String text = "";

        if (item != null) {
            final String PREFIX = getString(R.string.listening_to);

            String title = item.getTitle();
            boolean hasTitle = title != null && title.length() > 0;

            if (hasTitle) {
                text = PREFIX + " " + title;

                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title 'T', no album, artist 'A', year '1999' gives the listening_to
                // string followed by 'T (A, 1999)'; with no album, artist or year the parentheses
                // are left out.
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

                if (item.shouldShareUri()) {
                    text += (text.length() > 0 ? " " : "") +
                            item.getUri();
                }
            }
            else {
                // If no title, set the text to the URI.
                title = item.getUri();
                // With no title the URI alone follows the prefix and shouldShareUri is not
                // consulted; an empty URI too leaves the text empty, which both callers replace
                // with the app name.
                hasTitle = title != null && title.length() > 0;

                if (hasTitle) {
                    text = PREFIX + " " + item.getUri();
                }
            }
        }

        return text;
    }

    /**
     * The refresh item is null until onCreateOptionsMenu runs, or after it removes the item, so
     * the request is stored in progressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show progress again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    final void resetInfoState() {
        infoTask = null;
        infoItem = null;
    }

    /**
     * Shows the paused state when the service is found paused on this list: the play button and
     * the blinking time.
     */
    final void showPausedState() {
        updatePlayPauseButtons(false);
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }

    /**
     * Acts only when the service holds this playlist. While playing, it sets the title only if the
     * title view reference was cleared, shows the service position or 0:00 when the position is
     * -1, and posts progressUpdater one second later on the time view; when not playing it shows
     * 0:00. The buttons are synced in both cases.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isPlaying()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();

                if (isPlaying && currentTimeView != null) {
                    // Forces a position display after a short wait.
                    currentTimeView.postDelayed(progressUpdater,
                            1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager's SAVE action under the same filename that the
     * LOAD in onCreate reads. Called after a load and from onStop.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.SAVE",
                null, Radio44619.this, Radio44619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44619_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * AdManager sees the back press before the default handling.
     */
    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Pause and stop only send the service's own actions; prev and
     * next go to the service only when it holds this playlist, otherwise they just move the shown
     * playlist's current index and redraw the list, and with no playlist they toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    // The play button resumes at the playlist's current index, or 0 without a
                    // playlist, and sends PLAYER_TYPE 3, the value onStart binds with; unlike
                    // playTrack it neither turns off auto-resume nor binds.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the button always
                // returns to SEQUENTIAL from it.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Switch to the next repeat mode.
                RepeatMode mode = savedRepeatMode();
                // Cycles from the stored preference: OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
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

    /**
     * The item id is the adapter position that onCreateContextMenu gave the entry, and adding
     * listOffset turns it into a playlist index; the group id selects the action. An id of -1 and
     * unknown groups go to the superclass, while every known group reports the selection as
     * handled even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();

        if (menuId != -1) {
            AudioItem audioItem = null;
            int position = listOffset + menuId;

            switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares text built from this row's item, not from what is playing; empty text falls
            // back to listening_to plus the app name.
            case 4: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                String name = ThemeHelper.getAppName(this, themeColor);
                                shareText = getString(R.string.listening_to) + " " + name;
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_attached_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only stores the item and opens dialog 3; onPrepareDialog starts the fetch for it.
            case 6: // Track Info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        infoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads and cache pushes apply only to cacheable items that are not live streams;
            // they differ only in the autoplay flag, true here and false for group 12, sent either
            // to the bound cache service or as an AUTOPLAY extra on a DOWNLOAD intent.
            case 11: // Download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null && item1.isCacheable() &&
                            !item1.getType().isLiveStream()) {
                        // Tell the service to download it for us.
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.getUri(),
                                    false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                    null, Radio44619.this,
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item1.getUri());
                            intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12: // Push to cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null && item2.isCacheable() &&
                            !item2.getType().isLiveStream()) {
                        // Tell the service to download it for us.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.getUri(),
                                    false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                    null, Radio44619.this,
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item2.getUri());
                            intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item3 = playlist.getItem(position);

                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.getUri());
                    }
                }
                break;
            case 14: // Play
            case 15: // Play while download
                playTrack(position);
                break;
            // Pause and stop act only when this row is the current item of the list the service
            // holds; any other row is ignored.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    final boolean isCurrentlyPlaying = playlist.isSamePlaylist(activePlaylist) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentlyPlaying) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent msgIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    final boolean isCurrentlyPlaying = playlist.isSamePlaylist(activePlaylist) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentlyPlaying) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent msgIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            case 18: // Clear
                // Send a message to the service to remove the file.
                if (audioService != null && playlist != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    final boolean isCurrentlyPlaying = playlist.isSamePlaylist(activePlaylist) &&
                            playlist.isCurrentIndex(position);
                    boolean didClear = false;

                    // When the row is playing, the player is released before its cache entry is
                    // deleted, and the list redraws even without a cache service; for other rows
                    // the entry is deleted and the list redrawn only if the cache service is
                    // bound.
                    if (isCurrentlyPlaying) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        didClear = true;
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlist.getEntry(position));
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.deleteItem(playlist.getEntry(position));
                        didClear = true;
                    }

                    if (didClear) {
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                // Send a message to the service to remove the file.
                if (playlist != null) {
                    AudioItem item19 = playlist.getItem(position);

                    // Delete removes by URI, while clear passes the playlist entry; without a
                    // bound cache service a DELETE intent is sent instead.
                    if (item19 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item19.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                    null, Radio44619.this,
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item19.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up views, theme and the context menu, restores saved state, then chooses how to get the
     * playlist: if the manager is not busy, expandable arrays trigger a LOAD and fixed ones a
     * direct build; if it is busy, only the refresh flags and progress are set and the receiver
     * delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View item = stub.inflate();

            if (item == null) {
                // Hide the controls if we couldn't inflate them. This will
                // ensure we can display the list with no issues.
                stub.setVisibility(View.GONE);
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
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeColor);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        // Check if we've restored the activity state.
        if (savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState; infoItem comes back null when
            // no fetch was running.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        // When the manager is already loading or expanding, no new request is sent; the playlist
        // manager receiver installs the list when it arrives.
        boolean loadingOrExpanding = Radio44619_PlaylistManager.isLoading(this);

        if (!loadingOrExpanding) {
            // Nothing is loading the playlist yet; check whether it can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44619_track_types,
                    R.array.Radio44619_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, sent as MAX_AGE_MILLISECS with the LOAD request.
                long minAge = 86400000L;

                if (showingTrackInfo || infoItem != null) {
                    // Track info is shown or being fetched.
                    minAge = 0L;
                }

                // Load the saved playlist.
                Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.LOAD",
                        null, Radio44619.this, Radio44619_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44619_playlist.json");
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
                startService(intent);
            }
            else {
                // Fixed arrays give a playlist built here with its tracks, using the same path and
                // owner as the expandable case; onStop does not save it, since playlistExpandable
                // is false.
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44619/radio_playlist_305041_253178_44619")
                        .addTracks(this, R.array.Radio44619_track_files,
                                R.array.Radio44619_track_titles,
                                R.array.Radio44619_track_descriptions,
                                R.array.Radio44619_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                setupList(lv);
            }
        }
        else {
            // The playlist is loaded or being loaded.
            boolean restoredPlaylist = savedInstanceState != null;

            if (!restoredPlaylist) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44619_track_types,
                        R.array.Radio44619_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress shows now or once the refresh item exists.
            if (Radio44619_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);
        Tracker.start(this);
    }

    /**
     * Builds the menu only for a valid playlist index. Each entry gets the adapter position as its
     * id, which onContextItemSelected maps back through listOffset, and a group id naming the
     * action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. With a null item the
     * header is generic and track info is left out.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast relies on the list view being the view registered for context menus in
        // onCreate.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        AudioItem item = null;
        int position = contextMenuInfo.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, contextMenuInfo.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // Set the context menu title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1, contextMenuInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, contextMenuInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, contextMenuInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, contextMenuInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the managed dialogs: 0 from DialogFactory, 2 the track info alert whose content view
     * is kept in trackInfoView, and 3 an indeterminate progress dialog shown while info loads.
     * Other ids go to the superclass. Filling and fetching happen in onPrepareDialog, which runs
     * on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept so onPrepareDialog can fill the sections and onSaveInstanceState can read the
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new RadioDialogClickListener(this))
            .setOnCancelListener(new RadioDialogCancelListener(this));
            dialog = builder.create();
            break;
        }
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new RadioTaskCancelListener(this));
        }
        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the screen menu, then the default one. The share item gets a provider only when
     * shareProviderEnabled and is removed otherwise; the refresh item is kept only when
     * needRefreshAction, replaying any deferred progress, and refreshMenuItem is nulled when the
     * item is removed so progress calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success = false;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(menu);

        return success;
    }

    /**
     * Cancels the info task with interruption, drops the service and item references, and clears
     * the album art drawables before releasing that view.
     */
    @Override
    protected void onDestroy() {
        AdManager.onDestroy();
        super.onDestroy();

        AudioService service = audioService;

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Taps play the tapped track through playTrack after converting the adapter position with
     * listOffset.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int lposition = listOffset + position;

        if (lposition >= 0) {
            playTrack(lposition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Shuffle items leave handled false and so continue to ThemeHelper and the superclass; repeat
     * items count as handled only with a playlist. Refresh saves the list position first, so
     * setupList can restore it after expansion. goto_current_track always ends with the
     * no_current_track_available toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean handled = false;

        switch (menuId) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio44619.this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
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

        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService service = audioService;
            }

            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        // ThemeHelper runs only for items not already handled, and the superclass only for items
        // neither handled.
        handled = handled || ThemeHelper.handleOptionsItem(this, item);

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position on every pause lets a later setupList restore the scroll.
     */
    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onPause();
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    /**
     * Fills or starts a dialog on every show. For 2, the title falls back to no_title, and the
     * five optional sections, artist through description, each show their heading, line and text
     * only when the value is non-empty and hide all three otherwise. For 3, the info fetch for
     * infoItem starts, with the task chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoText = null;
                View nameHeading = null;
                View nameLine = null;

                infoText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (infoText != null) {
                    String title = trackInfoTitle;

                    if (title != null && title.length() > 0) {
                        infoText.setText(title);
                    }
                    else {
                        infoText.setText(getString(R.string.no_title));
                    }
                }

                nameHeading = trackInfoView.findViewById(R.id.artist_heading);
                nameLine = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.VISIBLE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.GONE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                nameHeading = trackInfoView.findViewById(R.id.album_heading);
                nameLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.VISIBLE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.GONE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                nameHeading = trackInfoView.findViewById(R.id.year_heading);
                nameLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.VISIBLE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.GONE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                nameHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                nameLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.VISIBLE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.GONE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                nameHeading = trackInfoView.findViewById(R.id.description_heading);
                nameLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.VISIBLE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // Only a described track posts the scroll runnable, queued on the scroll
                        // view rather than run now.
                        ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            scroller.post(new ScrollToPositionRunnable2(this, scroller));
                        }
                    }
                }
                else {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.GONE);
                    }

                    if (nameLine != null) {
                        nameLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = infoItem;

            if (item != null) {
                // Live streams fetch status info from the URI with InfoFetchTask; asset items read
                // metadata through an asset file descriptor; any other item loads its URI with
                // UrlLoadTask.
                boolean isStreaming = item.getType().isLiveStream();
                final String uri = item.getUri();

                if (isStreaming) {
                    infoItem = item;
                    RadioStatusInfoCallback callback = new RadioStatusInfoCallback(this, item);
                    infoTask = new InfoFetchTask(callback);
                    ((InfoFetchTask)infoTask).execute(new String[] {
                            uri
                    });
                }
                else {
                    infoItem = item;
                    RadioTrackInfoHandler infoHandler = new RadioTrackInfoHandler(this, item);

                    if (item.isAsset()) {
                        infoTask = new MetadataLoader(infoHandler);

                        try {
                            // Asset paths are relative to the playlist folder, if any.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder 'music' and URI 'a.mp3' open 'music/a.mp3'; a null
                            // or empty folder opens 'a.mp3' as is.
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri
                                    : uri;
                            ((MetadataLoader)infoTask).execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                            });
                        }
                        catch (IOException e) {
                            // openFd failed, so the task and item are cleared and
                            // RadioTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;

                            if (handler != null) {
                                handler.post(new RadioTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        infoTask = new UrlLoadTask(infoHandler);
                        ((UrlLoadTask)infoTask).execute(new String[] {
                                uri
                        });
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, RadioTrackInfoErrorRunnable is posted.
                Runnable r = new RadioTrackInfoErrorRunnable(this);
                handler.post(r);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean success = super.onPrepareOptionsMenu(menu);

        return success;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isLoaded();
        }
    }

    /**
     * The state is held until onResume applies it to the list.
     */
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
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationRetained = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate and onRestoreInstanceState read back. infoItem is stored only when
     * non-null, and the dialog scroll offset only while the track info dialog is showing;
     * otherwise trackInfoScrollY keeps its last value in memory but is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Applies the theme, binds the audio service unless a bind is done or pending, binds the cache
     * service, registers the three receivers, and updates the UI, which does nothing while
     * audioService is null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();

        final ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyTheme(actionBar, themeColor);

        // Get the player source.
        playerSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent sintent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 3 matches the value the play button sends.
            sintent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(sintent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!playbackFlag) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to be notified when the audio service changes.
        if (audioServiceReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            intent.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            intent.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            intent.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44619$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intent);
            }
        }

        // Register receiver for setting ringtone.
        if (ringtoneReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            intent.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio44619$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intent);
            }
        }

        // Register receiver for playlist manager events.
        if (playlistManagerReceiver == null) {
            IntentFilter intent = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addAction("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addAction("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addAction("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addAction("com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44619$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intent);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels loadTask,
     * unbinds, unregisters all three receivers, and drops the title view and seek bar so they are
     * looked up again after a restart. Hiding the refresh progress also clears any deferred
     * request.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio44619_PlaylistManager.isSaving(this)) {
            // Save the updated playlist.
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

        if (playbackFlag) {
            unbindService(cacheConnection);
            playbackFlag = false;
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

        // A null title view lets the next updatePlaybackUi set the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

}
