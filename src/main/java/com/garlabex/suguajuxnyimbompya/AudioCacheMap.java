/*
 * Keeps one cache file's download records bounded. Insertion order in the LinkedHashMap decides
 * which entries go first. Only the private obtain creates entries, so every setter except
 * setProgress can grow the map and trigger eviction. All item reads and writes take the map's own
 * monitor. The status callback runs after that lock is released, and the change listener is called
 * from the delete task's callback. toJson and readJson produce and consume the text that
 * AudioCacheSaver writes and AudioCacheLoader reads back.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: {@link CacheItem}s keyed by their uri, at most
 * {@code capacity} of them (the oldest entry and its file go first). Every status set is reported
 * to {@link #statusCallback}; files deleted on eviction are reported to {@link #changeListener}.
 * Maps are built before their service has a Context, so the directory holding the downloaded
 * files is a static set once by {@link #initCacheDirectory(Context)}.
 */
public class AudioCacheMap {

    /** Told about files the map deleted. */
    public interface MapChangeListener {
        /**
         * ok is whatever result the delete task reported for removing the file at path.
         */
        void onDeleteResult(String key, String path, boolean ok);
    }

    /** Placeholder for "no map"; never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a directory set on one thread is seen by maps used on any other.
     */
    private static volatile String cacheDirectory = "";

    private final int capacity;
    /**
     * Insertion order only: a get, or a put on an existing key, does not move the entry. Eviction
     * order is therefore the order of first creation, not of last use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Both listeners are volatile so setProgressStatus and the delete callback can read them
     * without the map's lock.
     */
    volatile MapChangeListener changeListener;
    volatile CacheStatusListener.CacheStatusCallback statusCallback;

    /** A capacity of 0 or less means no limit. */
    public AudioCacheMap(int capacity, MapChangeListener changeListener) {
        this.capacity = capacity;
        this.changeListener = changeListener;
    }

    /** Sets the directory for downloaded files, "audio" under the app's cache directory. */
    static void initCacheDirectory(Context context) {
        cacheDirectory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // A percent of -1 tells setProgressStatus to keep the stored progress.
        setProgressStatus(key, -1, state);
    }

    /** Updates the progress of a present item; a negative value leaves it. */
    public synchronized void setProgress(String key, int percent) {
        CacheItem item = items.get(key);
        // Unlike the other setters, this one never creates an item, so progress for an unknown uri
        // is dropped.
        if (item != null && percent >= 0) {
            item.progress = percent;
        }
    }

    public void setProgressStatus(String key, int percent, CacheItem.CacheState state) {
        // Null or empty keys and null states are dropped before locking, so no blank entry is
        // created and no callback fires.
        if (key == null || key.length() == 0 || state == null) {
            return;
        }
        synchronized (this) {
            // obtain may create the item and evict older entries, so setting a status can delete
            // files.
            CacheItem item = obtain(key);
            item.state = state;
            if (percent >= 0) {
                item.progress = percent;
            }
        }
        // The callback is read once into a local and called after the lock is released. A listener
        // therefore never runs while the map is locked, and a concurrent clearing of the field
        // cannot null it mid-call.
        CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public void setComplete(String key, boolean complete) {
        if (key != null && key.length() > 0) {
            synchronized (this) {
                // Creates the item when absent, with the same eviction rule as any other obtain.
                obtain(key).cached = complete;
            }
        }
    }

    public void setItemPath(String key, String path) {
        if (key != null && key.length() > 0) {
            synchronized (this) {
                obtain(key).setPath(path);
            }
        }
    }

    /**
     * A path in the cache directory for the key: a hash of the whole uri, then the uri's last
     * path segment reduced to safe characters.
     */
    public String createItemPath(String key) {
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // '#' cuts the name only when it comes before any '?', so a '#' inside the query changes
        // nothing.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 64 characters preserves the extension of long names.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // A uri ending in '/' gives an empty name, and ".mp3" would start with a dot; both get the
        // "file" prefix, e.g. "file.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "file" + name;
        }
        // %08x also gives eight digits for negative hash codes, so every name here starts with the
        // same fixed-width prefix.
        return new File(getCacheDirectory(),
                String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    public synchronized boolean isItemPresent(String key) {
        return items.containsKey(key);
    }

    /** The item itself (live), or {@link CacheItem#empty()}. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    /** True when the item's local copy is recorded as complete. */
    public synchronized boolean isItemFileReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    public synchronized String getItemUrl(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.url : "");
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.state : CacheItem.CacheState.NONE);
    }

    /**
     * Copies the other map's items into this one. An item here is kept only when its copy is
     * complete and the other's is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null or self merge returns at once.
        if (other == null || other == this) {
            return;
        }
        // Copies are taken under the other map's lock and applied under this one's. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        List<CacheItem> incoming = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                incoming.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem mine = items.get(item.url);
                // Worked example: if this map's item has cached true and the incoming copy has
                // cached false, this map's item stays. Every other pairing takes the incoming
                // copy, including a url this map lacks.
                if (mine == null || item.cached || !mine.cached) {
                    items.put(item.url, item);
                }
            }
        }
        // Merged items bypass obtain, so the capacity is enforced once afterwards, evicting from
        // the front of this map's order.
        trim();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject json = new JSONObject();
            json.put("url", item.url);
            json.put("path", item.path);
            json.put("state", item.state.name());
            json.put("cached", item.cached);
            json.put("progress", item.progress);
            array.put(json);
        }
        // readJson reads only the items array, so the version field is written but not consulted
        // when loading.
        return new JSONObject().put("version", 1).put("items", array).toString();
    }

    /** Adds the items of a {@link #toJson()} text; unknown states read as NONE. */
    synchronized void readJson(String text) throws JSONException {
        // getJSONArray and getString throw on a missing items array or url, which aborts the load;
        // items put before the bad entry stay in the map.
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem(json.getString("url"));
            item.setPath(json.optString("path", ""));
            try {
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.cached = json.optBoolean("cached", false);
            item.progress = json.optInt("progress", 0);
            // A repeated url replaces the earlier item but keeps its position, and no capacity
            // check is made here.
            items.put(item.url, item);
        }
    }

    /**
     * The only place entries are created; every caller already holds the map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // Evicts just enough to get back to capacity. With capacity 3 and a fourth new key,
            // the single oldest entry goes; the new item is last in order, so it is never the one
            // evicted.
            if (capacity > 0 && items.size() > capacity) {
                evict(items.size() - capacity);
            }
        }
        return item;
    }

    private void trim() {
        synchronized (this) {
            if (capacity > 0 && items.size() > capacity) {
                evict(items.size() - capacity);
            }
        }
    }

    /** Drops the oldest entries and deletes their files; called holding the lock. */
    private void evict(int count) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // count-- > 0 stops after count removals, and hasNext guards a map holding fewer entries.
        while (count-- > 0 && iterator.hasNext()) {
            final CacheItem item = iterator.next().getValue();
            iterator.remove();
            // The entry leaves the map whether or not a file exists; the item is captured for the
            // callback because it is no longer in the map.
            if (item.path.length() > 0 && new File(item.path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean ok) {
                        // The listener is read once, so one cleared between eviction and the
                        // delete result is simply skipped.
                        MapChangeListener listener = changeListener;
                        if (listener != null) {
                            listener.onDeleteResult(item.url, item.path, ok);
                        }
                    }
                }).execute(item.path);
            }
        }
    }
}
