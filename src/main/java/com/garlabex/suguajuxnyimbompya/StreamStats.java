/*
 * Immutable value built by StreamInfoTask.parse from the six numbers and the title of a status
 * line. The constructor turns a null title into an empty string, so getTitle needs no null check.
 * EMPTY has all numbers zero and an empty title, and only identity tells it apart from real stats
 * that have the same values.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * Status of a live stream as its server reports it (listeners, bitrate, song title), or the tags
 * read from a file (title and bitrate only). {@link #empty()} is one shared instance that means
 * "no stats" and is compared with {@code ==}.
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Server status: non-zero when the source is connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    /** Unique listeners. */
    public final int totalListeners;
    /** Bitrate in kbit/s. */
    public final int bitrate;
    private final String title;

    public StreamStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int totalListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /**
     * The shared placeholder for missing stats.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * The song (or track) title, never null.
     */
    public String getTitle() {
        return title;
    }
}
