/*
 * Drives a list screen that plays a fixed set of radio tracks through a bound AudioService, with
 * an AudioCacheService for downloads and deletions. onCreate either builds the playlist straight
 * from resource arrays or asks Radio44625_PlaylistManager to load or expand a saved one, and
 * Radio44625$PlaylistManagerReceiver applies the answer. onStart binds both services and registers
 * three receivers, and onStop undoes each of these. The playlist and audioService fields are
 * package-visible and are read and changed directly by the receivers. Playback commands go to the
 * service as started intents built from the service's own action names, and state, position and
 * title come back as broadcasts.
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
import android.os.Build;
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

public class Radio44625 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeHelper once, and the same id is
     * applied to the action bar again in onStart and used for the app name in share text.
     */
    int themeId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * can be expanded, and it is carried through saved instance state.
     */
    private boolean needRefreshAction;

    private TextView trackTitleView;
    private ImageView artView;

    /**
     * The screen's own playlist. Radio44625$PlaylistManagerReceiver replaces it wholesale after a
     * load or an expansion. It is compared with the service's playlist to tell whether playback
     * and broadcasts concern this screen.
     */
    Playlist playlist;
    private Radio44625$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the resource arrays describe a playlist that needs expanding. In that case onStop
     * saves the playlist and onRestart calls AdManager.isLoaded.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private Radio44625CacheRefreshTask refreshTask;
    /**
     * Set when refresh progress is asked for before the options menu exists. onCreateOptionsMenu
     * starts the progress once refreshMenuItem has been found. The flag is kept in saved state, so
     * a rotation during an expansion still shows the progress afterwards.
     */
    private boolean startProgressWhenReady;

    /**
     * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
     * applied only once.
     */
    private Parcelable listState;

    /**
     * bound is reset in onStop after unbinding. bindRequested is set whenever a bind is issued,
     * and it keeps onStart from issuing a second bind while bound is still false.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    private boolean retainingInstance;

    // Context menu options for local audio
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates both the context menu entry added in onCreateContextMenu and the action in
     * onContextItemSelected, so an entry that is off can neither appear nor act.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring up its provider.
     */
    private boolean shareMenuEnabled = false;

    boolean loading = false;
    boolean seekBarReady;
    /**
     * Bound to the thread that creates the activity. It posts track info results back after an
     * asset fails to open or no item is set.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared in onDestroy, and read directly by the receivers through this package-visible field.
     */
    AudioService audioService;
    private Radio44625$AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection = new Radio44625AudioServiceConnection(this);

    /**
     * cacheBound decides whether onStart binds the cache service and whether onStop unbinds it.
     * While audioCacheService is null, downloads and deletions fall back to started intents.
     */
    boolean cacheBound;
    AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new Radio44625CacheServiceConnection(this);

    /**
     * The last title passed to setTrackTitle, stored even when the title view is not found. The
     * receivers compare it with the no_track string, and onCreate restores it from saved state.
     */
    String statusText;

    private View trackInfoView;

    /**
     * Added to a list position to get a playlist index in the context menu and list click
     * handlers. At its default of 0 the two are equal.
     */
    private int playlistOffset;

    /**
     * Track info dialog state. The texts fill dialog 2, and trackInfoItem is the track whose info
     * is being fetched. All of them are saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    PlaylistTask playlistTask;

    /**
     * showProgressIndicator stops this indicator and hideProgressIndicator starts it.
     * refreshPlayback posts progressRunnable one second later while the service is playing.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Radio44625BlinkRunnable(this));
    Runnable progressRunnable = new Radio44625ProgressRunnable(this);

    static String getTag() {
        return "Radio44625";
    }

    /**
     * Clearing both means onSaveInstanceState no longer stores an item under GettingTrackInfo, so
     * a recreated screen does not treat a fetch as pending.
     */
    final void unsetTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Gives the same result as a Paused broadcast: the play button is shown and the indicator is
     * started.
     */
    final void showPausedState() {
        updatePlayPauseButtons(false);
        hideProgressIndicator(this);
    }

    private Radio44625$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Returns a plain text description of the specified track for sharing, or an empty string if
     * the item is null or has neither a title nor a URI.
     *
     * @param item Track to get text for. Can be null, in which case an empty string is returned.
     * @return Track description as plain text or an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";

        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                result = listeningTo + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example, with L the listening_to string: title Song, no album, artist Band and
                // year 1999 give "L Song (Band, 1999)". With only a year the result is "L Song
                // (1999)". With none of the three, no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) result += ", " + artist;
                        if (hasYear) result += ", " + year;
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) result += ", " + year;
                        } else {
                            if (hasYear) result += year;
                        }
                    }
                    result += ")";
                }
                // The URI goes after the description, separated by one space, and only when the
                // item says it should be shared.
                if (item.shouldShareUri()) {
                    if (result.length() > 0) result += " ";
                    result += item.getUri();
                }
            } else {
                // Without a title the URI takes its place. When there is no URI either, callers
                // replace the empty result with a text naming the app.
                String desc = item.getUri();
                if (desc != null && desc.length() > 0) {
                    result = listeningTo + " " + item.getUri();
                }
            }
        }
        return result;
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
     * Sets the track at the specified index as the ring, notification or alarm sound.
     *
     * @param index index of the track to set as ringtone.
     * @param type  the type of sound (ringtone, notification or alarm).
     */
    private void setAsRingtone(int index, int type) {
        // External storage has to be available to store the sound.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // A missing playlist stops with a toast. An index outside the playlist leaves item
            // null, which ends in the could-not-get-item toast.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // A live stream can't be set as a sound.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    {
                        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks
                        // the device as having no telephony.
                        TelephonyManager mTelephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                        // A ringtone can't be set on devices without telephony.
                        boolean isPhone = true;
                        if (mTelephonyManager != null
                                && mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            isPhone = false;
                        }

                        // Notification and alarm sounds still go through on a device without
                        // telephony.
                        if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            // The work is handed to SetRingtoneService along with the item, the
                            // playlist's folder and the sound type. Radio44625$SetRingtoneReceiver
                            // listens for that service's RINGTONE_SET and ERROR broadcasts.
                            Intent i = new Intent(Radio44625.this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(Radio44625.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Attaches the playlist to the list view and restores the saved list position.
    void refreshListAdapter(ListView listView) {
        // The adapter is created on the first call and afterwards only pointed at the current
        // playlist, so a loaded or expanded playlist replaces the rows without a new adapter.
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter aa = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44625);
                setListAdapter(aa);
            } else {
                PlaylistAdapter aa = (PlaylistAdapter) getListAdapter();
                if (aa != null) {
                    aa.setPlaylist(playlist);
                }
            }

            // Restores the row and pixel offset written by saveListPosition. With nothing saved,
            // the list goes to the top: row 0 at offset 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to whatever playlist the service holds, which
     * may be a different object, then stores the mode name. A null or empty message shows no
     * toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.setPlaylistMode(mode);
        }

        // Save the current playlist mode.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Unlike setPlaylistMode, this sets the repeat mode on the service itself rather than on the
     * service's playlist. savedRepeatMode and the repeat toggle in onClick read the stored name
     * back.
     */
    private void setRepeatMode(RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.setRepeatMode(value);
        }

        // Save the current repeat mode.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Falls back to OFF when nothing is stored. A stored string that is not a RepeatMode name
     * makes valueOf throw. Radio44625$PlaylistManagerReceiver uses this to give a newly loaded or
     * expanded playlist the last saved repeat choice.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, a receiver registered at run time for non-system broadcasts must be given
        // an exported flag. Marking these receivers not exported limits them to broadcasts sent
        // from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // A single toast is reused so that a new message replaces the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Example: if isPlaying is true while the service plays another playlist, that still
        // counts as not playing here, so play stays visible and pause stays hidden. When both
        // buttons are found, they are always given opposite visibilities.
        int playing = isPlaying && isPlayingThisPlaylist()
                ? View.GONE : View.VISIBLE;

        // Ensure that play and pause buttons are in the correct state.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing == View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the path the service
     * maps that URI to exists on disk. While the service is unbound it reports false even for
     * files that are already cached.
     */
    static boolean isCached(Radio44625 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(radio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes the chosen index the playlist's current one, hands the whole playlist to the service
     * with auto-resume switched off, and starts playback at that index through a play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the list adapter, which refreshListAdapter points at this same
        // playlist. A null item or a missing service means nothing is started.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    Radio44625.this, audioService.getClass());
            i.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached view makes the next refreshPlayback fill in the service's
            // now-playing text, because refreshPlayback sets the title only while this field is
            // null.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used for the bind, and
            // bindRequested keeps onStart from binding a second time. Otherwise the screen is
            // refreshed at once.
            if (!bound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    // Brings the service's current track in line with the given playlist and hands it to the service.
    static void syncPlaylist(Radio44625 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist current = radio.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // If the service already holds the incoming playlist object, no index is
                // remapped. A service playlist that is not the same as the incoming one makes the
                // method return early, and nothing is handed to the service.
                if (current != playlist) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: the service's list points at index 4, but the service is playing
                    // another item, one the incoming list holds at index 6. Index 4 is dropped,
                    // and the item is looked up in the incoming list, first as an item and then by
                    // URI, which gives 6. With no current item the index becomes -1. Only an index
                    // that the incoming list accepts as valid is set.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index),
                            radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the incoming list whenever the
                // service had a playlist, including when the service already held this same
                // object.
                playlist.setPlaybackState(radio.audioService.getState());
            }
            // This is also reached when the service had no playlist at all; the incoming list is
            // then handed over with no index change.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.refresh();
        }
    }

    /**
     * The view is found lazily and cached. Unlike trackTitleView and seekBar, onStop does not
     * clear it.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts, and throws for any other value.
     * setAsRingtone, its only caller, receives TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM from
     * onContextItemSelected.
     */
    private String getTypeName(int type) {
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
     * statusText is stored first, so the title is kept even before the view exists. Once this call
     * finds the view, refreshPlayback no longer replaces the title with the now-playing text,
     * because it does so only while trackTitleView is null.
     */
    void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks Radio44625_PlaylistManager to expand a template playlist built here. The template has
     * the same path, expand mode and owner as the static playlist in onCreate, but no tracks; the
     * track resource arrays are sent as ids instead. Radio44625$PlaylistManagerReceiver handles
     * the PLAYLIST_EXPANDED and ERROR broadcasts and ends the refresh progress started here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.EXPAND", null,
                this, Radio44625_PlaylistManager.class);
        // Repeat mode OFF is only a starting value; the receiver sets the saved repeat mode on the
        // expanded playlist.
        Playlist expandable = new PlaylistBuilder(this)
                .setPath("Radio44625/radio_playlist_305041_253178_44625")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (expandable != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandable);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44625_track_files);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44625_track_titles);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44625_track_descriptions);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44625_track_types);
            // The file name matches the one onCreate loads and savePlaylist saves, so all three
            // requests refer to the same stored playlist.
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44625_playlist.json");
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder yields nothing, the current playlist simply stays on screen.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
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
     * Stores the first visible row and its top edge in pixels, which refreshListAdapter reads
     * back. Example: if row 12 is first and 30 pixels of it are scrolled off the top, index is 12
     * and top is -30. With no child views, top is 0.
     */
    private void saveListPosition() {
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
     * True only when both exist and the screen's playlist is the same playlist as the service's.
     * The prev and next buttons, updatePlayPauseButtons and refreshPlayback all branch on it.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Picks the share text in order. First comes the service's now-playing text, unless it is the
     * no_track string, followed by the item's URI when the item allows it. Next comes the screen
     * playlist's current item through buildListeningText. Last comes the listening_to string with
     * the app name.
     */
    private Intent createShareIntent() {
        String s = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to) + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (s.length() > 0) {
                    s = s + " ";
                }
                s = s + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            s = buildListeningText(playlist.getCurrentItem());
        }
        // Example: the service has a track whose now-playing text is no_track, and whose item does
        // not share its URI. s stays empty, so the app name is used.
        if (s.length() == 0) {
            String appName = ThemeHelper.getAppName(this, themeId);
            s = getString(R.string.listening_to) + " " + appName;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, s);
        return intent;
    }

    /**
     * Stops the indicator and makes the time view visible. Until setCurrentTime or a receiver has
     * looked up currentTimeView, a call has no effect.
     */
    static void showProgressIndicator(Radio44625 radio) {
        if (radio.progressIndicator != null && radio.currentTimeView != null) {
            radio.progressIndicator.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the item present, its action view is replaced by an indeterminate progress layout and
     * the pending flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start the progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending start, so a hide that comes before the
     * menu exists also cancels a later start.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again after onStop has cleared it, then sets both the bar and the time
     * text back to zero.
     */
    static void resetSeekBar(Radio44625 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTime("0:00");
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. A position of -1 from the
     * service is shown as 0:00. While the service plays, progressRunnable is posted one second
     * later. The buttons follow the service's own isPlaying.
     */
    final void refreshPlayback() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager to be written under the file name that onCreate
     * loads. It is called after a load and from onStop.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.SAVE", null, this,
                Radio44625_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44625_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Starts the indicator; Paused broadcasts and showPausedState use this.
     */
    static void hideProgressIndicator(Radio44625 radio) {
        if (radio.progressIndicator != null) {
            radio.progressIndicator.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the screen's playlist to the service again, then starts at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent i = new Intent(audioService.getPlayAction(), null, Radio44625.this,
                            audioService.getClass());
                    i.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // onStart sends the same PLAYER_TYPE value when it binds the service.
                    i.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Radio44625.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio44625.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays another list, or none, prev and next only move this
                // playlist's cursor and redraw the rows; playback is not touched.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Radio44625.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Radio44625.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with its own toast.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the
                // stored value rather than from the playlist's mode, so the cycle follows the last
                // saved choice.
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

    /**
     * Item ids are list positions, as set in onCreateContextMenu, and the group id selects the
     * action. An id of -1 and any unknown group go to the default handling. Every handled group
     * returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            // Example: with the offset at 0, the fourth row has id 3 and acts on playlist index 3.
            position += playlistOffset;
            int group = item.getGroupId();
            switch (group) {
                case 1: {
                    // Each sound type is checked against its flag again, so an entry cannot act
                    // while its option is off.
                    if (ringtoneAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        // Share sends the chosen item's text from buildListeningText, falling back
                        // to the app name. A missing playlist or item shows a toast instead, and
                        // no activity starts.
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem itm = playlist.getItem(position);
                            if (itm != null) {
                                String s = buildListeningText(itm);
                                if (s.length() == 0) {
                                    String appName = ThemeHelper.getAppName(this, themeId);
                                    s = getString(R.string.listening_to) + " " + appName;
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Groups 11 and 12 download cacheable items that are not live streams.
                        // They differ only in the third argument and the AUTOPLAY extra: true for
                        // 11, false for 12. With the cache service bound the call is made
                        // directly; otherwise a DOWNLOAD intent starts the service.
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                            null, this,
                                            AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                    i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                            null, this,
                                            AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                    i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // Group 6 records the item and opens dialog 3; onPrepareDialog then
                            // starts the fetch for that item.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // A cancel needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the row, the same way a list click does.
                    playTrack(position);
                    break;
                }
                case 15: {
                    playTrack(position);
                    break;
                }
                case 16: {
                    // Pause and stop act only on the track the service is currently on within this
                    // same playlist; for any other row nothing is sent.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Radio44625.this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Radio44625.this, audioService.getClass()));
                    }
                    break;
                }
                // Clears the track's file from the cache service. For the service's current track
                // the service is refreshed first. The list is redrawn only if something was done.
                case 18: {
                    if (audioService != null && playlist != null) {
                        // isCurrent means the row is the service's current track in this same
                        // playlist. In that case the list is redrawn even if the cache service is
                        // unbound and nothing was deleted.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean modified = false;
                        if (isCurrent) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.refresh();

                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getEntry(position));
                            }
                            modified = true;
                        } else {
                            if (audioCacheService != null) {
                                modified = true;
                                audioCacheService.deleteItem(playlist.getEntry(position));
                            }
                        }
                        if (modified) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Group 19 deletes by URI, either through the bound service or through a
                    // DELETE intent. Group 18 instead passes the playlist entry and needs the
                    // bound service.
                    AudioItem i = null;
                    if (playlist != null) {
                        i = playlist.getItem(position);
                        if (i != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(i.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", i.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return from here directly and skip the handled flag.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The radio controls layout is inflated into the music_controls stub, and the stub is
        // hidden if inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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

        // The theme id is resolved only once per instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);

            ThemeHelper.applyTheme(actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        boolean needsTrackInfo = false;
        // After recreation, a pending fetch or a shown track info dialog sets needsTrackInfo,
        // which below removes the playlist's age limit. The saved title is put back on screen.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfo = trackInfoItem != null || showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A load that is already running in the manager is not requested again. In that case only
        // the flags are rebuilt, and the progress is shown if the manager is expanding.
        if (!Radio44625_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded through the manager, and
            // Radio44625$PlaylistManagerReceiver applies the answer. A plain playlist is built
            // here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44625_track_types,
                    R.array.Radio44625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than a day is replaced, unless track info is being shown.
                long minAge = 0;
                if (!showingTrackInfo && !needsTrackInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
                    minAge = 86400000L;
                }

                Intent pmIntent = new Intent("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.action.LOAD",
                        null, this, Radio44625_PlaylistManager.class);
                pmIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44625_playlist.json");
                pmIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
                startService(pmIntent);
            } else {
                // The static playlist gets the same path, expand mode, repeat OFF and owner as the
                // template in expandPlaylist, plus the tracks from the four arrays.
                PlaylistBuilder builder = new PlaylistBuilder(Radio44625.this);

                playlist = builder.setPath("Radio44625/radio_playlist_305041_253178_44625")
                        .addTracks(Radio44625.this,
                            R.array.Radio44625_track_files,
                            R.array.Radio44625_track_titles,
                            R.array.Radio44625_track_descriptions,
                            R.array.Radio44625_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                refreshListAdapter(listView);
            }
        } else {
            // With saved state, the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44625_track_types,
                        R.array.Radio44625_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio44625_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);
        Tracker.start(this);
    }

    /**
     * Builds the menu only for rows inside the playlist. Item ids are the raw list position, and
     * onContextItemSelected adds playlistOffset to them again. The group numbers here must match
     * the cases there.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // A row with no item gets a generic header and no track info entry, but it still gets
            // the allowed sound and share entries.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows fetched track info and is filled in onPrepareDialog. Dialog 3 is the
     * indeterminate wait shown while the fetch runs, and cancelling it goes to
     * Radio44625CancelTaskListener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new Radio44625DismissListener(this))
                        .setOnCancelListener(new Radio44625CancelListener(this))
                        .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                String msg = getString(R.string.getting_track_info);
                pd.setMessage(msg);
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new Radio44625CancelTaskListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept only when shareMenuEnabled is set, with its provider given the
     * current share text. The refresh item is kept only when needRefreshAction holds. Its
     * reference is stored so showRefreshProgress can swap its action view, and a start that was
     * deferred before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info fetch with interruption, drops the service and item references,
     * and clears both of the art view's drawables.
     */
    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();

        AudioService ams = this.audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Rows map to playlist indices by adding playlistOffset, and a negative result is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + playlistOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so that refreshListAdapter, which the
                // playlist receiver calls after the expansion, restores it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            // Stop sends the service's stop action, and it counts as handled even with no service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio44625.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // This builds the text at the moment of the tap. The provider set up in
                // onCreateOptionsMenu gets its intent only when the menu is created.
                startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle items leave handled false, so they are also offered to ThemeHelper and
            // then to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Without a playlist the repeat items change nothing and fall through like unknown
            // items.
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
                    AudioService service = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled above is tried by ThemeHelper first and by the base class second.
        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();

        // The list position is stored on every pause, so a later refreshListAdapter after a load,
        // an expansion or a recreation brings the list back to it.
        saveListPosition();

        // Set in onRetainNonConfigurationInstance and reset here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading, line and
        // text are shown together when its value is non-empty and hidden together otherwise. The
        // title falls back to the no_title string.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.no_title));
                        }
                    }

                    // ======== Artist ========
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    // ======== Album ========
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // ======== Year ========
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // ======== Shoutcast ========
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    // ======== Description ========
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the view is laid out.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Radio44625ScrollRunnable(this, sv));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live streams go through InfoFetchTask,
            // bundled assets through MetadataLoader on an opened asset descriptor, and anything
            // else through UrlLoadTask on its URI. The task is stored so onDestroy can cancel it.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    Radio44625StreamInfoHandler infoListener = new Radio44625StreamInfoHandler(this, item);

                    InfoFetchTask task = new InfoFetchTask(infoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});

                } else {
                    trackInfoItem = item;

                    // The same listener is passed to both the asset task and the URL task.
                    Radio44625TrackInfoListener listener = new Radio44625TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder music and URI a.mp3 give music/a.mp3; a null or
                            // empty folder leaves just a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the task and item are cleared and
                            // Radio44625TrackInfoRunnable is posted for the item through the
                            // handler.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio44625TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlLoadTask task = new UrlLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item set, Radio44625ErrorRunnable is posted and no task is started.
                if (handler != null) {
                    handler.post(new Radio44625ErrorRunnable(this));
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
        // Marks that the activity is being recreated for a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list's scroll state is written into the bundle as well as the field, so
        // onRestoreInstanceState can pass it on to onResume.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // trackInfoItem is saved only while it is set; onCreate treats its presence as a pending
        // fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise no TrackInfoScrollY is written, and onCreate restores it as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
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

        // The refresh flags and the status text go along so that onCreate can restore the
        // progress, the refresh item and the title.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();

        ThemeHelper.applyTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action and the PLAYER_TYPE extra. bindRequested
        // blocks a second bind while bound is still false.
        if (!bound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent i = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null,
                        Radio44625.this, AudioService.class);
                i.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on each start where cacheBound is false; only onStop sets it
        // back to false.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null,
                    Radio44625.this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44625$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio44625$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44625$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the buttons, time and title in line with the service when the service is already
        // known and plays this playlist.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving it. The refresh task is then
        // cancelled with interruption.
        if (playlistExpandable && !Radio44625_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding clears both bind flags, so the next onStart binds again.
        if (bound) {
            unbindService(audioServiceConnection);
            bound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered here, matching its registration in onStart, so no
        // broadcast reaches the screen while it is stopped.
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
        // Cached views are dropped. setTrackTitle and resetSeekBar look them up again, and the
        // null title view also lets refreshPlayback fill in the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress and any pending start are cleared.
        hideRefreshProgress();

        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}
