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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio44622 extends SherlockListActivity implements View.OnClickListener {
   /*
    * Local constants
    */
   private static final String PLAYLIST_FILENAME = "Radio44622_playlist.json";

   // Playlist mode
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

   // Repeat mode
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   /*
    * Saved instance state
    */
   // Currently selected theme
   int themeId = -1;

   // List position
   private Parcelable listState;

   // Player type
   private PlayerType playerType = PlayerType.STREAM;

   /*
    * UI
    */
   // Buttons on playback control header
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   // Trackbar and time view
   SeekBar seekBar;
   TextView currentTimeView;

   // View for track title/status message
   private TextView trackTitleView;

   // Album art
   private ImageView albumArtView;

   // Menu items
   private MenuItem refreshItem;

   // Flag for menu preparation
   private boolean startProgressWhenReady;

   // Playlist expandable
   private boolean playlistExpandable;

   // View for showing track info in dialog
   private View trackInfoView;

   // Set while the instance is being retained over a configuration change
   private boolean retainingInstance;

   // Current status text
   String statusText;

   // Offset of list positions into the playlist
   private int listOffset;

   /*
    * Dynamic local constants
    */
   // Audio item actions
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;

   private boolean shareAllowed = true;
   private boolean shareAvailable = false;

   /*
    * Flags
    */
   private boolean needRefreshAction;

   boolean serviceBound = false;
   private boolean bindRequested = false;

   // Showing track info
   boolean showingTrackInfo;

   boolean pendingFlag = false;

   /*
    * Local resources
    */
   // Handler
   private final Handler handler = new Handler();

   // Toast
   private Toast toast = null;

   /*
    * Saved for re-creating track info
    */
   // For track info
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;

   // For station info
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem trackInfoItem;

   // Scroll position for track info
   int trackInfoScrollY;

   /*
    * Playlist task
    */
   PlaylistTask playlistTask;

   /*
    * Playlist being handled
    */
   Playlist playlist;

   /*
    * Broadcast receivers
    */
   private Radio44622$PlaylistManagerReceiver playlistManagerReceiver;
   private Radio44622$AudioServiceReceiver audioServiceReceiver;
   private Radio44622$SetRingtoneReceiver setRingtoneReceiver;

   /*
    * Task for track info gets
    */
   TrackInfoTask trackInfoTask;

   /*
    * Task cancelled on stop
    */
   private CacheSyncTask5 cacheSyncTask;

   /*
    * Loading/buffering indicator
    */
   ProgressIndicator progressIndicator = new ProgressIndicator(new AltVisibilityToggle(this));

   // Runnable to update progress
   Runnable progressUpdater = new AltProgressUpdater(this);

   // Handle to audio service binder
   AudioService audioService;

   // Handle to audio cache service binder
   AudioCacheService audioCacheService;

   // Audio cache service bound
   boolean cacheBound;

   /*
    * Connection to Audio Service
    */
   private ServiceConnection audioConnection = new AltRadioAudioConnection(this);

   /*
    * Connection to Audio Cache Service
    */
   private ServiceConnection cacheConnection = new AltRadioCacheConnection(this);

   final void clearTrackInfo() {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   final void restorePausedState() {
      updatePlayPauseButtons(false);
      showLoadingIndicator();
   }

   final RepeatMode getRepeatModeValue() {
      return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
   }

   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
         // Get base listening to text
         String nowPlaying = getString(R.string.listening_to);
         String trackTitle = item.getTitle();

         // Do we have a track title?
         if ((trackTitle != null) && (trackTitle.length() > 0)) {
            nowPlayingText = nowPlaying + " " + trackTitle;

            // Get album, artist, and year
            String album = item.getAlbum();
            String artist = item.getArtist();
            String year = item.getYear();

            // Do we have valid text for each?
            boolean haveAlbumInfo = (album != null) && (album.length() > 0);
            boolean haveArtistInfo = (artist != null) && (artist.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            // If we have any of them, add to base text
            if (haveAlbumInfo || haveArtistInfo || haveYear) {
               // Add bit in parentheses to show available data
               nowPlayingText += " (";
               if (haveAlbumInfo) {
                  nowPlayingText += album;
                  if (haveArtistInfo) {
                     nowPlayingText += ", " + artist;
                  }
                  if (haveYear) {
                     nowPlayingText += ", " + year;
                  }
               } else {
                  if (haveArtistInfo) {
                     nowPlayingText += artist;
                     if (haveYear) {
                        nowPlayingText += ", " + year;
                     }
                  } else {
                     if (haveYear) {
                        nowPlayingText += year;
                     }
                  }
               }
               nowPlayingText += ")";
            }

            // Append URI?
            if (item.shouldShareUri()) {
               // Anything to add to?
               if (nowPlayingText.length() > 0) {
                  // Add space to end first
                  nowPlayingText += " ";
               }

               nowPlayingText += item.getUri();
            }
         } else {
            // No title - use URI instead
            trackTitle = item.getUri();
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
               nowPlayingText = nowPlaying + " " + item.getUri();
            }
         }
      }

      // All done
      return nowPlayingText;
   }

   private void setAsSound(int position, int type) {
      // Ensure external storage available
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         // Yes
         // Ensure we have a playlist
         if (playlist != null) {
            // Yes - get current item
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
               audioItem = playlist.getItem(position);
            }

            // Got one?
            if (audioItem != null) {
               // Yes - is it a live stream?
               if (audioItem.getType().isLiveStream()) {
                  // Yes
                  Toast.makeText(Radio44622.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
               } else {
                  // See if we're on Wi-fi
                  TelephonyManager telManager = (TelephonyManager) getSystemService(Radio44622.this.TELEPHONY_SERVICE);
                  boolean telephonyAvailable = (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                  // See if user is attempting to set ringtone on Wi-fi
                  boolean changingSound = true;
                  if (!telephonyAvailable && (type == RingtoneManager.TYPE_RINGTONE)) {
                     // Can't change ringtone
                     changingSound = false;
                     Toast.makeText(Radio44622.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }

                  // Continue only if we can change the sound
                  if (changingSound) {
                     // Set the sound to use the current file
                     Intent ringtoneIntent = new Intent(Radio44622.this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", audioItem);
                     ringtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     ringtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(ringtoneIntent);
                  }
               }
            } else {
               // Error - show text
               Toast.makeText(Radio44622.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            // Error - show text
            Toast.makeText(Radio44622.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         // No external storage available - show message
         Toast.makeText(Radio44622.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   void setupList(ListView lv) {
      // Ensure we have a list view
      if (lv != null) {
         // Yes - get the adapter
         if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44622));
         } else {
            // Get the existing adapter
            PlaylistAdapter ada = (PlaylistAdapter) getListAdapter();
            if (ada != null) {
               // Set adapter values
               ada.setPlaylist(playlist);
            }
         }

         // Get preferences
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            // Yes - restore things from saved preferences
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
         }
      }
   }

   private void setPlaylistMode(PlaylistMode mode, String text) {
      // Set play mode
      if (playlist != null) {
         playlist.setPlaylistMode(mode);
      }

      // Persist in service if available
      Playlist radioPlaylist = null;
      if (audioService != null) {
         radioPlaylist = audioService.getPlaylist();
      }
      if (radioPlaylist != null) {
         radioPlaylist.setPlaylistMode(mode);
      }

      // Get preferences
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         // Yes - save playlist mode
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            editor.commit();
         }
      }

      // Display text?
      if ((text != null) && (text.length() > 0)) {
         // Yes - show text
         showToast(text);
      }
   }

   private void setRepeatMode(RepeatMode mode, String text) {
      // Persist in service if available
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      // Persist in playlist if available
      if (playlist != null) {
         playlist.setRepeatMode(mode);
      }

      // Get preferences
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         // Yes - save repeat mode
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
         }
      }

      // Display text?
      if ((text != null) && (text.length() > 0)) {
         // Yes - show text
         showToast(text);
      }
   }

   final RepeatMode savedRepeatMode() {
      return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
   }

   private void showToast(String text) {
      // Include text?
      if ((text != null) && (text.length() > 0)) {
         // Yes - already have toast?
         if (toast == null) {
            toast = Toast.makeText(Radio44622.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   void updatePlayPauseButtons(boolean playing) {
      // Ensure the buttons are set properly
      boolean showPlay = false;
      if (playing && isPlaylistPlaying()) {
         showPlay = true;
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPlay) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPlay) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   boolean isCached(String uri) {
      // Cached if the cache service has a file for the URI
      return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(audioCacheService.getFilePath(uri)).exists();
   }

   private void playTrack(int position) {
      // Set selected item as current item in playlist
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      // Determine the actual audio item this item represents
      // Get current audio item
      AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);

      // Ensure we got it
      if (audioItem != null) {
         // Got it - fire intent to play it, and bind
         if (audioService != null) {
            // Tell service to start streaming the item indicated
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent startAudio = new Intent(audioService.getPlayAction(), null, Radio44622.this, audioService.getClass());
            startAudio.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(startAudio);

            // Reset title view
            trackTitleView = null;

            // Bind to service, if not yet bound (if we are, update now playing)
            if (!serviceBound) {
               bindRequested = true;
               bindService(startAudio, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateNowPlaying();
            }
         }
      }
   }

   void applyPlaylist(Playlist newPlaylist) {
      // Ensure we can do this
      if (audioService != null) {
         // Ensure we have a new playlist
         if (newPlaylist != null) {
            // Yes - get the playlist associated with the service
            Playlist radioPlaylist = audioService.getPlaylist();
            if (radioPlaylist != null) {
               Playlist.checkState();

               // Are they the same instance?
               if (radioPlaylist != newPlaylist) {
                  // No - are they the same playlist?
                  if (!radioPlaylist.isSamePlaylist(newPlaylist)) {
                     // No - do nothing
                     return;
                  }

                  // Yes - look for current item from service
                  int radioPos = radioPlaylist.getCurrentIndex();
                  if ((radioPos == -1) || (!AudioItem.isSame(radioPlaylist.getItem(radioPos), audioService.getCurrentItem()))) {
                     // Not available or not found - get audio item
                     AudioItem serviceItem = audioService.getCurrentItem();

                     // Look for it
                     if (serviceItem != null) {
                        radioPos = newPlaylist.indexOf(serviceItem);

                        // Not found - try again with URI
                        if (radioPos == -1) {
                           radioPos = newPlaylist.indexOfUri(serviceItem.getUri());
                        }
                     } else {
                        radioPos = -1;
                     }
                  }

                  // Set track position
                  if (newPlaylist.isValidIndex(radioPos)) {
                     newPlaylist.setCurrentIndex(radioPos);
                  }
               }

               // Either case, copy playback state
               newPlaylist.setPlaybackState(audioService.getState());
            }

            // Apply this to the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
         }
      }
   }

   void setCurrentTime(String time) {
      // Ensure we have the view
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      // Set text if available
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private String soundTypeName(int type) {
      // Determine the name of the type
      String typeName = null;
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return typeName;
   }

   void setTrackTitle(String title) {
      // Save for later in case UI not shown
      statusText = title;

      // Display it
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   final void expandPlaylist() {
      // Start service to expand and load internal playlist
      Intent expandPlaylist = new Intent("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.EXPAND", null, this, Radio44622_PlaylistManager.class);

      // Build playlist to expand/load
      Playlist playlistInfo = new PlaylistBuilder(this)
            .setPath("Radio44622/radio_playlist_305041_253178_44622")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(currentPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
      if (playlistInfo != null) {
         // Add playlist to intent
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlistInfo);

         // Next add resources to load
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44622_track_files);
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44622_track_titles);
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44622_track_descriptions);
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44622_track_types);

         // Add filename
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

         // Add save instruction
         expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

         // Start service
         startService(expandPlaylist);

         // Show progress
         showRefreshProgress();
      } else {
         // Show message
         Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();

         // Try to set up list with an empty playlist
         setupList(getListView());
      }
   }

   final PlaylistMode currentPlaylistMode() {
      // Determine source of playlist mode
      PlaylistMode mode = null;
      if (mode == null) {
         // No - use whatever is available
         if (playlist != null) {
            // Use current playlist
            mode = playlist.getPlaylistMode();
         } else if (audioService != null) {
            // Use mode from audio service
            mode = audioService.getPlaylistMode();
         } else {
            // Nothing available - use default
            mode = PlaylistMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void savePlayerState() {
      // Get the items to be saved
      int listIndex = getListView().getFirstVisiblePosition();
      View cv = getListView().getChildAt(0);
      int listTop = (cv == null) ? 0 : cv.getTop();

      // Get handle to saved preferences
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Yes - get editor
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Got it - save things
            editor.putInt("listIndex", listIndex);
            editor.putInt("listTop", listTop);

            if (playlist != null) {
               editor.putString("playerState", playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            // Commit changes
            editor.commit();
         }
      }
   }

   final boolean isPlaylistPlaying() {
      // Ensure we have playlist and service running it
      return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private Intent buildShareIntent() {
      // Build text to share
      String text = "";
      if (audioService != null && audioService.hasCurrentTrack()) {
         // Get now playing info from audio service
         String nowPlaying = audioService.getNowPlayingText();

         // Ensure it's valid
         if ((nowPlaying != null) && (nowPlaying.length() > 0)
               && (!nowPlaying.equals(getString(R.string.no_track)))) {
            // Set base text
            text = getString(R.string.listening_to) + " " + nowPlaying;
         }

         // Append URI of current item?
         AudioItem sItem = audioService.getCurrentItem();
         if ((sItem != null) && (sItem.shouldShareUri())) {
            // Anything to add to?
            if (text.length() > 0) {
               // Add space to end first
               text += " ";
            }

            text += sItem.getUri();
         }
      } else {
         // No - is a track selected?
         if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Yes - get currently selected item and build now playing text
            text = buildNowPlayingText(playlist.getCurrentItem());
         }
      }

      // No text yet?
      if (text.length() == 0) {
         // Use theme name as value
         String themeName = ThemeHelper.getAppName(this, themeId);
         String nowPlaying = getString(R.string.listening_to);
         text = nowPlaying + " " + themeName;
      }

      // Build share intent
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      return shareIntent;
   }

   void showLoadingIndicator() {
      if (progressIndicator != null) {
         progressIndicator.start();
      }
   }

   void hideLoadingIndicator() {
      // Shut off progress
      if ((progressIndicator != null) && (currentTimeView != null)) {
         progressIndicator.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void showRefreshProgress() {
      // Show progress in the refresh item if it exists, otherwise show it when ready
      if (refreshItem != null) {
         // Can show it now, so do it
         refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   final void hideRefreshProgress() {
      // Clear progress from refresh item
      if (refreshItem != null) {
         refreshItem.setActionView(null);
      }
      startProgressWhenReady = false;
   }

   void resetPlaybackProgress() {
      // Ensure we have the seek bar
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      // Clear times
      setCurrentTime("0:00");
   }

   final void updateNowPlaying() {
      // Update now playing info if the service is playing this playlist
      if (audioService != null && isPlaylistPlaying()) {
         // Is now playing info available?
         if (audioService.hasCurrentTrack()) {
            // Yes - set track title if not available
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            // Set current time
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
               setCurrentTime(TimeFormat.format(currentPosition));
            } else {
               setCurrentTime("0:00");
            }

            // Are we playing?
            if (audioService.isPlaying()) {
               // Yes - see if we have the time view
               if (currentTimeView != null) {
                  // Yes - post progress updater
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            // Not available - set time to 0
            setCurrentTime("0:00");
         }

         // Set up actions
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   final void savePlaylist() {
      // Start service to save internal playlist
      Intent expandPlaylist = new Intent("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.SAVE", null, this, Radio44622_PlaylistManager.class);

      // Add filename
      expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

      // Add playlist
      expandPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);

      // Start service
      startService(expandPlaylist);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // First see if base class handles result
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      // Notify ad manager
      AdManager.onBackPressed(this);

      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         // Get ID of view
         final int viewId = v.getId();
         if (viewId == R.id.play) {
            // Play button pressed - start streaming
            if (audioService != null) {
               // Tell service to start streaming the item indicated
               audioService.setPlaylist(playlist);
               audioService.refresh();
               Intent startAudio = new Intent(audioService.getPlayAction(), null, Radio44622.this, audioService.getClass());
               startAudio.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               startAudio.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
               startService(startAudio);
            }
         } else if (viewId == R.id.pause) {
            // Paused pressed - pause streaming
            if (audioService != null) {
               Intent pauseAudio = new Intent(audioService.getPauseAction(), null, Radio44622.this, audioService.getClass());
               startService(pauseAudio);
            }
         } else if (viewId == R.id.stop) {
            // Stop pressed - stop playback
            if (audioService != null) {
               Intent stopAudio = new Intent(audioService.getStopAction(), null, Radio44622.this, audioService.getClass());
               startService(stopAudio);
            }
         } else if (viewId == R.id.prev) {
            // Back pressed - move back to previous item
            if (isPlaylistPlaying()) {
               Intent prevAudio = new Intent(audioService.getPreviousAction(), null, Radio44622.this, audioService.getClass());
               startService(prevAudio);
            } else {
               if (playlist != null) {
                  playlist.moveToPrevious();

                  // Notify list view of change
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Radio44622.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.next) {
            // Advance pressed - move forward to next item
            if (isPlaylistPlaying()) {
               Intent nextAudio = new Intent(audioService.getNextAction(), null, Radio44622.this, audioService.getClass());
               startService(nextAudio);
            } else {
               if (playlist != null) {
                  playlist.moveToNext(AdvanceMode.MANUAL);

                  // Notify list view of change
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Radio44622.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle_box) {
            // Change play mode
            if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
               // Change to shuffle
               setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
               // Change to sequential
               setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
         } else if (viewId == R.id.indicator_repeat_box) {
            // Change repeat mode
            RepeatMode repeatMode = savedRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                  break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      // Ensure valid item
      int itemPosition = item.getItemId();
      if (itemPosition != -1) {
         // Yes - adjust for any offset
         itemPosition += listOffset;

         switch (item.getGroupId()) {
            case 1:
               // Set as ringtone
               if (ringtoneAllowed) {
                  setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
               }
               break;

            case 2:
               // Set as notification sound
               if (notificationAllowed) {
                  setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;

            case 3:
               // Set as alarm sound
               if (alarmAllowed) {
                  setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
               }
               break;

            case 4:
               // Share
               if (shareAllowed) {
                  // Build share intent
                  Intent shareIntent = null;

                  // Ensure we have a playlist
                  if (playlist != null) {
                     // Yes - get current item
                     AudioItem audioItem = playlist.getItem(itemPosition);

                     // Got one?
                     if (audioItem != null) {
                        // Yes - build text from it
                        String shareText = buildNowPlayingText(audioItem);

                        // No text?
                        if (shareText.length() == 0) {
                           // Use theme name as value
                           String themeName = ThemeHelper.getAppName(Radio44622.this, themeId);
                           String nowPlaying = getString(R.string.listening_to);
                           shareText = nowPlaying + " " + themeName;
                        }

                        // Create intent to share this item
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        // Error - show text
                        Toast.makeText(Radio44622.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     // Error - show text
                     Toast.makeText(Radio44622.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                  }

                  // Start activity if possible
                  if (shareIntent != null) {
                     // Launch activity
                     startActivity(shareIntent);
                  }
               }
               break;

            case 6:
               // Track info
               if (playlist != null) {
                  // Yes - get current item
                  AudioItem audioItem = playlist.getItem(itemPosition);

                  // Got one?
                  if (audioItem != null) {
                     audioItem.getType().isLiveStream();

                     // Save it
                     trackInfoItem = audioItem;

                     // Show loading dialog
                     showDialog(3);
                  }
               }
               break;

            case 11:
               if (playlist != null) {
                  // Get current item
                  AudioItem audioItem = playlist.getItem(itemPosition);

                  // Got one?
                  if (audioItem != null) {
                     // Yes - can it be cached?
                     if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                        // Yes - attempt to cache it (do we have the service?)
                        if (audioCacheService != null) {
                           // Yes - download and play when done
                           audioCacheService.download(audioItem.getUri(), false, true);
                        } else {
                           // Use intent to cache and play
                           Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, Radio44622.this, AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                           cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               break;

            case 12:
               if (playlist != null) {
                  // Get current item
                  AudioItem audioItem = playlist.getItem(itemPosition);

                  // Got one?
                  if (audioItem != null) {
                     // Yes - can it be cached?
                     if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                        // Yes - attempt to cache it (do we have the service?)
                        if (audioCacheService != null) {
                           // Yes - download
                           audioCacheService.download(audioItem.getUri(), false, false);
                        } else {
                           // Use intent to cache
                           Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, Radio44622.this, AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                           cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               break;

            case 13:
               // Cancel download (if we have the service to do so)
               if ((playlist != null) && (audioCacheService != null)) {
                  // Get current item
                  AudioItem audioItem = playlist.getItem(itemPosition);

                  // Got one?
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.getUri());
                  }
               }
               break;

            case 14:
               // Play cached file
               playTrack(itemPosition);
               break;

            case 15:
               playTrack(itemPosition);
               break;

            case 16:
               if ((audioService != null) && (playlist != null)) {
                  // Is this the current item in the service?
                  boolean advance = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition));
                  if (advance) {
                     // Yes - pause it
                     audioService.refresh();
                     audioService.setAutoResume(false);
                     Intent startAudio = new Intent(audioService.getPauseAction(), null, Radio44622.this, audioService.getClass());
                     startService(startAudio);
                  }
               }
               break;

            case 17:
               if ((audioService != null) && (playlist != null)) {
                  // Is this the current item in the service?
                  boolean advance = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition));
                  if (advance) {
                     // Yes - stop it
                     audioService.refresh();
                     audioService.setAutoResume(false);
                     Intent startAudio = new Intent(audioService.getStopAction(), null, Radio44622.this, audioService.getClass());
                     startService(startAudio);
                  }
               }
               break;

            case 18:
               if ((audioService != null) && (playlist != null)) {
                  // If this is the current item in the service, skip to the
                  // next item
                  boolean advance = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition));
                  if (advance) {
                     // Yes - stop playing
                     audioService.refresh();
                     audioService.setAutoResume(false);
                     audioService.releasePlayer();
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(playlist.getEntry(itemPosition));
                     }
                     advance = true;
                  } else {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(playlist.getEntry(itemPosition));
                        advance = true;
                     }
                  }

                  // Redraw list?
                  if (advance) {
                     // Yes - notify adapter
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        // Notify adapter
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case 19:
               if (playlist != null) {
                  // Yes - get current item
                  AudioItem audioItem = playlist.getItem(itemPosition);

                  // Got one?
                  if (audioItem != null) {
                     // Yes - remove it from cache
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.getUri());
                     } else {
                        // Use service
                        Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                        startService(cacheIntent);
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

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Build layout
      setContentView(R.layout.audio_list);

      // Ensure correct view for control panel
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         // ViewStub is still being used - inflate proper view
         viewStub.setLayoutResource(R.layout.radio_controls);
         viewStub.setInflatedId(viewStub.NO_ID);

         // Inflate it
         View stubView = viewStub.inflate();
         if (stubView == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Get UI elements
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         // Add handler
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         // Add handler
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         // Add handler
         stopButton.setOnClickListener(this);
      }

      // Set up theming
      // Ensure we have the theme selected
      if (themeId == -1) {
         themeId = ThemeHelper.getThemeId(this);
      }

      // Try to add ActionBar theme
      ActionBar ab = getSupportActionBar();
      if (ab != null) {
         // Set value
         ThemeHelper.setHomeEnabled(ab, false);

         // Now set the preferred theme for this activity
         ThemeHelper.applyTheme(ab, themeId);
      }

      // Get the list view
      final ListView lv = getListView();

      // Add context menu handling
      registerForContextMenu(lv);

      boolean gotInfo = false;
      if (savedInstanceState != null) {
         // Yes - get items
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            // Restart the retrieval
            gotInfo = true;
         } else {
            // No - see if we're showing track info
            if (showingTrackInfo) {
               // Yes - restore info
               gotInfo = true;
            }
         }

         // Track info items
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");

         // Station info items
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         // Scroll status for track info
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Save status
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // Refresh action state
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Is the playlist manager already loading or expanding it?
      boolean playlistLoaded = Radio44622_PlaylistManager.isLoadingOrExpanding(this);
      if (!playlistLoaded) {
         // No - if the playlist is expandable, need to load the playlist file
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio44622_track_types, R.array.Radio44622_track_files);
         if (playlistExpandable) {
            // Yes - need refresh action
            needRefreshAction = true;

            // Determine staleness of playlist
            long maxAge = 0;

            // If the user is viewing track info, staleness does not apply
            if (showingTrackInfo || gotInfo) {
               maxAge = 0;
            } else {
               // Make it older than a day
               maxAge = 24 * 3600 * 1000;
            }

            // Start service to load internal playlist
            Intent loadPlaylist = new Intent("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.LOAD", null, this, Radio44622_PlaylistManager.class);

            // Add filename
            loadPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

            // Add age requirements
            loadPlaylist.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

            // Start service
            startService(loadPlaylist);
         } else {
            // It is not - create playlist from the defined resources
            playlist = new PlaylistBuilder(this)
                  .setPath("Radio44622/radio_playlist_305041_253178_44622")
                  .addTracks(this, R.array.Radio44622_track_files, R.array.Radio44622_track_titles, R.array.Radio44622_track_descriptions, R.array.Radio44622_track_types)
                  .setExpandMode(ExpandMode.AUTOMATIC)
                  .setPlaylistMode(currentPlaylistMode())
                  .setRepeatMode(RepeatMode.OFF)
                  .setOwner(getClass().getName())
                  .build();

            // Set up list adapter
            setupList(lv);
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44622_track_types, R.array.Radio44622_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Playlist already loaded - see if the playlist manager is busy
         if (Radio44622_PlaylistManager.isExpanding(this)) {
            // Show refresh progress
            showRefreshProgress();
         }
      }

      // Volume control buttons change the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Notify ad manager
      AdManager.showInterstitial(this);

      StartupHelper.init(this);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Build up cumulative menu
      super.onCreateContextMenu(menu, v, menuInfo);

      // Build popup menu
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      int itemPosition = info.position + listOffset;

      // Valid position?
      if (playlist != null) {
         if (playlist.isValidIndex(itemPosition)) {
            // Set title
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null) {
               menu.setHeaderTitle(audioItem.getTitle());

               // Add track info support
               menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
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
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Determine what to create
      Dialog dialog = null;
      switch (id) {
         case 0:
            dialog = DialogFactory.create(this);
            break;

         case 2:
            // Inflate view
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Build dialog
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(R.string.ok, new AltResetLoadingOnClick(this))
                  .setOnCancelListener(new AltResetLoadingOnCancel(this))
                  .create();
            break;

         case 3:
            // Build dialog that shows progress spinner
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            dialog = pDialog;
            pDialog.setOnCancelListener(new AltCancelLoadOnCancel(this));
            break;

         default:
            // Call internal method
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
      // Add our menu
      com.actionbarsherlock.view.MenuInflater mi = getSupportMenuInflater();
      mi.inflate(R.menu.radio_list_options_menu, menu);

      // Do we have something to share?
      if (shareAvailable) {
         // Yes - add it
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
            shareProvider.setShareHistoryFileName("share_history.xml");
            shareProvider.setShareIntent(buildShareIntent());
         }
      } else {
         // No - remove it as an option
         menu.removeItem(R.id.share);
      }

      mi.inflate(R.menu.default_options_menu, menu);

      // Did we add the REFRESH item?
      if (needRefreshAction) {
         // Yes - get the item
         refreshItem = menu.findItem(R.id.refresh);

         // Can we begin update?
         if (startProgressWhenReady) {
            // Yes = show it
            showRefreshProgress();
         }
      } else {
         // No REFRESH item needed - remove it
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      // Notify ad manager
      AdManager.onDestroy();

      // Call internal method
      super.onDestroy();

      AudioService stopService = audioService;

      // Cancel track info task
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      // Clear references
      trackInfoItem = null;

      audioService = null;

      // Verify artwork view still set
      if (albumArtView != null) {
         // Yes - make sure we free the drawable
         albumArtView.setImageDrawable(null);
         albumArtView.setBackgroundDrawable(null);
         albumArtView = null;
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      // Adjust for any offset
      int actualPosition = position + listOffset;

      // Position okay?
      if (actualPosition >= 0) {
         // Yes - play track in service
         playTrack(actualPosition);
      }

      // Call internal method with original value of position
      super.onListItemClick(l, v, position, id);
   }

   @Override
   public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
      // Determine what to do based on id
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop:
            // Stop pressed - stop playback
            if (this.audioService != null) {
               Intent stopAudio = new Intent(this.audioService.getStopAction(), null, Radio44622.this, this.audioService.getClass());
               startService(stopAudio);
            }
            handled = true;
            break;

         case R.id.refresh:
            // Save current player state
            savePlayerState();

            // Refresh clicked - expand/load playlist
            expandPlaylist();
            handled = true;
            break;

         case R.id.share:
            // Share what is playing
            startActivity(buildShareIntent());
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

         // View current track
         case R.id.goto_current_track:
            if (playlist != null) {
               AudioService currentService = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }

      // If handled, we're done
      if (!handled) {
         // See if themes handles it
         if (ThemeHelper.handleOptionsItem(this, item)) {
            // Yes - handled
            handled = true;
         } else {
            // No - call parent
            handled = super.onOptionsItemSelected(item);
         }
      }

      // Return result
      return handled;
   }

   @Override
   protected void onPause() {
      // Notify ad manager
      AdManager.prepare();
      AdManager.onPause();

      // Call internal method
      super.onPause();

      // Persist player state
      savePlayerState();

      // No longer retaining instance
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Call parent
      super.onPrepareDialog(id, dialog);

      // Finish customizing
      if (id == 2) {
         // Ensure we have track info
         if (showingTrackInfo && trackInfoView != null) {
            // Get title text view
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // Have valid value?
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  // Yes - show it
                  textView.setText(trackInfoTitle);
               } else {
                  // No - show stand-in
                  textView.setText(getString(R.string.no_title));
               }
            }

            // Get artist items
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Have valid value?
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               // Yes - show it
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               // No - hide controls
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Get album controls
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            // Have valid value?
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               // Yes - show it
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               // No - hide controls
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Get year controls
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            // Have valid value?
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               // Yes - show it
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               // No - hide controls
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Get shoutcast info items
            View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // Have valid value?
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               // Yes - show it
               if (shoutCastHeading != null) {
                  shoutCastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutCastLine != null) {
                  shoutCastLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               // No - hide controls
               if (shoutCastHeading != null) {
                  shoutCastHeading.setVisibility(View.GONE);
               }
               if (shoutCastLine != null) {
                  shoutCastLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Get description items
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            // Have valid value?
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               // Yes - show it
               if (descHeading != null) {
                  descHeading.setVisibility(View.VISIBLE);
               }
               if (descLine != null) {
                  descLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Scroll
                  ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new ScrollPositionRunnable(this, scrollView));
                  }
               }
            } else {
               // No - hide controls
               if (descHeading != null) {
                  descHeading.setVisibility(View.GONE);
               }
               if (descLine != null) {
                  descLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Ensure the item is valid
         AudioItem audioItem = trackInfoItem;
         if (audioItem != null) {
            // Save it
            trackInfoItem = audioItem;

            // Is it a live stream?
            if (audioItem.getType().isLiveStream()) {
               // Yes - create task to get stream info
               StreamInfoListener2 metadataListener = new StreamInfoListener2(this, audioItem);
               InfoFetchTask infoTask = new InfoFetchTask(metadataListener);
               trackInfoTask = infoTask;

               // Execute it
               infoTask.execute(audioItem.getUri());
            } else {
               // Start task to get track info
               AltTrackInfoListener trackListener = new AltTrackInfoListener(this, audioItem);

               // Shipped with app?
               if (audioItem.isAsset()) {
                  // Yes - start task on the asset
                  MetadataLoader loader = new MetadataLoader(trackListener);
                  trackInfoTask = loader;

                  try {
                     // Get the uri of the file
                     String fileName = audioItem.getUri();

                     // Get folder of audio item
                     String folder = playlist != null ? playlist.getFolder() : null;

                     // Prepend it to the filename
                     if ((folder != null) && (!"".equals(folder))) {
                        fileName = folder + "/" + fileName;
                     }

                     // Get file descriptor
                     AssetFileDescriptor afd = getAssets().openFd(fileName);

                     // Execute it
                     loader.execute(afd);
                  } catch (IOException e) {
                     // Could not open asset file
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new AltTrackInfoRunnable(this, audioItem));
                     }
                  }
               } else {
                  // No - load from its URI
                  UrlLoadTask urlTask = new UrlLoadTask(trackListener);
                  trackInfoTask = urlTask;

                  // Execute it
                  urlTask.execute(audioItem.getUri());
               }
            }
         } else {
            // No - show error
            if (handler != null) {
               handler.post(new AltShowTrackInfoError(this));
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   @Override
   protected void onRestart() {
      // Call parent method
      super.onRestart();

      // Notify ad manager if the playlist is expandable
      if (playlistExpandable) {
         AdManager.isLoaded();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Call parent
      super.onRestoreInstanceState(savedInstanceState);

      // Get list position
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      // Call parent
      super.onResume();

      // Need to restore list position?
      if (listState != null) {
         // Yes - restore it
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }

      // Notify ad manager
      AdManager.onActivityResumed(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Flag that the instance is being retained
      retainingInstance = true;

      // Call parent
      Object data = super.onRetainNonConfigurationInstance();
      return data;
   }

   @Override
   public void onSaveInstanceState(Bundle state) {
      // Allow superclass to handle this first
      super.onSaveInstanceState(state);

      // Save current position in list
      listState = getListView().onSaveInstanceState();
      state.putParcelable("listState", listState);

      // Save audio item if present
      if (trackInfoItem != null) {
         state.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // If showing track info now, grab scroll position
      if (showingTrackInfo && trackInfoView != null) {
         // Get scroll position
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // Save it
            trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      // Track info items
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);

      // Station info items
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);

      // Save refresh action state
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Save status
      state.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      // Allow superclass to handle event
      super.onStart();

      // Notify ad manager
      AdManager.isEnabled();

      // Update action bar if needed
      ThemeHelper.applyTheme(getSupportActionBar(), themeId);

      // Get player type from preferences
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to service, if not yet bound
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent bindServiceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, Radio44622.this, AudioService.class);
         bindServiceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
         bindService(bindServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Bind to cache service, if not yet bound
      if (!cacheBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, Radio44622.this, AudioCacheService.class);
         bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to receive playback state updates
      if (audioServiceReceiver == null) {
         IntentFilter radioScreenFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
         radioScreenFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
         radioScreenFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
         radioScreenFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
         radioScreenFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
         radioScreenFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Radio44622$AudioServiceReceiver(this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, radioScreenFilter);
         }
      }

      // Register to receive ringtone confirmation
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new Radio44622$SetRingtoneReceiver(this);
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Register to receive playlist updates
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new Radio44622$PlaylistManagerReceiver(this);
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Update things
      updateNowPlaying();
   }

   @Override
   protected void onStop() {
      // Allow superclass to handle event
      super.onStop();

      // Save any changes to the in-use playlist
      if (playlistExpandable) {
         // Only if the playlist manager is not saving or expanding
         if (!Radio44622_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // Stop cache task
      if (cacheSyncTask != null) {
         // Yes - stop it
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from service
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Unbind from cache service
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregister playback state update receiver
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // Unregister broadcast ringtone receiver
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      // Unregister playlist update receiver
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Release control reference
      trackTitleView = null;

      // Release seekbar reference
      seekBar = null;

      // Hide refresh
      hideRefreshProgress();

      // Notify ad manager
      AdManager.onStop();
   }

   @Override
   protected void onUserLeaveHint() {
      AudioService leaveService = audioService;
   }
}
