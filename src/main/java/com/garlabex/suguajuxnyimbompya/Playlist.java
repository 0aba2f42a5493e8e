/*
 * Keeps an ordered list of AudioItems plus a current index that every getter rechecks against the
 * list, so a stale index reads as -1. Playlists are made three ways: Builder from resource arrays,
 * PlaylistLoader from a saved JSON file, and PlaylistExpander, which also replaces M3U/PLS entries
 * with their tracks. Builder and expander both finish through withSettings, which applies the
 * modes and shuffles. The static appContext is shared: the builder, the loader and isExpandable
 * store the application context there, and the expander's readAsset needs it, so an asset playlist
 * can only be expanded after one of those has run.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of audio items with a current index, repeat and shuffle modes and the playback
 * state shown for it. Built from the screens' resource arrays ({@link Builder}), saved to and
 * loaded from a JSON file in app storage ({@link PlaylistLoader}) and expanded from M3U/PLS
 * playlist entries ({@link PlaylistExpander}).
 */
public class Playlist {

    /** What happens when a track ends. Names are stored in preferences. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Track order. Names are stored in preferences. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: a user's "next" or the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where the playlist comes from. */
    public enum SourceType { AUTOMATIC }

    /**
     * Used for both reading and writing playlist files, so text round-trips unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The application context last handed to a builder, loader or {@link #isExpandable}. The
     * expander has no context of its own (its constructor takes only the id and folder) and
     * needs one to read asset playlists.
     */
    private static volatile Context appContext;

    public String id;
    public String folder;
    public String name;
    public String description;
    /**
     * Written to JSON and copied from the expander; nothing in this class reads it.
     */
    public int version;
    public List<AudioItem> tracks;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written to JSON, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public SourceType sourceType = SourceType.AUTOMATIC;
    /**
     * Saved in JSON and copied from the builder or expander; nothing else in this class uses it.
     */
    public String activityName;
    /**
     * Can be left past the end when tracks is changed or replaced; getCurrentIndex hides that by
     * returning -1.
     */
    private int currentIndex;

    Playlist(String id, String folder, List<AudioItem> tracks) {
        this.id = id;
        this.folder = folder;
        this.tracks = tracks != null ? tracks : new ArrayList<AudioItem>();
        // An empty list starts with no current item; otherwise the first item is current.
        this.currentIndex = this.tracks.isEmpty() ? -1 : 0;
    }

    /**
     * Falls back to the given context when getApplicationContext returns null, so appContext is
     * set whenever a context is given; a null context leaves the last one in place.
     */
    private static void keepContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /** The asset folder for a playlist id: the part before the first '/', or "" without one. */
    static String folderOf(String id) {
        // "rock/list1" gives "rock"; "/x" (slash at position 0) and "x" both give "".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /** True when an entry of the arrays names an asset or remote playlist to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Stores the context for later asset expansion, even though this method itself reads only
        // resources.
        keepContext(context);
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        // Only entries present in both arrays are checked; extra entries in the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry counts only if its type is a playlist type and its file name is not blank.
            if (AudioItem.TrackType.fromString(types[i]).isPlaylist() && files[i] != null && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a loaded playlist is merged into the service's. A playlist keeps no state
     * shared between instances, so there is nothing to reset.
     */
    public static void prepareMerge() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at {@code index}, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current index, -1 when there is none (empty list or playback ran off the end). */
    public int getCurrentIndex() {
        // Guards against tracks having been replaced or shortened after the index was set.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Sets the current index; -1 clears it and an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // With 3 tracks, 2 and -1 are accepted, while 3 or -2 leave the index unchanged.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when there is no current index.
        return index != -1 && index == getCurrentIndex();
    }

    /** Steps back one track, from the first (or from none) to the last. */
    public void moveToPrevious() {
        if (!tracks.isEmpty()) {
            int index = getCurrentIndex();
            // With 4 tracks, index 2 goes to 1, and index 0 or -1 goes to 3.
            currentIndex = index <= 0 ? tracks.size() - 1 : index - 1;
        }
    }

    /**
     * Moves to the next track. A completed track under ONE_TRACK stays current; after the last
     * track a MANUAL advance or ALL_TRACKS wraps to the first, a completed track under OFF leaves
     * no current index (-1).
     */
    public void advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int index = getCurrentIndex();
        // A completed track repeats under ONE_TRACK only when something is current; with no
        // current index the advance proceeds from -1.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return;
        }
        // From -1 the next index is 0, so advancing with no current item starts at the first
        // track.
        int next = index + 1;
        if (next >= tracks.size()) {
            // With 3 tracks at index 2, MANUAL goes to 0; COMPLETED goes to 0 under ALL_TRACKS
            // (ONE_TRACK returned earlier) and to -1 under OFF.
            boolean wrap = reason != AdvanceReason.COMPLETED || repeatMode != RepeatMode.OFF;
            next = wrap ? 0 : -1;
        }
        currentIndex = next;
    }

