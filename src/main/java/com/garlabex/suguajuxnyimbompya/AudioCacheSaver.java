/*
 * Persists a registered cache map on the IntentService worker thread. Each start first makes the
 * service a foreground one; the queued request then looks the map up by file name, serialises it
 * and writes it through a temporary file under FILE_LOCK. AudioCacheUpdater shares writeCache and
 * the notification helper. AudioCacheLoader's reads take the same lock, so cache-file access from
 * these services within the process goes one at a time.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getCache}) as JSON to
 * that private app file and broadcasts SAVED, CANCELLED (no map registered) or ERROR. It is
 * started as a foreground service, so it posts its notification at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same extra name carries the file name for the loader, the saver, the updater's reads and
     * the broadcasts.
     */
    static final String EXTRA_FILENAME = "com.garlabex.suguajuxnyimbompya.extra.FILENAME";
    private static final String BROADCAST = "com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x6186a1;

    /** Serialises the writes of cache files within the process. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the request is queued. A service started
        // with startForegroundService therefore promotes itself promptly even while an earlier
        // request is still being handled.
        startForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            // With no registered map there is nothing to save: the result is CANCELLED rather than
            // ERROR, and the file on disk is left as it was.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                result = "CANCELLED";
            } else {
                try {
                    writeCache(this, filename, map);
                    result = "SAVED";
                } catch (IOException | JSONException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only the file name is echoed back, not the request's
        // other extras.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map to the private file, through a temporary file renamed over it. */
    static void writeCache(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        // The map is serialised before FILE_LOCK is taken. toJson holds the map's own lock, so
        // this path never holds the map lock and the file lock together.
        String json = map.toJson();
        synchronized (FILE_LOCK) {
            File target = context.getFileStreamPath(filename);
            // Writing to a sibling ".tmp" file and renaming it means a reader under the same lock
            // sees either the old file or the whole new one, never a partial write.
            File temp = context.getFileStreamPath(filename + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
                writer.write(json);
            }
            // If the rename fails, the temporary file is removed and the old target stays; the
            // IOException makes the caller report ERROR.
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Cannot write " + target);
            }
        }
    }

    /** Posts the low-priority cache notification and makes the service a foreground one. */
    static void startForegroundNotification(Service service, int id) {
        // Channels exist only from API 26. Creating one with an existing id is allowed, so this
        // can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // setOnlyAlertOnce keeps repeated starts with the same id from alerting again; the channel
        // name is reused as the notification title.
        service.startForeground(id,
                new NotificationCompat.Builder(service, CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }
}
