/*
 * Callbacks that push an item's status, progress and completion, each naming the item by its uri.
 * The nested callback receives only status changes.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * Receives changes to the items of the current download cache, keyed by the item's uri.
 * {@link AudioCacheService} implements it; {@link CacheStatusCallback} is told about every status
 * change of an {@link AudioCacheMap}.
 */
public interface CacheStatusListener {

    /** Told whenever an item of a cache map gets a status. */
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemProgress(String key, int percent);

    void setItemProgressStatus(String key, int percent, CacheItem.CacheState state);

    void setItemComplete(String key, boolean complete);
}
