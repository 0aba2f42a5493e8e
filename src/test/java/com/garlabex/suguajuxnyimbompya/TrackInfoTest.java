/*
 * Robolectric tests for the "Track info" context-menu action on the two screens. Each test opens a
 * screen through the shared service start-up, optionally points a playlist row at a local HTTP
 * server, and picks the menu item. It then pumps the main looper until the screen's
 * showingTrackInfo flag turns true and inspects the newest dialog. The status server answers only
 * /7.html and counts its requests, so tests can assert how many fetches happened. tearDown stops
 * that server and resets the DataSource transform so neither leaks into the next test.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Track info" from the screens: stream stats from a local 7.html server, asset tags from the
 * MediaMetadataRetriever shadow, and the dialog without stats when the fetch fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Playlist indices on Audio618640; on Audio618642 the stream sits at row 2 instead.
     */
    private static final int ASSET_ROW = 0;
    private static final int STREAM_ROW = 3;

    private HttpServer server;
    /**
     * Atomic because the HttpServer handler increments it on the server's own thread while the
     * test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the file-descriptor transform installed by assetShowsItsTags; otherwise later
        // asset reads would resolve to the same tagged key.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsListenersAndBitrate() throws Exception {
        // The fields map, by the assertions below, as 12 listeners, 20 peak, 100 maximum, 9 unique
        // and 128 kbps; everything after the sixth comma, comma included, is the song title.
        int port = serve("<html><body>12,1,20,100,9,128,Song, with a comma</body></html>");
        Dialog dialog = showTrackInfo(STREAM_ROW, "http://127.0.0.1:" + port + "/stream");

        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Stream is online"));
        assertTrue(stats, stats.contains("Listeners: 12 (9 unique)"));
        assertTrue(stats, stats.contains("Peak listeners: 20"));
        assertTrue(stats, stats.contains("Maximum listeners: 100"));
        assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Song, with a comma"));
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // Every asset descriptor resolves to the key "asset", so the metadata registered below is
        // what the retriever shadow returns for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        Dialog dialog = showTrackInfo(ASSET_ROW, null);

        assertTrue(text(dialog, R.id.title_text).endsWith("Concert A"));
        // The raw bitrate 705600 is shown as 705 kbps, so the value is divided by 1000 and the
        // fraction dropped.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 705 kbps"));
    }

    @Test
    public void screenRecreatedWhileReadingTagsOpensBeforeItsPlaylistLoads() {
        Application app = RuntimeEnvironment.getApplication();
        StartScreensTest.connectServices(app);
        ActivityController<Audio618642> controller = Robolectric.buildActivity(Audio618642.class).setup();
        StartScreensTest.runStartedServices(app);
        // The tags are still being read: the task's worker never gets to run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        // Rotated while the progress dialog shows: the new screen reopens it before the manager
        // has loaded the playlist again.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        Audio618642 recreated = Robolectric.buildActivity(Audio618642.class).setup(state).get();
        // Android reopens the saved progress dialog as it restores the screen; Robolectric leaves
        // that to the test.
        recreated.showDialog(3);
        StartScreensTest.runStartedServices(app);
        // The recreated screen must still end up with its five-item playlist once the services
        // run, even though dialog 3 was shown first.
        assertEquals(5, ((Playlist) ReflectionHelpers.getField(recreated, "playlist")).size());
    }

    @Test
    public void unreachableStreamShowsDialogWithoutStats() throws Exception {
        int port;
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there, so the fetch is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Audio618640 screen = open(Audio618640.class);
        item(screen, STREAM_ROW).uri = "http://127.0.0.1:" + port + "/stream";
        Dialog dialog = trackInfo(screen, STREAM_ROW);

        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The title is the row's plain title with no stream text added.
        assertEquals("Local Radio", text(dialog, R.id.title_text));
        // A network failure is not recorded: the next "Track info" tries again.
        assertNull(screen.lastFailedUrl);
    }

    @Test
    public void badStatusPageIsRecordedAndNotFetchedAgainOnBothScreens() throws Exception {
        // Three fields are too few and "nine" is not a number; both inputs parse to null, the same
        // as the five-field page served below.
        assertNull(StreamInfoTask.parse("<html><body>12,1,20</body></html>"));
        assertNull(StreamInfoTask.parse("12,1,20,100,nine,128,Song"));

        int port = serve("12,1,20,100,9");
        for (Class<? extends FragmentActivity> type : Arrays.asList(Audio618640.class, Audio618642.class)) {
            requests.set(0);
            FragmentActivity screen = open(type);
            // The stream row differs between the two screens.
            int row = type == Audio618640.class ? STREAM_ROW : 2;
            AudioItem stream = item(screen, row);
            stream.uri = "http://127.0.0.1:" + port + "/stream";
            // The first "Track info" fetches the page once; the second opens at once without a request.
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(screen, row);
                // Still 1 on the second pass: the failed page was remembered and not requested
                // again.
                assertEquals(1, requests.get());
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals(stream.title, text(dialog, R.id.title_text));
                assertEquals(stream.description, text(dialog, R.id.description_text));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
    }

    /** Starts a status server whose /7.html answers with the body; returns its port. */
    private int serve(String body) throws Exception {
        // Port 0 lets the OS choose a free ephemeral port; the backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Sending the exact length lets the client read the body without chunking; closing the
            // stream ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Opens the screen through the start. */
    private static <T extends FragmentActivity> T open(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        StartScreensTest.connectServices(app);
        T screen = Robolectric.buildActivity(type).setup().get();
        // Runs the services the screen started so its playlist is loaded before the test uses it.
        StartScreensTest.runStartedServices(app);
        return screen;
    }

    private static AudioItem item(FragmentActivity screen, int row) {
        // Returns the live item from the screen's private playlist, so changing its uri changes
        // what the screen fetches.
        return ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(row);
    }

    /** Opens Audio618640 and shows "Track info" for the row, pointed at streamUrl when given. */
    private static Dialog showTrackInfo(int row, String streamUrl) throws Exception {
        Audio618640 screen = open(Audio618640.class);
        if (streamUrl != null) {
            item(screen, row).uri = streamUrl;
        }
        return trackInfo(screen, row);
    }

    /** Picks "Track info" from the row's context menu and waits for dialog 2. */
    private static Dialog trackInfo(FragmentActivity screen, int row) throws Exception {
        // The item id is the row and group 6 selects "Track info", as the context-menu handler
        // reads them.
        RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // The fetch runs on a real thread and posts back to the main looper, so this waits at most
        // 500 passes of 20 ms, about ten seconds, for the flag.
        for (int i = 0; i < 500 && !showing(screen); i++) {
            idle();
        }
        // One more pass runs anything posted just as the flag was set, such as the dialog actually
        // appearing.
        idle();
        assertTrue("dialog 2 shown", showing(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static boolean showing(FragmentActivity screen) {
        return ReflectionHelpers.<Boolean>getField(screen, "showingTrackInfo");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives background threads time to post their results before the next idle.
        Thread.sleep(20);
    }
}
