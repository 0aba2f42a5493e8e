/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling one
 * intent at a time. Each action records its progress as a LoadStatus, both in a field and in
 * private SharedPreferences. Other components poll that status through readStatus and the is*
 * helpers, and learn outcomes from local broadcasts that carry the file name, playlist id or
 * status. A loaded or expanded playlist is kept in a static field, which EXPAND and SAVE then take
 * as their input. A CANCEL intent is acted on in onStartCommand on the main thread, so it can flag
 * and stop work that is already running.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618640_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share the prefix returned by getPrefix; the extra keys use a
	 * shorter prefix without Audio618640.
	 */
	private static final String ACTION_LOAD = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PLAYLIST_PREFS = "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * Shared by every caller through getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND
	 * replace it on success.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it, so it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelRequested;

	public Audio618640_PlaylistManager() {
		super("Audio618640_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent i = new Intent(Audio618640_PlaylistManager.ACTION_LOAD, null, context, Audio618640_PlaylistManager.class);
		i.putExtra(Audio618640_PlaylistManager.EXTRA_FILENAME, fileName);
		i.putExtra(Audio618640_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader failed or was
	 * cancelled. Only a parsed playlist sets FRESH and reaches AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
		Playlist p = null;
		// A new loader per call replaces the field, so a CANCEL reaches the load that is in
		// progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the start of the read.
				long readStartTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failed or cancelled loader returns null without changing the status, which
				// stays LOADING for the caller to report.
				if (!loader.hasFailed() && !loader.isCancelled()) {
					// Example: a file stamped two days before the read, with the one-day default,
					// gives 172800000 > 86400000 and is STALE; a timestamp in the future also
					// counts as STALE.
					long playlistAgeMillisec = readStartTime - loader.timestamp;
					if (maxAgeMillisec > 0L && (playlistAgeMillisec < 0L || playlistAgeMillisec > maxAgeMillisec)) {
						setStatus(LoadStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own status.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * UNKNOWN when no status was ever written; LoadStatus.valueOf throws IllegalArgumentException
	 * if the stored text names no constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus s = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio618640_PlaylistManager.PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio618640_PlaylistManager.PLAYLIST_STATUS))
			s = LoadStatus.valueOf(prefs.getString(Audio618640_PlaylistManager.PLAYLIST_STATUS, LoadStatus.UNKNOWN.name()));
		return s;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty name yields ERROR_SAVING and an error broadcast with only
	 * the name; otherwise SAVING moves to SAVED or, on IOException, to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatus(Audio618640_PlaylistManager.PLAYLIST_STATUS, newStatus);
	}

	private void saveStatus(String statusKey, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio618640_PlaylistManager.PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the field's value at call time, so callers set the status before
	 * broadcasting.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio618640_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio618640_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null)
			i.putExtra(Audio618640_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			i.putExtra(Audio618640_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(Audio618640_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio618640_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	public static String getPrefix() {
		return "com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader running through destroy; an expander is cancelled in
		// every case.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio618640_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so even a bad request passes through
				// LOADING.
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio618640_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisec = intent.getLongExtra(Audio618640_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist p = loadPlaylist(fileName, maxAgeMillisec);
					// A cancel request, a cancelled loader or a cancelled expander is reported
					// as CANCELLED_LOADING.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(Audio618640_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist.
							Audio618640_PlaylistManager.currentPlaylist = p;
							i.putExtra(Audio618640_PlaylistManager.EXTRA_FILENAME, fileName);
							i.putExtra(Audio618640_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(Audio618640_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
							// when the loader failed without an exception.
							i.putExtra(Audio618640_PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(Audio618640_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (Audio618640_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// EXPAND works on the static playlist; with none loaded it ends in ERROR_EXPANDING
				// with no id.
				Playlist p = Audio618640_PlaylistManager.currentPlaylist;
				if (p != null) {
					String id = p.id;
					// The caller must supply all four array ids; the default 0 is not a valid
					// resource id.
					final int filesResId = intent.getIntExtra(Audio618640_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio618640_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio618640_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio618640_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio618640_PlaylistManager.EXTRA_FILENAME);
					// An empty name turns saving off; a null name still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(Audio618640_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelRequested) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						Resources r = getResources();
						if (r != null) {
							// Starts from the current playlist's id, folder, metadata, modes and tracks,
							// then expands them with the four resource arrays.
							expander = new Playlist.PlaylistExpander(p.id, p.folder);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.name = p.name;
								expander.description = p.description;
								expander.version = p.version;
								expander.tracks = p.tracks;
								expander.repeatMode = p.repeatMode;
								expander.shuffleMode = p.shuffleMode;
								expander.sourceType = p.sourceType;
								expander.activityName = p.activityName;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == LoadStatus.CANCELLED_EXPANDING) {
						// Reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expanded != null) {
							setStatus(LoadStatus.EXPANDED);
							// AudioService gets the expanded playlist before the static field
							// changes and the broadcast is sent.
							AudioService.onPlaylistExpanded(expanded);
							Intent i = new Intent();
							i.setAction(Audio618640_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio618640_PlaylistManager.currentPlaylist = expanded;
							i.putExtra(Audio618640_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
							// Saving overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, fileName);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio618640_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final Playlist p = Audio618640_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(Audio618640_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(p, fileName);
			} else if (Audio618640_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread, ahead of the worker queue, so a load or expansion already
			// in progress sees the cancel.
			if (Audio618640_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service drops intents still queued behind the current one; the
				// running handler continues until it checks the cancel state.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
