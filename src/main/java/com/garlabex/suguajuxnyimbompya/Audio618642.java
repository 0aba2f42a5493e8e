package com.garlabex.suguajuxnyimbompya;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio618642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickCallback {
    /**
     * Matched in onActivityResult, where a granted write-settings permission resumes the sound
     * request stored in pendingRequestType and pendingItemId before the settings screen was
     * opened.
     */
    private static final int REQ_ALLOW_SYSTEM_SETTINGS = 50;   // request code for system settings

    /**
     * Saved in onSaveInstanceState and restored in onCreate; the refresh and broadcast code
     * compares it with the no_track string to decide whether the shown title may be replaced or
     * blanked.
     */
    private String statusText;   // current status text; tracks what's in the titleView

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: the first shows
     * the track info fields below, the second is an indeterminate spinner whose preparation starts
     * the lookup that fills those fields.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Inflated anew in onCreateDialog and null before that; every reader checks for null before
     * looking up child views.
     */
    private View trackInfoView;  // the track info view, if any; used in DIALOG_ID_TRACK_INFO

    // track info strings
    int trackInfoScrollY;          // Y position of the track info ScrollView
    /**
     * Filled by showTrackInfo, restored from the saved bundle in onCreate and cleared by
     * resetTrackInfo; a null or empty value hides that section, with its heading and divider, in
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Saved as a parcelable while a lookup runs; a non-null value on restore makes onCreate load
     * the playlist with a zero age limit, and onPrepareDialog reads it to pick which lookup task
     * to start.
     */
    AudioItem pendingItem;       // set while getting track info

    /**
     * Static, so every instance asks the same policy object; shouldShowAd queries it with the key
     * none.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * The running lookup task; cancelled when the spinner dialog is cancelled or the activity is
     * destroyed, and set to null by showTrackInfo once a result arrives or when opening a local
     * asset fails.
     */
    private TrackInfoTask pendingTask;
    /**
     * Compared by isNewUrl so a live stream whose last lookup failed skips the network task and
     * shows only the item's own fields; being volatile, a write from another thread is seen by the
     * main thread.
     */
    volatile String lastFailedUrl;  // last URL for which track info couldn't be retrieved

    /**
     * True when the track resources need expanding by the playlist manager; the playlist then
     * arrives asynchronously, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both playlist and service exist; cleared after the
     * first attempt in onServiceConnected or refreshList.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * -1 means not yet resolved; onCreate fills it from StringHelper.getThemeStyle, and the share
     * code passes it to StringHelper.getAppName for fallback text.
     */
    int themeId = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission answer, -1 meaning none; they carry the request across the settings screen or
     * permission prompt and are reset to -1 when the request completes, is denied or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    private static boolean firstLaunch = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The refresh item kept by onCreateOptionsMenu, or null when the menu drops it or is not built
     * yet; startRefreshIcon swaps its action view for a spinner.
     */
    private MenuItem refreshItem;

    /**
     * Background applied to the music controls when the theme reports a bar color other than -1.
     */
    private int backgroundColor;

    /**
     * accentColor paints the play controls and the time and title text; tintColor paints the
     * shuffle and repeat indicators in their off state. Both start at the default and are
     * recomputed by applyThemeColors.
     */
    private int accentColor = ThemeUtils.DEFAULT_COLOR;
    private int tintColor = ThemeUtils.DEFAULT_COLOR;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheStatusListener progressTracker;

    private Toast toast = null;

    /**
     * bindRequested keeps onStart from binding again while a bind is already pending; onStop
     * clears both flags after unbinding. serviceBound turns true only when onServiceConnected
     * runs.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Read directly for state such as position, duration and the current item; commands go through
     * startService intents built from its action getters. Null before the connection and after
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * matching handlers in onContextItemSelected; showShareAction decides whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = false;
    private boolean showShareAction = false;
    /**
     * Phase of the paused-time blink: each timer tick applies it to the current-time view and then
     * flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * needRefreshAction keeps the refresh item in the options menu and is set when the playlist is
     * expandable; it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; saved so a recreated screen
     * refills the dialog and loads the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner when it finds it true.
     */
    private boolean progressWhenReady;

    /**
     * The bound cache service or null; context menu actions fall back to intents sent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * onServiceConnected or refreshList, whichever first finds both playlist and service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    private int rotation = -1;

    /**
     * Binding callbacks for AudioService; the binder is cast to ServiceBinder and its serviceRef
     * read, so the connection expects a binder of that type.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // ensure UI is in sync with service
            refreshPlaybackUi();
            if (audioService != null) {
                // A service that is already paused on this playlist when the connection comes up
                // restarts the blink so the time display matches the paused state.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // Three outcomes: a service with no list or an empty one takes ours; a service
                    // holding a matching list keeps it and this screen adopts that object; any
                    // other list stays in the service untouched, so isPlayingThisPlaylist stays
                    // false and the controls show no track.
                    if (p == null || p.size() == 0) {
                        // service has no playlist or it's empty - set ours as playlist
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 after each setPlaylist call in this class.
                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);
                    } else if (playlist.matches(p)) {
                        // Adopting the service's own instance makes both sides share one Playlist
                        // object. setShuffleMode relies on isSameSource so that object is not
                        // shuffled twice.
                        playlist = p;
                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);

                        // if playlist adapter is active; update it:
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet when the playlist is still loading;
                        // refreshList will create it with the adopted list later.
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                    // An index from the launch intent wins over autoPlayFirst; both are consumed
                    // so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Icons follow the saved preferences first, so they reflect the user's choice even
            // when the service holds another list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache-service callbacks: each connection points the service at the shared cache file, passes
     * it this activity's own cache file through mergeAndDelete, then starts a new CacheSyncTask,
     * which runs after those two calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio618642_cache.dat");
            cacheTask = new CacheSyncTask();
            // CacheSyncTask reads all state through its activity field, which must be set before
            // execute.
            cacheTask.activity = Audio618642.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears the flag and the tracker; cacheService keeps its last value.
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * Toggles the current-time view between visible and invisible on each tick; started when this
     * list is paused and stopped on Preparing, Playing, Stopped, a reset to no track and
     * onDestroy.
     */
    private RepeatingTimer blinkTask = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service while playing: it posts itself again after one second only when isPlaying
     * is true, so pausing or stopping ends the chain, and refreshPlaybackUi starts it again.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the time text then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    /**
     * Restores the refresh item's normal icon by clearing its action view, and drops any deferred
     * spinner request.
     */
    private void stopRefreshIcon() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Shows a spinning ProgressBar in place of the refresh item; if the menu is not built yet,
     * progressWhenReady keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshIcon() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    /**
     * Rebuilds seek bar, times, title and play and pause buttons from the service. The seek bar is
     * looked up again on each call because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Nothing from this list is playing: everything resets to 0:00 and no_track, the blink
            // stops, and the list redraws so no row keeps a playing mark.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            // With a track loaded, the bar's maximum is the track duration in the same units as
            // getPosition, and polling restarts while it plays; without one the bar stays at 0.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // An error or stream text already shown is kept; the service's title only replaces
                // a missing, null or no_track status.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
                    setTitle(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();
                String timeStr = "0:00";
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeStr = TimeFormatter.formatTime(pos);
                } else
                    seekBar.setProgress(0);

                setCurrentTime(timeStr);

                // A duration of -1 leaves the total time at 0:00.
                int total = audioService.getDuration();
                timeStr = "0:00";
                if (total != -1)
                    timeStr = TimeFormatter.formatTime(total);

                setTotalTime(timeStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000);
                }
            } else
                seekBar.setProgress(0);

            // The listener is set again on each refresh; only user drags seek, and only while this
            // list is the one playing, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Button visibility follows the service's playing flag, narrowed again inside
            // updatePlayButtons to this playlist.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist in the manager's static slot and starts the SAVE action naming
     * the JSON file; the intent itself carries only the file name, so the slot must be set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.action.SAVE", null,
                this, Audio618642_PlaylistManager.class);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME", "Audio618642_playlist.json");
        Audio618642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // stops the blinking of the current time and leaves it visible
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the title followed by the present parts among artist, album and year in parentheses,
     * appends the URI for stream titles, and falls back to the bare URI when the title is empty.
     * Example: title Song, artist A, no album, year Y gives Song (A, Y); no title and uri u gives
     * u. A null item yields the listening_to string with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title; // track title
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The separators depend on which parts exist: artist first, then album and year
                // each after a comma, so album and year alone read (B, Y) and year alone reads
                // (Y).
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Stream titles also carry the source URI after a space.
                if (item.isStreamTitle()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                String src = item.uri; // source
                if (src != null && src.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // asks the playlist manager to load the saved playlist, if it is no older than maxAgeMilliSecs
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Uses the same manager service and file name as savePlaylist; the answer comes back as
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        final Intent intent = new Intent("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.action.LOAD", null,
                this, Audio618642_PlaylistManager.class);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME", "Audio618642_playlist.json");
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Receives a lookup result: pending state is cleared at once, then the swap from spinner to
     * info dialog is posted to the handler so the dialog calls run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // clear pending stuff first:
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String shoutcast;
                    // With no stats, or stats equal by == to StreamStats.empty(), only the item
                    // title shows and the stats section stays hidden. Otherwise a non-empty stats
                    // title follows the item title after a blank line, and the stats text lists
                    // online status, current and total listeners, peak, maximum and bitrate, one
                    // per line.
                    if(stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        StringBuilder strBuilder = new StringBuilder();
                        String newLine = System.getProperty("line.separator");

                        if (stats.getTitle().length() > 0) {
                            strBuilder.append(item.title).append(newLine).append(newLine).append(stats.getTitle());
                            trackInfoTitle = strBuilder.toString();
                            strBuilder.setLength(0);
                        } else {
                            trackInfoTitle = item.title;
                        }

                        strBuilder.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
                        strBuilder.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners)).append(newLine);
                        strBuilder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newLine);
                        strBuilder.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newLine);
                        strBuilder.append(getString(R.string.metadata_bitrate, stats.bitrate));

                        shoutcast = strBuilder.toString();
                    }

                    // Artist, album and year are blanked here, which hides those sections; the
                    // description always comes from the item itself.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                }
            });
    }

    /**
     * Ends the pending lookup and clears the track info fields, as showTrackInfo does before it
     * fills them.
     */
    static void resetTrackInfo(Audio618642 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Applies the track info fields to the track info dialog while it shows: views and scroll
     * offset.
     */
    static void updateTrackInfoDialog(Audio618642 activity) {
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            refreshTrackInfoViews(activity);
            View scroll = activity.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                // The saved offset is applied at once here, whereas onPrepareDialog posts it to
                // the scroll view.
                scroll.scrollTo(0, activity.trackInfoScrollY);
            }
        }
    }

    /**
     * Refills the track info view from the fields as onPrepareDialog does: a section with a null
     * or empty string is hidden with its heading and divider line.
     */
    static void refreshTrackInfoViews(Audio618642 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        TextView tv = (TextView) view.findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText((activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0) ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
        }
        // texts and ids are parallel arrays: row i of ids lists the text view, heading and divider
        // for texts[i], so a new section must be added to both at the same position.
        String[] texts = {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};
        int[][] ids = {{R.id.artist_text, R.id.artist_heading, R.id.artist_line}, {R.id.album_text, R.id.album_heading, R.id.album_line},
                {R.id.year_text, R.id.year_heading, R.id.year_line}, {R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line},
                {R.id.description_text, R.id.description_heading, R.id.description_line}};
        for (int i = 0; i < texts.length; i++) {
            boolean visible = texts[i] != null && texts[i].length() > 0;
            tv = (TextView) view.findViewById(ids[i][0]);
            // The text is set only when visible; the inner loop then shows or hides all three
            // views, the text view included.
            if (visible && tv != null) {
                tv.setText(texts[i]);
            }
            for (int id : ids[i]) {
                View section = view.findViewById(id);
                if (section != null) {
                    section.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Static entry point for callers that hold only an activity reference; it calls the private
     * instance method.
     */
    static void showTrackInfo(Audio618642 activity, AudioItem item, StreamStats stats) {
        activity.showTrackInfo(item, stats);
    }

    /**
     * Both buttons share one listener that tells them apart by whichButton; a back press or
     * outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, explains why it is needed, and on OK opens the system write-settings
     * screen for this package; onActivityResult picks the request back up. Cancel, back or the
     * negative button clear the stored request.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRequestType = type;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.garlabex.suguajuxnyimbompya"));
                                Audio618642.this.startActivityForResult(intent, REQ_ALLOW_SYSTEM_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Treats the device as a phone when it has a phone type, and also when no TelephonyManager is
     * available.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for null and for the URL of the last failed lookup, so asking again about a failing
     * stream skips the network task.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Null or empty messages are ignored; one Toast is created lazily and reused, each call
     * replacing its text and showing it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Finds the time view on first use and caches it; later calls reuse the cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * This private overload takes a String, so String arguments reach it rather than
     * Activity.setTitle(CharSequence); it sets the track title view, not the window title.
     * statusText is updated even when the view is missing, so the saved text stays correct.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes it and the current time; the total
     * time is left as is.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the alarm, notification and ringtone types.
     */
    private String soundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Every type that setAsSound receives comes from the three cases above, so this
                // branch is reached only through a new caller.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Marks the index current in our list, hands the whole list to the service and sends a play
     * intent carrying the index. When the adapter has no item there or the service is not bound,
     * it returns after only the index change.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        else
            item = null;

        if (item == null || audioService == null)
            return;

        // send selected playlist to service
        audioService.setPlaylist(playlist);
        // startIndex and auto-start are reset before the play intent so the service plays the
        // index the intent carries.
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        // play using service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // The cached title view is dropped so the next setTitle looks it up again.
        titleView = null;

        // ensure UI is set up to reflect audio service's state:
        if (!serviceBound) {
            // need to bind service first; UI will be set up on return from onServiceConnected
            bindRequested = true;
            // Binding with the play intent; onServiceConnected then refreshes the UI, since
            // refreshPlaybackUi cannot read an unbound service.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // service already bound; just reflect track change in UI:
            refreshPlaybackUi();
        }
    }

    /**
     * Shows exactly one of play or pause: pause only while the service is playing and holds this
     * playlist.
     */
    private void updatePlayButtons(boolean playing) {
        // Reassigning the parameter narrows the caller's flag, so a true from a service playing
        // another list still shows play.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    // hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; a service with no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareMerge();
                // When the service still holds our previous list (sameAs), the index step is
                // skipped. Otherwise the new list must match the service's list, or the method
                // returns and another screen's list keeps playing.
                if (!current.sameAs(playlist)) {
                    if (!current.matches(newPlaylist))
                        return;

                    // The current track normally keeps the index from the service's list; if that
                    // index is -1 or no longer names the service's current item, the item is found
                    // in the new list with findIndex, then findIndexByUri. Example: the service
                    // plays URI u at index 3 but the new list holds u at 5, so index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.findIndex(item);
                            if (index == -1)
                                index = newPlaylist.findIndexByUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Factory for the managed dialogs: the info dialog wraps a freshly inflated trackInfoView
     * whose content onPrepareDialog fills; its OK button and cancel both end showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Cancelling the spinner cancels the running lookup and removes the dialog, so the
            // next showDialog builds and prepares it anew.
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog and when a recreated screen reshows a managed dialog. For the info
     * dialog it fills the fields; for the spinner it starts the lookup for pendingItem, so showing
     * the spinner is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            // The five sections below share one rule: a non-empty string shows heading, divider
            // and text; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View dividerView;
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView;
                lineView = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after this pass, once the description
                        // text is in place.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // get a reference to the item being fetched info for
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live items query the stream with StreamInfoTask, whose listener gets this
                // activity and the item.
                if (item.type.isLive()) {
                    if (isNewUrl(item.uri)) {
                        // Set again to the same item: it stays non-null until showTrackInfo or a
                        // cancel clears it, so onSaveInstanceState keeps it while the lookup runs.
                        pendingItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Audio618642LoadListener(this, item));

                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // same URL as the last failed lookup; show the basic info only
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // For items that are not live streams, the callback shows the tags the
                    // task read beside the item's own fields.
                    pendingItem = item;

                    // One callback serves both local and remote lookups and passes the stats
                    // through to showTrackInfo with the item captured here.
                    FindTracksTask.FindTracksListener callback = new FindTracksTask.FindTracksListener() {
                        @Override
                        public void tracksLoaded(StreamStats stats) {
                            showTrackInfo(item, stats);
                        }
                    };

                    // Local items are opened from the app's assets, under the playlist's folder
                    // when it has one; other items pass their URI to RemoteTrackTask.
                    if (item.isLocal()) {
                        LocalTrackTask task = new LocalTrackTask(callback);
                        pendingTask = task;

                        try {
                            String fileName = item.uri;
                            // The playlist may still be loading when a recreated screen reopens this dialog.
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder f and uri a.mp3 open the asset f/a.mp3; a null or
                            // empty folder opens a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                fileName =  folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened ends the lookup: pending state is
                            // cleared and the spinner removal is posted, so it happens after this
                            // preparation returns.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    }
                                });
                        }
                    } else {
                        RemoteTrackTask task = new RemoteTrackTask(callback);
                        pendingTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the spinner is removed once
                // preparation returns.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * Builds a playlist with the usual id, the current modes and this class name but without the
     * track resources, parks it in the manager's static slot, and asks the manager to fill it from
     * the four resource arrays and save it afterwards. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618642_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio618642/playlist_1065241_612866_618642";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();

        Audio618642_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618642_track_files);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618642_track_titles);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618642_track_descriptions);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618642_track_types);
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME", "Audio618642_playlist.json");
        intent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIcon();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618642);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // With playlist and service present one auto-play request is consumed, but playback starts
        // only if the service is stopped, or paused on another list; a list already playing or
        // paused here is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request: return without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file. The list scroll uses
        // getPreferences(MODE_PRIVATE), which is private to this activity class.
        return getSharedPreferences("com.garlabex.suguajuxnyimbompya.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; getSavedRepeatMode returns null only when getPrefs returns null,
     * since a missing key defaults to OFF, and only then do the playlist, the service default and
     * OFF apply in turn.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getDefaultRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service default, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getDefaultShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to our list and to the service's list, reshuffling each on SHUFFLE, updates
     * the icon, stores the mode under PLAYLIST_MODE and shows the message if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // don't shuffle the same playlist object twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameSource(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same flow as setShuffleMode for repeat: the service through its setter, then our list field,
     * the icon, the REPEAT_MODE preference and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListScroll, or to the top when none was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, NO_POSITION becoming 0, and, when a playlist exists, its
     * playback state and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching ours, whatever its playback state; most
     * handlers use it to ignore another screen's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * OFF shows the plain repeat icon tinted with tintColor; ONE_TRACK the repeat-one icon in
     * accentColor; ALL_TRACKS the plain icon, finally filtered with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses tintColor; SHUFFLE keeps the current drawable and
     * only recolors it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 derives the accent from the toolbar theme, and any other value is used as the accent. The
     * tint starts equal to the accent and becomes a bar color from the toolbar theme when that
     * theme attribute resolves; the accent then colors controls and text, the tint the two
     * indicators.
     */
    private void applyThemeColors(int color) {
        int toolbarId;
        if (color == -1) {
            toolbarId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (id 0) the accent keeps its previous value,
            // initially ThemeUtils.DEFAULT_COLOR.
            if (toolbarId != 0) {
                accentColor = ThemeUtils.toBaseColor(ThemeUtils.getThemeColor(this, toolbarId));
            }
        } else
            accentColor = color;

        // Without a toolbar theme the indicators use the same color as the accent.
        tintColor = accentColor;

        toolbarId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            tintColor = ThemeUtils.toBarColor(ThemeUtils.getThemeColor(this, toolbarId), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Returns the class names listed in the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the music controls, wires the click listeners, sets up the list, restores saved
     * fields, then gets the playlist one of three ways: built now from resources, loaded or
     * expanded by the manager, or awaited from a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio618642_activity_title);

        // With setInflatedId(NO_ID) the inflated root keeps the id from its own layout; a null
        // inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        boolean showTrackInfo = false;

        // The controls are looked up after the stub inflation, since the buttons live in the
        // inflated layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 means unset.
        if (themeId == -1)
            themeId = StringHelper.getThemeStyle(this);

        // A recreated screen restores the dialog, status and menu flags saved in
        // onSaveInstanceState; pendingItem set means a lookup was cut off and should run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true; // fetch track info when ready
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text is applied at once so the title survives recreation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // -1 when the launch intent has no AutoPlayTrack extra.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // While the manager is loading or expanding, the playlist arrives through
        // PlaylistManagerReceiver, so this branch assigns none.
        if (!Audio618642_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved JSON file; the refresh action becomes
            // available for them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618642_track_types, R.array.Audio618642_track_files);
            if (playlistExpandable) {
                final long maxAgeMilliSecs;
                needRefreshAction = true;

                // While track info shows or is pending, the limit drops to 0.
                if (!showingTrackInfo && !showTrackInfo) {
                    maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMilliSecs = 0;
                }

                // If no saved list is recent enough, PLAYLIST_NOT_LOADED follows and triggers
                // expandPlaylist.
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Non-expandable lists are built at once from the four resource arrays with the
                // current modes, and shown immediately.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio618642/playlist_1065241_612866_618642";
                builder = builder.withResources(this, R.array.Audio618642_track_files, R.array.Audio618642_track_titles, R.array.Audio618642_track_descriptions,
                                                                                                                R.array.Audio618642_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start reads expandability from resources; after recreation the restored
            // flags stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio618642_track_types, R.array.Audio618642_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running keeps the spinner visible across recreation.
            if (Audio618642_PlaylistManager.isExpanding(this)) {
                startRefreshIcon();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);

        // The display rotation at creation is stored in rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null)
            rotation = disp.getRotation();

        // -1 fills the colors with the theme defaults
        applyThemeColors(-1);
    }

    /**
     * Returns true for items it fully handles; the rest also go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Repeat items change the mode only when a playlist exists and otherwise fall through
            // to super.
            case R.id.repeat_mode_off:
                result = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                result = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                result = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // result stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them after the mode change.
            case R.id.shuffle_mode_off:
                result = false;

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                result = false;

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Prefers the service's current title, skipping the no_track text, plus the stream URI
            // for stream items; without a service track it formats our list's current item; when
            // both give nothing it shares the app name.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean streaming = audioItem != null && audioItem.isStreamTitle();
                    if (streaming) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StringHelper.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                result = true;
                break;
            }

            // Scroll is saved before expanding so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                result = true;
                break;
            }

            // Stop is sent to whatever the service is playing, whether or not it is this list.
            case R.id.stop:
                result = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids encode the action and item ids the playlist position, which onContextItemSelected
     * reads back: 6 track info, 1 ringtone (phones only), 2 notification sound, 3 alarm sound, 4
     * share.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneSupported && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSupported)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSupported)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareSupported)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no position, so it goes to super.
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings permission; setAudioWithPermission then
            // checks storage permission before the sound is set.
            case 1:
                if (ringtoneSupported) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSupported) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSupported) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the formatted text of the chosen item, with the app name when the text is
            // empty; a missing item or playlist shows an error toast instead.
            case 4:
                if (shareSupported) {
                    Intent shareIntent = null;

                    String tag;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            tag = buildNowPlayingText(audioItem);
                            if (tag.length() == 0)
                                tag = getString(R.string.listening_to, StringHelper.getAppName(this, themeId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, tag);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download then play, for downloadable items that are not live: a PendingIntent to the
            // play action, carrying index, playlist id, manager prefix, title and a PendingIntent
            // that reloads the saved playlist, is handed to the cache service directly when bound,
            // otherwise through a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        // Each PendingIntent takes its own request code from PendingIds.next, so
                        // it stays distinct from other PendingIntents with a matching intent.
                        int requestCode = PendingIds.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.garlabex.suguajuxnyimbompya.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYLIST_MANAGER_PREFIX", Audio618642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio618642_PlaylistManager.createLoadIntent(this, "Audio618642_playlist.json");
                        playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIds.next(), loadIntent, 0));

                        PendingIntent autoIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garlabex.suguajuxnyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", audioItem.uri);

                                // true = autoplay
                                downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY", true);

                                downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY_INTENT", autoIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the bound service is called directly, otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts the cache service.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        Intent downloadIntent;
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.garlabex.suguajuxnyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the chosen position.
            case 14:
            case 15: {
                playTrack(position);
                break;
            }

            // Pause and stop act only when this list is the service's list and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    // the list must represent the service's playlist and the item must be the current track
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // the list must represent the service's playlist and the item must be the current track
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart: the current track of this list seeks to 0, and its saved cache progress is
            // reset when the cache service is bound; any other item only gets its saved progress
            // reset, which needs the cache service. The list redraws whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updatePlaylistView;

                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        updatePlaylistView = true;

                        // reset the saved position of the track
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updatePlaylistView = true;
                    } else {
                        updatePlaylistView = false;
                    }

                    if (updatePlaylistView) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.garlabex.suguajuxnyimbompya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions are ignored; any other row click plays that track.
     */
    @Override
    public final void onPlaylistItemClicked(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the lookup and drops pendingItem and the service reference so nothing keeps using
     * this instance after destruction.
     */
    @Override
    public void onDestroy() {
        // clear possible references to Context object (this):
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The blink timer would keep posting to this screen's views.
        blinkTask.stop();

        super.onDestroy();
    }

    /**
     * Scroll is saved on every pause so a return or recreation restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * On return from the settings screen a granted permission resumes the stored request through
     * setAudioWithPermission; a refusal drops it. Other request codes only go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_ALLOW_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemId != -1) {
                        setAudioWithPermission(pendingRequestType, pendingItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the sound types 1 to 3 passed to requestPermissions; a grant sets the
     * track at pendingItemId. The stored request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Second gate after write settings: WRITE_EXTERNAL_STORAGE. When it is granted the sound is
     * set at once and the request cleared; otherwise it is requested with the type as request
     * code, after an explanation dialog when the platform asks for one.
     */
    private void setAudioWithPermission(int type, int itemId) {
        pendingRequestType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio618642.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm; other
            // values do nothing.
            switch (type) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks mounted storage, a valid playlist item, that the item is not live, and that ringtones
     * are set only on phones, then hands item, folder and type to SetRingtoneService; each failed
     * check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        // verify that external storage can be written
        if (isStorageMounted()) {
            AudioItem ringtone = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    ringtone = playlist.getItem(position);
                }

                if (ringtone != null) {
                    if (ringtone.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.AUDIO_ITEM", ringtone);
                            intent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For expandable lists, repeats the manager's last job on return: EXPANDED re-expands, SAVED
     * reloads a list up to a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            LoadStatus status = Audio618642_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, last failed URL, dialog fields, menu flags and status text that
     * onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the key is not written
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds AudioService once per start cycle, always binds the cache service, registers each
     * local receiver that is not yet registered, then syncs the UI; onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already requested, for example by playTrack, is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.garlabex.suguajuxnyimbompya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.suguajuxnyimbompya.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.suguajuxnyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is synced now and again when the service connects, since audioService may still
        // be null here.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while isSavingOrExpanding reports true.
        if (playlistExpandable && !Audio618642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the task's loops at the next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so lookups after a restart find the current views.
        titleView = null;
        seekBar = null;

        stopRefreshIcon();
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio618642_activity_title);
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ads are allowed only as the shared adPolicy decides for the key none.
     */
    @Override
    protected final boolean shouldShowAd() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final String getAnalyticsPrefix() {
        return "Audio";
    }

    /**
     * Shows the ad in the content ad layout again after the base class loads ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
    }

    /**
     * A bar color of -1 leaves the controls background unchanged; the text color then drives
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected final void onThemeColorChanged(int settingsActionBarColor, int actionBarTextColor) {
        if (settingsActionBarColor != -1) {
            backgroundColor = settingsActionBarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }

        applyThemeColors(actionBarTextColor);
    }

    /**
     * Drops the share and refresh items unless enabled, and starts a spinner requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // add or remove menu items based on availability
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        // Play hands our list to the service every time and plays its current index, or 0 without
        // a list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // send selected playlist to service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // play using service
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another list, previous and next only move our own list's
            // cursor and redraw; nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            Playlist.ShuffleMode currentShuffle = getShuffleMode();

            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with
            // its own toast.
            Playlist.RepeatMode currentRepeat = getRepeatMode();

            switch (currentRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies service broadcasts to the controls; every broadcast is ignored unless the service
     * holds this list, so another screen's playback never changes them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garlabex.suguajuxnyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.STATE");

                // The STATE extra must name an AudioService.PlaybackState constant; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateVal);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getTrackTitle());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing rebuilds the whole playback UI, which also restarts progress
                    // polling.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts the time blink; the position stays as it was.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    // Stopped zeroes the progress and keeps a no_track title but blanks any other
                    // title.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row marks follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();

            } else if ("com.garlabex.suguajuxnyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when missing, so the bar jumps to the start.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garlabex.suguajuxnyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.garlabex.suguajuxnyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a text arriving while the service is stopped
                // blanks the title unless it already reads no_track.
                String title = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTitle(title);
            } else if ("com.garlabex.suguajuxnyimbompya.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garlabex.suguajuxnyimbompya.broadcast.ERROR".equals(action)) {
                // Error messages replace the title until a later state or text change.
                String errorMessage = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces ours, keeps the current
     * modes and is synced with the service; a missing saved list starts an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list only if it
                // held nothing or a list matching the old one.
                boolean serviceUpdated = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(playlist)) {
                        serviceUpdated = true;
                    }
                }

                // Modes are read before the swap so the current choices carry over to the loaded
                // list.
                Playlist.RepeatMode rep = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio618642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rep;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save playlist...
                    savePlaylist();

                    // inform audio service about updated playlist
                    if (serviceUpdated) {
                        // serviceUpdated is true only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load the controls and the paused blink are brought in line with the
                    // service.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: build it by expanding the resources.
                expandPlaylist();
            } else if ("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUpdated = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(playlist)) {
                        serviceUpdated = true;
                    }
                }

                Playlist.RepeatMode rep = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio618642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rep;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // inform audio service about updated playlist
                    if (serviceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshIcon();
            } else if ("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a LoadStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes the UI.
                    LoadStatus loadStatus = LoadStatus.valueOf(statusString);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garlabex.suguajuxnyimbompya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass over the playlist that brings each item's cache record in line with storage
     * and the service, returning whether any record changed so the list can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio618642 activity;   // reference to activity

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            // Runs only with both a playlist and a bound cache service; cacheToSdCard and
            // autoDownload come from NetworkState.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheToSdCard = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlayList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list plays, so isSameTrack always has an
                    // item to compare.
                    AudioItem currentItem = isCurrentPlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each item so onStop can end it early.
                    for (int i = 0, s = activity.playlist.size(); i < s && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean sameTrack = audioItem.isSameTrack(currentItem);

                        // getCacheItem is taken to be non-null for any URL isItemPresent reports.
                        if (activity.cacheService.isItemPresent(url)) {
                            // verify cache item actually exists
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            // A record marked cached loses that mark when caching to storage is
                            // off or its file name or file is missing.
                            if (item.cached) {
                                if (!cacheToSdCard ||
                                        activity.cacheService == null ||
                                        item.fileName == null ||
                                        item.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getItemPath(url)).exists()) {
                                    activity.cacheService.setItemComplete(url, false);

                                    needsRefresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheToSdCard ||
                                        activity.cacheService == null ||
                                        item.fileName == null ||
                                        item.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getItemPath(url)).exists()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemComplete(url, true);
                                }

                                needsRefresh = true;
                            }

                            CacheItem.CacheState state = item.state;

                            // Queued items start downloading when auto-download is on, if
                            // downloadable and not live; a PLAYING or STREAMING mark on anything
                            // but this list's current track becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlayList || !sameTrack) {
                                    // item was reported to be playing or streaming but it isn't the current track
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                    needsRefresh = true;
                                }
                            }
                        }

                        // The current track of this list is marked STREAMING or PLAYING while the
                        // service plays, or PAUSED while paused; a stopped service leaves its
                        // record as is.
                        if (isCurrentPlayList && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ?
                                                                    CacheItem.CacheState.STREAMING :
                                                                    CacheItem.CacheState.PLAYING);

                                needsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // no audio service bound
                    for (int i = 0, s = activity.playlist.size(); i < s && !isCancelled(); ++i) {
                        // Without the audio service only the file checks run; no record is marked
                        // playing or stopped.
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        if (activity.cacheService.isItemPresent(url)) {
                            // verify cache item actually exists
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            if (item.cached) {
                                if (!cacheToSdCard ||
                                        activity.cacheService == null ||
                                        item.fileName == null ||
                                        item.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getItemPath(url)).exists()) {
                                    activity.cacheService.setItemComplete(url, false);

                                    needsRefresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheToSdCard ||
                                        activity.cacheService == null ||
                                        item.fileName == null ||
                                        item.fileName.length() <= 0 ||
                                        !new File(activity.cacheService.getItemPath(url)).exists()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemComplete(url, true);
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return needsRefresh;
        }

        /**
         * Runs on the main thread and redraws only when a record changed, the task was not
         * cancelled and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // update the UI, if necessary
            boolean needsRefresh = (Boolean)result;

            if (!isCancelled() &&
                    needsRefresh &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
