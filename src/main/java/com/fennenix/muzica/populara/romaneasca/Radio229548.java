/*
 * Shows a radio station's track list, drives playback through a bound AudioService, and keeps the
 * list in step with a PlaylistManager service that loads, expands and saves it as a JSON file.
 * onCreate either builds the list straight from resource arrays or asks the manager to load it;
 * results come back as local broadcasts handled by PlaylistManagerReceiver, while
 * AudioServiceReceiver turns playback broadcasts into title, time and button updates. The playlist
 * and audioService fields are shared by many methods, and isPlayingCurrentPlaylist decides whether
 * service events belong to this screen. onStart binds the service and registers the receivers, and
 * onStop undoes both and saves an expandable list. Context menu actions open a two-dialog track
 * info flow or a permission chain that ends in SetRingtoneService.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the control buttons and as the list adapter's item click and
 * context menu listener, so taps on rows and buttons all land in methods of this class.
 */
public class Radio229548 extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.ItemClickListener,
AudioListAdapter.ContextMenuListener
{

	/**
	 * Set when the bind in onStart or playTrack connects and cleared in onDestroy; until then it
	 * is null, and each use checks for that or goes through isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private int toolbarColor;
	/**
	 * -1 marks the value as unset; onCreate replaces it with StationNames.getNameResId, and the
	 * share actions pass it back to StationNames.getName when they have no track text.
	 */
	int accentColor = -1;
	protected RecyclerView recyclerView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The list this screen shows. It is built in onCreate for a non-expandable list, or replaced
	 * by the manager's list on PLAYLIST_LOADED and PLAYLIST_EXPANDED; onServiceConnected may swap
	 * in the service's own instance when the two match.
	 */
	private Playlist playlist;
	/**
	 * Request type 1, 2 or 3 (ringtone, notification, alarm) and list position kept across the
	 * write-settings screen and the storage permission prompt; -1 in either means nothing is
	 * pending, and each outcome of those flows resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in onStart; the intents and service fields set in this
	 * class use the value 3 directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting colors, replaced by applyToolbarTheme in onCreate and again when
	 * onToolbarSwatchReady reports a color.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;

	/**
	 * serviceBound is true between onServiceConnected and onStop or disconnect; serviceBinding is
	 * set just before bindService so onStart does not bind a second time while a connection is in
	 * flight. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private CacheSyncTask cacheSyncTask;
	
	/**
	 * With these values only the share entry is added to a row's context menu; the three sound
	 * entries are added only when their flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * True while the track info dialog is meant to be up; the dialog's OK and cancel handlers
	 * clear it. It is saved in the bundle, and when set onCreate reloads the playlist with no age
	 * limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * showing dialog 3 restarts the fetch for it in onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * Content of the track info dialog, filled by showTrackInfo and restored from the bundle, read
	 * by onPrepareDialog; an empty or null value hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * When an item's URI equals this value, differsFromLastBadHtml returns false and no live
	 * metadata fetch is started. Declared volatile so a write made on another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info fetch; onDestroy and the progress dialog's cancel handler cancel it and set
	 * it to null, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask metadataTask;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo relies
	 * on this to touch views and dialogs from a result callback.
	 */
	private final Handler handler = new Handler();

	private int screenRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh item only when onCreateOptionsMenu kept it; while null,
	 * startRefreshAnimation records the request in progressWhenReady and the menu replays it once
	 * it exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh menu item stays in the menu; it is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	
	/**
	 * One-shot autoplay requests: a track index from the launching intent, or track 0 on a fresh
	 * launch. Whichever of refreshPlaylistAdapter and onServiceConnected first sees both a
	 * playlist and a service consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Filled only through cacheServiceConnection; while it is null, the download and delete
	 * actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private AudioCacheApi cacheDialogTask;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * recreation and can be compared with the no_track string.
	 */
	private String statusText;
	private boolean activityStopped;

	private static boolean enabled = true;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Blinks the elapsed time display while playback is paused
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable() {
			// Each run shows or hides the time view according to blinkVisible, then flips the
			// flag, so successive runs alternate between visible and invisible.
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	//
	// playback position updater
	//

	private Runnable progressUpdater = new Runnable() {

		// Shows the service position and reschedules itself one second later only while the
		// service reports playing, so the updates stop by themselves on pause or stop. A position
		// of -1 means no position and displays as 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playPosition = audioService.getPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}
					else {
						seekBar.setProgress(playPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					// Without a seek bar only the time text is updated, and the next run is posted
					// on the time view instead.
					int playPosition = audioService.getPosition();
					if (playPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Audio service connection handler
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service in its service field; the cast to ServiceBinder
			// assumes AudioService returns that binder type.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = ((AudioService) binder.service.get());
			serviceBound = true;

			// Brings the title, time and buttons up to date first, since broadcasts sent before
			// the bind were not seen by this screen.
			refreshPlaybackUi();

			// A paused service playing this list starts the time display blinking right away,
			// matching what the Paused broadcast would do.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list gets this one; a service holding a matching list keeps
				// its own instance, which this screen adopts so both share one current index and
				// state. A service on another list is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Autoplay may start only when the service is stopped, or paused on a different
				// list. Example: the service is paused on this same list, so canAutoPlay is false
				// and the pending request is dropped without playing.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index from the intent takes precedence over the generic track
				// 0 autoplay; both requests are cleared afterwards so a later reconnect does not
				// replay them.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// audioService is not cleared here; only the bound flag drops, so onStart will bind
			// again.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection handler
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = ((AudioCacheService) binder.service.get());
			cacheServiceBound = true;
			// The cache service is pointed at the shared cache file first, then merges the records
			// stored under this activity's own file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio229548_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheDialogTask = null;
		}
	};

	/**
	 * Gets this activity's title text suitable for analytics
	 * 
	 * @return the title for this activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Uses the same title resource as the toolbar.
		return getString(com.fennenix.muzica.populara.romaneasca.R.string.Radio229548_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Gets the names of the parent activity classes
	 * 
	 * @return the class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from a string array resource rather than code.
		return getResources().getStringArray(com.fennenix.muzica.populara.romaneasca.R.array.activity_000_classes);
	}

	/**
	 * Returns state indicating if this is a detail activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(com.fennenix.muzica.populara.romaneasca.R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.fennenix.muzica.populara.romaneasca.R.string.Radio229548_activity_title);

		// Replaces the stub with the radio control layout; -1 is View.NO_ID, so the inflated panel
		// keeps the id from its own layout. A null inflation result hides the stub.
		ViewStub controlPanel = (ViewStub) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.music_controls);
		if (controlPanel != null) {
			controlPanel.setLayoutResource(com.fennenix.muzica.populara.romaneasca.R.layout.radio_controls);
			controlPanel.setInflatedId(-1);
			View panelView = controlPanel.inflate();
			if (panelView == null) {
				controlPanel.setVisibility(View.GONE);
			}
		}

		// do this AFTER we've inflated the controls ...
		if (playButton == null) {
			// The buttons live in the inflated control layout, so they are looked up only after
			// the stub has been replaced; missing buttons are skipped.
			playButton = (ImageButton) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain this id.
		recyclerView = (RecyclerView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getNameResId(this);
		}

		// Local copy that also becomes true when a pending track info item was restored; it only
		// decides the playlist age limit below, while the field keeps the saved dialog flag.
		boolean showingTrackInfo = false;

		// if we're in a saved state ...
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent activityIntent = getIntent();
		boolean fromNotification = false;
		if (activityIntent != null) {
			// AutoPlayTrack picks a track to start once the service is ready; -1 means none.
			this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		// Track 0 autoplay is requested only on a fresh launch that did not come from the
		// notification. Example: after a rotation savedInstanceState is not null, so
		// autoPlayPending is false.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;

		// if we're loading the saved playlist in PlaylistManager ...
		if (Radio229548_PlaylistManager.isLoading(this)) {

			// if we're not in a saved state ...
			if (savedInstanceState == null) {
				// need to know if we should expand the playlist or not
				playlistExpandable = Playlist.isExpandable(
					this,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_types,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_files
				);
				needRefresh = playlistExpandable;
			}

			// if PlaylistManager is in the middle of expanding the playlist ...
			if (Radio229548_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {

			playlistExpandable = Playlist.isExpandable(
					this,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_types,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_files
				);

			// if we can expand the playlist ...
			if (playlistExpandable) {

				needRefresh = true;

				// load the saved playlist in PlaylistManager if it's fresh enough;
				// if we're showing track info, refresh it in any case
				long ageLimit = 0;
				if (!(showingTrackInfo || this.showingTrackInfo)) {
					ageLimit = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(ageLimit);

			}
			// else it's time to set up the playlist and adapter
			else {
				// A non-expandable list is built directly from the resource arrays under the asset
				// folder, with the saved or default play order, repeat off and the class name as
				// its id, then shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.folder = "Radio229548/radio_playlist_790467_340820_229548";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(
					this,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_files,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_titles,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_descriptions,
					com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_types
				);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playOrder = getPlaylistShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}

		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up the advertising
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.contentAdLayout));

		// track the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Recorded once here; nothing else in this class reads it.
			this.screenRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the text color from the toolbar theme instead of a
		// given color.
		applyToolbarTheme(-1);
		
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps the list into it. It then
	 * scrolls to the index savePlaybackState stored, and consumes any pending autoplay request
	 * once a service is present. Does nothing when the recycler view is missing.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		AudioListAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new AudioListAdapter(
				this, 
				this, 
				this, 
				playlist, 
				com.fennenix.muzica.populara.romaneasca.R.layout.audio_list_row_radio229548
			);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// MODE_PRIVATE is 0, so this reads the same preferences file that savePlaybackState writes
		// with getPreferences(0).
		SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
		if (playerPrefs != null) {
			int listIndex = playerPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// if we have a service to do our bidding ...
		if (playlist != null && audioService != null) {
			// if we should autoplay a track ...
			if (autoPlayTrack >= 0) {
				// Playback is requested only when the service reports isStopped(), or when it is
				// paused on a different list. In every other case the pending request is dropped.
				// Without a service or playlist, both flags survive until onServiceConnected.
				boolean isPlaylistServiceCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistServiceCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean isPlaylistServiceCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistServiceCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager service to load the saved list; the result comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver rather than as a return value.
	 */
	private void loadPlaylist(long ageLimit) {
		Intent intent = new Intent(
			"com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Radio229548_PlaylistManager.class
		);
		// The same file name is used for load, save, expand and createLoadIntent. Changing one breaks
		// the others.
		intent.putExtra(
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", 
			"Radio229548_playlist.json"
		);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	/**
	 * Hands the list to the manager through its static setter before starting the service, so the
	 * save action finds it; reversing the two steps could save an older list.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.action.SAVE", 
			null, 
			this,
			Radio229548_PlaylistManager.class
		);
		saveIntent.putExtra(
				"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", 
				"Radio229548_playlist.json"
			);
		Radio229548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// returning from the system "modify settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestSavePermissionThenSet(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the info fetch here stops its listener from reporting into a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}
	
	/**
	 * Dispatches on the clicked view's id: transport buttons, previous and next, and the shuffle
	 * and repeat indicators. Ids that match no branch are ignored.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == com.fennenix.muzica.populara.romaneasca.R.id.play) {
			// Gives the service this screen's list, then sends the play action with the list's
			// current index; without a list the index is 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.fennenix.muzica.populara.romaneasca.R.id.pause) {
			// Pause and stop only send actions to the service and do nothing before it is bound.
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
				startService(intent);
			}
		}
		else if (id == com.fennenix.muzica.populara.romaneasca.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
				startService(intent);
			}
		}
		else if (id == com.fennenix.muzica.populara.romaneasca.R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local list index moves and the rows are redrawn; without a list a toast is
			// shown.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
		}
		else if (id == com.fennenix.muzica.populara.romaneasca.R.id.next) {
			// Same split as previous; the local move uses MANUAL advance mode.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
		}

		else if (id == com.fennenix.muzica.populara.romaneasca.R.id.indicator_shuffle) {
			// Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other saved or
			// current order becomes SEQUENTIAL.
			Playlist.PlayOrder playOrder = getPlaylistShuffleMode();
			if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(
					Playlist.PlayOrder.SHUFFLE, 
					getString(com.fennenix.muzica.populara.romaneasca.R.string.audio_shuffle_is_on)
				);
			}
			else {
				setShuffleMode(
					Playlist.PlayOrder.SEQUENTIAL, 
					getString(com.fennenix.muzica.populara.romaneasca.R.string.audio_shuffle_is_off)
				);
			}
		}
		else if (id == com.fennenix.muzica.populara.romaneasca.R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no list the mode counts as
			// OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK, 
					getString(com.fennenix.muzica.populara.romaneasca.R.string.repeating_current_song)
				);
				break;

			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS, 
					getString(com.fennenix.muzica.populara.romaneasca.R.string.repeating_all_songs)
				);
				break;

			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF, 
					getString(com.fennenix.muzica.populara.romaneasca.R.string.repeat_is_off)
				);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		
		// if we can't do anything here ...
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, com.fennenix.muzica.populara.romaneasca.R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(com.fennenix.muzica.populara.romaneasca.R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony, since setRingtoneFromPlaylist refuses
		// ringtones on devices without it.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, com.fennenix.muzica.populara.romaneasca.R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, com.fennenix.muzica.populara.romaneasca.R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, com.fennenix.muzica.populara.romaneasca.R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, com.fennenix.muzica.populara.romaneasca.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item id -1 means the menu item did not come from a row, so it goes to the superclass.
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Showing dialog 3 triggers onPrepareDialog, which starts the metadata
						// fetch for pendingTrackItem.
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			}
			case 1:
				// Setting a sound needs the system write-settings permission first and then
				// storage permission; the group number doubles as the request type for both steps.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSavePermissionThenSet(1, itemId);
					}
					else {
						requestWriteSettingsThenSet(1, itemId);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSavePermissionThenSet(2, itemId);
					}
					else {
						requestWriteSettingsThenSet(2, itemId);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSavePermissionThenSet(3, itemId);
					}
					else {
						requestWriteSettingsThenSet(3, itemId);
					}
				}
				return true;
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Falls back to the station name when the item gives no listening
							// text.
							String listeningText = getListeningText(selectedItem);
							String intentText = listeningText.length() == 0
								? getString(com.fennenix.muzica.populara.romaneasca.R.string.listening_to, StationNames.getName(this, accentColor))
								: listeningText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
						}
						else {
							Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					}
					else {
						Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				return true;
			}
			case 11: {
				// download the item and play it when ready
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Builds a PendingIntent that plays the item through AudioService once its
						// download completes, carrying the list id, the manager's action prefix
						// and a second PendingIntent that can reload the saved list. Both use
						// fresh request codes from RequestCodes.next(), so they do not replace
						// earlier PendingIntents that differ only in extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent(
							"com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra(
							"com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
							Radio229548_PlaylistManager.getActionPrefix()
						);
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
						}
						Intent loadIntent = Radio229548_PlaylistManager.createLoadIntent(this, "Radio229548_playlist.json");
						playIntent.putExtra(
							"com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
						);
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
							return true;
						}
						// A bound cache service starts the download directly; otherwise an intent
						// with the DOWNLOAD action carries the URI, autoplay flag and play intent
						// to the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent(
								"com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			case 12: {
				// download the item
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Download without autoplay, through the bound service when there is one,
						// otherwise by intent.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
							"com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			case 13: {
				// cancel the download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: {
				// pause
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			}
			case 17: {
				// stop
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			}
			case 18: {
				// restart the track
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			case 19: {
				// delete the cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
							"com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Stores the text before touching the view, so the title survives even if the view is not
	 * found yet; the view is looked up once and cached until onStop clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * @param isPlaying true to show the pause button instead of the play button
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing and its list is this one.
		// Example: the service plays another station's list, so play stays visible even though
		// isPlaying is true.
		boolean pausePlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.play);
		}
		if (playButton != null) {
			if (pausePlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.pause);
		}
		if (pauseButton != null) {
			if (pausePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the order to this screen's list and the service's list, then persists it as
	 * PLAYLIST_MODE so getPlaylistShuffleMode returns it later. The toast appears only for a
	 * non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.PlayOrder playOrder, String msg) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
		}
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			SharedPreferences.Editor prefsEditor = playerPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * The service's mode is set through its setter and this list's mode as a field; both are saved
	 * under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			SharedPreferences.Editor prefsEditor = playerPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One Toast is created and reused, so rapid toggles replace the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener
	) {
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers dismissal with the back key.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected void onPause() {
		// Stores scroll position and playback state each time the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		activityStopped = false;
	}

	/**
	 * True only for a non-null string that is not equal to lastBadHtml. Example: null gives false,
	 * and a URI equal to lastBadHtml gives false.
	 */
	private boolean differsFromLastBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Requires the cache service and a non-empty name; the name is mapped to a full path by the
	 * service before checking the file system.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null
			&& path != null
			&& path.length() > 0
			&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Makes the time visible again after stopping, so it does not stay hidden if the blink stopped
	 * on its invisible phase.
	 */
	private void stopBlinkingTime() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinkingTime() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop drops the cached reference.
	 */
	private void resetSeekPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	// The listeners that report finished track info requests back to the activity are
	// ItemListener (stream status) and Radio229548TrackInfoListener (file tags).

	void showTrackInfo(final AudioItem item, final LoadResult metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before showing the info dialog, so the next
					// request builds a fresh one.
					removeDialog(3);
					String newTrackInfoShoutcast;
					// A null or empty result shows only the item title and no stream section.
					if (metadata == null || metadata == LoadResult.empty()) {
						trackInfoTitle = item.title;
						newTrackInfoShoutcast = "";
					}
					else {
						String eolText = System.getProperty("line.separator");
						// Worked example: an item title of "Radio" with the song title "Song" gives
						// "Radio", two line separators, then "Song". An empty song title leaves the
						// item title unchanged.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eolText + eolText + metadata.getSongTitle() : item.title;
						StringBuilder infoBuilder = new StringBuilder();
						// The first line reports online when status is non-zero and offline for 0,
						// followed by current and unique listeners, peak, maximum and bitrate, one
						// per line.
						infoBuilder.append(
								getString(metadata.status != 0 ? 
									com.fennenix.muzica.populara.romaneasca.R.string.metadata_status_online 
									: com.fennenix.muzica.populara.romaneasca.R.string.metadata_status_offline
								)
							)
							.append(eolText)
							.append(
								getString(com.fennenix.muzica.populara.romaneasca.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							)
							.append(eolText)
							.append(
								getString(com.fennenix.muzica.populara.romaneasca.R.string.metadata_peak_listeners, metadata.peakListeners)
							)
							.append(eolText)
							.append(
								getString(com.fennenix.muzica.populara.romaneasca.R.string.metadata_max_listeners, metadata.maxListeners)
							)
							.append(eolText)
							.append(
								getString(com.fennenix.muzica.populara.romaneasca.R.string.metadata_bitrate, metadata.bitrate)
							);
						newTrackInfoShoutcast = infoBuilder.toString();
					}
					trackInfoShoutcast = newTrackInfoShoutcast;
					// Artist, album and year are cleared so those sections stay hidden for stream
					// info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New content starts at the top rather than at a previous dialog's scroll
					// position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) ends in onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case 2:
    		// track info dialog
    		trackInfoView = LayoutInflater.from(this).inflate(com.fennenix.muzica.populara.romaneasca.R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(com.fennenix.muzica.populara.romaneasca.R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(
    				android.R.string.ok,
    				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
    				}
    			)
    			.setOnCancelListener(
    				new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
    				}
    			)
    			.create();
    		break;
    	case 3:
    		// progress dialog while getting track info
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(com.fennenix.muzica.populara.romaneasca.R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so a
					// later showDialog(3) creates a new one.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}

			});
    		dialog = progressDialog;
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// hook things up
				TextView titleView = (TextView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? 
						getString(com.fennenix.muzica.populara.romaneasca.R.string.track_has_no_title) 
						: trackInfoTitle);
				}
				// prepare the artist selection
				View artistHeading = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				// prepare the album selection
				View albumHeading = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				// prepare the year selection
				View yearHeading = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				// prepare the Shoutcast data section
				View shoutcastHeading = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				// prepare the description selection
				View descriptionHeading = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the dialog has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);										
									}
								}
							);
						}
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			// With no pending item the fetch cannot start, so an error task is posted instead.
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio229548TrackInfoErrorTask(this));
				}
				return;
			}
			// A live stream is queried through Downloader with an ItemListener unless its URI
			// matches lastBadHtml, in which case the dialog shows at once with an empty result.
			boolean live = item.type.isLiveStream();
			if (live) {
				boolean attemptLiveMetadata = differsFromLastBadHtml(item.uri);
				if (attemptLiveMetadata) {
					pendingTrackItem = item;
					ItemListener listener = new ItemListener(this, item);
					Downloader task = new Downloader(listener);
					metadataTask = task;
					task.execute(item.uri);
				}
				else {
					showTrackInfo(item, LoadResult.empty());
				}
			}
			else {
				pendingTrackItem = item;
				// File tracks report through Radio229548TrackInfoListener; bundled assets are read
				// through an AssetFileDescriptor and any other URI through RemoteMetadataTask.
				TrackInfoListener listener = new Radio229548TrackInfoListener(this, item);
				boolean asset = item.isAsset();
				if (asset) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					
					try {
						String filePath = item.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filePath = folder + "/" + filePath;
						}
						// Asset tracks are opened under the playlist folder when one is set, for
						// example "folder/track.mp3". A failure to open clears the request and
						// posts the item's title and description.
						AssetFileDescriptor descriptor = getAssets().openFd(filePath);
						task.execute(descriptor);
					}
					catch (IOException e) {
						e.printStackTrace();
						// reset the task
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new TrackSetupTask(this, item));
						}
					}
				}
				else {
					RemoteMetadataTask task = new RemoteMetadataTask(listener);
					metadataTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only expandable lists react: if the manager reports EXPANDED the list is expanded again, if
	 * SAVED it is reloaded with a one-day age limit, and any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio229548_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}

	}

	/**
	 * Puts a list built without addTracks, carrying folder, order, repeat mode and id, into the
	 * manager's static slot, then asks the manager to expand it from the resource arrays and save
	 * the result. The spinner starts here and stops on PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Radio229548_PlaylistManager.class
			);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.folder = "Radio229548/radio_playlist_790467_340820_229548";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.playOrder = getPlaylistShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio229548_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra(
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", 
			com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_files
		);
		expandIntent.putExtra(
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", 
			com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_titles
		);
		expandIntent.putExtra(
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_descriptions
		);
		expandIntent.putExtra(
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			com.fennenix.muzica.populara.romaneasca.R.array.Radio229548_track_types
		);
		expandIntent.putExtra(
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", 
			"Radio229548_playlist.json"
		);
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Saves any user-selectable data changes such as the current playlist index
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences playerPrefs = getPreferences(0);
			if (playerPrefs != null) {
				SharedPreferences.Editor prefsEditor = playerPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}		
	}

	/**
	 * Only while the service holds a list that matches this activity's list does its playback
	 * count as this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null 
			&& playlist != null 
			&& playlist.matches(audioService.getPlaylist());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as stopping for a configuration change before the superclass returns
		// its retained object.
		activityStopped = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match the ones onCreate reads; the scroll offset is captured only while
		// the info dialog is showing.
		super.onSaveInstanceState(outState);
		// save the pending item if we have one
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.fennenix.muzica.populara.romaneasca.R.id.scrollview);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
		// does the rest of the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.fennenix.muzica.populara.romaneasca.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, and onStop unregisters it and sets the field
		// to null, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Only takes effect when the service is already connected from before; a new bind
		// refreshes in onServiceConnected.
		refreshPlaybackUi();

	}

	/**
	 * Acts only while the service plays this list. The title is set from the service only when the
	 * title view reference was dropped, and the progress updater is scheduled one second out while
	 * playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int playPosition = audioService.getPosition();
				if (playPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(playPosition));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio229548_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both binding flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped so they are looked up again; refreshPlaybackUi uses
		// the null title view as its cue to reset the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		
	}

	/**
	 * Before the menu exists there is no item to animate, so the request is stored in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's list is not equal to this one and does not match the new
				// list, the service keeps its own list untouched.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// track the service's current item in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state before it is handed to the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Broadcast receiver for capturing audio events upstream from 
	 * {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service plays this screen's list, so another
			// station's playback does not change this screen.
			String action = intent.getAction();
			// if we're not playing a playlist owned by this activity, ignore
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
				intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlaybackState constant, since
				// valueOf throws for any other string.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state); 
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Resets time and buttons, stops blinking, and clears the title unless it
					// already shows the no_track text.
					case Stopped:
						resetSeekPosition();
						updatePlayPauseButtons(false);
						stopBlinkingTime();
						if (statusText != null) {
							if (!statusText.equals(getString(com.fennenix.muzica.populara.romaneasca.R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinkingTime();
						break;

					default:
						break;
				}
				// Every state change redraws the rows so their playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} 
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int trackTime = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackTime);
					setCurrentTimeText(TimeFormatter.format(trackTime));
				}
				else {
					int trackTime = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(trackTime));
				}
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; a non-empty text arriving while stopped is blanked
				// unless the title currently shows no_track.
				String nowPlayingText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.fennenix.muzica.populara.romaneasca.R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(com.fennenix.muzica.populara.romaneasca.R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
				// Playback errors are shown in the title line in place of the track name.
				String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}

	/**
	 * Broadcast receiver for events from {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action)) {			
			}
		}
		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it tells whether the service had no
				// list or was on this screen's previous list; only then is the loaded list pushed
				// to the service below.
				boolean seedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getPlaylistShuffleMode();
				Playlist savedPlaylist = Radio229548_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					// A loaded list always takes the saved repeat mode and the order from
					// getPlaylistShuffleMode, whatever the file held.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Syncs the service, redraws the rows, saves the list back and refreshes the
					// controls, then resumes blinking if the service is paused on this list.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (seedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinkingTime();
					}
				}
			}
			else if ("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that yields no list falls back to rebuilding it from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, except the list is not saved here because the
				// expand request asked the manager to save it; the spinner stops in any case.
				boolean seedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getPlaylistShuffleMode();
				Playlist savedPlaylist = Radio229548_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// if we had no established audioService playlist earlier
					if (seedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only an expansion error
				// stops the spinner.
				String statusText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					if (status == PlaylistStatus.ERROR_LOADING 
							|| status == PlaylistStatus.ERROR_SAVING
							) {
					}
					else if (status == PlaylistStatus.ERROR_EXPANDING
							) {
						stopRefreshAnimation();
					}
				}
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The share item is forced onto the toolbar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or
		// removed; the refresh item is kept only when needRefresh is set, and a spinner request
		// made earlier is replayed on it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.fennenix.muzica.populara.romaneasca.R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem actionShare = menu.findItem(com.fennenix.muzica.populara.romaneasca.R.id.share);
			if (actionShare != null) {
				actionShare.setShowAsAction(2);
				if (actionShare != null) {
					actionShare.setShowAsAction(2);
					actionShare.setIcon(com.fennenix.muzica.populara.romaneasca.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.fennenix.muzica.populara.romaneasca.R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(com.fennenix.muzica.populara.romaneasca.R.id.refresh);
			// if the playlist is in the middle of being refreshed ...
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.fennenix.muzica.populara.romaneasca.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false, including both shuffle items and repeat items with no
		// list, also go to the superclass.
		boolean handled = false;
		int itemId = item.getItemId();
		// handle item selection
		switch (itemId) {
	        case com.fennenix.muzica.populara.romaneasca.R.id.goto_current_track:
	        	// Always answers with a no_current_track toast.
	        	Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.no_current_track, Toast.LENGTH_LONG)
	        	.show();
	        	handled = true;
	        	break;
	        case com.fennenix.muzica.populara.romaneasca.R.id.shuffle_mode_on:
	        	setShuffleMode(
	        		Playlist.PlayOrder.SHUFFLE,
	        		null
	        	);
	        	break;
	        case com.fennenix.muzica.populara.romaneasca.R.id.shuffle_mode_off:
	        	setShuffleMode(
	        		Playlist.PlayOrder.SEQUENTIAL,
	        		null
	        	);
	        	break;
            case com.fennenix.muzica.populara.romaneasca.R.id.repeat_mode_off:
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.OFF, null);
	            	handled = true;
            	}
            	break;
            case com.fennenix.muzica.populara.romaneasca.R.id.repeat_mode_all:
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            	handled = true;
            	}
            	break;
            case com.fennenix.muzica.populara.romaneasca.R.id.repeat_mode_single:
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            	handled = true;
            	}
            	break;
        	case com.fennenix.muzica.populara.romaneasca.R.id.stop:
        		if (audioService != null) {
	        		Intent stopIntent = new Intent(
	 				   audioService.getStopAction(),
	 				   null,
	 				   this,
	 				   audioService.getClass()
	 				);
	 				startService(stopIntent);
        		}
 				handled = true;
	        	break;
        	// Refresh saves the scroll and playback state, then rebuilds the list through the
        	// manager.
        	case com.fennenix.muzica.populara.romaneasca.R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
        		handled = true;
				break;
            case com.fennenix.muzica.populara.romaneasca.R.id.share:
    			// The text prefers the service's now playing title plus the URL of its current
    			// item; then the list's current item; then the station name. Example: title "Song"
    			// with a URL item gives the listening_to text for "Song", a space, then the URL.
    			String intentText = "";
    			if (audioService != null && audioService.hasTrack()) {
    	    		String title = audioService.getNowPlayingText();
    	    		if (title != null && title.length() > 0 && !title.equals(getString(com.fennenix.muzica.populara.romaneasca.R.string.no_track))) {
	    	    		intentText = getString(com.fennenix.muzica.populara.romaneasca.R.string.listening_to, title);
    	    		}
    		    	// append the URI of the current item if it can be shared
        			AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null && currentItem.isUrl()) {
    					if (intentText.length() > 0) {
    						intentText += " ";
    					}
    					intentText += currentItem.uri;
    				}
	    		}
		    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		intentText = getListeningText(playlist.getCurrentItem());
		    	}
		    	if (intentText.length() == 0) {
		    		intentText = getString(com.fennenix.muzica.populara.romaneasca.R.string.listening_to, StationNames.getName(this, accentColor));
		    	}
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_TEXT, intentText);
	    		startActivity(intent);
	    		handled = true;
                break;
	        default:
	        	break;
		}	
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}	

	/**
	 * One shared preferences file holds both the shuffle and repeat settings.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise this list's order, then the service's order, then
	 * SEQUENTIAL. During onCreate the list is still null, so the service or the default decides.
	 */
	private Playlist.PlayOrder getPlaylistShuffleMode() {
		Playlist.PlayOrder shuffleMode = null;
		SharedPreferences playerPrefs = getPlayerPreferences();
		String savedMode = playerPrefs != null ? playerPrefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.PlayOrder.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.playOrder;
			}
			if (audioService != null) {
				return audioService.getPlayOrder();
			}
			shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences playerPrefs = getPlayerPreferences();
		String savedMode = playerPrefs != null ? playerPrefs.getString("REPEAT_MODE", null) : null;
		// With nothing saved the mode is OFF; a saved name must match a RepeatMode constant.
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Starts playback of a song
	 * 
	 * @param trackIndex Index of the item to play.
	 */
	private void playTrack(int trackIndex) {
		// The index is set on this list before the list is handed to the service, so the service
		// sees the chosen track as current. Nothing is sent when the adapter has no item at that
		// index or no service is connected.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem playableItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (playableItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the title view makes refreshPlaybackUi set the title from the service
			// again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent and the UI refresh
			// is left to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Records the request, then sets the sound at once when storage permission is held; otherwise
	 * it asks, with a rationale dialog when Android suggests one. The request type is also the
	 * permission request code, which onRequestPermissionsResult maps back to a sound type.
	 */
	private void requestSavePermissionThenSet(int requestType, int position) {
		pendingPermissionType = requestType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(
				this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why the permission is needed before asking for it
				showConfirmDialog(
					getString(
						com.fennenix.muzica.populara.romaneasca.R.string.file_save_permission_request
					), 
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// request the WRITE_EXTERNAL_STORAGE permission so we can set the ringtone
								ActivityCompat.requestPermissions(
									Radio229548.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingPermissionType
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
	
					},
					new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
						
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			switch (requestType) {
			case 1:
				setRingtoneFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromPlaylist(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sets the ringtone to a selected Playlist position
	 * 
	 * @param trackIndex Index of the selected playable item.
	 * @param ringtoneType The sound type, specified as one of the RingtoneManager.TYPE_XXXX values.
	 */
	private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType) {

		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(
					this,
					getString(
							com.fennenix.muzica.populara.romaneasca.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG
				).show();
			return;
		}

		// if we have no playlist yet ...
		if (playlist == null) {
			Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_no_playlist, Toast.LENGTH_LONG)
			.show();
			return;
		}

		AudioItem selectedItem = 
				playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex)
						: null;
		if (selectedItem != null) {
			if (selectedItem.type.isLiveStream()) {
				Toast.makeText(
					this, 
					getString(
						com.fennenix.muzica.populara.romaneasca.R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG
				).show();
				return;
			}
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
					this, 
					com.fennenix.muzica.populara.romaneasca.R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
				).show();
				return;
			}
			Intent setIntent = new Intent(this, SetRingtoneService.class);
			setIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", selectedItem);
			setIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setIntent);
		}
		else {
			Toast.makeText(this, com.fennenix.muzica.populara.romaneasca.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * Alarm is checked first; ringtone and notification map to their strings, and any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = com.fennenix.muzica.populara.romaneasca.R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = com.fennenix.muzica.populara.romaneasca.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			nameRes = com.fennenix.muzica.populara.romaneasca.R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * Check if the app can modify system settings
	 * 
	 * @return true if the app can modify settings; false otherwise
	 */
	private boolean canWriteSettings() {
		// Before Android M (API 23) there is no separate permission to check, so this returns
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Determines if the device has telephony
	 * 
	 * @return true if the current device is a phone
	 */
	private boolean hasTelephony() {
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
		// no phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Opens the system write-settings page for this package; the result comes back in
	 * onActivityResult with code 50, where the remembered type and position continue the flow.
	 */
	private void requestWriteSettingsThenSet(int requestType, int position) {
		pendingPermissionType = requestType;
		pendingTrackIndex = position;
		showConfirmDialog(
			getString(
				com.fennenix.muzica.populara.romaneasca.R.string.write_settings_permission_request
			), 
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
						startActivityForResult(writeSettingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}

			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				
			}
		);
	}

	/**
	 * Handle the results from a permissions request.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
	) {
		// Codes 1, 2 and 3 come from requestSavePermissionThenSet and map to ringtone,
		// notification and alarm; an empty result array means the prompt was cancelled. The
		// pending request is cleared after every outcome.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (album, artist, year)" using only the parts present, adds the URI for URL
	 * items, or uses the bare URI when there is no title, then wraps it in the listening_to
	 * string. Example: title "A", no album, artist "B", year "C" gives "A (B, C)".
	 */
	private String getListeningText(AudioItem item) {
		String base = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					base = title + " (";
					if (hasAlbum) {
						base += album;
						if (hasArtist) {
							base += ", " + artist;
						}
						if (hasYear) {
							base += ", " + year;
						}
					}
					else if (hasArtist) {
						base += artist;
						if (hasYear) {
							base += ", " + year;
						}
					}
					else if (hasYear) {
						base += year;
					}
					base += ")";
				}
				else {
					base = title;
				}
				if (item.isUrl()) {
					if (base.length() > 0) {
						base += " ";
					}
					base += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					base = item.uri;
				}
			}
		}
		return getString(com.fennenix.muzica.populara.romaneasca.R.string.listening_to, base);
	}

	private void applyToolbarTheme(int background) {
		int idx, id;
		// -1 derives the text color from the toolbar theme; any other value is used as the color.
		// It then tints the play, pause and stop icons and colors the title and time text.
		if (background == -1) {
			int buttonStyle = com.fennenix.muzica.populara.romaneasca.R.attr.toolbar_theme;
			id = ThemeUtils.getThemeResId(this, buttonStyle);
			if (id != 0) {
				idx = ThemeUtils.getThemeColor(this, id);
				themeColor = ThemeUtils.getTextColor(idx);
			}
		}
		else {
			themeColor = background;
		}
		themeAccentColor = themeColor;
		id = ThemeUtils.getThemeResId(this, com.fennenix.muzica.populara.romaneasca.R.attr.toolbar_theme);
		if (id != 0) {
			idx = ThemeUtils.getThemeColor(this, id);
			themeAccentColor = ThemeUtils.getTintColor(idx, themeColor);
		}
		ImageView image = (ImageView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.play);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.pause);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.track_title);
		if (label != null) {
			label.setTextColor(themeColor);
		}
		label = (TextView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.time_current);
		if (label != null) {
			label.setTextColor(themeColor);			
		}
		image = (ImageView) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.stop);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);			
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		// -1 means no background color was found, so the control panel keeps its own background
		// and only the text color is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(com.fennenix.muzica.populara.romaneasca.R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returns state indicating if the standard window color handling should NOT be done
	 * 
	 * @see #onToolbarSwatchReady(int, int)
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper with the "material" key.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Cache synchronization task
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio229548 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a list or a cache service there is nothing to reconcile, so the result is
			// false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return new Boolean(changed);
			}
			boolean wifiAvailable = NetworkState.isWifi();
			boolean otherAvailable = NetworkState.isDownloadAllowed();
			if (activity.audioService != null) {
				boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (samePlaylist) {
					currentItem = activity.audioService.getCurrentItem();
				}
				else {
					// AudioItem.empty() is used when the service plays another list, so no item
					// here counts as current.
					currentItem = AudioItem.empty();
				}
				int count = activity.playlist.size();
				for (int idx = 0; idx < count && !isCancelled(); idx++) {
					AudioItem item = activity.playlist.getItem(idx);
					if (item == null) {
						continue;
					}
					String path = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);
					if (activity.audioCacheService.containsItem(path)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(path);
						// A pinned item loses its pin when Wi-Fi is off or the cached file is
						// gone; an unpinned downloaded item is pinned when both hold, and
						// otherwise its state is reset to NONE.
						if (cacheItem.pinned) {
							if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
								activity.audioCacheService.setItemFlag(path, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(path, true);
							}
							else {
								activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// A queued item is restarted when downloading is allowed and it is
						// downloadable and not live; a record left as PLAYING or STREAMING for an
						// item that is not the service's current track is set to STOPPED.
						if (otherAvailable && state == CacheItem.CacheState.QUEUED) {
							// add it to the queue unless we think it's live
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						}
						// a cache item saved as PLAYING or STREAMING that's not the current item
						else if (
								(state == CacheItem.CacheState.PLAYING || 
								state == CacheItem.CacheState.STREAMING)
								&& (!samePlaylist || !isCurrentItem)
						) {
							activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The service's current item gets STREAMING or PLAYING while playing, or
					// PAUSED while paused.
					if (samePlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// Without a service only the pin and downloaded-state rules apply; playback states
				// are left as recorded.
				int count = activity.playlist.size();
				for (int idx = 0; idx < count && !isCancelled(); idx++) {
					AudioItem item = activity.playlist.getItem(idx);
					if (item == null) {
						continue;
					}
					String path = item.uri;
					if (activity.audioCacheService.containsItem(path)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(path);
						if (cacheItem.pinned) {
							if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemFlag(path, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(path, true);
							}
							else {
								activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
		
	}

}
