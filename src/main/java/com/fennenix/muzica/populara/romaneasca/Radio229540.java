/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through AudioCacheService. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Radio229540_PlaylistManager service. That service's results come back as local broadcasts that
 * replace the shared playlist field and hand it to the audio service. The service binding and
 * three broadcast receivers are set up in onStart and torn down in onStop, and auto-play waits
 * until both the playlist and the service are present. A per-track context menu adds ringtone,
 * share, track info and cache actions.
 */
package com.fennenix.muzica.populara.romaneasca;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * The activity is its own click listener for the playback controls and its own item-click and
 * context-menu listener for the list adapter, so every user action lands in a method of this
 * class.
 */
public class Radio229540 extends AndromoActivity implements
	View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener {
	/**
	 * One file name is passed to load, save, expand and createLoadIntent alike, so the playlist
	 * manager and the audio service all read and write the same stored list.
	 */
	private static final String PLAYLIST_FILE = "Radio229540_playlist.json";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone action that was waiting for that grant.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	// Context menu groups and permission request codes for the ringtone actions
	private static final int ACTION_CODE_SET_RINGTONE = 1;
	private static final int ACTION_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int ACTION_CODE_SET_ALARM_SOUND = 3;
	// Ringtone types passed to SetRingtoneService
	private static final int TYPE_RINGTONE = 1;
	/**
	 * The ringtone types run 1, 2, 4 while the action codes run 1, 2, 3, so the alarm case must be
	 * translated (code 3 to type 4) rather than passed straight through.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;
	/**
	 * Remembers which ringtone action was asked for across the asynchronous permission dialog or
	 * settings screen; -1 means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode; both are set together and reset to -1 together.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType audioMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView playlistView;
	private Playlist playlist;
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * A single Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	// Not yet resolved from the toolbar theme
	private int textColor = -536870913;
	/**
	 * Set by applyToolbarTheme from the toolbar theme and the text color.
	 */
	private int tintColor = -536870913;
	/**
	 * Stays -1 until onCreate fills it from StationNames.getNameResId; it is then passed to
	 * StationNames.getName to build the fallback share text.
	 */
	int accentColor = -1;
	// Various states
	private String statusText;
	private AudioService audioService;
	private static boolean firstRun = true;
	/**
	 * Set true when the activity retains state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	protected LinearLayoutManager layoutManager;
	/**
	 * Id of the indeterminate progress dialog shown while track metadata is fetched;
	 * onPrepareDialog starts the fetch and showTrackInfo removes it.
	 */
	private static final int DIALOG_DOWNLOADING_INFO = 3;
	/**
	 * Id of the dialog that displays the fetched track fields; its contents are filled in
	 * onPrepareDialog each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private int toolbarColor;
	/**
	 * Shared by all instances of the activity and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Flipped by the blinker runnable so successive runs alternate the time label between shown
	 * and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The track* fields are filled by setTrackInfo, read by onPrepareDialog, and written to and
	 * read back from the saved instance state so the info dialog survives recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	/**
	 * Non-null while a metadata lookup is wanted; it is saved as a Parcelable so a recreated
	 * activity can restart the lookup when the progress dialog is prepared again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Uri whose status page failed before; isNewHtml compares against it so that stream is not
	 * fetched again. Volatile because it may be written off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment the info dialog is shown until it is dismissed or cancelled;
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and re-applied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Background lookup in flight, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Refresh menu item whose action view is expanded to show progress; null until the menu is
	 * created or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask refreshTask;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding twice: binding is flagged
	 * before bindService and both are cleared when onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int displayRotation = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and kept in the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the playlist comes from Radio229540_PlaylistManager (load, expand, save) rather
	 * than being built directly from resource arrays; onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * The allow* flags gate both the context-menu entries and their handlers, so an entry that is
	 * never added can also not be acted on.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareOption = true;
	/**
	 * True on a fresh launch not started from a notification; cleared once the first track has
	 * been started or skipped, by playerConnection or refreshAdapter, whichever first finds both
	 * the playlist and the service.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; when it is 0 or more it is
	 * played instead of track 0 and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set only while the cache service is connected; when it is null, cache actions fall back to
	 * starting AudioCacheService with a command intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi cacheCallback;
	/**
	 * Remembers that refresh progress should be shown but the menu item did not exist yet;
	 * onCreateOptionsMenu retries, and the flag is kept across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Commands sent to Radio229540_PlaylistManager and, below, the broadcast actions
	 * PlaylistManagerReceiver filters on; each result action matches one outcome of a load, save
	 * or expand.
	 */
	private static final String ACTION_SAVE = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME";
	/**
	 * Broadcast actions AudioServiceReceiver registers for in onStart.
	 */
	private static final String ACTION_BROADCAST_STATE_CHANGED = "com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED";
	private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_BROADCAST_POSITION_CHANGED = "com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED";
	private static final String ACTION_BROADCAST_TRACK_CHANGED = "com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED";
	private static final String ACTION_BROADCAST_ERROR = "com.fennenix.muzica.populara.romaneasca.broadcast.ERROR";
	/**
	 * Outcome broadcasts of SetRingtoneService, received by SetRingtoneReceiver.
	 */
	private static final String ACTION_RINGTONE_SET = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR";
	private static final String EXTRA_TRACK_INDEX = "com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE";
	/**
	 * Start actions and extras for AudioCacheService, used when the cache service is not bound.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD";
	private static final String EXTRA_FROM_URI = "com.fennenix.muzica.populara.romaneasca.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY";
	/**
	 * Each run toggles the time label's visibility; the blinker is started when playback pauses
	 * and stopped on Preparing, Stopped and Playing, where the label is also forced visible so it
	 * is never left hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once, shows it on the seek bar and time label, and reposts itself
	 * 1000 ms later only while the service is playing, so polling ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					seekBar.setProgress(seekPosition);
					// getPosition returns -1 when there is no position, which is shown as 0:00
					// rather than formatted.
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connection the service reference is stored, the UI is brought in line with its state, the
	 * playlists are reconciled and any pending auto-play is carried out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A service already paused on this playlist when the activity reconnects gets its time
			// label blinking again.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this playlist; a service holding a matching list keeps
				// its own instance, which this activity then adopts so current index and state are
				// shared. A service on some other list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance means later index changes made here are seen
					// by the service without another setPlaylist.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// && binds tighter than ||, so playback may start only when the service is
				// stopped, or paused on a different list. Playing anything, or paused on this
				// list, leaves it alone.
				boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());

				// An explicit track wins over the plain pending flag; both are cleared whether or
				// not playback started, so auto-play is attempted once.
				if (autoPlayTrack >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else  if (autoPlayPending) {
					if (mayStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference is kept until onDestroy.
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connection the cache service is pointed at the shared cache file and this activity's
		// own cache file is merged into it.
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio229540_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// The callback is dropped with the connection.
			cacheCallback = null;
		}
	};

	/**
	 * Builds text that identifies selected item, so that it may be shared.
	 * <p/>
	 * The item part of the text will look like this:
	 * <p/>
	 * {@code Title (Artist, Album, Type)}
	 * <p/>
	 * If artist, album or type is not available, they'll be omitted, as if they were empty.
	 *
	 * @param item Item to get information from.
	 * @return The "listening to" text for the item. The function will never return {@code null}.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String type = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasType = type != null && type.length() > 0;

				// For title "Song", artist "A", no album and year "2001" the text becomes "Song
				// (A, 2001)"; with only an album "B" it becomes "Song (B)".
				if (hasArtist || hasAlbum || hasType) {
					// Add the available parts in parentheses after the title
					String parens = title + " (";

					if (hasArtist) {
						parens += artist;

						if (hasAlbum) {
							parens += ", " + album;
						}

						if (hasType) {
							parens += ", " + type;
						}
					} else {
						// No artist. Album next
						if (hasAlbum) {
							parens += album;

							if (hasType) {
								parens += ", " + type;
							}
						} else if (hasType) {
							// No album. Type next
							parens += type;
						}
					}

					title = parens + ")";
				}

				// Items that are URLs get their uri appended after a space, e.g. "Song (A)
				// http-uri".
				if (item.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			} else {
				// Without a title the uri alone is used; with neither, the text stays empty and
				// only the resource wording remains.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first so the dialog callbacks and onRequestPermissionsResult can find it.
	 * With storage permission granted it runs at once; otherwise a rationale dialog or the system
	 * request follows, and the action code doubles as the permission request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, not the parameter, because this callback
								// runs later from the dialog.
								ActivityCompat.requestPermissions(Radio229540.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel and any other button drop the waiting request so a later
								// grant cannot run a stale action.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Maps the action code to its ringtone type; an unknown code runs nothing but still
			// clears the pending request.
			switch (requestCode) {
				case ACTION_CODE_SET_RINGTONE:
					setRingtoneFromItem(trackIndex, TYPE_RINGTONE);
					break;
				case ACTION_CODE_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(trackIndex, TYPE_NOTIFICATION_SOUND);
					break;
				case ACTION_CODE_SET_ALARM_SOUND:
					setRingtoneFromItem(trackIndex, TYPE_ALARM_SOUND);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the stored file; the outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist from resources.
	 * onCreate passes 0 when a lookup or the info dialog was in progress and 86400000 otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(ACTION_LOAD, null, this, Radio229540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once, then on the main thread replaces the progress dialog with
	 * the info dialog, scrolled back to the top for the new content.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_DOWNLOADING_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The order is written to this playlist and, separately, to the service's playlist, which may
	 * be a different object. It is then persisted under PLAYLIST_MODE so getPlaylistMode and later
	 * loads reuse it; menu callers pass a null message to change it silently.
	 */
	private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
		}

		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service, the local playlist and the REPEAT_MODE
	 * preference are updated, the last being read back by getSavedRepeatMode whenever a playlist
	 * is loaded or expanded.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTrackInfo(AudioItem item, LoadResult result) {
		String status;

		// LoadResult.empty() is compared by identity, so only that shared empty value, or null,
		// skips the status text.
		if (result != null && result != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title from the stream the shown title is the item title, a blank line,
			// then the song title; otherwise just the item title.
			trackTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			// Builds five lines separated by the platform line separator: online or offline,
			// current and unique listeners, peak, maximum and bitrate.
			status = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackTitle = item.title;
			status = "";
		}

		trackShoutcast = status;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
		// every item shown through this method.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private boolean isCachedFilePresent(String fileName) {
		// False without a bound cache service or with an empty name; otherwise true only if the
		// file at the cache's path for that name exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current
	 * track selected if the service is playing from the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				// When the service's list is not the current playlist and does not match the new
				// one, the service is playing something else and is left untouched.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept only if it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by uri.
					int curItem = servicePlaylist.getCurrentIndex();

					if (curItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(curItem), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							curItem = newPlaylist.indexOf(serviceItem);

							if (curItem == -1) {
								curItem = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							curItem = -1;
						}
					}

					// An index that was not found (-1) or is out of range leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(curItem)) {
						newPlaylist.setCurrentIndex(curItem);
					}
				}

				// The playback state is copied so the list's rows reflect what the service is
				// doing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached also when the service held no playlist, in which case the new list is handed
			// over without any index carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// Settings.System.canWrite exists from API 23; earlier versions grant the write-settings
		// permission at install, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Write-settings cannot be granted through a runtime dialog, so after confirmation the system
	 * settings page for this package is opened; onActivityResult re-checks the grant and resumes
	 * the stored action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean isPlayingThisPlaylist() {
		// Uses matches rather than identity, so a reloaded copy of the same list still counts; UI
		// updates and service broadcasts are applied only when this is true.
		return audioService != null && playlist != null  && playlist.matches(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs() {
		// Named preferences for play order and repeat mode, separate from getPreferences, which
		// holds the list position and playback state.
		return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", MODE_PRIVATE);
	}

	private boolean isNewHtml(String html) {
		// A stream uri equal to the one remembered as failing is not fetched again; the info
		// dialog then shows only what is already known.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which callers tell apart by the button argument; the
		// cancel listener covers back presses and touches outside.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service is playing this playlist; otherwise play
		// is shown, so exactly one of the two is visible when both exist.
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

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
	 * Applies the toolbar theme colors to the playback controls.
	 *
	 * @param textColor Preferred text color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTheme(int textColor) {
		// When no color is given and the theme attribute resolves to 0, the textColor field keeps
		// its earlier value.
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// The tint defaults to the text color and is refined from the theme when one is set; the
		// controls below are tinted with textColor.
		this.tintColor = this.textColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, theme), this.textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null) {
			titleText.setTextColor(this.textColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);

		if (timeText != null) {
			timeText.setTextColor(this.textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if (stop != null) {
			stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each failed check ends with a toast naming the reason: no mounted external storage, no
	 * playlist, an index outside the list, a live stream, or a ringtone on a device without
	 * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * The index is applied to the playlist and also used to read the item from the adapter, so it
	 * must be an adapter position. The service then gets the playlist and a play command carrying
	 * that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(service);
			// Clearing the cached view makes the next refreshPlaybackUi re-read the now-playing
			// text, since it only sets the title when titleView is null.
			titleView = null;

			// When not yet bound the service is bound and the UI refresh is left to
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String text) {
		// The text is remembered for the instance state and for the Stopped checks that decide
		// whether to blank the title.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Maps types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;

		if (type != TYPE_ALARM_SOUND) {
			switch (type) {
				case TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case TYPE_NOTIFICATION_SOUND:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell with this activity's path, play order, repeat off and class
	 * name as id, and parks it in the manager's static slot. The service fills it from the
	 * resource arrays and saves it, and refresh progress is shown until EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio229540_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio229540/radio_playlist_790467_340820_229540";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio229540_PlaylistManager.setCurrentPlaylist(expander.build());
		// The four resource arrays are handed over by id and must line up index for index: files,
		// titles, descriptions and types.
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229540_track_files);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229540_track_titles);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229540_track_descriptions);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229540_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshState();
	}

	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}

		// The adapter is created once, with this activity as click and context-menu listener;
		// later calls only swap in the current playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229540));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// Restores the list position that savePlaybackState stored, defaulting to the top.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Repeats the auto-play rule of onServiceConnected: play only when the service is stopped
		// or paused on another list, then clear the flags. Without a service the flags are kept
		// for the connection callback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();
		String saved = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		// Enum.valueOf throws on a name it does not know; stored values come from
		// RepeatMode.name(), and OFF is used when nothing was saved.
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Precedence: saved preference, then the current playlist's order, then the service's, then
	 * SEQUENTIAL; with nothing saved, no playlist and no service the result is SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlayOrder playOrder = savedMode != null ? Playlist.PlayOrder.valueOf(savedMode) : null;

		if (playOrder == null) {
			if (playlist != null) {
				return playlist.playOrder;
			}

			if (audioService != null) {
				return audioService.getPlayOrder();
			}

			playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}

		return playOrder;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when none is fully visible (-1), together
			// with the playlist's state name and current index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// reports none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshState() {
		boolean pending;

		if (refreshItem != null) {
			// Expanding the refresh item's action view shows the progress; without the item the
			// request is deferred to onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// The menu is not ready yet; start once it is
			pending = true;
		}

		startProgressWhenActionReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenActionReady = false;
	}

	/**
	 * Applies only while the service plays this playlist. The title is refreshed only when the
	 * cached view was cleared, the time is set from the position (-1 shown as 0:00) and polling is
	 * started while playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this, Radio229540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		// The playlist travels through the manager's static slot, since the intent carries only
		// the file name.
		Radio229540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			int groupId = 0;
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track index travels as the item id and the action as the group id, with
				// groupId passed as the order; onContextItemSelected reads both back.
				menu.add(6, itemIndex, groupId, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones also need telephony, while notification and alarm sounds need only their
			// flags.
			if (allowRingtone && hasTelephony()) {
				menu.add(ACTION_CODE_SET_RINGTONE, itemIndex, groupId, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(ACTION_CODE_SET_NOTIFICATION_SOUND, itemIndex, groupId, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(ACTION_CODE_SET_ALARM_SOUND, itemIndex, groupId, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4, itemIndex, groupId, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio229540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings page: with the grant the stored action continues to the
		// storage-permission step, otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		// Play hands this playlist to the service and starts at the list's current index, or 0
		// without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent service = new Intent(audioService.getPlayAction(), null, Radio229540.this, audioService.getClass());
				service.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(service);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent service = new Intent(audioService.getPauseAction(), null, Radio229540.this, audioService.getClass());
				startService(service);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, Radio229540.this, audioService.getClass());
				startService(service);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next are sent to it; otherwise only
			// the list's selection moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent service = new Intent(audioService.getPreviousAction(), null, Radio229540.this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio229540.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent service = new Intent(audioService.getNextAction(), null, Radio229540.this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio229540.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle based on the effective mode that
			// getPlaylistMode resolves.
			if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
			// is no playlist or mode.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track = item.getItemId();

		// An item id of -1 carries no track, so the item is left to the base class.
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();

		switch (menuGroup) {
		case ACTION_CODE_SET_RINGTONE:
			if (allowRingtone) {
				// Write-settings access is secured first; setRingtoneWithPermission then handles
				// the storage permission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(ACTION_CODE_SET_RINGTONE, track);
				} else {
					requestWriteSettingsPermission(ACTION_CODE_SET_RINGTONE, track);
				}
			}
			break;
		case ACTION_CODE_SET_NOTIFICATION_SOUND:
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ACTION_CODE_SET_NOTIFICATION_SOUND, track);
				} else {
					requestWriteSettingsPermission(ACTION_CODE_SET_NOTIFICATION_SOUND, track);
				}
			}
			break;
		case ACTION_CODE_SET_ALARM_SOUND:
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ACTION_CODE_SET_ALARM_SOUND, track);
				} else {
					requestWriteSettingsPermission(ACTION_CODE_SET_ALARM_SOUND, track);
				}
			}
			break;
		case 4: // Share
			if (allowShare) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem curItem = playlist.getItem(track);

					if (curItem != null) {
						String text = buildTrackText(curItem);

						if (text.length() == 0) {
							// Falls back to the station name when no track text could be built.
							text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // Track info
			if (playlist != null) {
				AudioItem curItem = playlist.getItem(track);

				if (curItem != null) {
					curItem.type.isLiveStream();
					// Only records the item and shows the progress dialog; onPrepareDialog starts
					// the actual lookup.
					trackInfoItem = curItem;
					showDialog(DIALOG_DOWNLOADING_INFO);
				}
			}
			break;
		case 11: // Download and play
			if (playlist != null) {
				AudioItem curItem = playlist.getItem(track);

				if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
					// Two request codes are drawn from RequestCodes.next, so the load and play
					// PendingIntents stay distinct and neither replaces an earlier one with an
					// equal intent.
					int requestCode = RequestCodes.next();
					Playlist list = this.playlist;
					String title = curItem.title;
					// Builds the command that plays this track from this playlist once the
					// download finishes; it is wrapped in a PendingIntent for the cache service to
					// fire.
					Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, track);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

					if (list != null) {
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", list.id);
					}

					playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX", Radio229540_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
					}

					// Lets the audio service reload this playlist
					Intent loadIntent = Radio229540_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoPlayIntent != null) {
						// With the cache service bound the download starts directly; otherwise the
						// same request goes out as a start command carrying the play
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(curItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, curItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download Audio
			if (playlist != null) {
				AudioItem curItem = playlist.getItem(track);

				if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						// Downloads without playing, only for downloadable items that are not live
						// streams.
						audioCacheService.download(curItem.uri);
					} else {
						Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, curItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // Cancel Download
			// Cancelling needs a bound cache service; without one the action does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem curItem = playlist.getItem(track);

				if (curItem != null) {
					audioCacheService.cancelDownload(curItem.uri);
				}
			}
			break;
		case 14: // Play
		case 15: // Play Online
			playTrack(track);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			if (audioService != null && playlist != null) {
				boolean playing = playlist.matches(audioService.getPlaylist());
				// Pause and stop act only when the chosen row is the service's current track in
				// this playlist.
				playing = playing && playlist.isCurrentIndex(track);
				if (playing) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				boolean playing = playlist.matches(audioService.getPlaylist());
				playing = playing && playlist.isCurrentIndex(track);
				if (playing) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;
		case 18: // ClearProgress
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean playing = playlist.matches(audioService.getPlaylist());
				playing = playing && playlist.isCurrentIndex(track);
				// The saved progress for the track is reset to 0, playback is stopped first if
				// that track is playing, and the rows are redrawn to show it.
				if (playing) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(track), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(track), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case 19: // Delete Audio
			if (playlist != null) {
				AudioItem curItem = playlist.getItem(track);

				if (curItem != null) {
					if (audioCacheService != null) {
						// Deletes the cached file directly when bound, otherwise through a DELETE
						// command to AudioCacheService.
						audioCacheService.deleteCachedFile(curItem.uri);
					} else {
						Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, curItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio229540_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			// The controls layout must be inflated before the play, pause and stop buttons below
			// can be found.
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);

			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list, its layout manager and the adapter created later in refreshAdapter depend on
		// this view existing in the layout.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// improve performance by indicating the list is fixed size.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		boolean isListening = false;

		if (accentColor == -1) {
			accentColor = StationNames.getNameResId(this);
		}

		// Restores the info-dialog fields, status text and refresh flags written by
		// onSaveInstanceState; a saved lookup item marks that a lookup was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				isListening = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent curIntent = getIntent();

		if (curIntent != null) {
			autoPlayTrack = curIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = curIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only for a fresh launch not coming from a notification, so recreation
		// or reopening from a notification does not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// With the manager idle, an expandable playlist is loaded (its result comes by broadcast),
		// while any other is built at once from resource arrays and shown. With the manager busy,
		// nothing new is started and only the progress is restored.
		if (!Radio229540_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio229540_track_types, R.array.Radio229540_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = isListening || showingTrackInfo ? 0 : 86400000;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio229540/radio_playlist_790467_340820_229540";
				expander = expander.addTracks(this, R.array.Radio229540_track_files, R.array.Radio229540_track_titles, R.array.Radio229540_track_descriptions, R.array.Radio229540_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// After a fresh launch during a running load, the flags are recomputed because
				// there was no saved state to restore them from.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio229540_track_types, R.array.Radio229540_track_files);
			}

			if (Radio229540_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current rotation is recorded.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes the controls take their colors from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				result = builder.create();
				break;

			case DIALOG_DOWNLOADING_INFO:
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);

				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next request builds a fresh one.
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_DOWNLOADING_INFO);
						}
					}
				});

				result = prog;
				break;

			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request that arrived
		// before the menu existed is replayed here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenActionReady) {
				updateRefreshState();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback does not act on the destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// rc false passes the item on to the base class.
		boolean rc = true;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(Radio229540.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				String shareText = "";

				// Prefers the service's now-playing text (skipping the no-track placeholder) plus
				// the current item's URL, then the playlist's current item, then the station name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem curItem = audioService.getCurrentItem();

					if (curItem != null && curItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += curItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, since the list will be replaced
				// when the expansion completes.
				Radio229540.this.savePlaybackState();
				Radio229540.this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					rc = false;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					rc = false;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					rc = false;
				}

				break;

			case R.id.shuffle_mode_off:
				// The shuffle cases change the mode and still return false here, so the base class
				// also sees the item.
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				rc = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				rc = false;
				break;

			case R.id.stop:

				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, Radio229540.this, audioService.getClass());
					startService(service);
				}

				break;

			default:
				rc = false;
		}

		if (!rc) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// State is saved each time the activity leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Runs each time a managed dialog is shown; the info rows are filled only while the
			// dialog is meant to be visible.
			if (showingTrackInfo == false || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackTitle == null || trackTitle.length() == 0) {
					titleText.setText(getString(R.string.track_has_no_title));
				} else {
					titleText.setText(trackTitle);
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each empty field hides its heading, divider and text together; filled fields show
			// all three.
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog lays out, restoring the
						// offset saved across recreation.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_DOWNLOADING_INFO) {
			// Picks the lookup by item type: a live stream's status page through Downloader unless
			// it failed before, an asset's file descriptor through AssetInfoTask, and anything
			// else through RemoteMetadataTask.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						// A failing status page is remembered by the listener, and the dialog
						// then shows what is known
						Downloader.ResultListener listener = new TrackInfoResultListener(this, item);

						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					// A stream that failed before skips the download and shows the info dialog
					// with an empty result.
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoListener listener = new TrackInfoLoadedListener(this, item);

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try {
						String fileName = item.uri;
						// Asset paths are relative to the playlist folder when one is set, e.g.
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						String pathPrefix = playlist.folder;

						if (pathPrefix != null && !"".equals(pathPrefix)) {
							fileName = pathPrefix + "/" + fileName;
						}

						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						// If the asset cannot be opened, the lookup state is cleared and an empty
						// info task is posted to the main thread.
						infoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new EmptyTrackInfoTask(this, item));
						}
						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no item to look up, such as after a restore that saved none, the progress
			// dialog is removed and a toast says so.
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grant array means the request was cancelled, so nothing runs; the stored index
		// is used because the result arrives later.
		switch (requestCode) {
			case ACTION_CODE_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtoneFromItem(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			case ACTION_CODE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
				}
				break;
			case ACTION_CODE_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, TYPE_ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The waiting request is cleared on every result, including codes handed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from the background picks up work the manager finished meanwhile: an expanded
		// list is expanded again and a saved one is reloaded.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio229540_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks the teardown as a configuration change; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here are the ones onCreate reads back, including the misspelled
		// LastBad7Html, so both sides must change together.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read live from the dialog view while the info dialog is
				// showing.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		audioMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action only when neither bound nor already binding, so repeated
		// onStart calls do not stack bindings.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent service = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
			service.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once with the local broadcast manager and stays until onStop
		// unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);
			filter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_BROADCAST_POSITION_CHANGED);
			filter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
			filter.addAction(ACTION_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date for a service that is already bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, so a running
		// job is not overlapped.
		if (playlistExpandable && Radio229540_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up afresh after restart, and refresh
		// progress is stopped.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int currentSwatch, int swatch) {
		// A swatch of -1 leaves the controls' background as it is, but the text colors are still
		// re-applied.
		if (currentSwatch != -1) {
			this.toolbarColor = currentSwatch;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(swatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes; neither branch changes any
	 * state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist-manager results: loaded or expanded lists replace the playlist field and
	 * are synced to the service, a failed load falls back to expanding, and an expansion error
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				boolean updatePlaylist = false;

				// Decided before the playlist field is replaced, so it compares the service's list
				// with the old playlist.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					updatePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playMode = getPlaylistMode();
				Playlist loaded = Radio229540_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					// Saved repeat mode and play order are re-applied on every loaded list.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Saved again so the stored copy carries the re-applied modes.
					savePlaylist();

					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same as the loaded case but without saving, since the expansion was requested
				// with save-after-expanding, and the refresh progress ends here.
				boolean updatePlaylist = false;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					updatePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playMode = getPlaylistMode();
				Playlist loaded = Radio229540_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if (ACTION_ERROR.equals(action)) {
				String statusName = intent.getStringExtra(EXTRA_STATUS);

				if (statusName != null) {
					// valueOf throws on a status name PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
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
	 * Drops every broadcast unless the service is playing this playlist, then updates title,
	 * buttons, time and blinking from the state, position, text and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				return;
			}

			if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws when the state extra is missing or unknown.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}

					// A stopped service blanks the title unless it already shows the no-track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;

				case Playing:
					// refreshPlaybackUi also restarts position polling for the newly playing
					// track.
					Radio229540.this.refreshPlaybackUi();
					updatePlayPauseButtons(true);

					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so their indicators follow playback.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_BROADCAST_POSITION_CHANGED.equals(action)) {
				int seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);

				if (seekBar != null) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");

				// An empty now-playing text becomes the no-track placeholder; while stopped, a
				// real title is replaced by blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getState();

					if (playbackState == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if (ACTION_BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_BROADCAST_ERROR.equals(action)) {
				String errorMsg = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					// Errors are shown in the title line; a broadcast without a message changes
					// nothing.
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's items in line with the files on disk and the
	 * audio service's current track.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services the task reads.
		 */
		Radio229540 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;

			if (list != null && activity.audioCacheService != null) {
				// storageAvailable is taken from NetworkState.isWifi() and gates whether a cached
				// file may count as present.
				boolean storageAvailable = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// On another playlist the comparison is made with AudioItem.empty(), so no row
					// counts as current and playing rows get stopped.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A pinned entry whose file is missing, or whose storage check
								// fails, is unpinned; an unpinned downloaded entry is pinned when
								// its file is present and reset to NONE when not.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading when downloading is allowed and
								// the item is downloadable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item is marked STREAMING, PLAYING or PAUSED to
							// match the service; when the service is neither playing nor paused,
							// the item is skipped.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}

								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the pin and downloaded-state fixes run, with no
					// playback states applied.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.pinned) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
