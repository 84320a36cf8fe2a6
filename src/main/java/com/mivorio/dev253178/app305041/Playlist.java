package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's track list with its position and its play order. The id is the station's asset
 * folder ("RadioNNNNN/radio_playlist_..."), which also names the playlist to its manager.
 */
public class Playlist implements Parcelable {
    private static final Random random = new Random();

    final String id;
    final String activityClassName;
    String title;
    String description;
    String image;
    String category;
    String options;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(String id, String activityClassName) {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    /** True when the station's track types name a playlist to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioResource.fromToken(types[i]) == AudioResource.PLAYLIST) return true;
        }
        return false;
    }

    /** Called before playlists are compared; a playlist holds no state that needs checking. */
    public static void checkState() {
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getCategory() {
        return category;
    }

    public String getOptions() {
        return options;
    }

    /** The asset folder of the playlist's asset tracks. */
    public String getFolder() {
        return id;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the track at the index, the key of the audio cache. */
    public String getEntry(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return item == null ? -1 : indexOfUri(item.getUri());
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the track that follows. Shuffle picks another track at random. In order, a track
     * that ended is repeated with ONE_TRACK; past the last track the list starts again when the
     * user asked or with ALL_TRACKS, and otherwise ends (no current track).
     */
    public void moveToNext(AdvanceMode advanceMode) {
        int size = items.size();
        if (size == 0) return;
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return;
        if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
            int next = random.nextInt(size - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (advanceMode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /** Moves to the track before, from the first to the last. */
    public void moveToPrevious() {
        if (items.isEmpty()) return;
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlaybackState(PlaybackState playerState) {
        this.playerState = playerState;
    }

    /** The same station's list with the same tracks in the same order. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null || !id.equals(other.id) || items.size() != other.items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /** The same station's playlist, in this or another version (expanded, reloaded): same id. */
    public boolean isSameSource(Playlist other) {
        return other != null && id.equals(other.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeString(title);
        out.writeString(description);
        out.writeString(image);
        out.writeString(category);
        out.writeString(options);
        out.writeTypedList(items);
        out.writeInt(currentIndex);
        out.writeString(playlistMode.name());
        out.writeString(repeatMode.name());
        out.writeString(playerState.name());
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist playlist = new Playlist(in.readString(), in.readString());
            playlist.title = in.readString();
            playlist.description = in.readString();
            playlist.image = in.readString();
            playlist.category = in.readString();
            playlist.options = in.readString();
            in.readTypedList(playlist.items, AudioItem.CREATOR);
            playlist.currentIndex = in.readInt();
            playlist.playlistMode = PlaylistMode.valueOf(in.readString());
            playlist.repeatMode = RepeatMode.valueOf(in.readString());
            playlist.playerState = PlaybackState.valueOf(in.readString());
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
