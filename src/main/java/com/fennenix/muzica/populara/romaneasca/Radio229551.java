/*
 * Runs one radio station screen: it shows the station's track list, binds to AudioService for
 * playback and drives the transport buttons, the track-info dialogs, sharing, ringtone setting and
 * audio-cache actions from a row's context menu. The playlist is either built in place from
 * resource arrays or requested from the Radio229551_PlaylistManager service, whose local
 * broadcasts reach PlaylistManagerReceiver, which installs the list, syncs it into the service and
 * refreshes the RecyclerView. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Whether a broadcast or button concerns this screen is
 * decided by comparing the activity's playlist field with the service's playlist through
 * matches(). Permission requests keep their pending state in two fields while the dialog, settings
 * screen and permission callbacks run one after another.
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

import com.fennenix.muzica.populara.romaneasca.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

public class Radio229551 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Handed to the cache service as its current file as soon as that service connects, and
	 * PLAYLIST_CACHE_FILE is merged in right after it.
	 */
	private static final String IS_CACHE_FILE = "audio_cache.dat";
	/**
	 * Saved-playlist file name carried by every load, expand and save intent to the playlist
	 * manager, so all three operations work on the same file.
	 */
	private static final String PLAYLIST_FILE = "Radio229551_playlist.json";
	/**
	 * Action prefix for intents sent to the playlist manager; LOAD, EXPAND and SAVE are appended
	 * to it by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
			"com.fennenix.muzica.populara.romaneasca.Radio229551.PlaylistManager.action.";
	/**
	 * Prefix of the playlist-manager broadcasts; the filter built in onStart and the tests in
	 * PlaylistManagerReceiver both append the same suffixes, so a change here must keep them in
	 * step.
	 */
	private static final String BROADCAST_PREFIX =
			"com.fennenix.muzica.populara.romaneasca.Radio229551.PlaylistManager.broadcast.";
    private static final String PLAYLIST_CACHE_FILE = "Radio229551_cache.dat";

	/**
	 * Static, so every instance of this activity shares it; here it only answers
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	protected int toolbarColor;

	/**
	 * Request kind (1, 2 or 3 from the context menu) waiting on a permission answer, paired with
	 * pendingPermissionType, which despite its name holds the track position. Both are -1 when
	 * nothing waits. They carry the request across the rationale dialog, the write-settings screen
	 * and the permission callback so it can be resumed after each.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Refreshed from PodcastPreferences every time onStart runs.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Set when the binding connects and cleared in onDestroy, so each use checks it for null
	 * first.
	 */
	private AudioService audioService;
	private PlaylistCacheTask cacheTask;
    private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	boolean showingTrackInfo;
	private String statusText;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	
    /**
     * Address whose status page was last reported unreadable; isNewBadHtml compares against it so
     * the same address is not fetched again. It is saved and restored under the key
     * "LastBad7Html". Being volatile, a write from another thread is seen at once by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * One toast instance reused by showToast, so each message updates the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Colours applied by applyThemeColors to the playback controls; they keep this start value
     * until that method assigns them.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

	/**
	 * serviceBinding stops onStart from issuing a second bind while one is already under way;
	 * onStop resets both flags after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private boolean timeVisibleToggle = false;
	/**
	 * Created with the activity, so it posts onto the thread that built it; used to run dialog
	 * work from the track-info callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * autoPlayOnStart is true only for a fresh launch not opened from a notification, and
	 * autoPlayTrack holds the AutoPlayTrack extra or -1. The service connection and refreshList
	 * both check them once service and playlist exist, then clear them, so the requested playback
	 * starts at most once.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private int rotation = -1;
	private boolean retainingConfig;
	/**
	 * Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
	 * replays the request once refreshMenuItem is found.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether the refresh action stays in the options menu; saved across recreation as
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resources describe a list the playlist manager must load or expand
	 * instead of one built in place; governs loading in onCreate and onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	/**
	 * Station resource id looked up in onCreate; the share actions use its name as fallback text
	 * when no track description is available.
	 */
	int sourceId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingTask;

	/**
	 * Callback methods for operations requested of playback service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through its service field; the result is checked for
			// null below before any use beyond the UI refresh.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Refresh before the playlist checks so the title, time and buttons reflect whatever
			// the service was already doing.
			refreshPlaybackUi();

            if (audioService != null)
            {
                // When the service is paused on this same playlist, the time display starts
                // blinking as a paused notice.
                if (isPlaylistPlaying()
                        && audioService.getState() == PlaybackState.Paused)
                {
                    // Show paused notice.
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

			// A missing or empty service playlist means a new service instance, while a matching
			// one means the service already plays this station's list.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// New service instance; load service with activity playlist but
					// don't start playing yet.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)
							recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// Service is up and running; do auto-play if requested, unless it would interrupt
				// playback.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					// Play specified track.
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					// Cleared whether or not playback started, so a later reconnect never replays
					// the launch request.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Same binder pattern as the audio service; after the flag is set the cache file is
			// selected first and the playlist cache merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder)
					binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(IS_CACHE_FILE);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
            cacheServiceBound = false;
			// A pending cache task is forgotten once the service goes away.
			pendingTask = null;
		}
	};

	/**
	 * Toggles the visibility of the time display while paused.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisibleToggle)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisibleToggle = !timeVisibleToggle;
			}
		}
	});

	/**
	 * Updater for time display. Uses audio service reference, so only good
	 * when service is up.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int ms = audioService.getPosition();
					if (ms != -1)
					{
						progressBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else
					{
						progressBar.setProgress(-1);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int ms = audioService.getPosition();
					if (ms != -1)
					{
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the share text for a track: the title, then in parentheses whichever of album, artist
     * and year are non-empty joined by ", ", then the address when isUrl() holds. Example: title
     * A, artist B, year 1999 and no album give "A (B, 1999)". Without a title only the address is
     * used; a null item gives an empty part. The result is always wrapped in
     * R.string.listening_to.
     */
    private String getCurrentTrackDescription(AudioItem item)
    {
        String description = "";

        if (item != null
                && item.title != null && item.title.length() > 0)
        {
            description = item.title;

            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = item.artist;
            boolean hasArtist =
                    artist != null && artist.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses appear only when at least one of the three parts exists, so a bare
            // title gets no empty "()".
            if (hasAlbum || hasArtist || hasYear)
            {
                description += " (";
                if (hasAlbum)
                {
                    description += album;
                    if (hasArtist)
                    {
                        description += ", " + artist;
                    }
                    if (hasYear)
                    {
                        description += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    description += artist;
                    if (hasYear)
                    {
                        description += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    description += year;
                }
                description += ")";
            }

            // Append the track's address when it can be shared.
            if (item.isUrl())
            {
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += item.uri;
            }
        }
        else
        {
            // No title; fall back to the track's address.
            String url = item == null ? null : item.uri;
            if (url != null && url.length() > 0)
            {
                description = item.uri;
            }
        }

        // Add intro
        description =
                getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Records the request, then runs it at once if WRITE_EXTERNAL_STORAGE is already granted;
     * otherwise it asks the system, through an explanation dialog first when a rationale should be
     * shown. The request kind is used as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the sound type.
     */
    private void requestStoragePermission(int pendingRequest, int trackNumber)
	{
		this.pendingPermissionRequest = pendingRequest;
		this.pendingPermissionType = trackNumber;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(
                        R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Asks with the stored request kind as request code, which
										// is the same value this method was called with.
										ActivityCompat.requestPermissions(Radio229551.this,
												new String[]
														{
																Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any exit other than OK drops the pending request so a
										// later permission answer cannot act on it.
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			}
			else
			{
				// No explanation needed, can directly request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequest);
			}
		}
		else
		{
			// Request kinds 1, 2 and 3 become sound types 1, 2 and 4, the only values
			// getRingtoneTypeName accepts; other kinds do nothing but are still cleared.
			switch (pendingRequest)
			{
				case 1:
					setAsRingtone(trackNumber, 1);
					break;
				case 2:
					setAsRingtone(trackNumber, 2);
					break;
				case 3:
					setAsRingtone(trackNumber, 4);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE with the given maximum age.
	 * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the list and
	 * PLAYLIST_NOT_LOADED starts a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD",
                null, this, Radio229551_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives a fetch result; the task and pending item are cleared at once so a restart no
	 * longer sees a fetch in progress. On the handler it removes progress dialog 3, fills the
	 * trackInfo fields and shows dialog 2, whose onPrepareDialog copies those fields into the
	 * view. A null or empty result gives only the title and no stream section.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					String description;
					if (result != null
							&& result != LoadResult.empty())
					{
						String lineBreak = System.getProperty("line.separator");

						// The stream's current song, when reported, goes under the item title
						// after a blank line.
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineBreak
									+ lineBreak + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status shows as online, zero as offline; the listener counts
						// and bitrate follow on separate lines.
						int statusId = result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline;
						description = getString(statusId) + lineBreak
							+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + lineBreak
							+ getString(R.string.metadata_peak_listeners,
								result.peakListeners) + lineBreak
							+ getString(R.string.metadata_max_listeners,
								result.maxListeners) + lineBreak
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						description = "";
					}

                    // Artist, album and year are blanked so those sections hide, and the scroll
                    // goes back to the top for the new content.
                    trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the order on both the activity playlist and the service's, which can be separate
	 * objects, and persists it under PLAYLIST_MODE so getPlaylistMode returns it next time. A null
	 * or empty message, as the menu items pass, shows no toast.
	 */
	private void setPlaylistMode(Playlist.PlayOrder mode, String message)
	{
		if (playlist != null)
			playlist.playOrder = mode;
		Playlist audioPlaylist = audioService == null ? null : audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.playOrder = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

        if (message != null && message.length() > 0)
	        showToast(message);
	}

	/**
	 * Runs before every showing of a managed dialog. For dialog 2 it copies the trackInfo fields
	 * into the inflated view; for dialog 3 it starts the fetch for pendingTrackItem, whose
	 * listener later closes the progress dialog through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Only fills the view while the info dialog is meant to be open; both closing
				// paths in onCreateDialog clear this flag.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView tv;

						tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
						{
                            // An untitled track shows the track_has_no_title text instead of an
                            // empty line.
                            String text = trackInfoTitle;
                            if (text == null || text.length() == 0)
                                text = getString(R.string.track_has_no_title);
							tv.setText(text);
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Every section here follows one rule: heading, divider line and text
						// become visible together for a non-empty value, otherwise all three are
						// GONE so no blank gap remains; album, year, stream and description repeat
						// it.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new text is laid out;
                                // a ScrollView clamps scrollTo to its content size, so an earlier
                                // call could land short. It restores trackInfoScrollY saved by
                                // onSaveInstanceState.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}
							if (line != null)
							{
								line.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3:
			{
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
                    final AudioItem fItem = item;

					// Live streams fetch their status page with Downloader unless this address
					// already failed, in which case the dialog opens at once with just the title.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingTrackItem = item;
                            // The listener passes the result to showTrackInfo and remembers a
                            // status page that could not be read in lastBadHtml.
                            Downloader.ResultListener listener = new HtmlResultListener(this, fItem);

                            Downloader downloadTask = new Downloader(listener);
							// The running task is kept so cancelling the progress dialog or
							// onDestroy can cancel it.
							trackInfoTask = downloadTask;
                            downloadTask.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, LoadResult.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						// Other tracks read their tags: bundled assets through AssetInfoTask,
						// anything else through RemoteMetadataTask, both reporting to the same
						// listener.
						TrackInfoListener listener = new Radio229551TrackInfoLoadedListener(this, fItem);

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String filename = item.uri;
								// Assets sit under the playlist folder when one is set; for
								// example folder x and uri a.mp3 open x/a.mp3.
								String assetPath = playlist.folder;
								if (assetPath != null
										&& !"".equals(assetPath))
									filename = assetPath + "/" + filename;

								// openFd throws when the asset cannot be opened as a file
								// descriptor; the catch clears the pending state and posts
								// ShowTrackInfoRunnable for that item.
								AssetFileDescriptor fd =
										getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] {fd});
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									// Show error
									handler.post(new ShowTrackInfoRunnable(this, fItem));
								}
							}
						}
						else
						{
							RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// No pending item, for example when the fetch ended or was cancelled before a
					// restart, so the leftover progress dialog is removed and a toast tells so.
					if (handler != null)
					{
						handler.post(new Radio229551TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Repeat mode goes to the service and the activity playlist and is persisted under
	 * "REPEAT_MODE". The playlist receivers restore it whenever a playlist is loaded or expanded.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Unlike play order, the service receives repeat mode through its setRepeatMode rather
		// than through its playlist object.
		if (audioService != null)
    		audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

        if (message != null && message.length() > 0)
	        showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing without a button goes to the cancel listener, so each way out either continues or
	 * clears the pending request.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause in place of play only when the caller reports an active player and the service
	 * holds this playlist; in any other case play is shown. The buttons are looked up lazily when
	 * not yet cached.
	 */
	private void updatePlayPauseButtons(boolean atPlayer)
	{
		boolean playlistAtPlayer = false;
        if (atPlayer)
        {
            if (isPlaylistPlaying())
                playlistAtPlayer = true;
        }

		if (playButton == null)
 			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playlistAtPlayer)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
 			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playlistAtPlayer)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the address is non-null and differs from lastBadHtml; a null address always gives
	 * false, so it never starts a status fetch.
	 */
	private boolean isNewBadHtml(String curHtml)
	{
		boolean newBad = false;

		if (curHtml != null)
		{
			if (!curHtml.equals(lastBadHtml))
			{
				newBad = true;
			}
		}

		return newBad;
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult then checks again and, once allowed,
	 * continues into requestStoragePermission with the stored request.
	 */
	private void requestWriteSettingsPermission(int pendingRequest, int trackNumber)
	{
		this.pendingPermissionRequest = pendingRequest;
		this.pendingPermissionType = trackNumber;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.fennenix.muzica.populara.romaneasca"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

    /**
     * Messages that are null or empty are ignored.
     */
    private void showToast(String message)
    {
    	if (message != null && message.length() > 0)
    	{
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if (toast != null)
	    	{
	    		toast.setText(message);
	    		toast.show();
	    	}
    	}
    }

    /**
     * A swatch of -1 means none, so the text colour of the toolbar theme is used, keeping the
     * previous themeColor when no theme is set. accentColor is a tint of themeColor against the
     * toolbar theme, or themeColor itself. SRC_IN keeps each icon's shape and replaces its colour,
     * so play, pause and stop all take themeColor.
     */
    private void applyThemeColors(int swatchColor)
    {
    	int themeId;

    	if (swatchColor == -1)
    	{
			themeId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
	    	if (themeId != 0)
	    	{
				themeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemeColor(this, themeId));
			}
       	}
    	else
    	{
        	themeColor = swatchColor;
    	}

    	accentColor = themeColor;
    	themeId = ThemeUtils.getThemeResId(this,
    			R.attr.toolbar_theme);
    	if (themeId != 0)
    		accentColor = ThemeUtils.getTintColor(
    				ThemeUtils.getThemeColor(this, themeId), themeColor);

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(
				themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(
				themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(
				themeColor, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Checks in order before handing work to SetRingtoneService: external storage mounted, a
     * playlist present, a valid index, a non-stream track, and telephony for type 1. Each failed
     * check shows a long toast and returns without starting the service.
     */
    private void setAsRingtone(int trackNumber, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackNumber))
				{
					item = playlist.getItem(trackNumber);
				}

				if (item != null)
				{
                    if (item.type.isLiveStream())
					{
                        Toast.makeText(this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
						return;
					}

					// Only type 1 requires a phone; notification and alarm sounds are allowed on
					// devices without telephony.
					if (!hasTelephony()
						&& type == 1)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Looks the time view up lazily, so it works before the controls are cached and does nothing
     * if the layout has none.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

	/**
	 * Moves the activity playlist's index, then hands the whole playlist to the service and starts
	 * it with a play intent carrying the index. If not yet bound it binds with that intent and the
	 * connection callback refreshes the UI; otherwise it refreshes at once. Nothing happens
	 * without an adapter item or a service.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
        AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null)
        {
			// Pass currently loaded playlist to the service, ensuring it's
			// in sync with the playlist displayed by the UI.
            audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", position);
            startService(intent);

 			// Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
 			// text from the service.
 			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The text is kept in statusText so it survives recreation and so the Stopped handling can
	 * tell whether a title is showing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Accepts only 1, 2 and 4 and throws IllegalArgumentException otherwise, so callers pass the
	 * sound type, not the menu request kind: request 3 becomes type 4.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeId;
		switch (type)
		{
			case 1:
				typeId = R.string.ringtone;
				break;
			case 2:
				typeId = R.string.notification_sound;
				break;
			case 4:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the list from the resource arrays through the playlist manager. The builder's
	 * playlist is stored with setCurrentPlaylist before the intent goes out; the array ids,
	 * PLAYLIST_FILE and SAVE_AFTER_EXPANDING ride on the intent. Refresh progress runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND",
				null, context, Radio229551_PlaylistManager.class);

		// Pass everything the Playlist Manager needs to create a playlist,
		// including the play order mode.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio229551/radio_playlist_790467_340820_229551";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		// Starts with repeat OFF; PlaylistManagerReceiver replaces it with the saved repeat mode
		// when the expanded list arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio229551_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio229551_track_files);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio229551_track_titles);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio229551_track_descriptions);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio229551_track_types);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, restores
	 * the saved scroll row, then consumes a pending auto-play under the rule used on service
	 * connection: only when stopped, or paused on a different list. Without a RecyclerView it does
	 * nothing.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
        {
			AudioListAdapter adapter =
					new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio229551);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)
					recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore list scroll position from preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null
				&& audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Play specified track.
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameTracks = playlist.matches(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!sameTracks)))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameTracks = playlist.matches(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!sameTracks)))
				{
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
        }
    }

	/**
	 * Preference file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.fennenix.muzica.populara.romaneasca.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Falls back to OFF when nothing is saved; valueOf requires the stored name to match a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The saved preference comes first, then the activity playlist's order, then the service's,
	 * and SEQUENTIAL when none of them exists.
	 */
	private Playlist.PlayOrder getPlaylistMode()
	{
		Playlist.PlayOrder playOrder = null;
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (saved != null)
		{
			playOrder = Playlist.PlayOrder.valueOf(saved);
		}
		if (playOrder == null)
		{
			if (playlist != null)
			{
				return playlist.playOrder;
			}
			if (audioService != null)
			{
				return audioService.getPlayOrder();
			}
			playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}
		return playOrder;
	}
	
    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, together with the playlist's state and index. Nothing is saved when there is no
     * layout manager.
     */
    private void savePlaybackState()
	{
		// Persist list scroll position.
		if (layoutManager != null)
		{
			int position =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
				{
                    ed.putInt("listIndex", position);

					// Also save player state and current track.
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
            }
		}
	}
	
	/**
	 * True whenever the service holds a playlist that matches this one, whatever its playback
	 * state; the receivers and buttons use it to ignore other playlists.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean isPlaying = false;
		if (audioService != null
            && playlist != null)
        {
	        Playlist audioPlaylist = audioService.getPlaylist();

            // Compare values, not references.
            if (playlist.matches(audioPlaylist))
		        isPlaying = true;
        }
        return isPlaying;
	}

	/**
	 * Below API 23 write access needs no grant and this is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none. It
	 * hides the ringtone entry and refuses sound type 1.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			 hasTelephony = true;
		}
		else
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress; before the menu exists the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}

	/**
	 * Always clears the pending flag, even without a menu item, so a later menu creation does not
	 * restart progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Changes the UI only while the service holds this playlist. With a track it fetches the title
	 * when the title view is not cached, shows the position as text, using 0:00 for -1, and starts
	 * the progress updater while playing; play and pause follow isPlaying.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlaylistPlaying())
			{
				if (audioService.hasTrack())
				{
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int ms = audioService.getPosition();
					String currentTime = ms != -1 ? TimeFormatter.format(ms)
						: "0:00";
					setCurrentTimeText(currentTime);

					if (audioService.isPlaying()
						&& currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot rather than the
	 * intent, so it is set just before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE",
				null, this, Radio229551_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio229551_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track and state where the track lists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// When the service list is equal to the activity playlist the index step is
				// skipped; callers assign playlist before calling, so that case means nothing
				// changed.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service list that does not match the new one is left untouched: returning
					// here also skips setPlaylist.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Try to sync the track index. If the current item no longer
					// matches, look it up by item, then by URI.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused unless it is -1 or points at an item other
					// than the service's current one; then the current item is looked up in the
					// new list by item, then by URI. Example: index 4 in the old list but the
					// track now at 2 gives 2. If both lookups fail the new list's index stays as
					// it was.
					if (trackIndex == -1
						|| !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								// Try URI
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Keep service state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Listener callbacks.
	 */
   	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			Intent intent;

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Pass currently loaded playlist to the service, ensuring it's
					// in sync with the playlist displayed by the UI.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                    startService(intent);

					Radio229551.getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
				}
				else
				{
					boolean notify = true;
					if (playlist != null)
					{
						playlist.previous();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
						notify = false;
					}
					if (notify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
				}
				else
				{
					boolean notify = true;
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
						notify = false;
					}
					if (notify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycle through OFF, REPEAT_SINGLE, REPEAT_ALL.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

   	/**
   	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
   	 */
   	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

    	Radio229551.getEventName();
    	getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Track info uses 6, ringtone 1 only with telephony,
	 * notification 2, alarm 3, share 4. An invalid position adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position, and -1 means the item did not come from a row, so super
	 * handles it. The group id then picks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		if (groupId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					item.type.isLiveStream();
					// Stored before showDialog so onPrepareDialog for dialog 3 finds the item to
					// fetch.
					pendingTrackItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Each sound request first needs write-settings access, then storage permission;
			// requestStoragePermission calls setAsRingtone once both hold.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				return true;
			case 2:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				return true;
			case 3:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				return true;
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							// Uses the track description, or the station name when that comes out
							// empty, and opens the system share chooser with it as plain text.
							String messageText = getCurrentTrackDescription(item);
							if (messageText.length() == 0)
							{
								messageText = getString(R.string.listening_to,
										StationNames.getName(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			// Download, then play: a PLAY intent for this row, carrying playlist id, manager
			// prefix, title and a nested reload PendingIntent, is wrapped as a PendingIntent and
			// handed to the download. Separate RequestCodes.next() values keep the two
			// PendingIntents apart, since the system reuses one whose request code and intent
			// match an existing one.
			case 11:
				// Download, then play.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
								Radio229551_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
						}
						Intent loadIntent = Radio229551_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service is called directly; when it is not connected, a
						// DOWNLOAD intent starts it with the same address and autoplay intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						Radio229551.getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Download only: through the bound cache service when connected, else with a DOWNLOAD
			// intent whose AUTOPLAY is false.
			case 12:
				// Download only.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			// Cancel works only while the cache service is bound; there is no intent fallback.
			case 13:
				// Cancel download.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrackAt(position);
				Radio229551.getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause, and stop in the next case, act only when this row is the current track of a
			// playlist the service holds, so other rows cannot interrupt playback.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				return true;
			// Stops playback first if this row is the playing track, then resets its stored
			// progress to 0; rows are redrawn only when something changed, and nothing changes
			// without a cache service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file through the bound service, or with a DELETE intent when not
			// connected.
			case 19:
				// Delete cached file.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
								"com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen; if access is still missing the
		// pending request is dropped, else the storage step follows. super runs for every code.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

   	/**
   	 * Inflates the control overlay, wires the buttons, sets up the list, restores state written by
   	 * onSaveInstanceState and reads the launch extras. It then obtains the playlist: while the
   	 * manager is busy it waits for a broadcast, otherwise an expandable list is loaded from file
   	 * and any other is built here from resources.
   	 */
   	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229551_activity_title);

		// Show progress and transport control overlay at bottom of screen.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
 			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
 			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
 			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView its size does not depend on the adapter's contents, so content
		// changes need no new layout pass of the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
			sourceId = StationNames.getNameResId(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null)
		{
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open or pending info dialog counts as pending, which later picks a maximum age of
			// 0 for the playlist load.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
				"LastBad7Html");

			pendingTrackItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString(
					"TrackInfoDescription");
            trackInfoScrollY =
				savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");
            // The restored title is shown at once, before the service reports.
            if (statusText != null)
		        setTrackTitle(statusText);

			progressStartPending =
					savedInstanceState.getBoolean(
							"StartProgressWhenActionReady");
			refreshNeeded =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

    	boolean fromNotification = false;
		Intent argsIntent = getIntent();
		if (argsIntent != null)
        {
            autoPlayTrack = argsIntent.getIntExtra(
				"AutoPlayTrack", -1);
            fromNotification =
                    argsIntent.getBooleanExtra(
                            "fromNotification", false);
        }
        // Only a fresh launch not from a notification auto-plays; recreation or a notification tap
        // leaves playback as it is.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

		if (!Radio229551_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Get track list.
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Radio229551_track_types,
					R.array.Radio229551_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Reduce number of expansions in normal use.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ?
						86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio229551/radio_playlist_790467_340820_229551";
				builder = builder.addTracks(this,
						R.array.Radio229551_track_files,
						R.array.Radio229551_track_titles,
						R.array.Radio229551_track_descriptions,
						R.array.Radio229551_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
            }
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is worked out here; on
			// recreation the saved flags stand.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio229551_track_types,
								R.array.Radio229551_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already under way shows refresh progress until its broadcast arrives.
			if (Radio229551_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Adjust volume control if user presses "volume up" or "volume down"
		// button while playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

        // The display rotation is kept in the rotation field.
        Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 applies the theme's text colour until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Each managed dialog is created once here and refreshed by onPrepareDialog on each showing.
     * Dialog 2 keeps its view in trackInfoView, and both closing paths clear showingTrackInfo.
     * Dialog 3 is the progress dialog: cancelling it cancels the running fetch and removes the
     * dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int i)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
        }

        if (dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

	// Keep a reference to refresh progress action item for
    // async actions.
	private MenuItem refreshMenuItem;

    /**
     * Creates the options menu displayed in the ActionBar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
    }

	/**
	 * Cancels any running metadata fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Gets notified when user clicks an ActionBar item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;
        }
        else if (id == R.id.share)
        {
            // Share text comes from the service's now-playing text, unless it equals the no_track
            // text, plus the current track's address; without a track in the service it describes
            // the playlist's current item. The station name is the last fallback.
            String messageText = "";
            if (audioService != null
                    && audioService.hasTrack())
            {
                String info = audioService.getNowPlayingText();
                if (info != null
                        && info.length() > 0
                        && !info.equals(getString(R.string.no_track)))
                {
                    messageText =
                            getString(R.string.listening_to, info);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl())
                {
                    if (messageText.length() > 0)
                    {
                        messageText += " ";
                    }
                    messageText += currentItem.uri;
                }
            }
            else
            {
                if (playlist != null)
                {
                    int trackNumber = playlist.getCurrentIndex();
                    if (trackNumber != -1)
                    {
                        messageText =
                                getCurrentTrackDescription(playlist.getCurrentItem());
                    }
                }
            }

            if (messageText.length() == 0)
            {
                messageText = getString(R.string.listening_to,
                        StationNames.getName(this, sourceId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // The scroll row is saved first so refreshList restores it when the expanded list
            // arrives.
            savePlaybackState();

			// Expand playlist items, which may have been added since last
			// check-in.
			expandPlaylist();

            Radio229551.getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

	@Override
	protected void onPause()
	{
		// Saves the scroll row and playlist state on every pause, and clears retainingConfig.
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
	{
		// A granted request 1, 2 or 3 runs setAsRingtone with type 1, 2 or 4 for the stored
		// position; other codes go to super.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionType, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionType, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionType, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared in every case, including denial, so it never carries into
		// a later request.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart()
	{
		// For expandable lists, a manager status of EXPANDED starts a new expansion and SAVED
		// reloads the file with the 24-hour age; other statuses do nothing.
		super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
			PlaylistStatus status =
					Radio229551_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
   	public void onSaveInstanceState(Bundle outState)
   	{
   		// Writes every key that onCreate reads back. The info dialog's scroll position is read
   		// live and stored only while that dialog is showing, so onCreate falls back to 0.
   		super.onSaveInstanceState(outState);

       	if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo",
				pendingTrackItem);

		outState.putString("LastBad7Html",
			lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
            {
                // Preserve scroll position of track description.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
		}
        outState.putString("TrackInfoTitle",
            trackInfoTitle);
		outState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		outState.putString("TrackInfoArtist",
			trackInfoArtist);
		outState.putString("TrackInfoYear",
			trackInfoYear);
		outState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
			trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				progressStartPending);
		outState.putBoolean("NeedRefreshAction",
				refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
        outState.putString("StatusText",
                statusText);
    }
   	
    @Override
    protected void onStart()
    {
    	// Binds with a START intent carrying the player type, unless already bound or binding.
    	// Each receiver is created and registered only when null, and onStop unregisters and nulls
    	// it, so repeated starts never register twice.
    	super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to playback service if not already bound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
	        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START",
                    null, this, AudioService.class);
			intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
		    IntentFilter filter = new IntentFilter(
				"com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PREFIX
					+ "PLAYLIST_LOADED");
			filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
			filter.addAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			filter.addAction(BROADCAST_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
    }
    
    @Override
    protected void onStop()
    {
    	// Saves an expandable playlist unless the manager is already saving or expanding, cancels
    	// the cache task, unbinds, unregisters all three receivers and drops the cached views,
    	// then stops refresh progress.
    	super.onStop();

     	// Activity is no longer visible. Save the current playlist so we
    	// know exactly where we left off.
        if (playlistExpandable
                && (!Radio229551_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

		// Cancel cache task, if running.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

    	if (serviceBound)
    	{
    		unbindService(audioServiceConnection);
    		serviceBound = false;
			serviceBinding = false;
    	}

    	if (audioServiceReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

    	titleView = null;
    	progressBar = null;
        stopRefreshProgress();
    }

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		// A primary colour of -1 leaves the control background as it is; the dark colour then goes
		// to applyThemeColors, where -1 selects the theme colour.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

	    	LinearLayout layout = (LinearLayout) findViewById(
	    		R.id.music_controls);
	    	if (layout != null)
	    		layout.setBackgroundColor(toolbarColor);
		}

    	applyThemeColors(primaryDarkColor);
	}

    @Override
	protected void onUserLeaveHint()
	{
    }

    @Override
    protected void setContentView()
    {
	    setContentView(R.layout.audio_main);
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio229551_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics()
	{
        return "Radio";
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Answered by the shared navigation helper for the "material" style.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Acts on service broadcasts only while the service holds this playlist. STATE_CHANGED updates
	 * title, buttons, time and blinking per state, then redraws the rows; POSITION_CHANGED sets
	 * bar and time from SEEK_POSITION, default 0; NOW_PLAYING_TEXT_CHANGED passes through
	 * getNowPlayingText; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                // Ignore notifications from other playlists.
                return;
            }

			if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString =
						intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
				intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
				// STATE must name a PlaybackState constant, since valueOf accepts nothing else.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Preparing:
					{
 						if (audioService != null)
						{
							// Show track while preparing to play.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHelper != null
							&& currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkHelper != null
							&& currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						// Paused shows play again and starts the blinking time as a paused notice.
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;
					}
					case Stopped:
					{
						// The seek bar is looked up lazily here and reset to 0 with the time text.
						if (progressBar == null)
						{
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null
							&& currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

        				// On stop the title is cleared unless it already shows the no_track text.
        				if (statusText != null
    						&& !statusText.equals(
    							getString(R.string.no_track)))
                            setTrackTitle("");
						break;
					}
					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					int ms = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
					progressBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
				else
				{
					int ms = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				setTrackTitle(getNowPlayingText(intent
				   .getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT")));
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra(
					"com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
    	}

		/**
		 * Empty text becomes the no_track text. While stopped, other text becomes empty unless the
		 * title already shows no_track. Example: stopped, title "Song", new text "Song" gives "".
		 */
		private String getNowPlayingText(String text)
		{
			if (text == null
				|| text.length() == 0)
			{
				text = getString(R.string.no_track);
			}
			else
			{
				if (audioService != null
					&& audioService.getState() == PlaybackState.Stopped)
				{
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
			}
			return text;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static playlist, apply the
	 * saved repeat mode and current play order, sync the service and refresh the rows. LOADED also
	 * saves the file back and restores the paused notice; EXPANDED stops refresh progress even
	 * when no playlist came. NOT_LOADED triggers an expansion, and ERROR stops progress only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action))
			{
				// Preserve audio service state.
				boolean wasPlaying = false;
				// Measured before the playlist is replaced: the service had no list or one
				// matching the old list.
				if (audioService != null)
				{
					Playlist audioServicePlaylist =
							audioService.getPlaylist();
					if (audioServicePlaylist == null
							|| audioServicePlaylist.matches(playlist))
						wasPlaying = true;
				}
				// A loaded playlist gets the saved repeat mode and the current play order.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Read before playlist changes, so without a saved preference the old list's play
				// order carries over.
				Playlist.PlayOrder playOrder = getPlaylistMode();

				// New playlist is in static field - use it.
				Playlist loadedPlaylist = Radio229551_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Playlist retains current settings.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);
					refreshList();

					// Save to file.
	                savePlaylist();

					// The service then receives the new playlist object itself so it tracks the
					// displayed list.
					if (wasPlaying)
					{
						// Playlist indicates this is playing; set
						// for audio service to match.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Check button states.
					refreshPlaybackUi();
					if (audioService != null
							&& isPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused)
					{
						// Show paused notice.
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}
			else if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// Need to re-expand playlist.
				expandPlaylist();
			}
			else if ((BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action))
			{
				// Preserve audio service state.
				boolean wasPlaying = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist =
							audioService.getPlaylist();
					if (audioServicePlaylist == null
							|| audioServicePlaylist.matches(playlist))
						wasPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getPlaylistMode();

				// New playlist is in static field - use it.
				Playlist loadedPlaylist = Radio229551_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Playlist retains current settings.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);
					refreshList();

					if (wasPlaying)
					{
						// Playlist indicates this is playing; set
						// for audio service to match.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// No longer waiting for notification, so sync the UI.
				stopRefreshProgress();
			}
			else if ((BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((BROADCAST_PREFIX + "ERROR").equals(action))
			{
				String str = intent.getStringExtra(
						"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
				if (str != null)
				{
					// STATUS must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							// Ignore.
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background task for synchronizing playlist items with the audio cache.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
		/**
		 * All playlist, service and cache state is read through this reference.
		 */
		Radio229551 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Network conditions are read once per run and hold for every item.
                boolean onWiFi = NetworkState.isWifi();
                boolean mobileDownloadsAllowed =
                    NetworkState.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    // Audio service exists; check whether it's playing
                    // local playlist.
                    boolean playlistPlaying =
                            radio.playlist.matches(
                                    radio.audioService.getPlaylist());

                    // With the service on this list, its current item marks the row being played;
                    // otherwise a placeholder item is compared.
                    AudioItem playbackItem =
                            playlistPlaying ? radio.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    // The loop checks isCancelled on every item, so cancellation from onStop ends
                    // it early.
                    for (int i = 0, count = radio.playlist.size();
                         i < count
                                 && (!isCancelled());
                         i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isPlaybackItem = item.isSameAs(playbackItem);

                            boolean alreadyCached = false;
                            if (radio.audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem cacheItem = radio.audioCacheService
                                        .getItem(itemUrl);

                                // A pinned item keeps its flag only on Wi-Fi with its cached file
                                // present; off Wi-Fi the flag is always cleared.
                                if (cacheItem.pinned)
                                {
                                    // Clear the flag unless the cached file
                                    // is still present.
                                    if (onWiFi)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null
                                                || fileName.length() == 0)
                                        {
                                            alreadyCached = false;
                                        }
                                        else
                                        {
                                            File audioFile =
                                                    new File(radio.audioCacheService
                                                            .getCachedPath(fileName));

                                            alreadyCached = audioFile.exists();
                                        }
                                        if (!alreadyCached)
                                        {
                                            radio.audioCacheService.setItemFlag(itemUrl, false);
                                            changed = true;
                                        }
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWiFi)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null
                                                || fileName.length() == 0)
                                        {
                                            alreadyCached = false;
                                        }
                                        else
                                        {
                                            File audioFile =
                                                    new File(radio.audioCacheService
                                                            .getCachedPath(fileName));

                                            alreadyCached = audioFile.exists();
                                        }
                                        if (alreadyCached)
                                        {
                                            radio.audioCacheService.setItemFlag(itemUrl, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only when mobile downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (mobileDownloadsAllowed
                                        && cacheState ==
                                        CacheItem.CacheState.QUEUED)
                                {
                                    // Queued for download; start it.
                                    if (item.isDownloadable()
                                        && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState ==
                                        CacheItem.CacheState.PLAYING
                                        || cacheState ==
                                        CacheItem.CacheState.STREAMING
                                        )
                                {
                                    // Only the track the service is playing from this list keeps
                                    // PLAYING or STREAMING; any other row in those states becomes
                                    // STOPPED.
                                    if (playlistPlaying && isPlaybackItem)
                                    {
                                        // AudioService is playing this! Leave it alone and
                                        // work on the rest.
                                    }
                                    else
                                    {
                                        // Audio service is not playing it, so mark it as stopped.
                                        radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row then takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistPlaying && isPlaybackItem)
                            {
                                // Update cache state from audio service.
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service is not running, so just synchronize
                    // with cache.
                    for (int i = 0, count = radio.playlist.size();
                         i < count
                                 && (!isCancelled());
                         i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean alreadyCached = false;
                            if (radio.audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem cacheItem = radio.audioCacheService
                                        .getItem(itemUrl);

                                if (cacheItem.pinned)
                                {
                                    // Clear the flag unless the cached file
                                    // is still present.
                                    if (onWiFi)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null
                                                || fileName.length() == 0)
                                        {
                                            alreadyCached = false;
                                        }
                                        else
                                        {
                                            File audioFile =
                                                    new File(radio.audioCacheService
                                                            .getCachedPath(fileName));

                                            alreadyCached = audioFile.exists();
                                        }
                                        if (!alreadyCached)
                                        {
                                            radio.audioCacheService.setItemFlag(itemUrl, false);
                                            changed = true;
                                        }
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWiFi)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName == null
                                                || fileName.length() == 0)
                                        {
                                            alreadyCached = false;
                                        }
                                        else
                                        {
                                            File audioFile =
                                                    new File(radio.audioCacheService
                                                            .getCachedPath(fileName));

                                            alreadyCached = audioFile.exists();
                                        }
                                        if (alreadyCached)
                                        {
                                            radio.audioCacheService.setItemFlag(itemUrl, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed because the task uses raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when the task was not cancelled and at least one cache entry
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                if (changed && radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
