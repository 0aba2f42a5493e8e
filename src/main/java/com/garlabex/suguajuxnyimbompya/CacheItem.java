/*
 * Holds one cache entry's mutable state: the uri key, the local path and file name that setPath
 * keeps in step, the cache state, the completion flag and the progress. copy gives an independent
 * entry with the same values, and empty() hands out one shared placeholder instance.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * One entry of an {@link AudioCacheMap}: a remote file (its uri is the key), where its local copy
 * lives, its cache state and whether the local copy is complete.
 */
public class CacheItem {

    /** States of a cached item; the names are stored in cache files and broadcast. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * Every caller of empty() gets this same object, so changing its fields would change them for
     * all of those callers.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The remote uri, the item's key. */
    public final String url;
    /** Absolute path of the local copy, "" while none is assigned. */
    public String path = "";
    /** Name part of {@link #path}, "" while none is assigned. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** True once the local copy is complete (set by setItemComplete). */
    public boolean cached;
    /** Playback progress in percent. */
    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    /** Shared placeholder for a missing item. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A null path is stored as "", and its file name is then "" too; for example, "/data/a/b.mp3"
     * gives fileName "b.mp3".
     */
    void setPath(String newPath) {
        path = (newPath != null ? newPath : "");
        fileName = new java.io.File(path).getName();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(url);
        item.setPath(path);
        item.state = state;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
