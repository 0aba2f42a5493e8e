package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * "Track info" from the Audio618640 screen: stream stats from a local 7.html server, asset tags
 * from the MediaMetadataRetriever shadow, and the dialog without stats when the fetch fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final int ASSET_ROW = 0;
    private static final int STREAM_ROW = 3;

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsListenersAndBitrate() throws Exception {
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
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        Dialog dialog = showTrackInfo(ASSET_ROW, null);

        assertTrue(text(dialog, R.id.title_text).endsWith("Concert A"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 705 kbps"));
    }

    @Test
    public void unreachableStreamShowsDialogWithoutStats() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Dialog dialog = showTrackInfo(STREAM_ROW, "http://127.0.0.1:" + port + "/stream");

        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Local Radio", text(dialog, R.id.title_text));
    }

    @Test
    public void statusPageWithTooFewFieldsIsReportedAsBadPage() throws Exception {
        assertNull(StreamInfoTask.parse("<html><body>12,1,20</body></html>"));
        assertNull(StreamInfoTask.parse("12,1,20,100,nine,128,Song"));

        int port = serve("12,1,20,100,9");
        String streamUrl = "http://127.0.0.1:" + port + "/stream";
        final List<String> failures = new ArrayList<>();
        new StreamInfoTask(new StreamInfoTask.LoadListener() {
            @Override
            public void onLoaded(StreamStats stats) {
                failures.add("loaded");
            }

            @Override
            public void onLoadFailed(String url, int errorType) {
                failures.add(url + " " + errorType);
            }
        }).execute(streamUrl);
        for (int i = 0; i < 500 && failures.isEmpty(); i++) {
            idle();
        }
        assertEquals("[" + streamUrl + " " + StreamInfoTask.ERROR_BAD_PAGE + "]", failures.toString());
    }

    /** Starts a status server whose /7.html answers with the body; returns its port. */
    private int serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Opens the screen, points the row at streamUrl (when given), picks "Track info" from the
     * row's context menu and waits for dialog 2.
     */
    private static Dialog showTrackInfo(int row, String streamUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartScreensTest.connectServices(app);
        Audio618640 screen = Robolectric.buildActivity(Audio618640.class).setup().get();
        StartScreensTest.runStartedServices(app);
        Field field = Audio618640.class.getDeclaredField("playlist");
        field.setAccessible(true);
        AudioItem item = ((Playlist) field.get(screen)).getItem(row);
        if (streamUrl != null) {
            item.uri = streamUrl;
        }

        RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            idle();
        }
        idle();
        assertTrue("dialog 2 shown", screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
