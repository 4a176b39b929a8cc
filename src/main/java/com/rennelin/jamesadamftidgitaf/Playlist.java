package com.rennelin.jamesadamftidgitaf;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// A playlist of audio tracks, kept in one of the app's private files as JSON
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // The playlist that the storage read
    public Playlist(Storage storage, Context context) {
        JSONObject json = storage.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        genre = json.optString("genre", null);
        artwork = json.optString("artwork", null);
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
    }

    // Reads and writes a playlist file; the service may cancel it from another thread
    public static class Storage {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        // When the file was saved
        public long timestampMillis;

        private final Playlist playlist;
        private JSONObject json;

        public Storage() {
            this(null);
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestampMillis = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", timestampMillis)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("genre", playlist.genre).put("artwork", playlist.artwork)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }
    }

    // Builds an expanded playlist; the service may cancel it from another thread
    public static class Builder {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String description;
        public String author;
        public String genre;
        public String artwork;
        public volatile State state = State.PENDING;

        private final Playlist playlist;

        public Builder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        // Adds one track for each file, with the same index of the other arrays
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            if (state == State.RUNNING || state == State.PENDING) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
