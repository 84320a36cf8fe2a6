/*
 * Each setter stores one tag and returns the builder so calls can be chained; build passes the six
 * values to TrackInfo's constructor as title, artist, album, year, duration, genre. Tags never set
 * stay null.
 */
package com.mivorio.dev253178.app305041;

/** Collects the tags a metadata retriever gives into a TrackInfo. */
public class MetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public MetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public MetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public MetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    public MetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    public MetadataBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public MetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * build can be called more than once; each call makes a new TrackInfo from the current values.
     */
    public TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