    /** Shuffles the tracks in place, keeping every item and the current track current. */
    public void shuffle() {
        // The current item is captured before shuffling and looked up again with indexOf
        // afterwards, so it stays current at its new position.
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /**
     * Takes the source, modes (null ones fall back to the defaults) and activity of a builder or
     * expander, and shuffles the tracks under SHUFFLE.
     */
    private Playlist withSettings(SourceType sourceType, RepeatMode repeatMode, ShuffleMode shuffleMode,
            String activityName) {
        this.sourceType = sourceType != null ? sourceType : SourceType.AUTOMATIC;
        this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
        this.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
        this.activityName = activityName;
        // The constructor has already made index 0 current, so the track that was first before
        // shuffling stays the current one after it.
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
        return this;
    }

    /** Same playlist id; false for null. */
    public boolean matches(Playlist other) {
        // Compares ids only; two playlists with null ids match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Same object, or same id, tracks (by uri, in order) and current index; false for null. */
    public boolean sameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks run first: a different id, length or current index rules out sameness
        // before any items are compared.
        if (!matches(other) || other.size() != size() || other.getCurrentIndex() != getCurrentIndex()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // Items are compared pairwise by position, so the same tracks in another order are not
            // the same.
            if (!AudioItem.areSameTrack(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when {@code other} is this very object (so it is not shuffled twice). */
    public boolean isSameSource(Playlist other) {
        return other == this;
    }

    /** Index of the item itself, else of an item with the same uri, title and type; -1 if absent. */
    public int findIndex(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // An identity pass runs first, so the exact object wins over an earlier duplicate that
            // only looks equal.
            if (tracks.get(i) == item) {
                return i;
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            AudioItem t = tracks.get(i);
            // The second pass needs isSameTrack plus an equal type and title; two null titles
            // count as equal.
            if (t.isSameTrack(item) && t.type == item.type && equal(t.title, item.title)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri; -1 if absent or null. */
    public int findIndexByUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // Calling equals on the argument lets items with a null uri be skipped without
                // failing.
                if (uri.equals(tracks.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int index) {
        // A missing array, a short array or a null entry all give ""; for example, index 5 of a
        // titles array of length 2.
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONObject o = new JSONObject();
        // Only PlaylistLoader.load reads timestamp back; fromJson ignores it.
        o.put("timestamp", timestamp);
        o.put("id", id);
        o.put("folder", folder);
        o.put("name", name);
        o.put("description", description);
        o.put("version", version);
        // getCurrentIndex is written rather than the field, so a stale index is saved as -1.
        o.put("currentIndex", getCurrentIndex());
        o.put("repeatMode", repeatMode.name());
        o.put("shuffleMode", shuffleMode.name());
        o.put("sourceType", sourceType.name());
        o.put("activityName", activityName);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject t = new JSONObject();
            t.put("uri", item.uri);
            t.put("title", item.title);
            t.put("description", item.description);
            // The type is stored by enum name and read back through TrackType.fromString.
            t.put("type", item.type.name());
            t.put("artist", item.artist);
            t.put("album", item.album);
            t.put("year", item.year);
            items.put(t);
        }
        o.put("tracks", items);
        return o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        // tracks and each item's uri are required: getJSONArray and getString throw JSONException
        // when they are missing.
        JSONArray items = o.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.getJSONObject(i);
            AudioItem item = new AudioItem(t.getString("uri"), optString(t, "title"), optString(t, "description"),
                    AudioItem.TrackType.fromString(t.optString("type")));
            item.artist = optString(t, "artist");
            item.album = optString(t, "album");
            item.year = optString(t, "year");
            tracks.add(item);
        }
        String id = optString(o, "id");
        String folder = optString(o, "folder");
        // A file without a folder derives it from the id, so id "rock/list1" gives "rock".
        Playlist p = new Playlist(id, folder != null ? folder : folderOf(id), tracks);
        p.name = optString(o, "name");
        p.description = optString(o, "description");
        // A missing version reads as 0.
        p.version = o.optInt("version");
        p.activityName = optString(o, "activityName");
        // Falls back to the constructor's index (0, or -1 with no tracks); setCurrentIndex ignores
        // a saved index outside the list.
        p.setCurrentIndex(o.optInt("currentIndex", p.getCurrentIndex()));
        // An unknown mode or source name makes valueOf throw IllegalArgumentException, which
        // getPlaylist turns into an IOException.
        p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        p.sourceType = SourceType.valueOf(o.optString("sourceType", SourceType.AUTOMATIC.name()));
        return p;
    }

    private static String optString(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, and both give Java null here.
        return o.isNull(key) ? null : o.optString(key);
    }

    private static String readText(InputStream in, int maxBytes) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // maxBytes 0 means no limit. Otherwise reading stops as soon as the collected
                // bytes exceed the limit; with full 8 KiB reads, the 65th read crosses 512 KiB.
                if (maxBytes > 0 && out.size() > maxBytes) {
                    throw new IOException("Playlist file larger than " + maxBytes + " bytes");
                }
            }
            String text = new String(out.toByteArray(), UTF_8);
            // A leading byte order mark is dropped so it does not become part of the first line or
            // of the JSON text.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } finally {
            // The stream is closed here on every path, so callers hand it over and never close it
            // themselves.
            in.close();
        }
    }

    /** Builds a playlist from the four resource arrays, or an empty template without them. */
    public static class Builder {
        public String id;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityName;
        /**
         * build copies this list, so later withResources calls do not change playlists already
         * built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Only stores the context for asset expansion; no resources are read yet.
         */
        public Builder(Context context) {
            keepContext(context);
        }

        /** Adds one item per entry of the files array, typed by the types array. */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            // The files array decides the number of items; shorter titles, descriptions or types
            // arrays give "" for the missing entries.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
            return this;
        }

        /** The playlist; its folder is the part of the id before the first '/'. */
        public Playlist build() {
            // Each build gets its own list, so shuffling one built playlist never reorders the
            // builder's items or another build.
            return new Playlist(id, folderOf(id), new ArrayList<>(tracks))
                    .withSettings(sourceType, repeatMode, shuffleMode, activityName);
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in app storage with the time it was
     * saved. The managers set {@link #state} to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Every change except the managers' cancel goes through moveTo, which never leaves
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded (or last saved) playlist was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Raw JSON kept from load until getPlaylist, so the file is read in load but parsed only
         * on demand.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file and its timestamp; the playlist itself is parsed by
         * {@link #getPlaylist}. A missing file throws {@link java.io.FileNotFoundException}.
         */
        public void load(Context context, String fileName) throws IOException {
            keepContext(context);
            // A cancelled loader returns at once without reading, leaving json and timestamp as
            // they were.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            try {
                // 0 means no size limit for saved files. A missing file's FileNotFoundException is
                // an IOException, so it reaches the second catch.
                JSONObject o = new JSONObject(readText(context.openFileInput(fileName), 0));
                // A file without a timestamp fails as unreadable, because getLong throws
                // JSONException.
                timestamp = o.getLong("timestamp");
                json = o;
                moveTo(LoaderState.LOADED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist, or the one given to the constructor when nothing was loaded. */
        public Playlist getPlaylist(Context context) throws IOException {
            keepContext(context);
            // Parsing happens once: json is cleared afterwards, so later calls return the same
            // Playlist object.
            if (json != null) {
                try {
                    playlist = fromJson(json);
                    json = null;
                } catch (JSONException | IllegalArgumentException e) {
                    moveTo(LoaderState.FAILED);
                    throw new IOException("Unreadable playlist", e);
                }
            }
            // Null when nothing was loaded and no playlist was given to the constructor.
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            keepContext(context);
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // The result is ignored: a cancelled loader still writes the file and sets timestamp,
            // while its state stays CANCELLED.
            moveTo(LoaderState.SAVING);
            // Writing to a temporary file and then renaming it means an interrupted write leaves
            // the previous file untouched.
            String tmpName = fileName + ".tmp";
            try {
                long now = System.currentTimeMillis();
                // The same time goes into the file and into timestamp, so both agree after a save.
                byte[] data = playlist.toJson(now).toString().getBytes(UTF_8);
                OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                File target = context.getFileStreamPath(fileName);
                if (!context.getFileStreamPath(tmpName).renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                timestamp = now;
                moveTo(LoaderState.SAVED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot encode playlist", e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist's tracks from the four resource arrays, replacing each asset or remote
     * playlist entry (M3U or PLS) by the tracks it lists. Asset playlists and asset entries are
     * relative to the playlist folder. {@link #cancel()} may be called from another thread.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Used as both the connect timeout and the read timeout for remote playlists.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /** A remote "playlist" larger than this is not a playlist (e.g. a stream): fail. */
        private static final int MAX_PLAYLIST_BYTES = 512 * 1024;

        /**
         * folder prefixes asset paths in readAsset; with a null or empty folder, asset paths are
         * used as written.
         */
        public final String id;
        public final String folder;
        public String name;
        public String description;
        public int version;
        /**
         * Null until expand finishes; build treats null as an empty list.
         */
        public List<AudioItem> tracks;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public String activityName;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The running download's connection, held so cancel can disconnect it and unblock the
         * reading thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Stops the expansion; a download in progress is disconnected. */
        public void cancel() {
            // The state is set before disconnecting, so a download that fails because of the
            // disconnect finds CANCELLED, and moveTo keeps it there instead of FAILED.
            state = ExpanderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private synchronized boolean moveTo(ExpanderState next) {
            if (state == ExpanderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Replaces {@link #tracks} by the entries of the arrays, expanding playlist entries. An
         * unreadable playlist entry fails the expansion: {@link #build()} then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander returns unchanged. Nothing stops a repeated call, so calling
            // expand again after DONE or FAILED expands anew.
            if (!moveTo(ExpanderState.RUNNING)) {
                return this;
            }
            List<AudioItem> result = new ArrayList<>();
            try {
                // Cancellation is checked before each entry; the loop then ends without error,
                // moveTo(DONE) refuses, and tracks is not replaced.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    String file = at(files, i).trim();
                    String desc = at(descriptions, i);
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i));
                    if (type == AudioItem.TrackType.ASSET_PLAYLIST) {
                        int slash = file.lastIndexOf('/');
                        // The playlist file's own directory becomes the base for its entries: in
                        // "lists/rock.m3u", entry "a.mp3" becomes "lists/a.mp3".
                        String base = slash >= 0 ? file.substring(0, slash + 1) : "";
                        result.addAll(parse(readAsset(file), base, false, desc));
                    } else if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
                        // A remote playlist's own URL is the base against which its relative
                        // entries are resolved.
                        result.addAll(parse(download(file), file, true, desc));
                    } else {
                        // Other entries pass through with the title from the titles array; only
                        // entries expanded from playlists take their titles from the file.
                        result.add(new AudioItem(file, at(titles, i), desc, type));
                    }
                }
                if (moveTo(ExpanderState.DONE)) {
                    tracks = result;
                }
            } catch (IOException e) {
                // Any unreadable entry discards everything expanded so far: tracks keeps its old
                // value and build returns null.
                moveTo(ExpanderState.FAILED);
            }
            return this;
        }

        /**
         * The expanded playlist with the expander's modes, shuffled under SHUFFLE as
         * {@link Builder#build()} does; null unless {@link #expand} finished without failing.
         */
        public Playlist build() {
            if (state != ExpanderState.DONE) {
                return null;
            }
            // The list is copied, so shuffling the built playlist leaves the expander's tracks in
            // their order.
            Playlist p = new Playlist(id, folder, new ArrayList<>(tracks != null ? tracks : new ArrayList<AudioItem>()));
            p.name = name;
            p.description = description;
            p.version = version;
            return p.withSettings(sourceType, repeatMode, shuffleMode, activityName);
        }

        private String readAsset(String file) throws IOException {
            Context context = appContext;
            if (context == null) {
                throw new IOException("No context to read asset playlist " + file);
            }
            // Folder "rock" and file "lists/x.m3u" open the asset "rock/lists/x.m3u".
            String path = folder == null || folder.isEmpty() ? file : folder + "/" + file;
            return readText(context.getAssets().open(path), MAX_PLAYLIST_BYTES);
        }

        private String download(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before the cancel check, so a concurrent cancel is
            // either seen by the check or disconnects this connection.
            connection = c;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // Redirects within the same protocol are followed; a redirect the connection does
                // not follow surfaces as a non-200 code and fails the expansion.
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                // Only 200 is accepted, so a 204 or 206 response also fails the expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return readText(c.getInputStream(), MAX_PLAYLIST_BYTES);
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Parses M3U ({@code #EXTINF:secs,Title} before each entry) or PLS ({@code [playlist]},
         * FileN/TitleN/LengthN). A length of -1 marks a live stream.
         */
        private List<AudioItem> parse(String text, String base, boolean remote, String desc) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            // Splits on any line ending, so CRLF, CR and LF files parse alike.
            String[] lines = text.split("\r\n|\r|\n");
            int first = 0;
            while (first < lines.length && lines[first].trim().isEmpty()) {
                first++;
            }
            // PLS is recognised only when the first non-blank line is "[playlist]" in any case;
            // everything else, including a plain list of paths, is read as M3U.
            if (first < lines.length && lines[first].trim().equalsIgnoreCase("[playlist]")) {
                // A TreeMap orders entries by number, so File2 comes before File10 whatever their
                // order in the file.
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // Skips lines without '=' as well as lines that start with it.
                    if (eq <= 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    // Maps the key prefix to a slot (file to 0, title to 1, length to 2), so
                    // "Title3" fills slot 1 of entry 3.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    if (field < 0) {
                        continue;
                    }
                    try {
                        // The entry number follows the prefix, which is 4, 5 or 6 characters long.
                        int n = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                        String[] entry = entries.get(n);
                        if (entry == null) {
                            entry = new String[3];
                            entries.put(n, entry);
                        }
                        entry[field] = value;
                    } catch (NumberFormatException e) {
                        // "NumberOfEntries" and other keys that are no entry
                    }
                }
                for (String[] entry : entries.values()) {
                    // Entries with only a title or a length, or with an empty file, are dropped.
                    if (entry[0] != null && !entry[0].isEmpty()) {
                        items.add(item(entry[0], entry[1], isLive(entry[2]), base, remote, desc));
                    }
                }
            } else {
                String title = null;
                boolean live = false;
                for (String raw : lines) {
                    String line = raw.trim();
                    // #EXTINF is matched in any case; its title and live flag apply only to the
                    // next entry line, after which both reset.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        // Takes the first word before the comma as the seconds: "#EXTINF:-1
                        // tvg-id=x,Radio" gives "-1" (live) and the title "Radio".
                        String secs = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                        live = isLive(secs);
                        title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(item(line, title, live, base, remote, desc));
                        title = null;
                        live = false;
                    }
                }
            }
            return items;
        }

        private static boolean isLive(String length) {
            try {
                // Only a negative whole number marks an entry as live; "0", "abc" and null do not.
                return length != null && Integer.parseInt(length.trim()) < 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        private static AudioItem item(String entry, String title, boolean live, String base, boolean remote,
                String desc) throws IOException {
            boolean absolute = entry.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
            String uri;
            AudioItem.TrackType type;
            if (absolute || remote) {
                uri = absolute ? entry : new URL(new URL(base), entry).toString();
                // Live entries become STREAM and all others REMOTE.
                type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
            } else {
                // Asset entries are joined to the playlist's directory by plain concatenation.
                uri = base + entry;
                type = AudioItem.TrackType.ASSET;
            }
            if (title == null || title.isEmpty()) {
                int slash = uri.lastIndexOf('/');
                title = slash >= 0 && slash < uri.length() - 1 ? uri.substring(slash + 1) : uri;
            }
            return new AudioItem(uri, title, desc, type);
        }
    }
}
