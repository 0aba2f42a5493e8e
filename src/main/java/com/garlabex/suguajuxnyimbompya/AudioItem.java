/*
 * Carries one playlist entry between the playlist code, the screens and the playback service. The
 * type decides how AudioService opens the entry: assets through an asset descriptor, everything
 * else by cache path or uri. Parcel writing and reading keep one fixed field order; the type is
 * written by its enum name and read back through fromString.
 */
package com.garlabex.suguajuxnyimbompya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: an asset under the playlist folder, a remote file, a live stream or a
 * playlist file still to be expanded. Parcelable so it can travel in bundles and intents.
 */
public class AudioItem implements Parcelable {

    /** Kind of entry, as named in the {@code *_track_types} resource arrays. */
    public enum TrackType {
        /**
         * Constant names are matched against resource strings, so renaming a constant changes
         * which resource values parse to it.
         */
        ASSET, REMOTE, STREAM, ASSET_PLAYLIST, REMOTE_PLAYLIST;

        /** True for a live stream, which has no duration and cannot be downloaded. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** True for an entry that names an M3U or PLS playlist to expand. */
        public boolean isPlaylist() {
            return this == ASSET_PLAYLIST || this == REMOTE_PLAYLIST;
        }

        /** Parses a resource type string case-insensitively; unknown or null gives ASSET. */
        public static TrackType fromString(String s) {
            if (s != null) {
                // Whitespace is trimmed first: " remote " parses as REMOTE, while "mp3" falls back
                // to ASSET.
                String name = s.trim();
                for (TrackType t : values()) {
                    if (t.name().equalsIgnoreCase(name)) {
                        return t;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * One shared instance returned by empty(); its fields are public, so writing to them affects
     * every holder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so items built here always have a type; writeToParcel relies
        // on that when it calls name().
        this.type = type != null ? type : TrackType.ASSET;
    }

    /** The shared placeholder item: empty uri and title. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for an asset, opened with {@code getAssets().openFd(folder + "/" + uri)}. */
    public boolean isLocal() {
        return type == TrackType.ASSET;
    }

    /** True for a remote file that the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the uri is worth sharing, i.e. it is not an asset name. */
    public boolean isStreamTitle() {
        return !isLocal();
    }

    /** Same uri as {@code other}; false for null. */
    public boolean isSameTrack(AudioItem other) {
        // Identity or equal uri decides; titles and types are ignored, so one uri listed under two
        // types counts as the same track.
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    /** Null-tolerant {@link #isSameTrack}: false when either item is null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false without a call; a null b gives false inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly; writeString accepts null for the
        // optional fields.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The type was written last, so it is read after the six strings, and an unknown name
            // becomes ASSET instead of failing. The constructor takes only four values, so artist,
            // album and year are set afterwards.
            AudioItem item = new AudioItem(uri, title, description, TrackType.fromString(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
