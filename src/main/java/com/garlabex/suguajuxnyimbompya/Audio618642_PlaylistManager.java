/*
 * Runs playlist work on an IntentService worker thread: a load request reads a saved playlist from
 * a file and checks it against a maximum age, an expand request rebuilds the current playlist from
 * four resource string arrays, and a save request writes the current playlist to a file. Results
 * reach clients as local broadcasts, and every status change is stored both in a volatile field
 * and in private SharedPreferences, so the static helpers can read it from any context. The
 * playlist from the last successful load or expand sits in a static field that later expand and
 * save requests read. Cancel requests are caught in onStartCommand, ahead of the queue, and flag
 * whichever loader and expander are running.
 */
package com.garlabex.suguajuxnyimbompya;

import static com.garlabex.suguajuxnyimbompya.LoadStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618642_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager";
    private static final String ACTION_PREFIX = "com.garlabex.suguajuxnyimbompya.Audio618642.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default max age for a load intent that lacks the max-age extra: 1000*60*60*24 = 86,400,000
     * ms, which fits in int before widening to long.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the same value as the last one written to preferences, and is sent as the status extra
     * in error and not-loaded broadcasts.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a cancel request; load and expand check it before reporting success.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; expand, save and the static accessors all share it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * The name given to the IntentService worker thread.
     */
    public Audio618642_PlaylistManager() {
        super("Audio618642_PlaylistManager");
    }

    /**
     * Convenience method for creating an Intent to start this IntentService to load a playlist,
     * with no max age limit.
     *
     * @param context Context
     * @param playlistFilename the filename given to the saved playlist
     * @return an Intent that can be used to start this IntentService using Context.startService()
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 turns off the staleness check, since loadPlaylist applies it only when
        // maxAgeMillisecs > 0; an intent without the extra falls back to 24 hours instead.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio618642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results are delivered only inside the app
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged, so a save in progress is left
        // alone when the service is destroyed; only a load or save seen outside SAVING is marked
        // cancelled.
        if (status != SAVING && null != loader && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intent can be null
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_IN_MILLISECS);
                // A missing or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (null != fileName && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation outranks the result: even a loaded playlist is reported as
                    // CANCELLED_LOADING if the flag, the loader or a leftover expander from an
                    // earlier expand is cancelled.
                    if (cancelled ||
                            (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {
                        // Notify waiting clients that the playlist is ready
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed or stale load keeps
                        // the previous playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    } else {
                        // Notify waiting clients that the playlist is not ready
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null); // Error loading playlist
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // Reads the static field once into a local, so the rest of this request works on
                // one playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist existingPlaylist = currentPlaylist;
                if (null != existingPlaylist) {
                    final String playlistId = existingPlaylist.id;

                    // Handle the playlist expansion and notify waiting clients when the expansion is complete
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than ""; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName);
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else {
                        playlist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, existingPlaylist);
                    }

                    if (CANCELLED_EXPANDING == status) {
                        // Reported above.
                    } else if ((null != expander && expander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(EXPANDED);
                        // AudioService hears of the expanded playlist before clients get the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify waiting clients that the playlist is expanded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);

                        // Save the playlist if requested
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so status moves from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // A save writes whatever the static playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh enough, and otherwise returns null with
     * the reason left in status. The loader goes into the field before loading so a cancel or
     * onDestroy can flag it. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now
     * give age 90,000,000 > maxAge, so STALE; a timestamp in the future gives a negative age and
     * is stale too.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Captured before load, so time spent loading does not add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        final boolean isStale = age < 0 || age > maxAgeMillisecs;
                        if (isStale) {
                            setStatus(STALE);
                            return playlist;
                        }
                    }
                    // FRESH is set only here, after the age check has passed or been turned off.
                    playlist = loader.getPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Seeds a new expander with the current playlist's id, folder, metadata, modes and tracks,
     * then builds a new playlist from the four resource arrays. The expander is stored in the
     * field before work starts so a cancel request or onDestroy can reach it.
     */
    private Playlist expandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final Playlist currentPlaylist) {
        Playlist playlist = null;
        Resources resources = getResources();
        if (null != resources) {
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
            if (null != expander) {
                final String[] mediaUris = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the playlist's metadata, modes and tracks, then expands them with the four
                // resource arrays.
                expander.name = currentPlaylist.name;
                expander.description = currentPlaylist.description;
                expander.version = currentPlaylist.version;
                expander.tracks = currentPlaylist.tracks;
                expander.repeatMode = currentPlaylist.repeatMode;
                expander.shuffleMode = currentPlaylist.shuffleMode;
                expander.sourceType = currentPlaylist.sourceType;
                expander.activityName = currentPlaylist.activityName;
                playlist = expander.expand(mediaUris, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. The new loader wraps the playlist and
     * replaces any loader left from a load, and the SAVING status set first makes onDestroy leave
     * it alone. Either a saved broadcast or an error broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, fileName);
                    setStatus(SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(fileName, null); // Error saving playlist
                }
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null); // Error saving playlist
        }
    }

    /**
     * Field and preferences are updated together, so readStatus in any context sees each change.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on;
                // this blocks only the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String fileName) {
        // Notify waiting clients that the playlist has been saved
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status extra is the status at send time; filename and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Notify waiting clients that an operation has failed
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a LoadStatus.
     */
    static LoadStatus readStatus(ContextWrapper cw) {
        LoadStatus status = UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(Audio618642_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(Audio618642_PlaylistManager.PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(Audio618642_PlaylistManager.PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio618642_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the stored status, not the field, so it works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING, not SAVING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final LoadStatus status = readStatus(cw);
        return status == LOADING ||
                status == EXPANDING;
    }

    /**
     * True only for SAVING or EXPANDING, not LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final LoadStatus status = readStatus(cw);
        return status == SAVING ||
                status == EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can flag
        // work that is still running on the worker thread instead of waiting behind it.
        if (null != intent &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // The cancel intent is still queued by super.onStartCommand, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
