/*
 * Handles a single request kind on the worker thread. It reuses the map registered for the named
 * file, or else reads the file with AudioCacheLoader.readCache, falling back to an empty map. The
 * map is registered, the item is updated, and the whole map is written back with
 * AudioCacheSaver.writeCache under the shared file lock.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the item of that file's map becomes DOWNLOADED and
 * complete, and the file is saved. Broadcasts SAVED, CANCELLED (the downloaded file is gone) or
 * ERROR, carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.";
    /**
     * Extra names append a word to this prefix, e.g. the prefix followed by KEY.
     */
    private static final String EXTRA = "com.garlabex.suguajuxnyimbompya.extra.";
    private static final int NOTIFICATION_ID = 0x6186a2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service on every start, as AudioCacheSaver does, but under its own
        // notification id.
        AudioCacheSaver.startForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with another action, or none, are dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // The map is registered even when built from nothing, so later requests for
                    // the same file find it in memory instead of rereading it.
                    try {
                        map = AudioCacheLoader.readCache(this, filename);
                    } catch (FileNotFoundException e) {
                        // Only a missing cache file starts an empty map; other read failures reach
                        // the outer catch and report ERROR without registering anything.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                    AudioCacheService.putCache(filename, map);
                }
                // Path and completeness are set before the status, so the status callback fired by
                // setStatus sees a complete item with its path. Each setter can create the item,
                // and creation can evict the oldest entry.
                map.setItemPath(key, path);
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As in the loader, all request extras are echoed so receivers can match the reply to key
        // and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
