package com.garvevik.chickadee;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that decide
 * what plays next. Built from resource arrays (Builder, Expander) or from a saved file (Store).
 */
public class Playlist {
    public enum Type { MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why next() is called: by the user, or because the current track ended by itself. */
    public enum Trigger { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    /** The assets folder of ASSET items; never null, "" is the assets root. */
    public String folder = "";
    public String description;
    public String author;
    public String category;
    public String image;
    public String activityClassName;
    public Type type;
    public Builder.Source source;
    public List<AudioItem> items = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public long lastModified;
    /** The playback position in the current track, in milliseconds. */
    public int trackPosition;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a Store has loaded.
     */
    public Playlist(Store store, Context context) {
        Playlist loaded = store.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.folder = loaded.folder;
        this.description = loaded.description;
        this.author = loaded.author;
        this.category = loaded.category;
        this.image = loaded.image;
        this.activityClassName = loaded.activityClassName;
        this.type = loaded.type;
        this.source = loaded.source;
        this.items = new ArrayList<>(loaded.items);
        this.repeatMode = loaded.repeatMode;
        this.shuffleMode = loaded.shuffleMode;
        this.lastModified = loaded.lastModified;
        this.trackPosition = loaded.trackPosition;
        this.currentIndex = loaded.currentIndex;
    }

    /**
     * The precondition callers run before comparing playlists. A playlist holds no shared state
     * that could be invalid, so there is nothing to check.
     */
    public static void checkState() {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /**
     * Moves to the next track and returns its index, or returns -1 (index unchanged) when there is
     * none. ONE_TRACK repeats the current track when it ended by itself; ALL_TRACKS wraps.
     */
    public int next(Trigger trigger) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (!isValidIndex(this.currentIndex)) {
            this.currentIndex = 0;
        } else if (trigger == Trigger.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return this.currentIndex;
        } else if (this.currentIndex + 1 < size) {
            this.currentIndex++;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = 0;
        } else {
            return -1;
        }
        return this.currentIndex;
    }

    /**
     * Moves to the previous track and returns its index. At the first track ALL_TRACKS wraps to
     * the last one, otherwise the index stays at 0. An empty list returns -1.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (!isValidIndex(this.currentIndex)) {
            this.currentIndex = 0;
        } else if (this.currentIndex > 0) {
            this.currentIndex--;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = size - 1;
        }
        return this.currentIndex;
    }

    /**
     * True when other is the same playlist by id, even if its other fields differ.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * Appends one AudioItem per file. A missing title is "", a missing description null and a
     * missing type ASSET; types are AudioItem.Type constant names.
     */
    private static void addTracks(List<AudioItem> items, String[] files, String[] titles,
            String[] descriptions, String[] types) {
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String title = titles != null && i < titles.length ? titles[i] : "";
            String description = descriptions != null && i < descriptions.length ? descriptions[i] : null;
            AudioItem.Type type = types != null && i < types.length
                    ? AudioItem.Type.valueOf(types[i]) : AudioItem.Type.ASSET;
            items.add(new AudioItem(files[i], title, description, type));
        }
    }

    /**
     * Builds a playlist from track arrays. The context is not needed to build one.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String id;
        public Type type;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items.clear();
            addTracks(this.items, files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.type = this.type;
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.activityClassName = this.activityClassName;
            playlist.items = new ArrayList<>(this.items);
            playlist.lastModified = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's private files, with the time it was saved.
     * Another thread may set state to CANCELLED; load and save then stop and leave it so.
     */
    public static class Store {
        public enum State { STARTED, IN_PROGRESS, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.STARTED;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the playlist from fileName. A missing file throws FileNotFoundException, a
         * malformed one an IOException; both leave state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = State.IN_PROGRESS;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                this.playlist = loaded;
                this.timestamp = savedAt;
                this.state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Malformed playlist file " + fileName, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Writes the playlist to fileName, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = State.IN_PROGRESS;
            try {
                long now = System.currentTimeMillis();
                byte[] data = toJson(this.playlist).put("timestamp", now).toString()
                        .getBytes(StandardCharsets.UTF_8);
                if (isCancelled()) {
                    return;
                }
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                this.timestamp = now;
                this.state = State.FINISHED;
            } catch (JSONException e) {
                fail();
                throw new IOException("Cannot write playlist file " + fileName, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void fail() {
            if (!isCancelled()) {
                this.state = State.FAILED;
            }
        }

        // put(name, null) leaves the name out, so a null field is read back as null.
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", nameOf(item.type)));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("type", nameOf(playlist.type)).put("source", nameOf(playlist.source))
                    .put("folder", playlist.folder).put("repeatMode", nameOf(playlist.repeatMode))
                    .put("shuffleMode", nameOf(playlist.shuffleMode)).put("lastModified", playlist.lastModified)
                    .put("activityClassName", playlist.activityClassName)
                    .put("trackPosition", playlist.trackPosition).put("description", playlist.description)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("image", playlist.image).put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.type = valueOf(Type.class, json.optString("type", null));
            playlist.source = valueOf(Builder.Source.class, json.optString("source", null));
            playlist.folder = json.optString("folder", "");
            playlist.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null));
            playlist.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null));
            playlist.lastModified = json.getLong("lastModified");
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.trackPosition = json.getInt("trackPosition");
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.image = json.optString("image", null);
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                        object.optString("description", null),
                        valueOf(AudioItem.Type.class, object.optString("type", null)));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static <E extends Enum<E>> E valueOf(Class<E> enumClass, String name) {
            return name == null ? null : Enum.valueOf(enumClass, name);
        }
    }

    /**
     * Fills a playlist with the tracks of resource arrays on the playlist manager's worker thread.
     * cancel() may come from another thread; a cancelled expander builds nothing.
     */
    public static class Expander {
        public enum State { STARTED, IN_PROGRESS, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.STARTED;
        public String description;
        public String author;
        public String category;
        public String image;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                this.state = State.IN_PROGRESS;
                Playlist.addTracks(this.items, files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.image = this.image;
            playlist.type = Type.MANUAL;
            playlist.source = Builder.Source.RESOURCES;
            playlist.items = new ArrayList<>(this.items);
            playlist.lastModified = System.currentTimeMillis();
            this.state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }
}
