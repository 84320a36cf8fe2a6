/*
 * Collects a station's fields and its rows of four strings through chained setters, then turns
 * them into one Playlist in build(). Rows keep their added order, and an expanded entry's streams
 * take that entry's place. Expansion reads the PLS or M3U text over HTTP and keeps nothing until
 * the whole text is read. One volatile state field is shared with the thread that may call
 * cancel(). build() moves it from PENDING to RUNNING to FINISHED, and a CANCELLED state always
 * stays CANCELLED.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a station's Playlist from its four track arrays. With ExpandMode.AUTOMATIC an entry of
 * the playlist kind is replaced, while building, by the entries of the PLS or M3U list its URL
 * serves, so an expanding build belongs on a worker thread. A build is a task that can be
 * cancelled from another thread.
 */
public class PlaylistBuilder {
    /**
     * Written by cancel() from any thread and read before each row in build(). It is volatile so
     * the loop sees a cancel without locking.
     */
    private volatile TaskState state = TaskState.PENDING;
    private String id;
    private String owner;
    private String title;
    private String description;
    private String image;
    private String category;
    private String options;
    private int startIndex;
    /**
     * Defaults: expand playlist entries, play in list order, no repeat.
     */
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Each entry is {file, title, description, type token} in that order. build() and expand read
     * track[0] to track[3] by these positions.
     */
    private final List<String[]> tracks = new ArrayList<String[]>();

    /**
     * The context is not kept. id and owner stay null until setPath and setOwner are called.
     */
    public PlaylistBuilder(Context context) {
    }

    /**
     * Sets the same two fields that setPath and setOwner set.
     */
    public PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.owner = activityClassName;
    }

    /** The playlist's id, which is its asset folder. */
    public PlaylistBuilder setPath(String path) {
        id = path;
        return this;
    }

    public PlaylistBuilder setOwner(String activityClassName) {
        owner = activityClassName;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    public PlaylistBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistBuilder setOptions(String options) {
        this.options = options;
        return this;
    }

    /**
     * Applied only if build() finds it a valid index for the finished list. Otherwise the playlist
     * starts at 0, so 5 with three items gives 0.
     */
    public PlaylistBuilder setStartIndex(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Adds the tracks of a station's four string arrays, read from the resources. */
    public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int typesResId) {
        // The four resource arrays must be parallel: the same index in each describes one track.
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    /** Adds one track per index of the four parallel arrays. */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Only files.length drives the loop. Extra titles, descriptions or types are ignored, and
        // a shorter array throws ArrayIndexOutOfBoundsException. With 3 files and 2 titles, the
        // first two rows are added and i = 2 throws.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
        }
        return this;
    }

    public String getId() {
        return id;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public void cancel() {
        // Takes effect at the next check in build(). A cancel before build() yields a playlist
        // with no tracks.
        state = TaskState.CANCELLED;
    }

    /**
     * The playlist. A playlist to expand that can't be read adds no tracks; a cancelled build
     * stops adding tracks (the caller asks isCancelled()).
     */
    public Playlist build() {
        // A cancel that came first is kept, so the loop below stops at its first check.
        if (state != TaskState.CANCELLED) state = TaskState.RUNNING;
        Playlist playlist = new Playlist(id, owner);
        playlist.title = title;
        playlist.description = description;
        playlist.image = image;
        playlist.category = category;
        playlist.options = options;
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        for (String[] track : tracks) {
            // Checked before each row only. A cancel during a slow expand lets that fetch finish
            // and keep its entries, and the rows after it are skipped.
            if (state == TaskState.CANCELLED) break;
            AudioResource type = AudioResource.fromToken(track[3]);
            // With any other expand mode, a playlist-kind row stays one item of type PLAYLIST.
            if (type == AudioResource.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                try {
                    // Appends straight into items, so the expanded streams sit where this row
                    // would have been.
                    expand(track[0], track[1], track[2], playlist.items);
                } catch (IOException e) {
                    // A failed fetch drops only this row, and the other rows still build.
                    Log.w("PlaylistBuilder", "Unable to expand " + track[0], e);
                }
            } else {
                playlist.items.add(new AudioItem(track[0], track[1], track[2], type));
            }
        }
        playlist.setCurrentIndex(playlist.isValidIndex(startIndex) ? startIndex : 0);
        // Only a build that was not cancelled reaches FINISHED, so isCancelled() still answers
        // true after a cancelled build returns.
        if (state == TaskState.RUNNING) state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * Reads a PLS ("FileN=", "TitleN=") or M3U ("#EXTINF:length,title" before each URL) list and
     * adds its entries as live streams; an entry without a title takes the playlist entry's.
     */
    private static void expand(String url, String title, String description, List<AudioItem> items)
            throws IOException {
        // 15 s to connect and 30 s per read. A timeout is an IOException, so build() logs it and
        // drops the row.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Parallel lists. PLS lines place a value at its number, and an M3U URL line appends a
        // title and file pair.
        List<String> files = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        try {
            // Any status other than 200 fails the whole entry before its body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String pendingTitle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int equals = line.indexOf('=');
                // A "File" prefix in any case, with at least one character before the '='. For
                // "File2=x", "2" goes to set() and x lands at index 1.
                if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                    set(files, line.substring(4, equals), line.substring(equals + 1));
                } else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 5) {
                    set(titles, line.substring(5, equals), line.substring(equals + 1));
                } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    // Keeps the text after the first comma, so "#EXTINF:-1,Morning Show" gives
                    // "Morning Show" to the next URL line. A second #EXTINF before a URL replaces
                    // it.
                    pendingTitle = line.substring(line.indexOf(',') + 1);
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && (equals < 0 || line.lastIndexOf('/', equals) >= 0)) {
                    // An M3U URL line is not blank, not a comment or [section] header, and has no
                    // '=' or a '/' before its first '='. So "a/b?x=1" is taken and "Version=2" is
                    // not. A URL with no #EXTINF before it gets a null title.
                    titles.add(pendingTitle);
                    files.add(line);
                    // A title is used for one URL only.
                    pendingTitle = null;
                }
            }
        } finally {
            // Runs on a bad status or a read error too, before the exception leaves the method.
            connection.disconnect();
        }
        // Reached only after the whole text was read, so a fetch that fails part way adds nothing.
        for (int i = 0; i < files.size(); i++) {
            // A gap in PLS numbers, such as File1 and File3 with no File2, leaves a null slot that
            // is skipped here.
            if (files.get(i) == null) continue;
            // An empty title also falls back to the playlist entry's title.
            String entryTitle = i < titles.size() && titles.get(i) != null && titles.get(i).length() > 0
                    ? titles.get(i) : title;
            // Every expanded entry is typed STREAM and shares the playlist entry's description.
            items.add(new AudioItem(files.get(i), entryTitle, description, AudioResource.STREAM));
        }
    }

    /** Puts a PLS value at its 1-based number. */
    private static void set(List<String> list, String number, String value) {
        int index;
        try {
            // PLS numbers are 1-based: "3" becomes index 2.
            index = Integer.parseInt(number.trim()) - 1;
        } catch (NumberFormatException e) {
            // A suffix that is not a number is ignored. "Filename=x" passes "name" here and is
            // dropped.
            return;
        }
        // File0 and negative numbers are ignored.
        if (index < 0) return;
        while (list.size() <= index) list.add(null);
        // The list is padded with nulls up to the slot. A later line with the same number
        // overwrites the earlier value.
        list.set(index, value);
    }
}
