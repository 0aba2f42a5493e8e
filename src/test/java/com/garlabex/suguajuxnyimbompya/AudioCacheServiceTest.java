/*
 * Each test builds AudioCacheService instances with Robolectric and drives them through start
 * intents or direct calls. It then takes the services they started from the shadow application's
 * queue and runs them synchronously with run(). A local HttpServer on a free loopback port serves
 * a 40000-byte audio body, an HTML page and a slowly written body. The recorder stores the suffix
 * of each cache broadcast in events. idle() flushes main-looper work, and await polls for results
 * produced on other threads. tearDown destroys every controller, clears the cached maps for the
 * file names used here and stops the server.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * AudioCacheService driven through its intents and bound methods, against a local HTTP server, and
 * AudioService playing what it cached.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the app's action and extra names; command() and the recorder build and strip names
     * with it.
     */
    private static final String X = "com.garlabex.suguajuxnyimbompya.";
    /**
     * Filled in setUp with (byte) i at each index, so its length and content are known to the
     * tests.
     */
    private static final byte[] BODY = new byte[40000];

    /**
     * Action suffixes in arrival order, such as DOWNLOADED or ERROR. The list is synchronized so
     * it can be appended to and read from different threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every controller added here is destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the AudioCache.broadcast. prefix, for example DOWNLOADED.
            events.add(intent.getAction().substring((X + "AudioCache.broadcast.").length()));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Set by the /track.mp3 handler on a server thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Set in tearDown so the slow handler's write loop ends early.
     */
    private volatile boolean stopping;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < BODY.length; ++i) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is BODY.length, so a complete download is exactly that many
            // bytes, which the download test checks.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] html = "<html><body>Not audio</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        // Announces 1000000 bytes but writes at most 500 chunks of 1000 bytes with 20 ms pauses,
        // about ten seconds. That leaves time to cancel while the download is in progress.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1000000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500 && !stopping; ++i) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread pool lets the slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Set before anything else so the slow handler stops writing.
        stopping = true;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        // putCache with null drops each name's in-memory map, so a later test does not see maps
        // left by this one.
        for (String name : new String[] {"saved.dat", "old.dat", "new.dat", "first.dat", "second.dat", "audio_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        server.stop(0);
    }

    @Test
    public void downloadEndsDownloadedInCacheDirectoryAndDeleteResetsItem() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "/track.mp3";
        // command delivers DOWNLOAD, and the FileDownloader request it queued is then run on this
        // thread.
        command(service, "DOWNLOAD", "FROM_URI", uri);
        run(nextStarted(FileDownloader.class));

        // The downloader's Accept header as the server handler recorded it.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isItemFileReady(uri));
        final File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(BODY.length, file.length());
        assertTrue(events.contains("DOWNLOADED"));

        command(service, "DELETE", "FROM_URI", uri);
        // The delete finishes asynchronously, so the test waits for the DELETED broadcast before
        // checking the file.
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isItemFileReady(uri));
        // Deleting returns the item to READY instead of removing it from the map.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void autoplayAfterDownloadPlaysTheCachedFileAndOtherTracksFromTheirUri() throws Exception {
        AudioCacheService service = newService();
        // Setting the current file queues an AudioCacheLoader, which is run at once so the service
        // has a map before the download.
        service.setCurrentFile("audio_cache.dat");
        run(nextStarted(AudioCacheLoader.class));
        String cachedUri = base + "/track.mp3";
        String otherUri = base + "/other.mp3";
        Playlist playlist = new Playlist("Test/list", "Test", new ArrayList<>(Arrays.asList(
                new AudioItem(cachedUri, "Cached", "", AudioItem.TrackType.REMOTE),
                new AudioItem(otherUri, "Other", "", AudioItem.TrackType.REMOTE))));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(playlist);
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 0).putExtra(X + "extra.PLAYLIST_ID", playlist.id);
        service.startDownload(cachedUri, false, true, PendingIntent.getService(app, 1, play, 0));
        run(nextStarted(FileDownloader.class));

        String path = service.getItemPath(cachedUri);
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        // ShadowMediaPlayer needs media info for every source the player may open: a 2000 ms
        // duration and no preparation delay.
        for (String source : new String[] {path, otherUri}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // The PendingIntent passed to startDownload is expected to start AudioService once the
        // download has finished.
        audio.onStartCommand(nextStarted(AudioService.class), 0, 1);
        idle();
        assertTrue(audio.isPlaying());
        // The cached track plays from its local path, not from its http uri.
        assertEquals(DataSource.toDataSource(path), dataSource(audio));
        // The next action moves on to the uncached track, which plays from its http uri.
        audio.onStartCommand(new Intent(audio.getNextAction()), 0, 2);
        idle();
        assertEquals(DataSource.toDataSource(otherUri), dataSource(audio));
    }

    private static DataSource dataSource(AudioService audio) {
        // Reads AudioService's private player field by reflection to see which data source it was
        // given.
        return shadowOf(ReflectionHelpers.<MediaPlayer>getField(audio, "player")).getDataSource();
    }

    @Test
    public void withoutNetworkNoDownloadStarts() {
        AudioCacheService service = newService();
        // A null active network makes the device look offline to the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Drops the services started while the service was created, so the loop below only sees
        // later ones.
        drain();
        assertFalse(service.downloadFile(base + "/track.mp3"));
        // Nothing will end a download, so the foreground notification goes at once.
        assertTrue(shadowOf(service).isForegroundStopped());
        // No service started after the call may be a FileDownloader.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(FileDownloader.class.getName()));
        }
    }

    @Test
    public void htmlResponseAndNotFoundEndInError() throws Exception {
        AudioCacheService service = newService();
        // Both an HTML response and a 404 from an unknown path must leave the item in ERROR with
        // no file on disk.
        for (String uri : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            command(service, "DOWNLOAD", "FROM_URI", uri);
            run(nextStarted(FileDownloader.class));

            assertEquals(uri, CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isItemFileReady(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertTrue(events.contains("ERROR"));
    }

    @Test
    public void cancelDuringSlowDownloadEndsCancelled() throws Exception {
        final AudioCacheService service = newService();
        final String uri = base + "/slow.mp3";
        command(service, "DOWNLOAD", "FROM_URI", uri);
        final Intent start = nextStarted(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start)
                .create().get();
        // The downloader runs on its own thread, so the test thread can cancel while the slow body
        // is still arriving.
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        // The cancel reaches the running downloader through onStartCommand while its worker thread
        // is still inside onHandleIntent.
        service.cancelDownload(uri);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Waits up to ten seconds for the worker to end after the cancel.
        worker.join(10000);
        assertFalse(worker.isAlive());
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);

        String path = service.getItemPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isItemFileReady(uri));
    }

    @Test
    public void savedCacheIsLoadedByNewInstance() throws Exception {
        String uri = base + "/track.mp3";
        saveCompleteItem("saved.dat", uri);
        // Drops the in-memory map, so the new instance has to load the file from disk.
        AudioCacheService.putCache("saved.dat", null);

        AudioCacheService service = newService();
        command(service, "LOAD_CACHE", "FILENAME", "saved.dat");
        run(nextStarted(AudioCacheLoader.class));
        // Loading fills the static map for that file name.
        assertNotNull(AudioCacheService.getCache("saved.dat"));
        service.setCurrentFile("saved.dat");

        assertTrue(service.isItemFileReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoCurrentAndDeletesIt() throws Exception {
        String oldUri = base + "/track.mp3";
        String newUri = base + "/other.mp3";
        saveCompleteItem("old.dat", oldUri);
        AudioCacheService.putCache("old.dat", null);

        AudioCacheService service = newService();
        service.setCurrentFile("new.dat");
        run(nextStarted(AudioCacheLoader.class));
        // The item is queued in new.dat before the merge, so both the merged item and the existing
        // one must be present afterwards.
        service.setItemStatus(newUri, CacheItem.CacheState.QUEUED);
        service.mergeAndDelete("old.dat");
        run(nextStarted(AudioCacheLoader.class));

        assertTrue(service.isItemFileReady(oldUri));
        assertTrue(service.isItemPresent(newUri));
        assertNull(AudioCacheService.getCache("old.dat"));
        assertTrue(AudioCacheService.getCache("new.dat").isItemPresent(oldUri));
        final File oldFile = app.getFileStreamPath("old.dat");
        // The old file is deleted off the test thread, so the test polls for its removal.
        await(() -> !oldFile.exists());

        // A second merge of a file that was already merged and deleted must start no service.
        drain();
        service.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughUpdater() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "/track.mp3";
        service.setCurrentFile("first.dat");
        run(nextStarted(AudioCacheLoader.class));
        command(service, "DOWNLOAD", "FROM_URI", uri);
        Intent download = nextStarted(FileDownloader.class);
        // Switches the current file while the download is still queued, so the finished download
        // belongs to first.dat and not to the current map.
        service.setCurrentFile("second.dat");
        run(download);
        assertFalse(service.isItemPresent(uri));

        // The result for the other file goes through AudioCacheUpdater, which is given the
        // original file name.
        Intent update = nextStarted(AudioCacheUpdater.class);
        assertEquals("first.dat", update.getStringExtra(X + "extra.AUDIO_CACHE_FILENAME"));
        ServiceController<AudioCacheUpdater> updater =
                Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        services.add(updater);
        // The updater runs in the foreground while it writes.
        assertNotNull(shadowOf(updater.get()).getLastForegroundNotification());
        await(() -> events.contains("DOWNLOADED"));

        // Reads first.dat back from disk to check that the updater saved the item with the path it
        // was given.
        AudioCacheMap saved = AudioCacheLoader.readCache(app, "first.dat");
        assertTrue(saved.isItemFileReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertEquals(update.getStringExtra(X + "extra.PATH"), saved.getItemPath(uri));
        assertTrue(new File(saved.getItemPath(uri)).exists());
    }

    /** A first service instance marks an item complete in a cache file and saves it. */
    private void saveCompleteItem(String filename, String uri) throws Exception {
        // Runs the loader, marks the item complete and DOWNLOADED, then runs the saver so the file
        // exists on disk.
        ServiceController<AudioCacheService> first =
                Robolectric.buildService(AudioCacheService.class).create();
        first.get().setCurrentFile(filename);
        run(nextStarted(AudioCacheLoader.class));
        first.get().setItemComplete(uri, true);
        first.get().setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        command(first.get(), "SAVE_CACHE");
        run(nextStarted(AudioCacheSaver.class));
        assertTrue(app.getFileStreamPath(filename).exists());
        // Destroying this instance and draining its queue keep its services out of the caller's
        // next steps.
        first.destroy();
        drain();
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void command(AudioCacheService service, String action, String... extras) {
        Intent intent = new Intent(X + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + "extra." + extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The next service started with the given class; earlier others are dropped. */
    private Intent nextStarted(Class<?> cls) {
        // Consumes the queue: intents of other classes that come before the match are lost.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    private void drain() {
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped
        }
    }

    /** Runs one request of an IntentService on this thread and delivers its broadcasts. */
    private void run(Intent intent) {
        // FileDownloader and AudioCacheLoader are matched by name; every other class is built and
        // run as an AudioCacheSaver.
        String cls = intent.getComponent().getClassName();
        if (cls.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (cls.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        }
        // idle delivers the broadcasts and main-thread posts the request caused.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, and flushes the main looper
     * before each check; the test fails if the condition never holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; ++i) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }
}
