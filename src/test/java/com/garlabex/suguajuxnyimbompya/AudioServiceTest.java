/*
 * Tests AudioService under Robolectric's MediaPlayer shadow, both through the screens and by
 * calling the service directly. A local broadcast receiver registered in setUp writes every
 * service broadcast into events as "NAME value". states() drains that list and keeps only the
 * state names, so each assertion sees only what happened since the previous drain. Each fake media
 * source is registered with a duration and no preparation delay. Advancing the main looper clock
 * by that duration therefore completes the track, and the completion tests rely on this. Most
 * service calls are followed by an idle of the main looper so that posted work and broadcasts run
 * before the asserts.
 */
package com.garlabex.suguajuxnyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * {@link AudioService} with Robolectric's MediaPlayer shadow: a screen bound to the real service
 * plays, pauses, resumes, skips and stops; Play after the list ran out; a shuffled expanded list;
 * seeking; completion under each repeat mode; a rejected source; a play request for a playlist the
 * service has yet to load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by broadcast actions and extra keys; for example P + "broadcast.ERROR"
     * is the error action and P + "extra.STATE" carries a state name.
     */
    private static final String P = "com.garlabex.suguajuxnyimbompya.";
    private Application app;
    /** What the service broadcast, e.g. "STATE_CHANGED Playing", "ERROR Unable to play Bad". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // JUnit makes a new test instance for each test, so events and the receiver registered
        // here start empty every time.
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, leaving a bare name such as "STATE_CHANGED".
                String name = intent.getAction().substring((P + "broadcast.").length());
                // The state extra is tried first and the error message second; a broadcast with
                // neither is recorded by name alone, for example "TRACK_CHANGED".
                String value = intent.getStringExtra(P + "extra.STATE");
                if (value == null) {
                    value = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                // A seek position replaces any text value. The -1 default is never used because
                // hasExtra is checked first. A seek to 1500 is recorded as "POSITION_CHANGED
                // 1500".
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    value = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
                events.add(value == null ? name : name + " " + value);
            }
        }, filter);
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock; idleFor is used
     * instead where time has to pass.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE_CHANGED states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("STATE_CHANGED ")) {
                states.add(event.substring("STATE_CHANGED ".length()));
            }
        }
        // Clears every recorded event, not just the states, so later contains() checks see only
        // broadcasts made after this drain.
        events.clear();
        return states;
    }

    private static void addMedia(String url, int duration) {
        // The second MediaInfo argument is a preparation delay of 0. A source registered with 2000
        // therefore prepares at once and completes after 2000 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(duration, 0));
    }

    private static AudioItem remote(String name) {
        // The URL is the same key addMedia registers, and the title equals the name, so
        // getTrackTitle() returns "a", "b" or "c".
        return new AudioItem("http://127.0.0.1/" + name, name, "", AudioItem.TrackType.REMOTE);
    }

    /** A service, created as Android does, holding a three-track remote playlist. */
    private AudioService serviceWithPlaylist(Playlist.RepeatMode mode) {
        // create() runs only onCreate; the service is neither bound nor started until
        // onStartCommand is called by hand.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (String name : Arrays.asList("a", "b", "c")) {
            addMedia("http://127.0.0.1/" + name, 2000);
        }
        // The Arrays.asList result is copied into an ArrayList because it has a fixed size, and
        // rejectedSourceBroadcastsError appends a fourth track to this list.
        Playlist playlist = new Playlist("Test/list", "Test", new ArrayList<>(Arrays.asList(remote("a"), remote("b"), remote("c"))));
        playlist.repeatMode = mode;
        audio.setPlaylist(playlist);
        return audio;
    }

    private static void play(AudioService audio, int index) {
        // Calls onStartCommand with flags 0 and start id 1. The play intent names the track by
        // index, for example 1 for "b".
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    @Test
    public void screenBoundToTheServicePlaysPausesSkipsAndStops() throws IOException {
        StartScreensTest.registerMedia(app);
        addMedia(app.getResources().getStringArray(R.array.Audio618640_track_files)[3], 60000);
        AudioService audio = StartScreensTest.connectServices(app);
        ActivityController<Audio618640> controller = Robolectric.buildActivity(Audio618640.class).setup();
        Audio618640 screen = controller.get();
        StartScreensTest.runStartedServices(app);
        idle();
        RecyclerView recycler = layOut(screen.findViewById(R.id.recycler));
        TextView title = screen.findViewById(R.id.track_title);
        View playButton = screen.findViewById(R.id.play);
        View pauseButton = screen.findViewById(R.id.pause);
        // Drains the broadcasts made while the screen and services started, so the next assertion
        // counts only those caused by the row click.
        states();

        // The row exists only because layOut ran first; an unlaid RecyclerView has no view holders
        // to click.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        StartScreensTest.runStartedServices(app);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone A (440 Hz)", title.getText().toString());
        assertEquals(View.GONE, playButton.getVisibility());
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaylist().playbackState);
        // The row of the playing track shows its state.
        layOut(recycler);
        assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_state).getVisibility());

        pauseButton.performClick();
        StartScreensTest.runStartedServices(app);
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaylist().playbackState);

        // Play on the paused track resumes it.
        playButton.performClick();
        StartScreensTest.runStartedServices(app);
        assertEquals(Arrays.asList("Playing"), states());

        screen.findViewById(R.id.next).performClick();
        StartScreensTest.runStartedServices(app);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone C (523 Hz)", audio.getTrackTitle());
        assertEquals("Tone C (523 Hz)", title.getText().toString());

        screen.findViewById(R.id.prev).performClick();
        StartScreensTest.runStartedServices(app);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // Previous from the third track returns to index 0, and the title label follows.
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone A (440 Hz)", title.getText().toString());

        // A MenuBuilder gives onCreateOptionsMenu a real menu to inflate into, so findItem can
        // resolve the stop item.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        StartScreensTest.runStartedServices(app);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(screen.getString(R.string.no_track), title.getText().toString());
        assertEquals(View.VISIBLE, playButton.getVisibility());
        // After stop there is no current track, and both position and duration report -1.
        assertTrue(!audio.hasTrack() && audio.getPosition() == -1 && audio.getDuration() == -1);

        // Leaving the screen ends the blinking of its time label.
        controller.pause().stop().destroy();
        // Reads the screen's private blinkTask through reflection, then that object's running
        // flag, after the whole pause, stop and destroy sequence.
        assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(screen, "blinkTask"), "running"));
    }

    private static RecyclerView layOut(RecyclerView recycler) {
        // Width is exactly 1080 and height is at most 1920; the layout then uses the measured
        // height, which makes the visible rows' view holders exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        return recycler;
    }

    /** Audio618642 opened through the start, its started services run. */
    private Audio618642 openAudio618642() {
        Audio618642 screen = Robolectric.buildActivity(Audio618642.class).setup().get();
        StartScreensTest.runStartedServices(app);
        idle();
        return screen;
    }

    private static void click(RecyclerView recycler, int row) {
        // Lays the list out before every click, so the row must fall inside the 1920-pixel height
        // limit to have a view holder.
        layOut(recycler).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void playAfterTheListRanOutStartsTheFirstTrack() throws IOException {
        StartScreensTest.registerMedia(app);
        AudioService audio = StartScreensTest.connectServices(app);
        Audio618642 screen = openAudio618642();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Clicks the last row; the count comes from the adapter, so this still works if the array
        // length changes.
        click(recycler, recycler.getAdapter().getItemCount() - 1);
        StartScreensTest.runStartedServices(app);
        assertEquals("Falling Sweep", audio.getTrackTitle());
        // Moves the clock 2000 ms, which here is enough for the last track to finish. With no next
        // track the list runs out, leaving index -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(audio.isStopped());
        assertEquals(-1, audio.getPlaylist().getCurrentIndex());

        // Play with no current index starts over at index 0 instead of doing nothing.
        screen.findViewById(R.id.play).performClick();
        StartScreensTest.runStartedServices(app);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Low Chime", audio.getTrackTitle());
    }

    @Test
    public void shuffledExpandedListShowsPlaysAndSavesItsOrder() throws Exception {
        // Writes the modes before the screen opens so they are read at startup. commit() writes
        // synchronously, unlike apply().
        app.getSharedPreferences(P + "AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE")
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        StartScreensTest.registerMedia(app);
        // The third track of this list gets a 2000 ms duration.
        addMedia(app.getResources().getStringArray(R.array.Audio618642_track_files)[2], 2000);
        AudioService audio = StartScreensTest.connectServices(app);
        RecyclerView recycler = layOut(openAudio618642().findViewById(R.id.recycler));
        Playlist held = audio.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, held.shuffleMode);
        JSONObject saved;
        try (Scanner s = new Scanner(app.getFileStreamPath("Audio618642_playlist.json"), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            saved = new JSONObject(s.useDelimiter("\\A").next());
        }
        assertEquals("SHUFFLE", saved.getString("shuffleMode"));
        assertEquals("ALL_TRACKS", saved.getString("repeatMode"));
        assertEquals(Audio618642.class.getName(), saved.getString("activityName"));

        // The rows, the saved file and playback follow the order the playlist holds.
        assertEquals(5, held.size());
        click(recycler, 0);
        // Each pass first runs the service work started by the previous click or Next. It then
        // checks that row i, saved track i and the playing track all carry the same title before
        // pressing Next. With five tracks this walks the whole shuffled order.
        for (int i = 0; i < held.size(); i++) {
            StartScreensTest.runStartedServices(app);
            View rowView = layOut(recycler).findViewHolderForAdapterPosition(i).itemView;
            String row = ((TextView) rowView.findViewById(R.id.row_title)).getText().toString();
            assertEquals(held.getItem(i).title, row);
            assertEquals(row, saved.getJSONArray("tracks").getJSONObject(i).getString("title"));
            assertEquals(row, audio.getTrackTitle());
            recycler.getRootView().findViewById(R.id.next).performClick();
        }
    }

    @Test
    public void seekMovesThePositionAndIsBroadcast() {
        AudioService audio = serviceWithPlaylist(Playlist.RepeatMode.OFF);
        // Before any track plays, the position is -1.
        assertEquals(-1, audio.getPosition());
        play(audio, 1);
        // The duration is the 2000 ms registered for "b" by serviceWithPlaylist.
        assertEquals(2000, audio.getDuration());
        // Pauses with start id 2 before seeking, so the position stays at 1500 instead of moving
        // on.
        audio.onStartCommand(new Intent(audio.getPauseAction()), 0, 2);
        audio.seekTo(1500);
        // The position broadcast is delivered only once the main looper runs.
        idle();
        assertEquals(1500, audio.getPosition());
        assertTrue(events.toString(), events.contains("POSITION_CHANGED 1500"));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // OFF: on to the next track, and after the last one playback stops with no current track.
        AudioService audio = serviceWithPlaylist(Playlist.RepeatMode.OFF);
        play(audio, 1);
        // Index 1 is "b". After its 2000 ms it completes, and OFF moves on to "c". A further 2000
        // ms completes "c", the last track, so playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("c", audio.getTrackTitle());
        assertTrue(audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(audio.isStopped());
        assertEquals(-1, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaylist().playbackState);

        // ONE_TRACK: the same track again.
        audio = serviceWithPlaylist(Playlist.RepeatMode.ONE_TRACK);
        play(audio, 1);
        // Drains the states from starting "b", so the next list holds only what the repeat caused.
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("b", audio.getTrackTitle());

        // ALL_TRACKS: from the last track back to the first; the mode can change while playing.
        audio = serviceWithPlaylist(Playlist.RepeatMode.OFF);
        // The mode is changed on the service after setPlaylist, not on the playlist beforehand.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is "c", the last track, so its completion must wrap to "a" at index 0.
        play(audio, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("a", audio.getTrackTitle());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void rejectedSourceBroadcastsError() {
        AudioService audio = serviceWithPlaylist(Playlist.RepeatMode.OFF);
        // Appended as index 3 after "a", "b" and "c".
        audio.getPlaylist().tracks.add(remote("Bad"));
        // Makes the shadow MediaPlayer throw this IOException when this URL is set as the data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/Bad"), new IOException("rejected"));
        play(audio, 3);
        assertTrue(events.toString(), events.contains("ERROR Unable to play Bad"));
        // The source fails after the Preparing broadcast, so the service goes straight to Stopped
        // and drops the track.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertTrue(audio.isStopped() && !audio.hasTrack());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() throws InterruptedException {
        // No setPlaylist here, so the service holds no playlist when the request arrives.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        addMedia("http://127.0.0.1/b", 2000);
        Intent load = new Intent("load", null, app, Audio618640_PlaylistManager.class);
        Intent request = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Test/list")
                .putExtra(P + "extra.TITLE", "b")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        audio.onStartCommand(request, 0, 1);
        // Robolectric records started services instead of running them; the recorded one is the
        // load intent from the PendingIntent.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // The request is held rather than played while the playlist is missing.
        assertNull(audio.getPlaylist());

        // The loaded list has "b" at index 0 now; the hook runs on the manager's worker thread.
        final Playlist loaded = new Playlist("Test/list", "Test", new ArrayList<>(Arrays.asList(remote("b"), remote("a"))));
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        // join() makes sure the hook has returned before idle() runs whatever it posted to the
        // main looper.
        worker.join();
        idle();
        assertEquals(loaded, audio.getPlaylist());
        // Index 1 in the request would be "a" in the loaded list. The asserts show that the
        // requested title "b" is what selects the track, at index 0.
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals("b", audio.getTrackTitle());
        assertTrue(audio.isPlaying());
    }
}
