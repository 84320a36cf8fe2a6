/*
 * Turns one playlist into a JSON object and back. The object holds a timestamp, the id, the owner
 * class name, the text fields, an items array, the current index and both modes. load buffers the
 * whole file, parses it and keeps the object. readPlaylist then rebuilds the Playlist from that
 * object without touching the file again. load and save both go through begin() and finish(),
 * share the volatile state with the cancelling thread, and set FAILED before rethrowing an error
 * as IOException.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a playlist to a JSON file in the app's files folder with the time it was saved, and
 * reads it back: load reads the file and its header (timestamp, id), readPlaylist then gives the
 * playlist. The manager sets state to CANCELLED from another thread to stop a read or write.
 */
public class PlaylistSerializer {
    /**
     * Public and volatile so another thread can set CANCELLED directly. Each step below reads it
     * again.
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the loaded file was saved, in milliseconds since the epoch. */
    public long timestamp;
    /**
     * Taken from the playlist when saving, or from the file header by load.
     */
    public String id;
    private Playlist playlist;
    /**
     * The parsed file, kept between load and readPlaylist. It is null until a load has parsed.
     */
    private JSONObject json;

    /**
     * For loading only. save reads the playlist field and needs the other constructor.
     */
    public PlaylistSerializer() {
    }

    /**
     * playlist must not be null, since its id is read here.
     */
    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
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

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /** Reads the file and its header; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename) throws FileNotFoundException, IOException {
        // A cancelled serializer returns without reading and without throwing.
        if (!begin()) return;
        // Opened before the try, so a missing file throws from here past the catches and leaves
        // state at RUNNING.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                // A cancel mid-read returns with json still unset and state CANCELLED. The finally
                // block still closes the stream.
                if (state == TaskState.CANCELLED) return;
                bytes.write(buffer, 0, count);
            }
            // Bytes are gathered first and decoded once, so a UTF-8 character split across two
            // 8192-byte reads still decodes whole.
            json = new JSONObject(bytes.toString("UTF-8"));
            // A missing timestamp or id throws JSONException, which becomes "Not a playlist file".
            timestamp = json.getLong("timestamp");
            id = json.getString("id");
            finish();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // The parse error is wrapped so callers catch a single IOException type.
            throw new IOException("Not a playlist file: " + filename, e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        } finally {
            in.close();
        }
    }

    /** The playlist of the loaded file, or null if none was loaded. */
    public Playlist readPlaylist(Context context) throws IOException {
        // Also null after a cancel, even when a file had been loaded.
        if (json == null || state == TaskState.CANCELLED) return null;
        try {
            // Without an activityClassName key the owner is null.
            Playlist loaded = new Playlist(json.getString("id"), json.optString("activityClassName", null));
            loaded.title = json.optString("title", null);
            loaded.description = json.optString("description", null);
            loaded.image = json.optString("image", null);
            loaded.category = json.optString("category", null);
            loaded.options = json.optString("options", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Each item needs uri and type. A missing title or description becomes an empty
                // string.
                loaded.items.add(new AudioItem(item.getString("uri"), item.optString("title", ""),
                        item.optString("description", ""), AudioResource.valueOf(item.getString("type"))));
            }
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            // valueOf throws IllegalArgumentException for an unknown name. It is caught below
            // together with the JSON errors.
            loaded.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
            loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            return loaded;
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed file marks the task FAILED.
            state = TaskState.FAILED;
            throw new IOException("Not a playlist file", e);
        }
    }

    /** Writes the playlist with the current time as its timestamp. */
    public void save(Context context, String filename) throws IOException {
        if (!begin()) return;
        try {
            JSONObject out = new JSONObject();
            // The file's timestamp is the moment of saving.
            timestamp = System.currentTimeMillis();
            out.put("timestamp", timestamp);
            out.put("id", playlist.getId());
            out.put("activityClassName", playlist.getActivityClassName());
            // org.json's put with a null value removes the key. A null field is simply absent from
            // the file and reads back as null through optString.
            out.put("title", playlist.title);
            out.put("description", playlist.description);
            out.put("image", playlist.image);
            out.put("category", playlist.category);
            out.put("options", playlist.options);
            JSONArray items = new JSONArray();
            // Each item stores the four fields readPlaylist reads back, with the type as its enum
            // name.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType().name()));
            }
            out.put("items", items);
            out.put("currentIndex", playlist.getCurrentIndex());
            out.put("playlistMode", playlist.getPlaylistMode().name());
            out.put("repeatMode", playlist.getRepeatMode().name());
            // The last cancel check comes before the file is opened. Once writing starts it runs
            // to the end.
            if (state == TaskState.CANCELLED) return;
            // MODE_PRIVATE replaces any earlier file of this name.
            FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                file.write(out.toString().getBytes("UTF-8"));
            } finally {
                file.close();
            }
            // finish() does not turn a cancel that came during the write into FINISHED.
            finish();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException("Could not write " + filename, e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    /**
     * Returns false only for a cancelled task. Any other state, FINISHED or FAILED included,
     * becomes RUNNING again, so the object can run another load or save.
     */
    private boolean begin() {
        if (state == TaskState.CANCELLED) return false;
        state = TaskState.RUNNING;
        return true;
    }

    private void finish() {
        // Only a RUNNING task becomes FINISHED. CANCELLED and FAILED are kept.
        if (state == TaskState.RUNNING) state = TaskState.FINISHED;
    }
}
