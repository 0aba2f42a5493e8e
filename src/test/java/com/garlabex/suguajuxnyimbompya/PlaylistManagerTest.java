/*
 * Tests the Audio618642 and Audio618640 playlist managers and the Playlist and AudioItem rules
 * they depend on. Each manager intent is handed straight to onHandleIntent, on the test thread or
 * on a worker thread. The main looper is then idled so the local broadcasts reach a receiver that
 * keeps the whole intents. handle() and delivered() reduce those intents to their action suffixes,
 * and status() reads an intent's status extra. The manager's current playlist is static, so setUp
 * clears it before every test. Remote lists are served by a JDK HttpServer on a free local port.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Audio618642 playlist manager driven by the screen's intents, and the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.";
    private static final String PREFIX40 = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.";
    /**
     * Extra keys share one prefix for both managers, while their actions and broadcasts use the
     * per-screen prefixes above.
     */
    private static final String EXTRA = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.";
    /**
     * Name of the file in app-internal storage, found through getFileStreamPath.
     */
    private static final String FILE = "Audio618642_playlist.json";
    private static final String ID = "Audio618642/playlist_1065241_612866_618642";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist lives in a static field that outlives a single test, so it is reset
        // here.
        Audio618642_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
            // Both managers' broadcasts are accepted, since the first test drives the Audio618640
            // manager.
            filter.addAction(PREFIX40 + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps whole intents, not just names, so status() and the PLAYLIST_ID check can
                // read their extras.
                received.add(intent);
            }
        }, filter);
    }

    private Audio618642_PlaylistManager service() {
        return Robolectric.buildService(Audio618642_PlaylistManager.class).create().get();
    }

    /** Runs one intent the way the IntentService worker does, then delivers the broadcasts. */
    private List<String> handle(Audio618642_PlaylistManager service, Intent intent) {
        received.clear();
        // Runs the intent synchronously on the test thread and skips the IntentService queue. The
        // broadcasts it sends are only queued at this point.
        service.onHandleIntent(intent);
        return delivered();
    }

    private List<String> delivered() {
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the receiver
        // until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Keeps the text after "broadcast.", for example "PLAYLIST_LOADED".
            names.add(i.getAction().substring(i.getAction().indexOf("broadcast.") + "broadcast.".length()));
        }
        return names;
    }

    @Test
    public void audio618640ManagerLoadsWhatWasSavedAndExpandsItsArrays() throws Exception {
        Playlist saved = fixedPlaylist();
        // Saves through the same loader class the manager reads with, under the name the load
        // intent then asks for.
        new Playlist.PlaylistLoader(saved).save(app, "Audio618640_playlist.json");
        Audio618640_PlaylistManager manager = Robolectric.buildService(Audio618640_PlaylistManager.class).create().get();
        Intent load = new Intent(PREFIX40 + "action.LOAD", null, app, Audio618640_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio618640_playlist.json");
        // 86400000 ms is one day, so a file saved moments ago counts as fresh.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        received.clear();
        manager.onHandleIntent(load);
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), delivered());
        // Compared with sameAs because the loaded list is a new object built from the file.
        assertTrue(Audio618640_PlaylistManager.getCurrentPlaylist().sameAs(saved));

        Intent expand = new Intent(PREFIX40 + "action.EXPAND", null, app, Audio618640_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618640_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618640_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618640_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618640_track_types);
        received.clear();
        manager.onHandleIntent(expand);
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED"), delivered());
        // Expanding the fixed Audio618640 list leaves the number of tracks unchanged.
        assertEquals(saved.size(), Audio618640_PlaylistManager.getCurrentPlaylist().size());
    }

    private String status(int index) {
        return received.get(index).getStringExtra(EXTRA + "STATUS");
    }

    private Intent loadIntent(long maxAge) {
        Intent i = new Intent(PREFIX + "action.LOAD", null, app, Audio618642_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", FILE);
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    /**
     * Also installs an empty AUTOMATIC playlist with ID as the current one, which is the list that
     * EXPAND fills. SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.activityName = Audio618642.class.getName();
        Audio618642_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent i = new Intent(PREFIX + "action.EXPAND", null, app, Audio618642_PlaylistManager.class);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618642_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618642_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618642_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618642_track_types);
        i.putExtra(EXTRA + "FILENAME", FILE);
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    /**
     * Builds the four-track Audio618640 list from resources; 20 tracks minus the 16 added in the
     * shuffle test leaves 4.
     */
    private Playlist fixedPlaylist() {
        Playlist.Builder b = new Playlist.Builder(app).withResources(app, R.array.Audio618640_track_files,
                R.array.Audio618640_track_titles, R.array.Audio618640_track_descriptions, R.array.Audio618640_track_types);
        b.id = "Audio618640/playlist_1065241_612866_618640";
        return b.build();
    }

    @Test
    public void expandReplacesAssetPlaylistAndSaves() {
        // Only the Audio618642 arrays count as expandable, so only that screen's list goes through
        // EXPAND.
        assertTrue(Playlist.isExpandable(app, R.array.Audio618642_track_types, R.array.Audio618642_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio618640_track_types, R.array.Audio618640_track_files));

        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service(), expandIntent()));
        Playlist p = Audio618642_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, p.id);
        // The folder is the part of ID before the slash.
        assertEquals("Audio618642", p.folder);
        assertEquals(5, p.size());
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(2).type);
        assertEquals("sweep_up.wav", p.getUri(3));
        assertEquals("Rising Sweep", p.getItem(3).title);
        assertTrue(p.getItem(4).isLocal());
        // The status is persisted as well as broadcast, and readStatus reads it back from the app.
        assertEquals(LoadStatus.SAVED, Audio618642_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadSavedFreshStaleAndMissing() throws Exception {
        Audio618642_PlaylistManager service = service();
        // With no file yet, the load fails quietly with NOT_LOADED and status NOT_FOUND, not with
        // ERROR.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED"), handle(service, loadIntent(86400000L)));
        assertEquals("NOT_FOUND", status(0));

        Playlist saved = fixedPlaylist();
        // Index 2 is saved as the current track, but the loaded copy comes back with playback
        // Stopped.
        saved.setCurrentIndex(2);
        Audio618642_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio618642_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(java.util.Arrays.asList("PLAYLIST_SAVED"), handle(service, save));
        // Cleared so the next load must rebuild the list from the file.
        Audio618642_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), handle(service, loadIntent(86400000L)));
        Playlist loaded = Audio618642_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.sameAs(saved));
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals(LoadStatus.FRESH, Audio618642_PlaylistManager.readStatus(app));

        // Two days old: stale under the one-day rule, loaded when max age 0 turns the rule off.
        JSONObject json;
        try (Scanner s = new Scanner(app.getFileStreamPath(FILE), "UTF-8")) {
            json = new JSONObject(s.useDelimiter("\\A").next());
        }
        // Only the timestamp is rewritten, set to two days ago; everything else in the file stays
        // as saved.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED"), handle(service, loadIntent(86400000L)));
        assertEquals("STALE", status(0));
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"),
                handle(service, Audio618642_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void emptyFileNameIsLoadError() {
        Intent i = new Intent(PREFIX + "action.LOAD", null, app, Audio618642_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", "");
        // An empty file name is reported as an ERROR broadcast with status ERROR_LOADING.
        assertEquals(java.util.Arrays.asList("ERROR"), handle(service(), i));
        assertEquals("ERROR_LOADING", status(0));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        Audio618642_PlaylistManager service = service();
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio618642_PlaylistManager.class);
        // The cancel goes through onStartCommand, not the handler. It stays in effect, so both the
        // later load and the later expand report cancellation.
        service.onStartCommand(cancel, 0, 1);
        handle(service, loadIntent(0L));
        assertEquals("CANCELLED_LOADING", status(0));
        handle(service, expandIntent());
        assertEquals("CANCELLED_EXPANDING", status(0));
        // The cancelled expansion leaves the empty list that expandIntent installed.
        assertEquals(0, Audio618642_PlaylistManager.getCurrentPlaylist().size());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A/b", "A");
        expander.cancel();
        // An expander cancelled before expand() yields null from build().
        assertNull(expander.expand(new String[] {"x.wav"}, null, null, null).build());
        assertTrue(expander.isCancelled());
    }

    /** The screen's manager, with its files array pointing at one remote playlist. */
    public static class RemoteListManager extends Audio618642_PlaylistManager {
        /**
         * Static because Robolectric creates the service instance itself, so the test cannot hand
         * the URL to a constructor.
         */
        static String url;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Wraps the real resources so only the files and types arrays are replaced: one remote
            // playlist URL of type "remote_playlist". Every other id falls through to the real
            // arrays.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio618642_track_files ? new String[] {url}
                            : id == R.array.Audio618642_track_types ? new String[] {"remote_playlist"} : super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelDuringExpansionIsReportedOnce() throws Exception {
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which getAddress() reports later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            try {
                // A length of 0 means an unknown body length, so the server can write part of the
                // body and keep the response open.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
                // Holds the body after its first line until the cancel is sent or 10 s pass, so
                // the manager is still reading when the cancel arrives.
                cancelSent.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write("song.mp3\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The client disconnected on cancel.
            }
            exchange.close();
        });
        server.start();
        try {
            RemoteListManager.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
            final Audio618642_PlaylistManager service = Robolectric.buildService(RemoteListManager.class).create().get();
            final Intent expand = expandIntent();
            received.clear();
            // onHandleIntent blocks on the slow read, so it runs on its own thread while the test
            // sends the cancel.
            Thread worker = new Thread(() -> service.onHandleIntent(expand));
            worker.start();
            // The cancel lands while the playlist's body is read: the JVM's HttpURLConnection can
            // throw NullPointerException when disconnected earlier, from another thread.
            for (int i = 0; i < 1000 && !java.util.Arrays.toString(worker.getStackTrace()).contains("Playlist.readText"); i++) {
                Thread.sleep(10);
            }
            service.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio618642_PlaylistManager.class), 0, 2);
            // Lets the server finish only after the cancel has been sent.
            cancelSent.countDown();
            worker.join(10000);
            // Exactly one broadcast: a single ERROR, with no PLAYLIST_EXPANDED and no second
            // report of the cancel.
            assertEquals(java.util.Arrays.asList("ERROR"), delivered());
            assertEquals("CANCELLED_EXPANDING", status(0));
            // The error names the playlist being expanded through its PLAYLIST_ID extra.
            assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio618642_PlaylistManager.readStatus(app));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expandsRemoteM3uAndPls() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The M3U has two entries. The relative "music/song.mp3" resolves against the list URL to
        // base + "/music/song.mp3", and the length -1 entry "Radio" is treated as live.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:12,Song\nmusic/song.mp3\n#EXTINF:-1,Radio\nhttp://radio.test/live\n");
        // The PLS has one entry; Title1 supplies its title, and Length1=-1 makes it live.
        serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://radio.test/pls\nTitle1=Pls Radio\nLength1=-1\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("R/x", "R");
            // The type strings differ only in case and both are read as remote playlists. The two
            // lists expand to 2 + 1 = 3 tracks, with titles taken from the lists rather than "a"
            // and "b".
            Playlist p = expander.expand(new String[] {base + "/list.m3u", base + "/radio.pls"}, new String[] {"a", "b"},
                    null, new String[] {"remote_playlist", "REMOTE_PLAYLIST"}).build();
            assertEquals(3, p.size());
            assertEquals(base + "/music/song.mp3", p.getUri(0));
            assertTrue(p.getItem(0).isDownloadable());
            assertEquals("Radio", p.getItem(1).title);
            assertTrue(p.getItem(1).type.isLive());
            assertEquals("Pls Radio", p.getItem(2).title);
            assertTrue(p.getItem(2).type.isLive());

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("R/x", "R");
            // The server has no context for /gone.m3u, so it answers 404, and an expansion with
            // nothing loaded builds null.
            assertNull(missing.expand(new String[] {base + "/gone.m3u"}, null, null, new String[] {"remote_playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length, so the client reads the whole list and then the stream
            // ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist p = fixedPlaylist();
        int last = p.size() - 1;
        // A MANUAL advance from the last track wraps to 0 whatever the repeat mode, and
        // moveToPrevious from 0 wraps back to the last.
        p.setCurrentIndex(last);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(last, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Completion under ONE_TRACK keeps the index on the same track.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(last, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, completion moves from 0 to 1. From the last track it leaves index -1 with no
        // current item, and isCurrentIndex(-1) is still false.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(last);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
    }

    @Test
    public void shuffleKeepsItemsAndCurrentTrackAndAppliesToExpansions() {
        Playlist p = fixedPlaylist();
        // Adds 16 asset tracks to the 4 fixed ones, making the 20 checked below.
        for (int i = 0; i < 16; i++) {
            p.tracks.add(new AudioItem("extra" + i + ".wav", "Extra " + i, "", AudioItem.TrackType.ASSET));
        }
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        HashSet<String> before = new HashSet<>();
        for (AudioItem item : p.tracks) {
            before.add(item.uri);
        }
        p.shuffle();
        HashSet<String> after = new HashSet<>();
        for (AudioItem item : p.tracks) {
            after.add(item.uri);
        }
        assertEquals(20, p.size());
        assertEquals(before, after);
        // The current index follows the same AudioItem object to wherever it moved, and the check
        // compares by identity.
        assertTrue(p.getCurrentItem() == current);

        // An expansion under SHUFFLE is shuffled too: 30 tracks keep their order by chance once in 30!.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A/b", "A");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String[] files = new String[30];
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".wav";
        }
        for (AudioItem item : expander.expand(files, null, null, null).build().tracks) {
            uris.add(item.uri);
        }
        // The expansion keeps every one of the 30 files, only in a different order.
        assertEquals(new HashSet<>(java.util.Arrays.asList(files)), new HashSet<>(uris));
        assertFalse(uris.equals(java.util.Arrays.asList(files)));
    }

    @Test
    public void audioItemParcelRoundTrip() {
        AudioItem item = new AudioItem("http://host/a.mp3", "Title", "Desc", AudioItem.TrackType.REMOTE);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        assertEquals("Title", copy.title);
        assertEquals("Artist", copy.artist);
        // A field that was never set comes back null after the round trip.
        assertNull(copy.album);
        assertEquals(AudioItem.TrackType.REMOTE, copy.type);
    }
}
