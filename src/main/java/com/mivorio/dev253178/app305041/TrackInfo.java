package com.mivorio.dev253178.app305041;

/** A track's tags; a missing tag is null. */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null, null);

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The tags of a track that could not be read. */
    public static TrackInfo empty() {
        return EMPTY;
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
}
