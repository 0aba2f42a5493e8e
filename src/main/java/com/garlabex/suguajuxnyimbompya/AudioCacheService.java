/*
 * Runs an Android service, both bound and started, that holds an in-memory audio download cache
 * (an AudioCacheMap) tied to a named cache file. It coordinates four helper services:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Public methods and
 * onStartCommand actions start work by sending intents to those helpers. Their results come back
 * as local broadcasts to four inner receivers, which update the current map, re-announce events as
 * AudioCache broadcasts and start follow-up steps. A counter of active downloads keeps the service
 * in the foreground with one progress notification; when it reaches zero, a changed map is saved
 * and the foreground ends. Maps are shared through a static registry keyed by file name, and the
 * names being loaded or saved stop the same file from being loaded or saved twice at once.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Keys whose downloads this service has handed off and still awaits a final event for.
     * markPending creates the set lazily, and it is set back to null once emptied, so every reader
     * must allow for null; isPendingDownload wraps that check.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground holds taken by startForegroundNotification and not yet released. Each
     * release decrements it and clamps it at zero. On reaching zero the service saves if the map
     * changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * True when a status change, load or merge was recorded after the start time of the last
     * confirmed save. Both times start at zero, so a fresh service reports no change until
     * lastChangeTime is first set.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Set to the current time by every item status change and by each completed load or merge.
     */
    private long lastChangeTime;
    /**
     * Moved only by AudioCacheSaverReceiver when a save is confirmed, and then to saveStartTime.
     */
    private long lastSavedTime;
    /**
     * Taken when startSaver launches the saver, and copied to lastSavedTime once that save is
     * confirmed.
     */
    private long saveStartTime;

    /**
     * A cache file to load once the running save ends. Each saver outcome starts its load and
     * clears it, and startLoader also clears it when it launches that same name.
     */
    private String pendingFileName = "";
    /**
     * Name the loader is working on, or empty. startLoader refuses to relaunch this name, and the
     * loader's CANCELLED and ERROR outcomes count only when their name matches.
     */
    private String loadingFileName;
    /**
     * Name the saver is writing, or empty. startSaver refuses to start this name again, and saver
     * outcomes count only when their name matches.
     */
    private String savingFileName;
    /**
     * Cache file the current map belongs to; empty until setCurrentFile picks one. Downloads are
     * tagged with it so their broadcasts can be matched back to this map.
     */
    private String currentFileName = "";

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Process-wide registry of cache maps keyed by cache file name, shared by every instance of
     * the service. putCache creates it on first use as a ConcurrentHashMap, so getCache returns
     * null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Receives the results of file deletions started by a map and turns them into DELETED
     * broadcasts or an error broadcast with formatted text. It is attached to each map that
     * becomes current.
     */
    private AudioCacheMap.MapChangeListener mapCallback =
        new AudioCacheMap.MapChangeListener() {
            @Override
            public final void onDeleteResult(
                String key, String path, boolean ok) {
                if (ok) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
    };

    /**
     * Map the service works on. The field initialiser builds it without a status callback;
     * onCreate attaches itemListener, and onDestroy nulls the field, which is why the delegating
     * methods below check for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            defaultCacheSize(),
            mapCallback);

    /**
     * Like the three setters below, this forwards to the current map and does nothing when there
     * is none, as after onDestroy.
     */
    public final void setItemStatus(String key,
                              CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    public final void setItemProgress(String key, int percent) {
        if (currentCache != null) {
            currentCache.setProgress(key, percent);
        }
    }

    public final void setItemProgressStatus(
            String key,
            int percent,
            CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, percent, state);
        }
    }

    public final void setItemComplete(String key, boolean complete) {
        if (currentCache != null) {
            currentCache.setComplete(key, complete);
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads tagged with a cache file
     * other than the current one. For keys this service still tracks, each outcome ends the
     * tracking and releases one foreground hold.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.garlabex.suguajuxnyimbompya.extra.KEY");

                // A broadcast without a key is ignored entirely, including its autoplay request.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.PATH");
                    // Autoplay fires on every confirmed update, whether or not the key is pending
                    // here.
                    if (intent.getBooleanExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY",
                            false)) {
                        PendingIntent autoplayIntent =
                            intent
                                .getParcelableExtra(
                                    "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }

                    // For a pending key the order is: drop it from the set, tell clients it
                    // downloaded, then release one hold. With activeDownloads at 1 the release
                    // brings it to 0, starts a save if the map changed and removes the
                    // notification.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped once emptied, to match markPending's lazy
                            // creation.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that was not tracked is still reported, but the counter is left
                        // alone because no hold was taken for it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no client broadcast; it only ends tracking and releases
                // a hold for a pending key.
                String key = intent.getStringExtra(
                    "com.garlabex.suguajuxnyimbompya.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is treated like a cancelled one: no client broadcast, only the
                // tracking and the hold are released.
                String key = intent.getStringExtra(
                    "com.garlabex.suguajuxnyimbompya.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheSaver outcomes. Each is honoured only for the name in savingFileName, so a
     * result for any other name is dropped. Every honoured outcome frees the save slot and starts
     * the load waiting in pendingFileName, if any.
     */
    public class AudioCacheSaverReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSavedTime, to when that save started, so a
                    // change made while it ran still counts as unsaved.
                    lastSavedTime = saveStartTime;

                    // Clients hear of the save only after lastSavedTime has moved.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name lets startSaver accept this file again.
                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");
                // A cancelled save leaves lastSavedTime unchanged, so the map still counts as
                // changed and the next saveIfChanged tries again.
                if (filename!= null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");
                // A failed save also leaves lastSavedTime alone; clients get the generic error,
                // which names no file.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader outcomes in two modes chosen by the MERGE_AND_DELETE extra: a
     * normal load of the current file, or a merge of another file's map into the current one
     * followed by deleting that file.
     */
    public class AudioCacheLoaderReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Merge mode is what mergeAndDelete requests.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // The current file is never merged into itself; this also holds if the
                        // current name changed while the load ran.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            AudioCacheMap cache;
                            // The loaded map is looked up in the static registry. When nothing is
                            // registered under filename, the merge is skipped and no LOADED
                            // broadcast is sent.
                            cache = getCache(filename);
                            if (cache != null) {
                                cache.changeListener = mapCallback;
                                cache.statusCallback = itemListener;
                                // The old current map's entries are merged into the loaded map,
                                // which then becomes current and is registered under the current
                                // file name, not the loaded one. Example: current is a.cache and
                                // b.cache is merged; afterwards a.cache maps to b's map holding
                                // both sets of entries, and the b.cache entry is removed below.
                                if (cache != currentCache &&
                                        currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.putCache(
                                        currentFileName,
                                        currentCache);

                                final File audioCacheFile =
                                        getFileStreamPath(filename);
                                final String path =
                                        audioCacheFile.getAbsolutePath();
                                // The source file is deleted in the background and the result is
                                // ignored. The merged entries then exist only in memory until the
                                // current file is next saved.
                                if (audioCacheFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.
                                                    DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean ok) {}
                                    }).execute(path);
                                }

                                // Marking the name stops mergeAndDelete from requesting it again,
                                // even if the deletion fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null &&
                                        filename.length() > 0 &&
                                        caches != null) {
                                    caches.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still the current one; a
                        // load for any other name is dropped.
                        if (filename.equals(currentFileName)) {
                            // With merge true, switchToFile adopts the map registered under the
                            // name and folds the previous current map into it when they differ, so
                            // entries added while loading are kept. If no map is registered it
                            // creates an empty one; its startLoader call is then skipped while
                            // loadingFileName still holds this name, as it does until the line
                            // below.
                            switchToFile(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");
                // Cancellation counts only for the name being loaded, and it frees the load slot.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");

                // In merge mode a missing file is only remembered as not found, so mergeAndDelete
                // stops asking for it; no client hears of it.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null &&
                        filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.MERGE_AND_DELETE",
                        false);

                // Errors in merge mode are dropped without a broadcast or a flag, so
                // mergeAndDelete may request the same file again.
                if (!mergeAndDelete &&
                        filename != null &&
                        filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles FileDownloader events. An event is applied to the current map when it is tagged with
     * the current cache file name, or when its URI is already an item of the current map.
     * DOWNLOADED events tagged with another file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                intent.getStringExtra(
                    "com.garlabex.suguajuxnyimbompya.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches the current file.
            boolean currentFile =
                (audioCacheFilename != null &&
                 audioCacheFilename.equals(currentFileName));

            if ("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||
                            currentCache.isItemPresent(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.TO_PATH");

                        // Adding to the ArraySet is idempotent, so a key startDownload already
                        // marked stays a single entry.
                        currentCache.setStatus(
                                fromUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(
                                "com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.TO_PATH", toPath);
                        // The event is passed on to clients as an AudioCache broadcast with the
                        // same URI and path.
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||
                            currentCache.isItemPresent(fromUri)) {
                        final String path = intent.getStringExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.TO_PATH");

                        // Completion and status are set before autoplay is sent and before clients
                        // are told.
                        currentCache.setComplete(fromUri, true);
                        currentCache.setStatus(
                                fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY",
                                false)) {
                            PendingIntent autoplayIntent =
                                intent
                                    .getParcelableExtra(
                                        "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }

                        // Pending state has to be read before the key is removed just below. Read
                        // afterwards, it would be false for every event not tagged with the
                        // current file, and the hold for that download would never be released.
                        boolean pendingDownload =
                            currentFile || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (pendingDownload) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the item is present in the current map, so such a
                    // download is recorded both here and in its own cache file.
                    if (!currentFile) {
                        final String path = intent.getStringExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.TO_PATH");

                        // the download belongs to another cache file; let the updater record it there
                        if (audioCacheFilename != null &&
                            audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            path != null &&
                            path.length() > 0) {
                            // All extras of the downloader's broadcast are copied, including any
                            // autoplay extras, and then the key and path are set under the names
                            // the updater receiver reads.
                            Intent serviceIntent =
                                    new Intent(
                                            "com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFilename);
                            serviceIntent.putExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.KEY",
                                fromUri);
                            serviceIntent.putExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.PATH",
                                path);

                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    serviceIntent);
                        }
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||
                            currentCache.isItemPresent(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.PROGRESS_BYTES",
                                0);
                        long totalBytes = intent.getLongExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.TOTAL_BYTES",
                                0);
                        String path = intent.getStringExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.TO_PATH");

                        // The notification shows only the last path segment. Example: TO_PATH
                        // "/cache/audio/track.mp3" gives "track.mp3". A path with only backslashes
                        // is split on the last one, and a path with neither keeps the whole
                        // string.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int sep = filename.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filename.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filename = filename.substring(sep + 1);
                            }
                        }

                        // The builder is shared, so this text stays on it until startDownload
                        // clears it. Byte counts are narrowed to int for the progress bar, and
                        // progress is drawn against totalBytes.
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress(
                                    (int) totalBytes,
                                    (int) progressBytes,
                                    false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification in place instead of adding another.
                        notificationManager
                            .notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||
                            currentCache.isItemPresent(fromUri)) {
                        // Unlike DOWNLOADED, pending state is read before the key is removed, and
                        // the key is removed only when pending. An event tagged with the current
                        // file whose key was never marked still releases one hold; the counter
                        // clamps at zero.
                        currentCache.setStatus(
                                fromUri,
                                CacheItem.CacheState.CANCELLED);

                        boolean pendingDownload =
                            currentFile || isPendingDownload(fromUri);

                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||
                            currentCache.isItemPresent(fromUri)) {
                        // The error status is recorded on the item before any broadcast is sent.
                        currentCache.setStatus(
                                fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.ERROR_MESSAGE");

                        if (errorMessage != null &&
                                errorMessage.length() > 0) {
                            // A non-empty message is forwarded with the key in the FILE extra.
                            // Otherwise a generic error is sent.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(
                                    "com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(
                                    "com.garlabex.suguajuxnyimbompya.extra.ERROR_MESSAGE",
                                    errorMessage);
                            errorIntent.putExtra(
                                    "com.garlabex.suguajuxnyimbompya.extra.FILE",
                                    fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // As with CANCELLED, a failed download releases a hold only when it was
                        // pending or tagged with the current file.
                        boolean pendingDownload =
                            currentFile || isPendingDownload(fromUri);

                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Status callback installed on each map made current. Every status change stamps
     * lastChangeTime, which is what makes saveIfChanged write. The change is then broadcast with
     * the state's enum name and key, and passed on to statusListener if one is set.
     */
    private CacheStatusListener.CacheStatusCallback itemListener =
        new CacheStatusListener.CacheStatusCallback() {
            @Override
            public final void onStatusChanged(
                    String key,
                    CacheItem.CacheState state) {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.STATUS", state.name());
                intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, state);
                }
            }
        };

    private CacheStatusCallback statusListener;

    /**
     * Sent when startDownload finds the file already on disk; it carries the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
     * see it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no specific
     * text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.garlabex.suguajuxnyimbompya.extra.FILE",
                "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename argument goes into the FILE extra; callers here pass an item key there.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.suguajuxnyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.garlabex.suguajuxnyimbompya.extra.ERROR_MESSAGE",
                message);
        intent.putExtra(
                "com.garlabex.suguajuxnyimbompya.extra.FILE",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set lazily; ArraySet keeps one entry per key.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each call takes one foreground hold. Every call uses the same notification id, so one
     * notification is shown however many downloads run.
     */
    private void startForegroundNotification(
            android.app.Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name. The
     * registry is created on first use.
     */
    public static void putCache(String filename,
                                AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no map.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null ?
                caches.get(filename) :
                null);
    }

    /**
     * The preference key is "notfound_" + filename, for example "notfound_a.cache". A missing key
     * reads as false.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences pref =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);

            if (pref != null) {
                notFound = pref.getBoolean(
                        "notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Writes the flag read by isNotFound. apply writes to disk asynchronously, but reads through
     * the same SharedPreferences object see the change at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map to the current file only when something changed after the last
     * confirmed save. startSaver also skips an empty name or a save already running for that name.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves even when nothing changed; used by the SAVE_CACHE action and by saveCurrent.
     */
    private void saveToFile(String filename) {
        startSaver(filename, currentCache);
    }

    private void saveCurrent() {
        AudioCacheService.putCache(currentFileName, currentCache);
        saveToFile(currentFileName);
    }

    /**
     * Launches the loader unless this name is already loading. loadingFileName is set before
     * startService, so a second request for the same name is skipped even before the loader
     * reports.
     */
    final void startLoader(String filename) {
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * The map is registered under the name, the start time is taken and the saver is started as a
     * foreground service. A null map, an empty name or a save already running for this name leaves
     * everything unchanged.
     */
    private void startSaver(String filename,
                            AudioCacheMap cache) {
        if (filename != null &&
                filename.length() > 0 &&
                cache != null &&
                !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. With no registered map, an empty placeholder is registered and a
     * load is started; when it finishes, the LOADED handler calls back here with merge true. With
     * a registered map, the listeners are re-attached and, if merge is set, the old current map's
     * entries are folded in.
     */
    private void switchToFile(String filename,
                              boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(
                    defaultCacheSize(),
                    mapCallback);
            currentCache.statusCallback = itemListener;
            AudioCacheService.putCache(
                    filename, currentCache);
            startLoader(filename);
        } else {
            cache.changeListener = mapCallback;
            cache.statusCallback = itemListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }

        currentFileName = filename;
    }

    /**
     * Choosing the name that is already current does nothing. When no name was current yet, the
     * new file's map absorbs the entries gathered so far. Otherwise the current map is registered
     * and saved under its old name first, and the new file's map replaces it without merging.
     * Example: current is a.cache and the call names b.cache; a.cache is saved, then b.cache's
     * map, or an empty one that starts loading, becomes current.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null ||
                        currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrent();
            }

            switchToFile(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file in merge mode; the loader receiver then merges
     * its map into the current one and deletes the file. The current name and names already marked
     * not found are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 &&
                !isNotFound(this, filename) &&
                !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME", filename);
            intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * This getter and those below answer from the current map and fall back to an empty value or
     * false when there is none.
     */
    public final String getCacheDirectory() {
        return (currentCache != null ?
                currentCache.getCacheDirectory() :
                "");
    }

    public final CacheItem getCacheItem(String key) {
        return (currentCache != null ?
                currentCache.getCacheItem(key) :
                CacheItem.empty());
    }

    public final boolean isItemPresent(String key) {
        return (currentCache != null ?
                currentCache.isItemPresent(key) :
                false);
    }

    public final boolean isItemFileReady(String key) {
        return (currentCache != null ?
                currentCache.isItemFileReady(key) :
                false);
    }

    public final String getItemPath(String key) {
        return (currentCache != null ?
                currentCache.getItemPath(key) :
                "");
    }

    public final String getItemUrl(String key) {
        return (currentCache != null ?
                currentCache.getItemUrl(key) :
                "");
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused; callers set the content text, and progress where needed, on the
     * shared builder before each build. Its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                        getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * Returns true when the download is already pending, the file is already cached, or a download
     * was handed to FileDownloader. Returns false when fromUri is empty, there is no map, or the
     * network is unavailable.
     */
    public final boolean startDownload(String fromUri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent autoplayIntent) {
        boolean started = false;

        // A repeat request for a pending key takes no new hold and sends nothing.
        if (isPendingDownload(fromUri)) {
            started = true;
        } else {
            // Clearing the content text removes any file name a previous progress update left on
            // the shared builder.
            android.app.Notification notification =
                getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Posting the notification and raising the counter happen before any check. When the
            // file is already cached, the network is unavailable or fromUri is empty, nothing is
            // sent to the downloader, so the counter is lowered again below. In the last two cases
            // the method returns false.
            startForegroundNotification(notification);

            if (currentCache != null && fromUri != null &&
                    fromUri.length() > 0) {
                // A ready entry counts as cached only if its file still exists; otherwise the
                // download goes ahead as if the file were missing, network permitting.
                if (!overwrite && currentCache.isItemFileReady(fromUri)) {
                    String readyPath = currentCache.getItemPath(fromUri);
                    if (new File(readyPath).exists()) {
                        currentCache.setStatus(
                                fromUri,
                                CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, readyPath);
                        started = true;
                    }
                }

                if (!started && NetworkState.isAvailable()) {
                    currentCache.setStatus(
                            fromUri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created on demand, then the item gets a fresh target
                    // path before that path goes into the intent.
                    new File(currentCache.getCacheDirectory()).mkdirs();
                    currentCache.setItemPath(
                            fromUri, currentCache.createItemPath(fromUri));

                    Intent intent = new Intent(
                            this,
                            FileDownloader.class);
                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.FROM_URI",
                            fromUri);
                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.TO_PATH",
                            currentCache.getItemPath(fromUri));
                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY",
                            autoplay);
                    // The current file name tags the download so FileDownloaderReceiver can tell
                    // whether the finished file belongs to the current map or must go to
                    // AudioCacheUpdater.
                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.TIMESTAMP",
                            System.currentTimeMillis());

                    // The DOWNLOADED handlers read AUTOPLAY and AUTOPLAY_INTENT from the incoming
                    // broadcast to start playback.
                    if (autoplayIntent != null) {
                        intent.putExtra(
                                "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    }

                    intent.putExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.OVERWRITE",
                            false);

                    ArrayList<String> barredMimeTypes = new ArrayList<>();
                    barredMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.garlabex.suguajuxnyimbompya.extra.UNACCEPTABLE_MIME_TYPES",
                            barredMimeTypes);

                    startService(intent);
                    // The key is marked after the downloader starts, so the check below sees it as
                    // pending and leaves the hold for the final event to release.
                    markPending(fromUri);
                    started = true;
                }
            }

            // No terminal event comes for a key that was not marked pending.
            if (!isPendingDownload(fromUri) && --activeDownloads <= 0) {
                // Example: with no other downloads, a cached file takes activeDownloads from 0 to
                // 1 and back to 0 here, so the notification is removed at once.
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
        return started;
    }

    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only queued or downloading items are cancelled. When a CANCELLED broadcast arrives,
     * FileDownloaderReceiver updates the status and releases the foreground hold.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null &&
                fromUri.length() > 0) {
            // The status is read from the current map, so a download tagged with another cache
            // file is not cancelled here once that file is no longer current.
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.garlabex.suguajuxnyimbompya.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.FROM_URI",
                        fromUri);
                intent.putExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item was ready, even if its path is empty, and false with no map,
     * an empty key, no network, or an item not ready. A ready item whose file is already gone is
     * reset at once without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean started = false;
        if (currentCache != null && fromUri != null &&
                fromUri.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (currentCache.isItemFileReady(fromUri)) {
                    final String path = currentCache.getItemPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(
                                new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onResult(boolean ok) {
                                        // On success the item stays in the map, marked incomplete
                                        // with READY status, and clients get DELETED with the
                                        // path.
                                        if (ok) {
                                            currentCache.setComplete(
                                                    fromUri, false);
                                            currentCache.setStatus(
                                                    fromUri,
                                                    CacheItem.CacheState.READY);
                                            broadcastDeleted(
                                                    fromUri, path);
                                        } else {
                                            broadcastErrorMessage(
                                                    fromUri,
                                                    getString(
                                                        R.string.unable_to_delete_file,
                                                        path));
                                        }
                                    }
                                }).execute(path);
                        } else {
                            currentCache.setComplete(fromUri, false);
                            currentCache.setStatus(
                                    fromUri,
                                    CacheItem.CacheState.READY);
                        }
                    }
                    started = true;
                }
            }
        }

        return started;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The map above was built before the service had a Context; this gives it the directory,
        // and the network check its Context.
        AudioCacheMap.initCacheDirectory(this);
        NetworkState.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The low-importance channel is hidden on
        // the lock screen and has no badge, lights or vibration; its id is the one the builder
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(
                        "audio_cache",
                        getString(
                            R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, then attaches the
        // status callback that the field initialiser could not set.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(
                    defaultCacheSize(),
                    mapCallback);
        }
        currentCache.statusCallback = itemListener;

        // Each receiver is registered with LocalBroadcastManager for its helper's outcome actions,
        // and onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save slot starts empty for this instance.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The load slot starts empty for this instance.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garlabex.suguajuxnyimbompya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so this instance does not handle that
        // save's outcome.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFileName before saveIfChanged keeps startSaver's same-name check from
            // blocking the final save.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs while currentCache is still set; the map is detached and dropped only
        // afterwards.
        saveIfChanged();

        // The map can stay in the static registry after the service is gone, so its callbacks are
        // cleared to stop it calling into a destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.changeListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all had unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action, and each action reads its parameters from extras; an
        // action not listed does nothing.
        final String action = intent.getAction();

        if (action.equals("com.garlabex.suguajuxnyimbompya.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.garlabex.suguajuxnyimbompya.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFileName != null &&
                    currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only if
            // something changed after the last confirmed save.
            if (!intent.getBooleanExtra(
                    "com.garlabex.suguajuxnyimbompya.extra.ONLY_IF_CHANGED",
                    false) ||
                    hasChangedSinceSave()) {
                saveToFile(filename);
            }
        } else if (action.equals("com.garlabex.suguajuxnyimbompya.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFileName != null &&
                    currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // startLoader skips an empty name or one that is already loading.
            startLoader(filename);
        } else if (action.equals("com.garlabex.suguajuxnyimbompya.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.garlabex.suguajuxnyimbompya.AudioCache.action.DOWNLOAD")) {
            // The return value is not needed here; outcomes reach clients as broadcasts.
            startDownload(
                intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI"),
                intent.getBooleanExtra("com.garlabex.suguajuxnyimbompya.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY", false),
                intent.getParcelableExtra(
                        "com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garlabex.suguajuxnyimbompya.AudioCache.action.DELETE")) {
            deleteCachedFile(
                intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

}
