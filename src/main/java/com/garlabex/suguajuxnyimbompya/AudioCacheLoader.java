/*
 * Runs on the IntentService worker thread, one request at a time. It copies the named private
 * file's bytes under the shared file lock, then parses them into a fresh AudioCacheMap outside the
 * lock. The map is registered with AudioCacheService and the outcome goes out as a local
 * broadcast. AudioCacheUpdater calls the static readCache directly when no map is registered for a
 * file.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME written by {@link AudioCacheSaver}, registers the map with
 * {@link AudioCacheService#putCache} and broadcasts LOADED; otherwise FILE_NOT_FOUND, CANCELLED
 * (the read was interrupted) or ERROR. Every broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended to this prefix, so receivers register for each full action name
     * they care about, such as the prefix followed by LOADED.
     */
    private static final String BROADCAST = "com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            // The narrower IOException subclasses are caught first; the last catch takes the
            // remaining IO errors and JSON parse failures.
            try {
                // putCache runs only after readCache returned, so a failed or partial read never
                // registers a map.
                AudioCacheService.putCache(filename, readCache(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so receivers get FILENAME and any merge
        // flag back and can match the reply to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A new map with the items of the private file; FileNotFoundException when it is missing. */
    static AudioCacheMap readCache(Context context, String filename)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the byte copy holds FILE_LOCK, so a writeCache in this process cannot rename the
        // file mid-read; parsing happens after the lock is released.
        synchronized (AudioCacheSaver.FILE_LOCK) {
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
        }
        // readJson puts items directly without trimming, so a file with more items than the
        // default capacity still loads whole.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.readJson(bytes.toString("UTF-8"));
        return map;
    }
}
