/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar and two time labels) and drives playback through a bound AudioService. The list is
 * either built at once from resource arrays or, when those arrays mark it expandable, loaded,
 * expanded and saved by Audio618640_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three receivers, and onStop saves the list, unbinds and unregisters them again. Track info
 * dialog fields, spinner flags and the status text cross activity recreation in the saved Bundle,
 * while shuffle mode, repeat mode and the list scroll position are kept in SharedPreferences. Row
 * context menu entries start track info lookups (dialogs 2 and 3), cache downloads, sharing, and
 * setting a track as ringtone, notification or alarm sound once the needed permissions are
 * granted.
 */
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

import com.garlabex.suguajuxnyimbompya.AudioService.PlaybackState;
import com.garlabex.suguajuxnyimbompya.Playlist.AdvanceReason;
import com.garlabex.suguajuxnyimbompya.Playlist.Builder;
import com.garlabex.suguajuxnyimbompya.Playlist.RepeatMode;
import com.garlabex.suguajuxnyimbompya.Playlist.ShuffleMode;
import com.garlabex.suguajuxnyimbompya.Playlist.SourceType;

import java.io.File;
import java.io.IOException;

public class Audio618640 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickCallback {
	/**
	 * Shuffle and repeat modes are stored in this preferences file by enum name and parsed back
	 * with valueOf. The shuffle mode uses the key PLAYLIST_MODE.
	 */
	private final static String PREFS_NAME = "com.garlabex.suguajuxnyimbompya.AudioActivity";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Static, so every instance of this screen asks the same policy object in shouldShowAd.
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	private static boolean firstRun = true;

