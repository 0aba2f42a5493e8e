/*
 * Runs playback with one MediaPlayer at a time. Action intents from onStartCommand, playlists
 * posted to the main looper from the managers' threads, and callbacks from players created on the
 * main thread all change the same fields without locks. startTrack is the single way into a new
 * track: it releases the old player, broadcasts the change and prepares asynchronously. onPrepared
 * starts playback only if startWhenPrepared is still set, which lets a pause during preparation
 * take effect. A play request for a playlist the service does not hold waits in the pending fields
 * until a playlist with that id arrives.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' {@link Playlist} with {@link MediaPlayer}. The screens bind it with
 * {@link #ACTION_START}, hand it their playlist through {@link #setPlaylist(Playlist)} and send the
 * play, pause, stop, previous and next actions with {@code startService}. Every change is reported
 * as a local broadcast (category DEFAULT) and mirrored in the playlist's {@code playbackState}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player states; the names are broadcast in {@link #EXTRA_STATE} and stored by the screens. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.garlabex.suguajuxnyimbompya.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * broadcast() adds category DEFAULT to all of these, so receivers' filters must include that
     * category to match.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that handlePlay sends when the requested playlist is not the one held.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, read on the main thread by the playlist hooks. */
    private static volatile AudioService instance;

    /**
     * Track index used by a play request that names none, and by an automatic start (see
     * {@link #setAutoStart(boolean)}).
     */
    public int startIndex;

    /**
     * Cleared after the first playlist it starts, so one setAutoStart(true) starts at most one
     * playlist.
     */
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The playlist {@link #currentItem} was started from (asset names repeat across folders). */
    private Playlist trackPlaylist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. Position, duration, seek and resume check
     * it because MediaPlayer rejects those calls before preparation.
     */
    private boolean prepared;
    /**
     * Cleared by a pause during preparation; onPrepared then leaves the track ready without
     * starting it.
     */
    private boolean startWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;

    /** A play request from {@link #ACTION_PLAY} waiting for the playlist with this id. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only while it still points here, so destroying an older service
        // cannot clear a newer one.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions, including ACTION_START used for binding, do nothing. START_NOT_STICKY
        // means the system does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker threads once a saved playlist is loaded.
     * The playlist is handed to the running service on the main thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** Called by the playlist managers on their worker threads with an expanded playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    private static void deliver(final Playlist p) {
        if (p == null) {
            return;
        }
        // The service is looked up when the runnable runs, so a playlist that arrives after the
        // service is gone is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistArrived(p);
                }
            }
        });
    }

    /**
     * Plays a playlist that a waiting play request asked for, or, with auto start on and nothing
     * playing, starts it at {@link #startIndex}. Otherwise the screens hand it over themselves.
     */
    private void playlistArrived(Playlist p) {
        // A waiting request takes priority over auto start. E.g. with pending id "b", index 2 and
        // title "X", this plays X wherever it sits in playlist b, then clears the wait.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            int index = findTrack(p, pendingIndex, pendingTitle);
            pendingPlaylistId = null;
            pendingTitle = null;
            setPlaylist(p);
            play(index);
        } else if (autoStart && state == PlaybackState.Stopped) {
            autoStart = false;
            setPlaylist(p);
            play(startIndex);
        }
    }

    private void handlePlay(Intent intent) {
        // Without a track index the request uses startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No playlist id means the playlist the service already holds.
        if (playlistId == null) {
            play(index);
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The held playlist matches the id, so the request plays at once, with the title allowed
        // to correct the index.
        if (playlist != null && playlistId.equals(playlist.id)) {
            play(findTrack(playlist, index, title));
            return;
        }
        // The service holds another playlist: it is loaded first and played on arrival.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent the request stays pending until a manager delivers a playlist with
        // that id.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError("Unable to load the playlist");
            }
        }
    }

    /** The index of the track named {@code title}, preferring {@code index} when it matches. */
    private static int findTrack(Playlist p, int index, String title) {
        // E.g. index 3 holds "B" but "C" was requested: the loop returns the first index titled
        // "C", or 3 if none matches. A null title, or a title matching the item at the index,
        // keeps the index.
        AudioItem item = p.getItem(index);
        if (title == null || (item != null && title.equals(item.title))) {
            return index;
        }
        for (int i = 0; i < p.size(); i++) {
            AudioItem other = p.getItem(i);
            if (other != null && title.equals(other.title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Plays the playlist's track at {@code index}, or at {@link #startIndex} when {@code index}
     * names no track; the current track resumes or keeps playing.
     */
    private void play(int index) {
        Playlist p = playlist;
        // An out-of-range index falls back to startIndex; if that gives no item either, nothing
        // happens.
        if (p != null && !p.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = p != null ? p.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is stored before the same-track check, so a repeated play still moves the
        // playlist's current index.
        p.setCurrentIndex(index);
        // A request for the track already loaded from this playlist resumes it when paused, and
        // otherwise leaves it as it is without re-preparing.
        if (player != null && item.isSameTrack(currentItem) && p.matches(trackPlaylist)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player goes first; any late callback from it fails the mp != player checks.
        releasePlayer();
        currentItem = item;
        trackPlaylist = playlist;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        startWhenPrepared = true;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // The track change and the title are broadcast before the state turns Preparing, so
        // listeners see the new title with that state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlaying(getTrackTitle());
        setState(PlaybackState.Preparing);
        try {
            if (item.isLocal()) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath(item));
                try {
                    // setDataSource(AssetFileDescriptor) exists from API 24. Older releases take
                    // the descriptor, offset and length, because an asset sits at an offset inside
                    // the APK.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mp.setDataSource(afd);
                    } else {
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    // MediaPlayer allows the caller to close the descriptor once setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                // A track the cache holds ready plays from its file (the screens' cache file is
                // "audio_cache.dat").
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                boolean cached = cache != null && cache.isItemFileReady(item.uri);
                // The local file is used only when the cache marks it complete; otherwise the
                // player opens the uri itself.
                mp.setDataSource(cached ? cache.getItemPath(item.uri) : item.uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures before prepareAsync returns stop playback and broadcast an error; later
            // failures arrive through onError.
            fail(item);
        }
    }

    private String assetPath(AudioItem item) {
        String folder = playlist != null ? playlist.folder : null;
        // E.g. folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or missing folder uses
        // the uri as the asset path.
        return folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // prepared is set even while paused, so a later resume starts at once.
        prepared = true;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist p = playlist;
        AudioItem next = null;
        if (p != null) {
            // advance with COMPLETED picks the playlist's next index; if that index gives no item,
            // playback stops and the service stops itself.
            p.advance(Playlist.AdvanceReason.COMPLETED);
            next = p.getItem(p.getCurrentIndex());
        }
        if (next != null) {
            startTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // The error names the title, else the uri, else nothing for a null item.
        String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        broadcastError("Unable to play " + name);
    }

    private void pause() {
        // Only a Playing or Preparing player can pause; Paused and Stopped ignore the request.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Nothing is playing yet, so the pending start is cancelled and onPrepared leaves the
            // track ready.
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Before preparation finishes, a resume only re-arms the start and returns to Preparing.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        // Checked before release: a second stop sends no state or text broadcast but still calls
        // stopSelf.
        boolean wasStopped = state == PlaybackState.Stopped && currentItem == null;
        releasePlayer();
        currentItem = null;
        if (!wasStopped) {
            setState(PlaybackState.Stopped);
            broadcastNowPlaying("");
        }
        // stopSelf ends the started service; per the platform's rules it keeps running while a
        // client is still bound.
        stopSelf();
    }

    /** Next or previous track: plays it, or only moves the index while stopped. */
    private void skip(boolean forward) {
        Playlist p = playlist;
        // With no playlist, or an empty one, the skip is ignored.
        if (p == null || p.size() == 0) {
            return;
        }
        if (forward) {
            p.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            p.moveToPrevious();
        }
        AudioItem item = p.getItem(p.getCurrentIndex());
        // While stopped, only the index moves and listeners hear of a track change. In any other
        // state the new track starts at once, so a skip from Paused begins playback.
        if (state == PlaybackState.Stopped || item == null) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack(item);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even without a player, so it is false whenever player is null.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Every state broadcast carries player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands the service a playlist. The player keeps its track; the new playlist takes the
     * service's state and a replaced one is marked stopped. Null (a screen without a playlist yet)
     * leaves the current one in place.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // Only a different playlist is marked Stopped; handing over the same one again just copies
        // the state into it.
        if (newPlaylist != playlist && playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        newPlaylist.playbackState = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto start on, the next playlist from the managers starts at {@link #startIndex}. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track the player holds, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title (its uri when untitled), "" without a track. */
    public String getTrackTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    /** Playback position in milliseconds, -1 when unknown. */
    public int getPosition() {
        // Gives -1 before preparation and after release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in milliseconds, -1 when unknown or live. */
    public int getDuration() {
        // A live stream reports -1 even when the player gives a length, and a negative player
        // duration also becomes -1.
        if (!prepared || isStreaming()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration >= 0 ? duration : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped and nothing is broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, and the default getters then report OFF and
        // SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track is a live stream. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.type != null && item.type.isLive();
    }

    public String getPlayAction() {
        // The action getters return the constants so callers can build their intents through the
        // service.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
