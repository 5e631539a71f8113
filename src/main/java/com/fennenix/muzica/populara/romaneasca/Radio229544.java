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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so row taps arrive in onItemClick and row menus are
 * built in onCreateItemContextMenu with the row position as each menu item's id.
 */
public class Radio229544
	extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
    // PRIVATE CONSTANTS

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key must match in
     * both places; a mismatch silently restores the Bundle defaults (null, false or 0) instead of
     * the saved value.
     */
    private static final String STATE_LAST_RESPONSE_ERROR_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_OBJECT = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The list index is stored in the activity's private preferences from getPreferences, while
     * the play order and repeat mode go to the shared player preferences file from
     * getPlayerPreferences, each as an enum name() that is later parsed back with valueOf.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The playlist file name is passed to the playlist manager for load, save and expand requests
     * and to createLoadIntent for the download-and-play flow, so all of them read and write the
     * same file.
     */
    private static final String PLAYLIST_FILE = "Radio229544_playlist.json";
    /**
     * Given to the cache service as its current file as soon as that service connects.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    // PRIVATE STATIC DATA MEMBERS
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // PRIVATE DATA MEMBERS

    private int swatchColor;
    /**
     * Set when the audio binder connects and cleared in onDestroy; because binding is
     * asynchronous, every method that touches it checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private String statusText;
    /**
     * Text for the track-info dialog (id 2), filled by showTrackInfo and saved across recreation;
     * onPrepareDialog hides each dialog section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null only while a lookup is pending. Both
     * metadata callbacks take and clear it, so a result arriving after cancellation finds null and
     * is dropped. It is also saved in the Bundle, which makes onCreate treat the recreation like
     * an orientation change.
     */
    AudioItem trackInfoItem;
    /**
     * Handle to the running lookup so that cancelling the progress dialog, or destroying the
     * activity, can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the metadata error callback, which may run off the UI thread, and read by
     * isNewHtml on the UI thread, hence volatile. A live-stream uri equal to it is not queried
     * again and gets an empty result instead.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it, so the first track auto-plays at most once.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds the item, and startRefreshing clears the flag once it
     * succeeds.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist comes from the manager,
     * which can re-expand it.
     */
    private boolean needRefresh;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * All three receivers are registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop; the null checks in onStart keep each one registered at
     * most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;

    private MenuItem refreshItem;

    private SeekBar seekBar;
    private TextView timeView;

    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves it through StationNames; the resolved id names the station in
     * share text when there is no track.
     */
    int stationId = -1;

    private AudioCacheApi audioCacheApi;

    protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;

    protected RecyclerView recyclerView;

    /**
     * pendingRingtoneType and pendingTrackIndex carry a ringtone request across a permission
     * prompt, with -1 meaning none. The type here is the menu group 1-3, which
     * setRingtoneWithPermission also uses as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayFirst and is reset after one use.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;	// single toast reused for status messages

    // Metadata callbacks and related code

    /** Receives the result of a track info lookup; ItemResultListener passes stream results here. */
    interface MetadataCallback {
        void handleError(String html, Exception ex);
        void handleResults(AudioItem item, LoadResult result);
    }

    /**
     * Both handlers read and null trackInfoItem first, so only the first result of a lookup is
     * applied and a late result after cancel is ignored. The UI work is posted to the handler
     * because the callbacks may arrive off the main thread.
     */
    final MetadataCallback trackInfoCallback = new MetadataCallback()
    {
        public void handleError(final String html, final Exception ex) {
            final AudioItem item = trackInfoItem;
            if (item == null) {
                return;
            }
            trackInfoItem = null;
            // lastBadHtml is recorded only when a task is still registered, so the failed stream
            // uri is skipped by isNewHtml on the next request instead of being queried again.
            if (infoTask != null) {
                lastBadHtml = html;
                infoTask = null;
            }
            if (handler != null) {
                handler.post(new Runnable() {

                    public void run() {
                        // Removing rather than dismissing the progress dialog makes the next
                        // showDialog(3) create it anew, and its onPrepareDialog then starts a
                        // fresh lookup.
                        removeDialog(3);
                        // We had an error getting the track info. Show the track info that we
                        // have without the retrieved metadata.
                        showTrackInfo(item, LoadResult.empty());
                    }
                });
            }
        }

        // Same ordering as handleError but without recording the html, so a success leaves any
        // earlier failed uri still blocked.
        public void handleResults(AudioItem item, LoadResult result) {
            final AudioItem item2 = trackInfoItem;
            if (item2 == null) {
                return;
            }
            trackInfoItem = null;
            if (infoTask != null) {
                infoTask = null;
            }
            if (handler != null) {
                final LoadResult result2 = result;
                handler.post(new Runnable() {

                    public void run() {
                        removeDialog(3);
                        showTrackInfo(item2, result2);
                    }
                });
            }
        }
    };

    private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName comp, IBinder service) {
			// The binder is cast to ServiceBinder, and the service is read through its get(); from
			// then on audioServiceBound stops onStart and playTrack from binding again.
			Radio229544.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
			Radio229544.this.audioServiceBound = true;

			updateNowPlaying();

			// When the service is paused on this playlist, the blinker starts flashing the time
			// view so the paused state is visible right after reconnecting.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Reconciles the two playlists: a service with no or an empty playlist takes this one;
			// a service holding a matching playlist keeps its own instance, which this activity
			// and the adapter then adopt so current index and state are shared; a service on some
			// other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null
						|| oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The value 3 is written to playerType at every hand-off in this class and
					// sent as the PLAYER_TYPE extra in onClick and onStart.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(oldPlaylist)) {
					playlist = oldPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(oldPlaylist);
					}
				}

				// The explicit AutoPlayTrack index wins over autoPlayFirst. Playback starts only
				// if the service is stopped, or paused on a different playlist, so a track of this
				// playlist already under way is not restarted. Example: launched with
				// AutoPlayTrack=2 while the service is paused on this playlist, nothing plays but
				// both flags are still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference stays set until onDestroy.
		public final void onServiceDisconnected(ComponentName comp) {
			audioServiceBound = false;
		}
	};

    /**
     * On connect the cache service is given AUDIO_CACHE_FILE as its current file and then told to
     * load and merge a second, station-specific file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName comp, IBinder service) {
            Radio229544.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Radio229544.this.cacheBound = true;

            cacheService.setCurrentFile(AUDIO_CACHE_FILE);
            cacheService.loadAndMerge("Radio229544_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // Also drops the cache API reference so nothing keeps using a disconnected service.
            audioCacheApi = null;
        }
    };

    /**
     * Created when the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time view between visible and invisible, with timeVisible holding the
     * state to apply next. It is started on Paused and stopped on Preparing, Stopped and Playing,
     * where the time view is forced back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
	        if (timeView != null) {
		        timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
		        timeVisible = !timeVisible;
	        }
        }
    });

	private boolean timeVisible = false;

    private int textColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * Shows the service position as m:ss text and seek-bar progress, then reposts itself after
     * 1000 ms, but only while the service reports playing, so the loop ends by itself once
     * playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event": the literal is lower-cased and "_event" is appended.
     */
    static private String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts, and for URL items appends the
     * uri after a space; an item without a title yields just its uri. Example: title "Song", no
     * album, artist "A", year "1999" gives "Song (A, 1999)". The result is wrapped in the
     * listening_to string, and a null item yields that string with an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                listeningText = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            listeningText += artist;
                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningText += year;
                        }
                    }
                    listeningText += ")";
                }
                if (item.isUrl()) {
                    String comment = item.uri;
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += comment;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * The ringtoneType here is the context-menu group (1 ringtone, 2 notification, 3 alarm), not
     * the platform type. Without storage permission it records the request as pending and either
     * explains first, when the platform says a rationale should be shown, or asks directly, using
     * the group as the request code.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int trackIndex) {
        int permissionGranted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            pendingRingtoneType = ringtoneType;
            pendingTrackIndex = trackIndex;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int buttonLabel) {
                        switch (buttonLabel) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String [] permissions = new String [] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // Uses the stored pendingRingtoneType as the request code, so
                                // onRequestPermissionsResult receives the same group number that
                                // was passed in.
                                ActivityCompat.requestPermissions(Radio229544.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                final String [] permissions = new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // Menu groups 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            // The pending request is cleared on this direct path as well, so a later permission
            // result cannot replay it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through unchanged. onCreate passes 0 when recreating for the track-info dialog and
     * 24*60*60*1000 = 86,400,000 ms otherwise. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.LOAD", null,
                this, Radio229544_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending lookup state at once, then on the UI thread fills the dialog fields and
     * opens dialog 2. Artist, album and year are cleared every time, so those dialog sections stay
     * hidden whatever the lookup returned.
     */
    private void showTrackInfo(final AudioItem info, final LoadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by identity with LoadResult.empty(), so only that shared instance,
                    // or null, takes the fallback branch.
                    if (result != null && result != LoadResult.empty()) {
                        String rtn = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators and the song, for example "Station", blank line, "X - Y"; the
                        // status block then lists online state, listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? info.title + rtn + rtn + result.getSongTitle()
                                : info.title;
                        trackInfoShoutcast = getString(
                                (result.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + rtn +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + rtn +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + rtn +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + rtn +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * Writes the order to the local playlist and separately to the service's playlist, because the
     * service may hold a different instance, then persists it by enum name so onCreate and the
     * playlist receivers can reapply it.
     */
    private void setPlayOrder(Playlist.PlayOrder order, String toastText) {
        if (playlist != null) {
            playlist.playOrder = order;
        }

        Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.playOrder = order;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist field is set
     * directly; the name is persisted so getSavedRepeatMode can restore it after a playlist load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * The same click listener is attached to both buttons, so callers tell OK from Cancel by the
     * button constant; the cancel listener covers back-press or touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

	private boolean shareAllowed = true;

	/**
	 * Play pushes this playlist to the service and starts its play action at the current index, or
	 * 0 without a playlist. Prev and next go to the service only when it holds this playlist;
	 * otherwise they just move the local index and redraw the rows.
	 */
	@Override
    public void onClick(View view) {
	    if (view != null) {
	        int id = view.getId();
		    if (id == R.id.play) {
			    if (audioService != null) {
				    // Replaces whatever playlist the service had, so pressing play takes the
				    // service over from another player.
				    audioService.setPlaylist(playlist);
				    audioService.playerType = 3;
				    Intent intent = new Intent(audioService.getPlayAction(), null,
						    this, audioService.getClass());
				    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
						    playlist != null ? playlist.getCurrentIndex() : 0);
				    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
				    startService(intent);
				    getEventPrefix();
				    getActivityTitleForAnalytics();
			    }
		    } else if (id == R.id.pause) {
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getPauseAction(), null,
						    this, audioService.getClass());
				    startService(intent);
			    }
		    } else if (id == R.id.stop) {
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getStopAction(), null,
						    this, audioService.getClass());
				    startService(intent);
			    }
		    } else if (id == R.id.prev) {
			    if (isPlaylistActive()) {
				    Intent intent = new Intent(
						    audioService.getPreviousAction(), null,
						    this, audioService.getClass());
				    startService(intent);
			    } else if (playlist != null) {
				    playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				    }
			    } else {
				    Toast.makeText(this,
						    R.string.error_no_playlist,
						    Toast.LENGTH_LONG).show();
			    }
		    } else if (id == R.id.next) {
			    if (isPlaylistActive()) {
				    Intent intent = new Intent(audioService.getNextAction(),
						    null, this, audioService.getClass());
				    startService(intent);
			    } else if (playlist != null) {
				    playlist.advance(Playlist.AdvanceMode.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				    }
			    } else {
				    Toast.makeText(this,
						    R.string.error_no_playlist,
						    Toast.LENGTH_LONG).show();
			    }
		    } else if (id == R.id.indicator_shuffle) {
			    // Any order other than SEQUENTIAL counts as on, so a tap from such a state
			    // switches to SEQUENTIAL.
			    if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
				    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			    } else {
				    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			    }
		    } else if (id == R.id.indicator_repeat) {
			    // A missing playlist or repeat mode counts as OFF; taps cycle OFF to ONE_TRACK to
			    // ALL_TRACKS and back to OFF, each with its own toast.
			    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
					    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			    //noinspection EnumSwitchStatementWhichMissesCases
			    switch (mode) {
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
	 * The two buttons swap: pause is visible only when playing and the service holds this
	 * playlist, and play is visible otherwise. Both views are looked up lazily because they sit in
	 * the inflated controls stub.
	 */
	private void updatePlayPause(boolean playing) {
		boolean check = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (check)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (check)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a connected cache service, a non-empty name and an existing file at the
	 * service's cached path; any missing piece gives false.
	 */
	private boolean hasSavedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A null value never counts as new, so a live stream with a null uri goes straight to
	 * showTrackInfo with an empty result.
	 */
	private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request as pending, then on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int buttonLabel) {
                switch (buttonLabel) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its place. Callers assign the
     * playlist field before calling, so here it is the same object as newPlaylist. If the
     * service's playlist differs from it and does not match it, the service belongs to another
     * player and nothing is changed.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // When the old index is -1 or no longer points at the item the service is
                    // playing, the playing item is searched for in the new list, first as an item
                    // and then by uri. Example: the old index is 3 but the playing item now sits
                    // at 5, so the new list's index becomes 5.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem loadedItem = audioService.getCurrentItem();
                        if (loadedItem != null) {
                            currentTrack = newPlaylist.indexOf(loadedItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(loadedItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied so saveListIndex and the adapter see the
                // real state on the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so quick successive messages replace each other instead of queuing.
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

    /**
     * A color of -1 means "derive from the toolbar theme"; if the theme attribute can't be
     * resolved, textColor keeps its previous value. The highlight is a tint computed from the
     * theme and the text color, and the control icons and texts are then recolored.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        highlightColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes the platform ringtone type (1, 2 or 4) and needs mounted external storage, a playlist
     * and a valid index. Live streams are refused for every type, and type 1 is refused on devices
     * without telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type. getRingtoneTypeName throws for any other type, so callers must map the menu groups
     * first.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The index is set before the service gets the playlist, so the play intent and the playlist
     * agree. Nothing happens unless the adapter has a row at that index and the service is
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updateNowPlaying set the title again, because it only
            // writes the title when that view reference is null.
            titleView = null;
            // When not bound, the play intent is reused to bind; onServiceConnected then calls
            // updateNowPlaying, so it is skipped here.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * The text is kept in statusText so it survives recreation and so the Stopped and now-playing
     * branches can compare against the no_track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. On return with write access the
     * pending request is retried, which may still stop to ask for storage permission; without
     * access it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio229544_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

	private boolean showShareAction = true;

	/**
	 * Inflates the controls into the stub, wires the buttons and the list, restores saved dialog
	 * and refresh state, reads the launch extras, then builds the playlist locally or asks the
	 * manager for it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio229544_activity_title);

	    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.radio_controls);
		    // NO_ID keeps the inflated layout's own id instead of replacing it with an inflated
		    // id.
		    stub.setInflatedId(View.NO_ID);
		    final View inflated3 = stub.inflate();
		    if (inflated3 == null) stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getNameResId(this);
        }

	    boolean orientationChanged;
	    if (savedInstanceState != null) {
		    // Becomes true when the track-info dialog was showing or a lookup was pending; it
		    // makes the playlist load below pass a maximum age of 0.
		    orientationChanged = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
		    showingTrackInfo = orientationChanged;

		    lastBadHtml = savedInstanceState.getString(STATE_LAST_RESPONSE_ERROR_HTML);

		    trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_OBJECT);
		    if (trackInfoItem != null) {
			    orientationChanged = true;
		    }
		    trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
		    trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
		    trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
		    trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
		    trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
		    trackInfoDescription = savedInstanceState
				    .getString(STATE_TRACK_INFO_DESCRIPTION);
		    trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
		    statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
		    // Puts back the last title text before the service reconnects.
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
		    startProgressWhenReady = savedInstanceState
				    .getBoolean(STATE_START_PROGRESS_WHEN_READY);
		    needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);

		    playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
	    } else {
		    orientationChanged = false;
	    }

		boolean fromNotification = false;
	    final Intent currentIntent = getIntent();
	    if (currentIntent != null) {
		    // Defaults to -1 and false when the extras are absent.
		    autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
		    fromNotification = currentIntent.getBooleanExtra("fromNotification", false);
	    }
	    // A recreated activity, or one opened from a notification, does not auto-play.
	    autoPlayFirst = (savedInstanceState == null && !fromNotification);

	    // When the manager is idle: an expandable playlist is requested from it (and the refresh
	    // item enabled), otherwise the playlist is built at once from the resource arrays. When
	    // the manager is busy, its broadcast will deliver the result, and only the spinner is
	    // started if it is expanding.
	    if (!Radio229544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229544_track_types, R.array.Radio229544_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startLoadPlaylist((showingTrackInfo || orientationChanged) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio229544/radio_playlist_790467_340820_229544";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio229544_track_files,
                        R.array.Radio229544_track_titles, R.array.Radio229544_track_descriptions,
                        R.array.Radio229544_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Play order comes from preferences, but repeat is forced to OFF here; the saved
                // repeat mode is only applied when a playlist arrives by broadcast.
                tracks.playOrder = getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on a fresh start; a recreation keeps the values
            // restored from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229544_track_types, R.array.Radio229544_track_files);
                needRefresh = playlistExpandable;
            }
            // startRefreshing runs before the menu exists here, so it only sets
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Radio229544_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

	    // The volume keys adjust the music stream while this screen is showing.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, adLayout);

	    final WindowManager windowManager =
			((WindowManager) getSystemService(WINDOW_SERVICE));

	    final Display display = windowManager.getDefaultDisplay();

	    // getDefaultDisplay can give null, in which case displayRotation stays -1.
	    if (display != null)
		    displayRotation = display.getRotation();

	    applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while info loads. Dismissing dialog 2
     * clears showingTrackInfo so a later recreation does not reopen it. Cancelling dialog 3
     * cancels the task and clears trackInfoItem so a late callback is dropped.
     */
    @Override
	protected Dialog onCreateDialog(int dialogId) {
	    switch (dialogId) {
	    case 2: {	// track info
		    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		    LayoutInflater inflater = LayoutInflater.from(Radio229544.this);
		    // Pass null as the parent view because its going in the dialog layout
		    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    builder.setTitle(R.string.track_info_dialog_title);
		    builder.setView(trackInfoView);
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    showingTrackInfo = false;
			    }
		    });
		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
				    showingTrackInfo = false;
			    }
		    });
		    return builder.create();
	    }
	    case 3: {	// getting track info
		    ProgressDialog pdialog = new ProgressDialog(this);
		    pdialog.setMessage(getString(R.string.getting_track_info));
		    pdialog.setIndeterminate(true);
		    pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
				    if (infoTask != null) {
					    infoTask.cancel(true);
					    infoTask = null;
					    trackInfoItem = null;
					    removeDialog(3);
				    }
			    }
		    });
		    return pdialog;
	    }
	    }

	    return super.onCreateDialog(dialogId);
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefresh, and its reference is stored so the spinner can
     * be expanded on it; a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

	    if (showShareAction) {
		    final MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    } else {
		    menu.removeItem(R.id.share);
	    }

	    if (needRefresh) {
		    refreshItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
			    startRefreshing();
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
        // Cancelling the task and clearing trackInfoItem makes any callback that still arrives
        // return early instead of opening a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track only shows the no_current_track toast. Refresh saves the list position
	 * first so the list can scroll back after the rebuilt playlist arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;


			case R.id.share: {
				String shareText = "";
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, and appends the uri for URL items; otherwise it uses the local
				// current item, and finally the station name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isUrl()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					// Without a track, share the station instead
					shareText = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}

				// CREATE AN INTENT TO SHARE THIS TRACK WITH ANOTHER APP
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// The repeat items do nothing without a playlist. The shuffle items leave handled
			// false, so they also reach the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				setPlayOrder(order, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				setPlayOrder(order, null);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		// Items not handled here go to the superclass.
		return handled || super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is persisted whenever the activity leaves the foreground so
		// refreshPlaylistView can scroll back to it.
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
	    super.onPrepareDialog(dialogId, dialog);
	    // Dialog 2 is filled only while showingTrackInfo is true and its view exists. Each section
	    // (artist, album, year, stream status, description) hides its heading, divider and text
	    // when its string is null or empty and shows all three otherwise.
	    if (dialogId == 2 && showingTrackInfo && trackInfoView != null) {
		    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    if (textView != null) {
			    String titleText = trackInfoTitle;
			    if (titleText == null || titleText.length() == 0) {
				    titleText = getString(R.string.track_has_no_title);
			    }
			    textView.setText(titleText);
		    }

		    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    final TextView artistView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
		    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
			    if (artistHeading != null)
				    artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
				    artistLine.setVisibility(View.GONE);
				if (artistView != null)
				    artistView.setVisibility(View.GONE);
		    } else {
			    if (artistHeading != null)
				    artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
				    artistLine.setVisibility(View.VISIBLE);
				if (artistView != null) {
				    artistView.setText(trackInfoArtist);
				    artistView.setVisibility(View.VISIBLE);
				}
		    }

		    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    final View albumLine = trackInfoView.findViewById(R.id.album_line);
		    final TextView albumView =
								(TextView) trackInfoView.findViewById(R.id.album_text);
		    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
			    if (albumHeading != null)
				    albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
				    albumLine.setVisibility(View.GONE);
				if (albumView != null)
				    albumView.setVisibility(View.GONE);
		    } else {
			    if (albumHeading != null)
				    albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
				    albumLine.setVisibility(View.VISIBLE);
				if (albumView != null) {
				    albumView.setText(trackInfoAlbum);
				    albumView.setVisibility(View.VISIBLE);
				}
		    }

		    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    final View yearLine = trackInfoView.findViewById(R.id.year_line);
		    final TextView yearView =
								(TextView) trackInfoView.findViewById(R.id.year_text);
		    if (trackInfoYear == null || trackInfoYear.length() == 0) {
			    if (yearHeading != null)
				    yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
				    yearLine.setVisibility(View.GONE);
				if (yearView != null)
				    yearView.setVisibility(View.GONE);
		    } else {
			    if (yearHeading != null)
				    yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
				    yearLine.setVisibility(View.VISIBLE);
				if (yearView != null) {
				    yearView.setText(trackInfoYear);
				    yearView.setVisibility(View.VISIBLE);
				}
		    }

		    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    final TextView shoutcastView =
			    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
			    if (shoutcastHeading != null)
				    shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
				    shoutcastLine.setVisibility(View.GONE);
				if (shoutcastView != null)
				    shoutcastView.setVisibility(View.GONE);
		    } else {
			    if (shoutcastHeading != null)
				    shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
				    shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastView != null) {
				    shoutcastView.setText(trackInfoShoutcast);
				    shoutcastView.setVisibility(View.VISIBLE);
				}
		    }

		    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    final TextView descriptionView =
				(TextView) trackInfoView.findViewById(R.id.description_text);
		    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
			    if (descriptionHeading != null)
				    descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
				    descriptionLine.setVisibility(View.GONE);
				if (descriptionView != null)
				    descriptionView.setVisibility(View.GONE);
		    } else {
			    if (descriptionHeading != null)
				    descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
				    descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionView != null) {
				    descriptionView.setText(trackInfoDescription);
				    descriptionView.setVisibility(View.VISIBLE);
				    final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    if (scrollView != null) {
					    // Scrolling is posted so it runs after the dialog's layout pass, when the
					    // content height is known and the saved offset can take effect.
					    scrollView.post(new Runnable() {
						    public void run() {
							    scrollView.scrollTo(0, trackInfoScrollY);
						    }
					    });
				    }
			    }
		    }
	    } else if (dialogId == 3) {
		    // onPrepareDialog runs on every showDialog(3), so each call starts a new lookup. Live
		    // streams use Downloader unless their uri already failed, assets use AssetInfoTask and
		    // other items use RemoteMetadataTask; each stores the task in infoTask so the dialog's
		    // cancel can stop it.
		    final AudioItem item = trackInfoItem;
		    if (item != null) {
			    if (item.type.isLiveStream()) {
				    if (isNewHtml(item.uri)) {
					    trackInfoItem = item;
					    Downloader loader = new Downloader(new ItemResultListener(this, item));
					    infoTask = loader;
					    loader.execute(new String[] { item.uri });
				    } else {
					    showTrackInfo(item, LoadResult.empty());
				    }
			    } else {
					final AudioItem item2 = item;
				    trackInfoItem = item2;
				    if (item2.isAsset()) {
					    AssetInfoTask loader2 = new AssetInfoTask(new ShowTrackInfoListener(this, item2));
					    infoTask = loader2;
					    try {
						    String assetFilename = item2.uri;
						    String assetFolder = playlist.folder;
						    // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
						    // or empty folder gives just "a.mp3".
						    String assetPath = (assetFolder == null || "".equals(assetFolder))
								    ? assetFilename : assetFolder + "/" + assetFilename;
						    // openFd throws IOException when the asset can't be opened as a file
						    // descriptor, for example when it is stored compressed; the catch then
						    // shows the item's own info without metadata.
						    loader2.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					    } catch (IOException e) {
						    e.printStackTrace();
						    infoTask = null;
						    trackInfoItem = null;
						    if (handler != null) {
							    // The asset could not be opened; show the info that we have.
							    handler.post(new ShowItemInfoRunnable(this, item2));
						    }
					    }
				    } else {
					    RemoteMetadataTask loader3 = new RemoteMetadataTask(new ShowTrackInfoListener(this, item2));
					    infoTask = loader3;
					    loader3.execute(new String[] { item2.uri });
				    }
			    }
		    } else {
			    // Without an item there is nothing to load, so the progress dialog is removed on
			    // the next loop pass and an error toast is shown.
			    if (handler != null) {
				    handler.post(new ShowTrackInfoErrorRunnable(this));
			    }
		    }
	    }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1-3 are the menu groups set by setRingtoneWithPermission and map to platform
	 * types 1, 2 and 4. An empty grant array, which the platform gives when the request was
	 * interrupted, counts as a denial. The pending request is cleared in every case, including
	 * codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
        super.onRestart();
        // When the manager reports the playlist EXPANDED it is re-expanded; when SAVED it is
        // reloaded with a one-day maximum age. Either way the result arrives through
        // PlaylistManagerReceiver.
        if (playlistExpandable) {
	        AdManager.resume();
            PlaylistStatus status = Radio229544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24 * 60 * 60 * 1000);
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
	public Object onRetainCustomNonConfigurationInstance() {
        // Set during configuration-change teardown; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a lookup is pending; getParcelable then returns null on
        // restore when it was absent.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_TRACK_INFO_OBJECT, trackInfoItem);
        }

        savedInstanceState.putString(STATE_LAST_RESPONSE_ERROR_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
        super.onStart();

	    // Reads the player type preference on each start.
	    playerType = PodcastPreferences.getPlayerType(this);

	    // audioServiceBinding blocks a second bind while one is in flight; both flags are reset in
	    // onStop after unbinding.
	    if (!audioServiceBound && !audioServiceBinding)
	    {
		    audioServiceBinding = true;
		    Intent startIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null,
				    this, AudioService.class);
		    startIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
		    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

        // Filters list the service's state, now-playing text, position, track and error
        // broadcasts, the ringtone service results and every playlist-manager outcome; their
        // handling is in the receiver classes below.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio229544.AudioServiceReceiver();
            if (audioReceiver != null) {
	            broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio229544.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
            		"com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio229544.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		updateNowPlaying();
	}

	@Override
	protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio229544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the cache sync here lets its loop stop at the next isCancelled check, and
        // onPostExecute then skips the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
	    if (audioServiceBound)
	    {
		    unbindService(audioConnection);
	    	audioServiceBound = false;
		    audioServiceBinding = false;
	    }

        if (audioReceiver != null) {
	        broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
	        broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again later; clearing titleView also
        // makes the next updateNowPlaying rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the controls keep their background; the text color is applied
		// either way, with -1 meaning derive it from the theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.swatchColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each menu item's id is the track position and its group is the action, as set in
		// onCreateItemContextMenu. Every listed group ends by returning true, even when its action
		// was skipped, and only unknown groups reach the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int group = item.getGroupId();
	        switch (group) {
		        case 1:	// Ringtone
			        // Each ringtone-type group runs only when its allowed flag is set, and it
			        // first needs write-settings access, which on older platforms is always
			        // reported as granted.
			        if (ringtoneAllowed) {
				        if (canWriteSettings()) {
					        setRingtoneWithPermission(1, trackIndex);
				        } else {
					        requestWriteSettingsPermission(1, trackIndex);
				        }
				        return true;
			        }
			        break;

		        case 2:	//	Notification
			        if (notificationAllowed) {
				        if (canWriteSettings()) {
					        setRingtoneWithPermission(2, trackIndex);
				        } else {
					        requestWriteSettingsPermission(2, trackIndex);
				        }
				        return true;
			        }
			        break;

		        case 3:	//	Alarm
			        if (alarmAllowed) {
				        if (canWriteSettings()) {
					        setRingtoneWithPermission(3, trackIndex);
				        } else {
					        requestWriteSettingsPermission(3, trackIndex);
				        }
				        return true;
			        }
			        break;

		        case 4:	// Share
			        if (shareAllowed) {
				        String shareText = "";
				        Intent sendIntent = null;
				        if (playlist != null) {
					        AudioItem item2 = playlist.getItem(trackIndex);
					        if (item2 != null) {
						        shareText = getListeningText(item2);

						        if (shareText.length() == 0)
						        {
							        shareText = getString(R.string.listening_to,
									        StationNames.getName(this, stationId));
						        }
						        sendIntent = new Intent(Intent.ACTION_SEND);
						        sendIntent.setType("text/plain");
						        // pass in the shared text
						        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					        } else {
						        Toast.makeText(this,
								        R.string.error_could_not_get_selected_item,
								        Toast.LENGTH_LONG).show();
					        }
				        } else {
					        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							        .show();
				        }
				        if (sendIntent != null) {
					        startActivity(sendIntent);
					        return true;
				        }
			        }
			        break;

		        // Only records the item and shows dialog 3; the lookup itself starts in
		        // onPrepareDialog.
		        case 6:	// Track Info
			        if (playlist != null) {
				        AudioItem info = playlist.getItem(trackIndex);
				        if (info != null) {
					        info.type.isLiveStream();
					        trackInfoItem = info;
					        showDialog(3);
				        }
			        }
			        break;

		        // Builds a PendingIntent that plays this track on AudioService, carrying the
		        // playlist id, the manager prefix, the title and a nested PendingIntent that
		        // reloads the playlist file. The cache service fires it when the download
		        // finishes, either through startDownload when connected or through a DOWNLOAD
		        // intent with AUTOPLAY set.
		        case 11:	// Download and play
			        if (playlist != null) {
				        AudioItem info = playlist.getItem(trackIndex);
				        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
					        // PendingIntent identity ignores extras, so separate request codes
					        // from RequestCodes.next() keep this intent and the nested load intent
					        // from being merged with older ones.
					        int requestCode = RequestCodes.next();
					        Playlist thisPlaylist = playlist;
					        String title = info.title;
					        Intent dltItem = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null,
							        this, AudioService.class);
					        dltItem.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
									trackIndex);
					        dltItem.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
					        if (thisPlaylist != null) {
						        dltItem.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID",
								        thisPlaylist.id);
					        }
					        dltItem.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
							        Radio229544_PlaylistManager.getActionPrefix());
					        if (title != null && !title.isEmpty()) {
						        dltItem.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
					        }
					        Intent loadIntent = Radio229544_PlaylistManager.createLoadIntent(
							        this, PLAYLIST_FILE);
					        dltItem.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
							        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					        PendingIntent pendingItem =
							        PendingIntent.getService(this, requestCode, dltItem, 0);
					        if (pendingItem != null) {
						        if (cacheService != null) {
							        cacheService.startDownload(info.uri, false, true, pendingItem);
						        } else {
							        Intent download = new Intent(
									        "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null,
									        getApplicationContext(),
									        AudioCacheService.class);
							        download.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", info.uri);
							        download.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
							        download.putExtra(
									        "com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT",
									        pendingItem);
							        startService(download);
						        }
					        } else {
						        Toast.makeText(Radio229544.this,
								        R.string.error_unable_to_start_audio_service,
								        Toast.LENGTH_LONG).show();
						        return true;
					        }
					        getEventPrefix();
					        getActivityTitleForAnalytics();
				        }
			        }
			        break;

		        // Queues a download without auto-play, directly when the cache service is
		        // connected or through a DOWNLOAD intent otherwise; live streams and items that
		        // aren't downloadable are skipped.
		        case 12:	// Cache
			        if (playlist != null) {
				        AudioItem info = playlist.getItem(trackIndex);
				        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
					        if (cacheService != null) {
						        cacheService.download(info.uri);
					        } else {
						        Intent cacheIntent = new Intent(
								        "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null,
								        getApplicationContext(),
								        AudioCacheService.class);
						        cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", info.uri);
						        cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
						        startService(cacheIntent);
					        }
				        }
			        }
			        break;

		        // Cancels any download of the item's uri and needs the connected cache service;
		        // there is no intent fallback here.
		        case 13:	// Save
			        if (playlist != null && cacheService != null) {
				        AudioItem info = playlist.getItem(trackIndex);
				        if (info != null) {
					        cacheService.cancelDownload(info.uri);
				        }
			        }
			        break;

		        case 14:	// Play
		        case 15:	// Play
			        playTrack(trackIndex);
			        getEventPrefix();
			        getActivityTitleForAnalytics();
			        break;

		        // Pause and stop act only when the service holds this playlist and the chosen row
		        // is its current track, so they never interrupt another player.
		        case 16:	// Pause
			        if (audioService != null) {
				        if (playlist != null && playlist.matches(audioService.getPlaylist())
						        && playlist.isCurrentIndex(trackIndex)) {
					        audioService.playerType = 3;
					        audioService.setAutoPlay(false);
					        Intent intent = new Intent(audioService.getPauseAction(), null,
							        this, audioService.getClass());
					        startService(intent);
					        return true;
				        }
			        }
			        break;

		        case 17:	// Stop
			        if (audioService != null) {
				        if (playlist != null && playlist.matches(audioService.getPlaylist())
						        && playlist.isCurrentIndex(trackIndex)) {
					        audioService.playerType = 3;
					        audioService.setAutoPlay(false);
					        Intent intent = new Intent(audioService.getStopAction(), null,
							        this, audioService.getClass());
					        startService(intent);
					        return true;
				        }
			        }
			        break;

		        // When the chosen row is the track being played, playback is stopped first; in
		        // either branch the cache progress for its uri is reset to 0 and the rows are
		        // redrawn.
		        case 18:	// Remove from Cache
			        if (audioService != null && playlist != null) {
				        boolean changed = false;
				        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					        audioService.playerType = 3;
					        audioService.setAutoPlay(false);
					        audioService.stopPlayback();
					        if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
					        changed = true;
				        } else if (cacheService != null) {
					        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
					        changed = true;
				        }
				        if (changed) {
					        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					        if (adapter != null) {
						        adapter.notifyDataSetChanged();
					        }
				        }
			        }
			        break;

		        // Deletes the cached file directly when the cache service is connected, otherwise
		        // through a DELETE intent carrying the uri.
		        case 19:	// Delete Saved
			        if (playlist != null) {
				        AudioItem info = playlist.getItem(trackIndex);
				        if (info != null) {
					        if (cacheService != null) {
						        cacheService.deleteCachedFile(info.uri);
					        } else {
						        Intent deleteIntent = new Intent(
								        "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null,
								        getApplicationContext(),
								        AudioCacheService.class);
						        deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", info.uri);
						        startService(deleteIntent);
					        }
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's no-position value, are ignored.
		if (position < 0) {
		    return;
		}

        playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Items are added with the action as group and the row position as id, which is how
	 * onContextItemSelected recovers both. The track-info entry needs an item at that position,
	 * and the ringtone entry also needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
	        if (item != null) {
		        menu.setHeaderTitle(item.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        if (ringtoneAllowed) {
		        if (isPhoneCapable()) {
			        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		        }
	        }
	        if (notificationAllowed) {
		        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmAllowed) {
		        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareAllowed) {
		        menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
        }
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	 * name; with nothing stored the mode is OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPlayerPreferences();
		String saved = preferences != null ? preferences.getString(PREFS_REPEAT_MODE, null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The saved preference wins; without one the order comes from the local playlist, then from
	 * the service, and finally SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder playOrder = null;
		SharedPreferences preferences = getPlayerPreferences();
		String saved = preferences != null ? preferences.getString(PREFS_PLAYLIST_MODE, null) : null;
		if (saved != null) {
			playOrder = Playlist.PlayOrder.valueOf(saved);
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * The guard for every broadcast and control that must act only on this screen's playlist: true
	 * only with a connected service whose playlist matches the local one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime check from API 23; earlier platforms report true.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= 23) {
	        return Settings.System.canWrite(this);
        }
	    return true;
    }

    /**
     * Devices without telephony report PHONE_TYPE_NONE; for them the ringtone menu entry is hidden
     * and setRingtone refuses type 1.
     */
    private boolean isPhoneCapable() {
	    final TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    // If it can't be determined, assume a phone
	    return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * With the menu built, the refresh item's action view is expanded as a spinner; before that,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when
	 * titleView is null, which playTrack and onStop arrange; the elapsed time is shown, and
	 * progressUpdater is started while playing.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeView != null)
						timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPause(audioService.isPlaying());
		}
	}

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, since the SAVE intent
     * carries only the file name, so that slot must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.SAVE", null,
                this, Radio229544_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio229544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved list index. The auto-play step repeats onServiceConnected's rule, so whichever
     * of the two runs second with both a playlist and a service performs it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio229544);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position in the list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Builds an empty playlist shell (path, order, repeat OFF, id) for the manager's static slot
     * and passes the resource array ids, so the manager fills in the tracks in the background and
     * saves the result to the playlist file. The spinner runs until a PLAYLIST_EXPANDED or
     * expanding-error broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229544_PlaylistManager.class);
        Playlist.PlaylistExpander expander2 = new Playlist.PlaylistExpander(this);
        expander2.path = "Radio229544/radio_playlist_790467_340820_229544";
        expander2.source = Playlist.PlaylistSource.AUTOMATIC;
        expander2.playOrder = getPlayOrder();
        expander2.repeatMode = Playlist.RepeatMode.OFF;
        expander2.id = getClass().getName();
        Playlist playlist2 = expander2.build();
        Radio229544_PlaylistManager.setCurrentPlaylist(playlist2);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229544_track_files);
	    intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID",
			    R.array.Radio229544_track_titles);
	    intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			    R.array.Radio229544_track_descriptions);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229544_track_types);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored whenever the service's playlist doesn't match this one, since
            // they then describe another player.
            if (!isPlaylistActive()) {
                // This is a message for another player
                return;
            }

            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
		        // Enum.valueOf throws NullPointerException for a missing STATE extra and
		        // IllegalArgumentException for an unknown name.
		        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the pause button, stops the blinker with the time visible,
                    // and resets the progress to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
	                    if (blinker != null && timeView != null) {
                            blinker.stop();
		                    timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up by id only in this branch, so the position
                    // branches below keep skipping it until a Stopped state has been seen.
                    case Stopped:
                        if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPause(false);
	                    if (blinker != null && timeView != null) {
                            blinker.stop();
		                    timeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows the no_track
                        // placeholder; for example "Song X" becomes empty while the placeholder
                        // text stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPause(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing leaves the elapsed time in place and starts the blinker so the time
                    // view flashes.
                    case Paused:
                        updatePlayPause(false);
	                    if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can reflect the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. When the service is stopped and
                // the title isn't already that placeholder, the new text is blanked instead, so a
                // stopped player shows no stale track name.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do for either result
        }
    }

    /**
     * Turns playlist-manager outcomes into UI changes: a loaded or expanded playlist replaces the
     * local one, a failed load falls back to expanding from resources, and an expanding error only
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it asks whether the service
                // had no playlist or the old local one; only then is the service switched to the
                // new list below.
                boolean newPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newListContents = Radio229544_PlaylistManager.getCurrentPlaylist();

                if (newListContents != null) {
                    // The saved repeat mode and play order are applied before the service and the
                    // adapter see the new list, and it is saved back so the file keeps them.
                    playlist = newListContents;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the blinker when the reloaded playlist is the service's and
                    // playback is paused, as onServiceConnected does.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same replacement as PLAYLIST_LOADED but without a save here, because
                // expandPlaylist already asks the manager to save after expanding; the spinner is
                // stopped whether or not a playlist arrived.
                boolean newPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newListContents = Radio229544_PlaylistManager.getCurrentPlaylist();

                if (newListContents != null) {
                    playlist = newListContents;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
		            //noinspection EnumSwitchStatementWhichMissesCases
		            switch (enumStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Background pass that reconciles each playlist item's cache entry with the network state and
	 * with playback. It returns whether anything changed, and onPostExecute then redraws the rows.
	 * isCancelled is checked before each item, so a cancel from onStop ends the loop early with
	 * the changes made so far.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio229544 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changedSomething = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// setAllowed comes from NetworkState.isWifi() and resetAllowed from
				// NetworkState.isDownloadAllowed(); both are read once for the whole pass.
				final boolean setAllowed = NetworkState.isWifi();
				final boolean resetAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean currentIsCurrent = activity.playlist.matches(activity.audioService
							.getPlaylist());
					// When the service plays another playlist, a placeholder item from
					// AudioItem.empty() is compared against instead of the service's current item.
					AudioItem playingItem = currentIsCurrent
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							return new Boolean(changedSomething);

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean itemIsCurrent = item.isSameAs(playingItem);
							if (activity.cacheService.containsItem(source)) {
								CacheItem cacheItem = activity.cacheService.getItem(source);
								// A pinned entry loses its pin unless setAllowed is true and its
								// file exists. An unpinned DOWNLOADED entry is pinned when both
								// hold, and otherwise reset to NONE.
								if (cacheItem.pinned) {
									if (!(setAllowed && activity.hasSavedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(source, false);
										changedSomething = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (setAllowed && activity.hasSavedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(source, true);
									} else {
										activity.cacheService.setItemState(source,
												CacheItem.CacheState.NONE);
									}
									changedSomething = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are downloaded again when resetAllowed, skipping
								// live streams and items that aren't downloadable. A PLAYING or
								// STREAMING entry that isn't the service's current track on this
								// playlist is set to STOPPED.
								if (resetAllowed
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentIsCurrent || !itemIsCurrent)) {
									activity.cacheService.setItemState(source,
											CacheItem.CacheState.STOPPED);
									changedSomething = true;
								}
							}

							// The current track's entry is set to STREAMING or PLAYING while the
							// service plays, depending on isStreaming, and to PAUSED while paused;
							// any other state leaves it unchanged.
							if (currentIsCurrent && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(source,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(source,
												CacheItem.CacheState.PLAYING);
									}
									changedSomething = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(source,
											CacheItem.CacheState.PAUSED);
									changedSomething = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pin and DOWNLOADED checks run; no playback
					// states are touched.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							return new Boolean(changedSomething);

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.cacheService.containsItem(source)) {
								CacheItem cacheItem = activity.cacheService.getItem(source);
								if (cacheItem.pinned) {
									if (!(setAllowed && activity.hasSavedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(source, false);
										changedSomething = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (setAllowed && activity.hasSavedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(source, true);
									} else {
										activity.cacheService.setItemState(source,
												CacheItem.CacheState.NONE);
									}
									changedSomething = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changedSomething);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The redraw is skipped when the task was cancelled or nothing changed.
			Boolean changedSomething = (Boolean) result;
			// Skip the refresh if the task was cancelled
			if (!isCancelled() && changedSomething) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The running cache sync, if any; onStop cancels it and sets it to null.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
}