	/**
	 * Set from the binder in audioConnection and cleared only in onDestroy. Clicks, broadcasts and
	 * menu picks can arrive before the bind completes, so most uses check it for null first.
	 */
	private AudioService audioService = null;
	private AudioCacheService cacheService = null;
	private Toast toast = null;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * serviceBindRequested keeps onStart and playTrack from binding again while a bind is still
	 * pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound = false;
	/** Intent Service receiver */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled by applyThemeColors. activeColor tints the transport buttons and text labels,
	 * inactiveColor tints the shuffle and repeat indicators when their mode is off.
	 */
	private int activeColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
	/**
	 * These flags decide which entries buildContextMenu adds and whether onContextItemSelected
	 * acts on groups 1 to 4. shareMenuEnabled decides whether the share action stays in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) and the playlist index of a pending
	 * sound request. -1 in either one means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	/**
	 * Flipped by blinkTask on each tick to alternate the current time label between shown and
	 * hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Bridges the bound AudioService to this screen and reconciles the screen's playlist with
	 * whatever list the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() can yield null, which is why the steps below check audioService
			// before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the list handoff below, so the bar reflects the
			// service as it was found.
			updatePlaybackUi();

			// When the service holds this screen's list and is paused, the blink timer is stopped
			// so the time label no longer toggles.
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.stop();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty service gets this list with auto start off. A service already
					// holding a matching list keeps its own instance, and the screen and adapter
					// adopt that object so all three share the list the service advances. Any
					// other service list is left untouched.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					} else if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// The launch intent's AutoPlayTrack index takes precedence over
					// autoPlayPending, which plays index 0. Both markers are cleared so the
					// autoplay runs only once per launch.
					if (pendingAutoPlayTrack >= 0) {
						playTrack(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are refreshed last, from the stored modes or their fallbacks.
			ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};
	/**
	 * Binds the cache service, then starts a CacheSyncTask to reconcile cache records with files
	 * on disk. Each connect starts a new task, and onStop cancels the running one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first, then the screen's own cache file name is
			// passed to mergeAndDelete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio618640_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio618640.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The tracker is dropped along with the binding.
			progressTracker = null;
		}

	};
	private CacheStatusListener progressTracker;
	int themeStyle = -1;
	private int barColor;
	/**
	 * Each tick flips currentTimeView between VISIBLE and INVISIBLE, so while the timer runs the
	 * current time label blinks. startTimeBlink starts it and the Paused state stops it.
	 */
	private RepeatingTimer blinkTask = new RepeatingTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}

	});
	/**
	 * Created on the main thread with the activity, so posted runnables run on the UI thread after
	 * the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none.
	 * onServiceConnected or refreshPlaylistView consumes it once and resets it.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Updates the seek bar and current time label once, then reposts itself after 1000 ms only
	 * while the service reports playing, so the loop ends by itself when playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has no position yet, and the label falls
					// back to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}

	};
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track type and file resources call for the manager to load and expand the
	 * list. The screen then keeps the refresh item, saves the list on stop and reloads it on
	 * restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retained;
	/**
	 * The refresh action of the options menu, or null when the menu has no refresh entry or does
	 * not exist yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu honours it,
	 * and it crosses recreation in the saved Bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry. It is set when the list is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Track info fields that fill dialog 2. They are saved and restored across recreation so a
	 * showing dialog comes back with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching. Non-null marks a fetch in progress, and it is
	 * saved so a recreated screen can restart that fetch.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastFailedUrl; // stream url that last failed; it is not fetched again
	/**
	 * The list the adapter shows. It can be replaced by a loaded or expanded list, or by the
	 * service's own matching instance.
	 */
	private Playlist playlist;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog and the static helpers can refill
	 * the dialog's views.
	 */
	private View trackInfoView;

	/**
	 * Replaces the refresh menu item with an indeterminate progress bar while the manager expands
	 * the list.
	 */
	private void startRefreshSpinner() {
		// With no menu item yet, progressWhenReady is left true, so onCreateOptionsMenu starts the
		// spinner later.
		boolean starting = true;
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			starting = false;
		}

		progressWhenReady = starting;
	}

	/**
	 * Removes the progress bar so the refresh item shows its icon again, and clears
	 * progressWhenReady so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		progressWhenReady = false;
	}

	/**
	 * Syncs the control bar with the service. When the service is not playing this screen's list,
	 * the bar is disabled and zeroed, shows the no_track title and starts blinking. Otherwise it
	 * sets the seek range to the track duration, fills both time labels, restarts the progress
	 * loop while playing and installs the seek listener.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int currentPosition = -1;
					int totalTime = -1;
					String timeString;
					int duration = audioService.getDuration();

					seekBar.setMax(duration);

					// The title is replaced only when none is shown or the no_track placeholder
					// is, so text set by NOW_PLAYING_TEXT_CHANGED is not overwritten.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getTrackTitle();
						setTrackTitle(trackTitle);
					}

					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.formatTime(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					// The duration is read again for the label. -1 shows 0:00.
					totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeString = TimeFormatter.formatTime(totalTime);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service plays this list. The time label
				// follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								String timeString = TimeFormatter.formatTime(progress);
								setCurrentTime(timeString);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

				});
				// The button pair is set last so it reflects the service state after all the reads
				// above.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The list is handed to the manager through the static setCurrentPlaylist before the SAVE
	 * service starts, and the manager reads it from there. The target file name travels in the
	 * FILENAME extra.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.SAVE", null, this, Audio618640_PlaylistManager.class);
		saveIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME", "Audio618640_playlist.json");
		Audio618640_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Needs both the timer and the label. The label is made visible first, so the blink starts
	 * from a shown state.
	 */
	private void startTimeBlink() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the share text: the title followed by the non-empty artist, album and year in
	 * parentheses, joined by ", ", plus the uri for stream-title items, all passed to the
	 * listening_to format. For title "Song", artist "A", no album and year "1999" the text part is
	 * "Song (A, 1999)". Without a title the uri is used, and with neither an empty string goes
	 * into the format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String now_playing = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				// Stream-title items also carry their uri, separated by one space.
				if (item.isStreamTitle()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
				now_playing = track;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					now_playing = item.uri;
				}
			}
		}
		now_playing = getString(R.string.listening_to, now_playing);
		return now_playing;
	}

	/**
	 * Asks the manager to load the saved list file, passing maxAgeMillis as the age limit. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.LOAD", null, this, Audio618640_PlaylistManager.class);
		loadIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME", "Audio618640_playlist.json");
		loadIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Clears the fetch markers at once, then on the UI thread removes progress dialog 3, fills the
	 * track info fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				String newLine, status;
				removeDialog(3);
				// With no stats only the item title and description are shown. Otherwise the stats
				// title is added under two line breaks, and the status block lists online state,
				// current and total listeners, peak, maximum and bitrate, one per line.
				if (stats == null || stats == StreamStats.empty()) {
					trackInfoTitle = item.title;
					status = "";
				} else {
					newLine = System.getProperty("line.separator");
					if (stats.getTitle().length() > 0) {
						trackInfoTitle = item.title + newLine + newLine + stats.getTitle();
					} else {
						trackInfoTitle = item.title;
					}
					status = getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ newLine
							+ getString(R.string.metadata_current_listeners, stats.currentListeners,
									stats.totalListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, stats.maxListeners)
							+ newLine + getString(R.string.metadata_bitrate, stats.bitrate);
				}
				trackInfoShoutcast = status;
				// Artist, album and year are blanked so the dialog hides those sections for this
				// kind of lookup.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// Each new info display starts scrolled to the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}

		});
	}

	/** Clears the track info fields and the fetch in progress before dialog 2 is filled again. */
	static void resetTrackInfo(Audio618640 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = null;
		activity.trackInfoArtist = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = null;
		activity.trackInfoScrollY = 0;
	}

	/** Applies the track info fields, scroll offset included, to dialog 2 while it is showing. */
	static void updateTrackInfoDialog(Audio618640 activity) {
		// Nothing to update unless dialog 2 is marked showing and its view exists.
		if (!activity.showingTrackInfo || activity.trackInfoView == null) {
			return;
		}
		refreshTrackInfoViews(activity);
		final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
		final int scrollY = activity.trackInfoScrollY;
		if (scrollView != null) {
			// The scroll is posted so it runs after the refilled text has been laid out. Scrolling
			// at once would be limited by the old content height.
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}

			});
		}
	}

	/** Refills the views of dialog 2 from the track info fields, as onPrepareDialog(2, ...) does. */
	static void refreshTrackInfoViews(Audio618640 activity) {
		View view = activity.trackInfoView;
		if (view == null) {
			return;
		}
		TextView titleView = (TextView) view.findViewById(R.id.title_text);
		if (titleView != null) {
			String title = activity.trackInfoTitle;
			titleView.setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
		}
		// Each text pairs by index with a heading, a divider line and a text view. A null or empty
		// text hides all three, a non-empty one shows them and sets the text. Unlike
		// onPrepareDialog this does not restore the scroll offset.
		String[] texts = { activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear,
				activity.trackInfoShoutcast, activity.trackInfoDescription };
		int[][] ids = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
				{ R.id.album_heading, R.id.album_line, R.id.album_text },
				{ R.id.year_heading, R.id.year_line, R.id.year_text },
				{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
				{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		for (int i = 0; i < texts.length; i++) {
			boolean shown = texts[i] != null && texts[i].length() > 0;
			for (int id : ids[i]) {
				View part = view.findViewById(id);
				if (part != null) {
					part.setVisibility(shown ? View.VISIBLE : View.GONE);
				}
			}
			TextView textView = (TextView) view.findViewById(ids[i][2]);
			if (shown && textView != null) {
				textView.setText(texts[i]);
			}
		}
	}

	/** Shows dialog 2 for the item with its loaded stream stats. */
	static void showTrackInfo(Audio618640 activity, AudioItem item, StreamStats stats) {
		activity.showTrackInfo(item, stats);
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it inactive. SHUFFLE keeps the current
	 * drawable and tints it active.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		int tint;

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = inactiveColor;
				break;
			case SHUFFLE:
				tint = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's list and to the service's list, shuffling on SHUFFLE, then
	 * updates the indicator, stores the mode name with a synchronous commit and shows the toast
	 * when one is given.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is not shuffled again when it shares its source with playlist,
			// which was already shuffled above.
			if (mode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isSameSource(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the repeat drawable inactive, ONE_TRACK the repeat-one drawable active, ALL_TRACKS
	 * the repeat drawable active. The tint applied after the switch replaces any earlier filter.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int tint;

			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = activeColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter, the screen's list through its field, and the
	 * preferences store the name, so getRepeatMode reads the same value afterwards.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so quick repeated messages replace the text of the shown toast instead
	 * of queueing new ones.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a
	 * touch outside goes to cancelCallback.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelCallback) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
	}

	/**
	 * playing is combined with isCurrentPlaylistPlaying, so playback of another list does not show
	 * the pause button here. Exactly one of the two buttons ends up visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns a mode whenever preferences exist, because it defaults to OFF. The
	 * fallbacks to the list's mode, the service default and then OFF apply only when
	 * getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode. The stored value defaults to SEQUENTIAL whenever preferences
	 * exist.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			String repeatModeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
	}

	/**
	 * Reads the activity's own preferences file, which is separate from PREFS_NAME. With no saved
	 * index the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first completely visible row, with NO_POSITION (an empty list, or no row fully
	 * visible) stored as 0. The playback state and current index of the list are saved alongside.
	 * Nothing is written when layoutManager is null.
	 */
	private void saveScrollAndState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						PlaybackState playerState = playlist.playbackState;
						editor.putString("playerState", playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when both exist and the screen's list matches the service's list. A paused or stopped
	 * service holding a matching list also counts, since no playing state is checked.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null ? playlist.matches(audioService
				.getPlaylist()) : false;
	}

	/**
	 * Before API 23 the write settings permission is granted at install, so only newer versions
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony, so the ringtone entry stays
	 * available.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager == null) {
			return true;
		}

		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * -1 means no background color was given, and the bar keeps its current color.
	 */
	@Override
	protected final void onThemeColorChanged(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.barColor = backgroundColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(barColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * The group id carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the playlist index, both read back by onContextItemSelected. An
	 * invalid index adds nothing. The ringtone entry also requires telephony.
	 */
	@Override
	public final void buildContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsPrefix() {
		return "Audio";
	}

	/**
	 * Negative positions, such as NO_POSITION, are ignored.
	 */
	@Override
	public final void onPlaylistItemClicked(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio618640_activity_title);
	}

	@Override
	protected final boolean shouldShowAd() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 is the write settings screen opened by requestWriteSettingsAndSet. If writing is
	 * now allowed the pending request moves on to the storage permission step, otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemId != -1) {
					requestStorageAndSetSound(pendingRequestType, pendingItemId);
				}
			} else {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons send intents to the service class. The indicators cycle the shuffle and
	 * repeat modes and store them.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the screen's list to the service and starts it at the list's
					// current index, so a track picked with prev or next while the service held
					// another list is the one that plays.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list the service moves to the previous track.
				// Otherwise only the list's current index moves and the adapter redraws to show
				// the new selection.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Mirrors prev: the service advances when it plays this list, otherwise the list
				// advances with AdvanceReason.MANUAL.
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				ShuffleMode newMode = mode;
				String message = null;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (mode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, message);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist index and the group id picks the action. Item id -1 and
	 * unknown groups go to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupID = item.getGroupId();
		int itemID = item.getItemId();

		if (itemID != -1) {
			switch (groupID) {
			// Download then play, for downloadable items that are not live. A PLAY intent for
			// AudioService carries the index, playlist id, manager prefix, title and a pending
			// intent that reloads the saved list file. It is wrapped in a PendingIntent and passed
			// as the download's autoplay intent, to the bound cache service or through a DOWNLOAD
			// service intent when unbound.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Each PendingIntent built here takes its own request code from
							// PendingIds.next.
							int requestCode = PendingIds.next();
							String title = audioItem.title;

							Intent playIntent = new Intent("com.garlabex.suguajuxnyimbompya.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TRACK_INDEX", itemID);
							playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYLIST_ID", playlist.id);
							}
							String prefix = Audio618640_PlaylistManager.getPrefix();
							playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TITLE", title);
							}

							Intent loadIntent = Audio618640_PlaylistManager.loadIntent(this, "Audio618640_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, PendingIds.next(), loadIntent, 0);
							playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true,
											pendingIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.garlabex.suguajuxnyimbompya.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Only records the item and opens dialog 3. onPrepareDialog(3) reads trackInfoItem and
			// starts the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Download without autoplay. When the cache service is not bound, the DOWNLOAD intent
			// starts it instead.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.garlabex.suguajuxnyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service. When it is unbound nothing happens.
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Deletes the item's cached file through the bound service, or through a DELETE
			// service intent when unbound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.garlabex.suguajuxnyimbompya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemID);
				break;
			}
			// Pause acts only when the service plays this list and the chosen row is its current
			// track.
			case 16: {
				if (audioService != null) {
					if (playlist != null) {
						boolean playing = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemID);
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			}
			// Stop uses the same check as pause: this list must be playing and the row must be the
			// current track.
			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						boolean playing = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemID);
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			}
			// Restart seeks to 0 and zeroes the cached progress when the row is the current track.
			// For any other row only the cached progress is zeroed, and only while the cache
			// service is bound.
			case 18: {
				if (audioService != null) {
					if (playlist != null) {
						boolean playing = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemID);
						boolean updatePlaylistView = false;
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								// The cache progress is keyed by the uri of the item at the menu
								// item id.
								cacheService.setItemProgress(playlist.getUri(itemID), 0);
							}
							updatePlaylistView = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemID), 0);
							updatePlaylistView = true;
						}
						if (updatePlaylistView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			// Shares the row's now-playing text as plain text through ACTION_SEND, or shows a
			// toast when the item or the list is missing.
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							String now_playing = buildNowPlayingText(audioItem);
							if (now_playing.length() == 0) {
								now_playing = getString(R.string.listening_to, StringHelper.getAppName(this, themeStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, now_playing);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Groups 1 to 3 double as the request code and pendingRequestType. When settings can
			// be written the flow goes straight to the storage permission, otherwise it asks for
			// write settings first.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(1, itemID);
					} else {
						requestWriteSettingsAndSet(1, itemID);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(2, itemID);
					} else {
						requestWriteSettingsAndSet(2, itemID);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(3, itemID);
					} else {
						requestWriteSettingsAndSet(3, itemID);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio618640_activity_title);
		// The control bar is inflated from a ViewStub. setInflatedId(NO_ID) lets the inflated root
		// keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View control_bar = stub.inflate();
			if (control_bar == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton actionButton = (ImageButton) findViewById(R.id.prev);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.next);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when the restore shows track info was showing or being fetched, and then the list
		// load uses a max age of 0.
		boolean openedTrackPageOrDetails = false;

		if (themeStyle == -1) {
			themeStyle = StringHelper.getThemeStyle(this);
		}

		// Track info, status text and menu flags come back from the Bundle, and the restored title
		// is shown before any service connects.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			openedTrackPageOrDetails = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				openedTrackPageOrDetails = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded with a max age and a fixed list
		// is built from the resource arrays with the stored modes and shown at once. When the
		// manager is busy, the screen waits for its broadcast and shows the spinner while it
		// expands.
		if (!Audio618640_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio618640_track_types, R.array.Audio618640_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day, or 0 when track info was showing or being fetched before the restore.
				long maxAgeMillis = !showingTrackInfo && !openedTrackPageOrDetails ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				Builder builder = new Builder(this);
				// The same id is used by expandPlaylist.
				builder.id = "Audio618640/playlist_1065241_612866_618640";
				builder.withResources(this, R.array.Audio618640_track_files, R.array.Audio618640_track_titles, R.array.Audio618640_track_descriptions, R.array.Audio618640_track_types);
				builder.sourceType = SourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The expandable flag is computed only on a fresh start. On recreation the restored
			// value stays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio618640_track_types, R.array.Audio618640_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio618640_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}

			}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling also removes the dialog, so the next showDialog(3) builds a fresh
					// one and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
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

	@Override
	public void onDestroy() {
		// The running info fetch is cancelled with interruption, and its reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The blink timer would keep posting to this screen's views.
		blinkTask.stop();

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share action is pinned to the action bar only when shareMenuEnabled, otherwise removed.
	 * The refresh entry is kept only when refreshNeeded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				actionItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// progressWhenReady stays true when the spinner was requested before the menu existed.
			// The spinner is started here, once refreshItem is available.
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Shuffle entries do not set handled, so the superclass also sees them. Repeat entries count
	 * as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before the refresh so the reloaded list can return to
			// it.
			saveScrollAndState();
			expandPlaylist();

			handled = true;
			break;
		case R.id.goto_current_track:
			// This entry shows the no_current_track toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The share text prefers the service's track title, unless it is the no_track placeholder,
		// and appends the uri for stream-title items. Without a service track it uses the list's
		// current item, and as a last resort the app name.
		case R.id.share:
			String now_playing = "";
			if (audioService != null && audioService.hasTrack()) {
				String audioTitle = audioService.getTrackTitle();
				if (audioTitle != null && audioTitle.length() > 0
						&& !audioTitle.equals(getString(R.string.no_track))) {
					now_playing = getString(R.string.listening_to, audioTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isStreamTitle()) {
						if (now_playing.length() > 0) {
							now_playing += " ";
						}
						now_playing += audioItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				now_playing = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (now_playing.length() == 0) {
				now_playing = getString(R.string.listening_to, StringHelper.getAppName(this, themeStyle));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, now_playing);
			startActivity(shareIntent);
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The scroll position and list state are saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollAndState();
		retained = false;
	}

	/**
	 * Dialog 2 is refilled from the track info fields on each show. For dialog 3 the fetch for
	 * trackInfoItem starts here, so the work begins each time the progress dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(trackTitle);
				}
				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll offset is restored only in this description branch, and it is
						// posted so it runs after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live stream whose uri equals lastFailedUrl is not fetched. Its info is shown
					// at once with empty stats.
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.LoadListener listener = new Audio618640LoadListener(this, item);
						StreamInfoTask listenerTask = new StreamInfoTask(listener);
						trackInfoTask = listenerTask;
						listenerTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamStats.empty());
					}
				} else {
					// Non-live items are looked up as local assets or remote uris, and both report
					// through tracksLoaded, which opens dialog 2.
					trackInfoItem = item;
					FindTracksTask.FindTracksListener listener = new FindTracksTask.FindTracksListener() {

						@Override
						public void tracksLoaded(StreamStats result) {
							showTrackInfo(item, result);
						}

					};
					if (item.isLocal()) {
						LocalTrackTask task = new LocalTrackTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// Local items are opened from assets. The playlist folder, when set,
							// is used as a path prefix, as in "folder/file.mp3".
							// The playlist may still be loading when a recreated screen reopens this dialog.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							// openFd throws IOException when the asset cannot be opened, and the
							// catch below handles it.
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							// The failure clears the fetch markers, then posts the dialog removal
							// and a toast so they run after the current showDialog call returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio618640.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_SHORT).show();
									}

								});
							}
						}
					} else {
						RemoteTrackTask task = new RemoteTrackTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}

					});
				}
			}

		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem subitem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resID = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					resID = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resID = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				MenuItem subitem = submenu.findItem(resID);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map to the ringtone, notification and alarm types. The pending request
	 * is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
		case 2:
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int type = RingtoneManager.TYPE_RINGTONE;
				switch (requestCode) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					break;
				}
				// The sound type comes from the request code, not from the stored field.
				setAsSound(pendingItemId, type);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// EXPANDED lists are expanded again. SAVED ones are reloaded if no more than one day old.
		if (playlistExpandable) {
			AdManager.resume();
			LoadStatus status = Audio618640_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that a configuration change is retaining the instance. onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while dialog 2 is showing.
	 * Otherwise it is not written and the restore defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is bound with the START action and player type 0, guarded by the two bind
	 * flags. The cache service is bound on every start, and cacheBound takes bindService's result
	 * so onStop unbinds only an accepted bind.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.garlabex.suguajuxnyimbompya.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so each receiver is registered once per start.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garlabex.suguajuxnyimbompya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the bar from the service reference held so far. onServiceConnected refreshes
		// it again once the bind completes.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. titleView and seekBar are
	 * nulled so later updates look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio618640_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		titleView = null;
		seekBar = null;

		// The spinner state is cleared on stop.
		stopRefreshSpinner();
	}

	/**
	 * statusText mirrors the shown title. It is saved across recreation and compared with the
	 * no_track placeholder elsewhere.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Moves the list's current index. When the adapter has an item there and the service is known,
	 * the list goes to the service with a PLAY intent for that index. titleView is nulled so the
	 * next title update looks it up again. An unbound service is bound again with the same intent,
	 * otherwise the bar refreshes at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
						.getClass());
				playIntent.putExtra("com.garlabex.suguajuxnyimbompya.extra.TRACK_INDEX", index);
				startService(playIntent);

				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * With textColor -1 the active color comes from the toolbar theme, otherwise it is textColor.
	 * The inactive color starts equal to it and is derived with toBarColor when a toolbar theme
	 * resolves. Transport buttons and labels get the active tint, and shuffle and repeat the
	 * inactive one.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeID = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				int themeColor = ThemeUtils.getThemeColor(this, themeID);
				activeColor = ThemeUtils.toBaseColor(themeColor);
			}
		} else {
			this.activeColor = textColor;
		}
		this.inactiveColor = this.activeColor;
		int themeID = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, themeID);
			inactiveColor = ThemeUtils.toBarColor(themeColor, activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, list present, valid index with an item, not a
	 * live stream, and telephony for ringtones. Only then does SetRingtoneService get the item,
	 * the list folder and the sound type. Each failed check shows its own toast.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		boolean hasExternalStorage = isStorageMounted();
		AudioItem ringtone = null;

		if (hasExternalStorage) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					ringtone = playlist.getItem(trackIndex);
				}
				if (ringtone != null) {
					if (ringtone.type.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.AUDIO_ITEM", ringtone);
					ringtoneIntent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Only the three RingtoneManager types have a name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeNameRes = 0;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameRes = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeNameRes = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameRes);
	}

	/**
	 * Places a list shell with this screen's id, modes and activity name in the manager, without
	 * withResources unlike the fixed list in onCreate. The resource ids go in the intent for the
	 * manager to fill it, and the list is saved after expanding. The spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio618640_PlaylistManager.class);
		Builder builder = new Builder(this);
		builder.id = "Audio618640/playlist_1065241_612866_618640";
		builder.sourceType = SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityName = getClass().getName();
		Audio618640_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618640_track_files);
		expandIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618640_track_titles);
		expandIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio618640_track_descriptions);
		expandIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618640_track_types);
		expandIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.FILENAME", "Audio618640_playlist.json");
		expandIntent.putExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its list, then restores the
	 * saved scroll row. Pending autoplay fires only when the service is preparing, or paused on a
	 * different list. For example, a service paused on this same list is not restarted, but the
	 * marker is still cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio618640));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (pendingAutoPlayTrack >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		// When the service list is the same object as the screen's list, only the playback state
		// is copied. Otherwise the loaded list must match the service list, or nothing changes.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					// The service list's index is kept if it still points at the service's current
					// item. Otherwise the loaded list is searched for that item, first by item and
					// then by uri. -1 leaves the loaded index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.findIndex(currentItem);
							if (index == -1) {
								index = loadedPlaylist.findIndexByUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached unless the match test returned early. The service then holds the loaded list
			// and restarts its start index at 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Records the pending request, then asks for the storage permission, after a rationale dialog
	 * when the system suggests one, with the request code reused as the permission code. The
	 * answer lands in onRequestPermissionsResult. With the permission already granted the sound is
	 * set at once and the pending request is cleared.
	 */
	private void requestStorageAndSetSound(final int requestCode, final int trackIndex) {
		pendingRequestType = requestCode;
		pendingItemId = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio618640.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingItemId = -1;
									break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemId = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Opens the system screen that manages write settings for this package with request code 50.
	 * onActivityResult continues the flow. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
		pendingRequestType = requestCode;
		pendingItemId = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent.setData(Uri.parse("package:com.garlabex.suguajuxnyimbompya"));
							startActivityForResult(settingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemId = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}

				});
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastFailedUrl. Returns true for any
	 * other uri.
	 */
	private boolean isNewUrl(String url) {
		boolean isNew = false;

		if (url != null && !url.equals(lastFailedUrl)) {
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Reacts to the manager. A loaded list is adopted with the stored modes, merged with the
	 * service, shown and saved, and handed to the service when it held nothing or the previous
	 * list. A list that is not loaded triggers an expand. An expanded list is adopted the same way
	 * without saving and stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean serviceUpdated = false;

			if ("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceUpdated is computed before playlist is replaced, so it compares the
				// service against the previous list.
				serviceUpdated = audioService != null
						&& (audioService.getPlaylist() == null ? true : audioService
								.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio618640_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after a load writes back the list with the modes and index
					// applied above.
					savePlaylist();

					if (serviceUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							PlaybackState state = audioService.getPlaybackState();
							if (state == PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.stop();
								}
							}
						}
					}
				}
			} else if ("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before the list is replaced, as in the loaded branch.
				serviceUpdated = audioService != null
						&& (audioService.getPlaylist() == null ? true : audioService
								.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio618640_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager supplied no list.
				stopRefreshSpinner();
			} else if ("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.garlabex.suguajuxnyimbompya.Audio618640.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is not a LoadStatus constant.
					LoadStatus status = LoadStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Updates the control bar from AudioService broadcasts, ignoring all of them while the service
	 * is not playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.garlabex.suguajuxnyimbompya.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.STATE");
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
				// Preparing shows the service's title and the pause button, blinks the time label
				// and zeroes the position.
				case Preparing:
					if (audioService != null) {
						String trackTitle = audioService.getTrackTitle();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					startTimeBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.stop();
					}
					break;
				case Playing:
					// Playing re-runs updatePlaybackUi to set the range and restart the progress
					// loop.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;
				case Stopped:
					// Stopped may arrive after onStop nulled seekBar, so it is looked up again.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startTimeBlink();

					// The title is cleared on stop unless the no_track placeholder is already
					// shown.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so the current row shows its new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garlabex.suguajuxnyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.garlabex.suguajuxnyimbompya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.formatTime(seekPosition);
					setCurrentTime(timeString);
				}
			} else if ("com.garlabex.suguajuxnyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While the service is stopped, a
				// non-empty text is blanked unless the placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.garlabex.suguajuxnyimbompya.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garlabex.suguajuxnyimbompya.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garlabex.suguajuxnyimbompya.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.garlabex.suguajuxnyimbompya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garlabex.suguajuxnyimbompya.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	/**
	 * Reconciles cache records of the list's items with files on disk and with the playback state,
	 * off the UI thread, and returns true when any record changed so onPostExecute redraws the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		Audio618640 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;

			// Without a list or a bound cache service there is nothing to reconcile, and false is
			// returned.
			if (activity.playlist == null || (activity.cacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return changed;
			}

			boolean isCacheEnabled = NetworkState.isCacheEnabled();
			boolean isDownloadEnabled = NetworkState.isDownloadEnabled();

			// With a service, the current item is an empty item when the service plays another
			// list, so no row counts as the current track.
			if (activity.audioService != null) {
				boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());

				AudioItem currentItem;
				if (playing) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				int listSize = activity.playlist.size();
				for (int i = 0; i < listSize; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String trackURI = item.uri;
						boolean sameTrack = item.isSameTrack(currentItem);
						if (activity.cacheService.isItemPresent(trackURI)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(trackURI);
							if (cacheItem.cached) {
								boolean itemExists = false;
								// With caching disabled, the file is never checked and itemExists
								// stays false. Cached items are then marked incomplete and
								// downloaded items are reset to NONE.
								boolean canCheckExists = isCacheEnabled && activity.cacheService != null;
								if (canCheckExists) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										itemExists = new File(activity.cacheService.getItemPath(trackURI)).exists();
									}
								}

								// Cached items whose file is missing are marked incomplete so they
								// can be fetched again.
								if (!itemExists) {
									activity.cacheService.setItemComplete(trackURI, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean itemExists = false;
								boolean canCheckExists = isCacheEnabled && activity.cacheService != null;
								if (canCheckExists) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										itemExists = new File(activity.cacheService.getItemPath(trackURI)).exists();
									}
								}

								if (itemExists) {
									activity.cacheService.setItemComplete(trackURI, true);
								} else {
									activity.cacheService.setItemStatus(trackURI, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued records are restarted when downloads are enabled and the item
							// is downloadable and not live.
							if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING records of rows that are not the current
								// track become STOPPED.
								if (!playing || !sameTrack) {
									activity.cacheService
											.setItemStatus(trackURI, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's record is set to STREAMING or PLAYING while the
						// service plays, or PAUSED while paused. Other service states leave it
						// alone.
						if (playing && sameTrack) {
							boolean matched = false;
							if (activity.audioService.isPlaying()) {
								matched = true;
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(trackURI,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(trackURI,
											CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								matched = true;
								activity.cacheService.setItemStatus(trackURI,
										CacheItem.CacheState.PAUSED);
							}
							if (matched) {
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a service only the file checks run, and playback states are left as
				// stored.
				int listSize = activity.playlist.size();
				for (int i = 0; i < listSize; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String trackURI = item.uri;
						if (activity.cacheService.isItemPresent(trackURI)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(trackURI);
							if (cacheItem.cached) {
								boolean itemExists = false;
								boolean canCheckExists = isCacheEnabled && activity.cacheService != null;
								if (canCheckExists) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										itemExists = new File(activity.cacheService.getItemPath(trackURI)).exists();
									}
								}

								if (!itemExists) {
									activity.cacheService.setItemComplete(trackURI, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean itemExists = false;
								boolean canCheckExists = isCacheEnabled && activity.cacheService != null;
								if (canCheckExists) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										itemExists = new File(activity.cacheService.getItemPath(trackURI)).exists();
									}
								}

								if (itemExists) {
									activity.cacheService.setItemComplete(trackURI, true);
								} else {
									activity.cacheService.setItemStatus(trackURI, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// A cancelled task does not touch the views.
			if (isCancelled()) {
				return;
			}
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
