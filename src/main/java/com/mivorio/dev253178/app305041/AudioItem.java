package com.mivorio.dev253178.app305041;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (a URL, or a file name in the playlist's asset folder),
 * its texts and its kind.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioResource.REMOTE);

    private final String uri;
    private final String title;
    private final String description;
    private final AudioResource type;
    private String artist;
    private String album;
    private String year;

    AudioItem(String uri, String title, String description, AudioResource type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Two items are the same track when both are present and have the same location. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri.equals(second.uri);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public AudioResource getType() {
        return type;
    }

    public boolean isAsset() {
        return type == AudioResource.ASSET;
    }

    /** Only remote files can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == AudioResource.REMOTE;
    }

    /** A shared text names the track's URL unless it is a file inside the app. */
    public boolean shouldShareUri() {
        return type != AudioResource.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioResource.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
