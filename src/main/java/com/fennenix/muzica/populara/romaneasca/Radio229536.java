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
 * Radio player
 */
public class Radio229536 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user here and passes it the string "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Context menu actions. Each value is both the menu group id set in onCreateItemContextMenu
     * and the key onContextItemSelected switches on. Values 1, 2 and 3 also serve as runtime
     * permission request codes, which onRequestPermissionsResult maps back to a sound kind while
     * passing any other code to the superclass.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ADD_TO_CACHE = 11;
    private static final int CONTEXT_MENU_GET_OFFLINE = 12;
    private static final int CONTEXT_MENU_CANCEL_GET_OFFLINE = 13;
    private static final int CONTEXT_MENU_PLAYER_NEXT_TRACK = 14;
    private static final int CONTEXT_MENU_PLAYER_PLAY = 15;
    private static final int CONTEXT_MENU_PLAYER_PAUSE = 16;
    private static final int CONTEXT_MENU_PLAYER_STOP = 17;
    private static final int CONTEXT_MENU_PLAYER_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_OFFLINE = 19;

    /**
     * Sound kinds sent as the RINGTONE_TYPE extra to SetRingtoneService. getSoundTypeName accepts
     * just these three and throws IllegalArgumentException for anything else, so setSoundFromTrack
     * has to be called with one of them.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The pending dialog
     * shows a spinner while a lookup runs; showTrackInfo removes it and shows the info dialog in
     * its place.
     */
    private static final int DIALOG_PENDING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * One second between position refreshes. progressUpdater reposts itself at this interval while
     * the service reports playing, and refreshPlayerUi schedules its first run.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 1000L;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. LAST_BAD_HTML_KEY and
     * PENDING_TASK_KEY carry the track-info lookup state, so the pending item and the last skipped
     * stream uri survive recreation.
     */
    private static final String TRACK_INFO_VIEW_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String PENDING_TASK_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_VIEW_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String HAVE_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
    /**
     * These two are launch intent extras rather than bundle keys; onCreate reads them to decide
     * whether and what to autoplay.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * The main color for the UI.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers can
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set by audioServiceConnection once bound. onServiceDisconnected leaves it in place and only
     * onDestroy clears it, so a non-null audioService does not imply a live binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service state filled by cacheServiceConnection. When audioCacheService is null the
     * context menu download and delete actions fall back to starting AudioCacheService with an
     * explicit intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task that reconciles cache flags with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and refilled by onPrepareDialog each
     * time the dialog is shown; onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. showTrackInfo resets it to 0 for fresh info,
     * onSaveInstanceState captures it while the dialog is up, and onPrepareDialog scrolls back to
     * it.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, set by fillTrackInfo and persisted in the bundle; onPrepareDialog
     * hides each row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up and the task doing it. Both are cleared by showTrackInfo
     * and by cancelling the progress dialog, and onDestroy cancels the task; pendingItem is saved
     * in the bundle so a recreated activity knows a lookup was pending.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this skips the download in onPrepareDialog and shows empty
     * info instead; isNewBadHtml does the comparison. volatile makes a write on one thread visible
     * to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable is set in onCreate from the track type and file arrays and decides
     * whether onStop saves the playlist and onRestart reloads or re-expands it. autoPlayOnStart is
     * a one-shot request to play the first track, consumed once both playlist and service exist.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then calls updateRefreshItem. Saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it. onCreate sets it
     * true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK button and cancel clear it. onCreate uses it to
     * load the playlist with a max age of 0 after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with StationNames.getNameResId(this); the value is later
     * passed to StationNames.getName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Permission request in flight: the context menu code (1, 2 or 3) and the playlist position.
     * -1 in both means none; the flow resets them when it finishes or is refused.
     */
    private int permissionRequestCode = -1;
    private int permissionItemType = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;

    /**
     * The color of the text displayed in the toolbar.
     */
    private int toolbarTextColor = -536870913;

    /**
     * The color of non-text items in the toolbar.
     */
    private int toolbarTintColor = -536870913;
    /**
     * serviceBound tracks a live binding; bindingRequested stops onStart from calling bindService
     * again while a bind is still pending. onStop resets both after unbinding, and playTrackAt
     * binds on its own if play is requested while unbound.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * All three start false, so onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled adds the Share context entry for a row; showShareAction keeps the Share action
     * in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted from showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; used once and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bound AudioService to this screen: on connect it refreshes the controls, gives
     * the service this playlist if it has none or adopts the service's own copy when they match,
     * and then handles any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its service reference dereferenced; the
            // result may be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Runs before the playlist handoff, so a service already playing this list shows at
            // once; refreshPlayerUi does nothing unless the service is on this playlist.
            refreshPlayerUi();

            // A service paused on this playlist makes the time view blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    // The service has no playlist yet, so give it the UI's playlist.
                    audioService.setPlaylist(playlist);
                    // playerType 3 and autoplay off are set each time this screen hands a playlist
                    // to the service; the same 3 goes into the PLAYER_TYPE extra of the play
                    // intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already has a playlist; use it only if it is the same.
                    if (playlist.matches(pl)) {
                        // Adopting the service's instance means later index changes made here, by
                        // playTrackAt or prev and next, act on the very object the service plays
                        // from; the adapter is rebound to it as well.
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // Autoplay may start only if the service is stopped, or paused on some other
                // playlist. Example: a service paused on this playlist gives false, so a session
                // the user paused is not restarted; a stopped service gives true; a playing
                // service gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over autoPlayOnStart, and both are cleared
                // whether or not playback started, so a later reconnect does not replay.
                // updateAdapter applies the same rule, and whichever path first sees both a
                // playlist and a service consumes the request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service: on connect it names the shared cache file and
     * merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            String filename = "Radio229536_cache.dat";
            audioCacheService.loadAndMerge(filename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // audioCacheService keeps its last reference; only the bound flag and cacheLoader are
            // cleared.
            cacheLoader = null;
        }
    };

    // Toggles the visibility of the current time view while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it. Example: starting from false, the
            // first tick hides the time, the next shows it, and so on until blinkController.stop,
            // after which callers set the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself one second later while isPlaying holds; once
     * playback stops it stops rescheduling. A position of -1 is shown as 0:00. With a seek bar it
     * also moves the bar and schedules on it, otherwise it schedules on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then the non-empty parts among album, artist
     * and year in parentheses, then the uri for url items; an item without a title gives just its
     * uri. Example: title Song, no album, artist Band, year 1999, url item with uri U gives "Song
     * (Band, 1999) U". The result is always passed through the listening_to format string. The
     * local named genre holds item.year.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasAlbum || hasArtist || hasGenre) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", ";
                            nowPlayingText += artist;
                        }
                        if (hasGenre) {
                            nowPlayingText += ", ";
                            nowPlayingText += genre;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasGenre) {
                            nowPlayingText += ", ";
                            nowPlayingText += genre;
                        }
                    } else if (hasGenre) {
                        nowPlayingText += genre;
                    }
                    nowPlayingText += ")";
                }
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound. It records the request so an asynchronous answer can finish
     * it, then acts at once if storage writing is granted, asks through a confirm dialog if a
     * rationale should be shown, or requests the permission directly. The answer returns to
     * onRequestPermissionsResult under requestCode, which calls setSoundFromTrack with the stored
     * position.
     */
    private void setSoundWithPermission(int requestCode, int item) {
        permissionRequestCode = requestCode;
        permissionItemType = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel and any other
                        // button end the flow by clearing the stored request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Radio229536.this,
                                        new String[]{permissionName},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(Radio229536.this,
                        new String[]{permissionName},
                        requestCode);
            }
        } else {
            // Permission already granted: map the menu code to a sound kind and clear the stored
            // request. A code outside 1 to 3 does nothing but is still cleared.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setSoundFromTrack(item, RINGTONE_TYPE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setSoundFromTrack(item, NOTIFICATION_SOUND_TYPE);
                    break;
                case CONTEXT_MENU_ALARM:
                    setSoundFromTrack(item, ALARM_SOUND_TYPE);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemType = -1;
        }
    }

    /**
     * Asks Radio229536_PlaylistManager to load the saved JSON playlist, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
     * latter makes PlaylistManagerReceiver rebuild the list with refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.action.LOAD",
                null, this, Radio229536_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229536_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a lookup result. Pending state is cleared at once, so cancelling the progress
     * dialog in the meantime does nothing; the dialog swap then runs on the handler's thread,
     * removing the progress dialog, filling the info texts and showing the info dialog scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PENDING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from a lookup. Null or the LoadResult.empty() instance, compared by
     * reference, gives just the item title, an empty stream block and the item description.
     * Otherwise the title gains the song title after two line breaks when one is present, and the
     * stream block lists online or offline status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blanked, so their rows stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResult metadata) {
        String text;
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Sets the order on this playlist and on the service's playlist, often the same object after a
     * handoff, then stores the enum name under PLAYLIST_MODE, which getPlayOrder reads first.
     * commit writes synchronously. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.playOrder = playOrder;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same pattern for repeat: the service is told through setRepeatMode, this playlist's field is
     * set directly, and the name is stored under REPEAT_MODE for getSavedRepeatMode, which
     * PlaylistManagerReceiver applies to each loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when playing is true and the service is on this playlist, play otherwise,
     * so a service playing another screen's list leaves the play button up. Buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayer = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the path is null or empty; otherwise whether a file
     * exists at the service's cached path for it. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so while lastBadHtml is null any
     * non-null uri counts as new; a null uri is never new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on API 23 and up when writing system settings is not allowed:
     * a confirm dialog, then the system WRITE_SETTINGS screen for this package opened with request
     * code 50. onActivityResult resumes the flow using the code and position stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        permissionRequestCode = requestCode;
        permissionItemType = item;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no playlist the
        // new one is handed over directly, skipping the index work.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // If the service is still on this activity's previous playlist, the new one
                // replaces it with no index work. If it is on some other list that does not match
                // the new one, the method returns and the service keeps playing that list.
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Find the playing track in the new list: keep the service list's current
                    // index if its item is still the service's current item, else search the new
                    // list by item and then by uri. Example: the service plays X at index 2 of its
                    // list and the new list holds X at 4, giving 4. An index of -1 or out of range
                    // leaves the new list's own index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state before the handoff.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast, created on first use, is reused and only its text changed, so successive messages
     * go through the same Toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Colors the control bar. textColor -1 means derive the text color from the toolbar theme; if
     * the theme attribute is missing the previous toolbarTextColor stays. The tint is computed
     * from the theme and text color. Icons get the text color through an SRC_IN filter, which
     * keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarTintColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, toolbarTheme), toolbarTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound. Guards in order: external storage mounted, a playlist, a
     * valid item, not a live stream, and for ringtones a phone radio; each failure shows a long
     * toast and stops. On success SetRingtoneService gets the item, the playlist folder and the
     * kind, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int itemIndex, int kind) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && kind == RINGTONE_TYPE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", kind);
            startService(setRingtoneIntent);
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Lazily finds and caches the time view; a missing view makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of a row: the playlist's current index is set first, the whole playlist is
     * handed to the service and a play intent carries the index. The adapter item is only checked
     * for existence; with no adapter item or no service nothing is sent, though the index has
     * already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi, which sets the title only when
            // this is null, reload the now-playing text.
            trackTitleView = null;
            // When unbound, bind with the same intent; the connection callback then refreshes the
            // controls, so refreshPlayerUi is skipped here.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is stored before the view lookup so the text is kept even when the view is
        // absent.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private String getSoundTypeName(int item) {
        int typeStringId;
        switch (item) {
            case ALARM_SOUND_TYPE:
                typeStringId = R.string.alarm_sound;
                break;
            case NOTIFICATION_SOUND_TYPE:
                typeStringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE:
                typeStringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + item);
        }
        return getString(typeStringId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty expander
     * carrying the path, saved play order, repeat OFF and this class name as id becomes the
     * manager's current playlist, then the EXPAND intent names the four arrays and asks for a save
     * afterwards. PLAYLIST_EXPANDED later adopts the result and hides the spinner started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229536_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio229536/radio_playlist_790467_340820_229536";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio229536_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229536_track_files);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229536_track_titles);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229536_track_descriptions);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229536_track_types);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229536_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    /**
     * Binds the playlist to the list and restores the scroll position, then handles pending
     * autoplay with the same rule as the service connection.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context menu listener;
        // afterwards only its playlist is replaced, keeping the existing adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio229536));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Always restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay fires only when the service reports isStopped, or is paused on a different
            // playlist, so a paused session of this same playlist is not restarted. autoPlayTrack
            // is used up either way, and autoPlayOnStart is cleared once playlist and service are
            // both present.
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Play order and repeat mode are kept in this named preferences file, separate from the
     * per-activity getPreferences file that holds the scroll position and player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order precedence: the saved PLAYLIST_MODE, then this playlist's order, then the service's,
     * then SEQUENTIAL. A saved name that is not a PlayOrder constant makes valueOf throw.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", null);
            if (mode != null) {
                playOrder = Playlist.PlayOrder.valueOf(mode);
            }
        }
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

    /**
     * Saved REPEAT_MODE name, or OFF when none is stored; an unknown name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back, plus
     * the playlist's playback state name and current index, in the per-activity preferences.
     * Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        // Always save the scroll state.
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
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
     * The gate used by the UI and AudioServiceReceiver: true only when the service exists and its
     * playlist matches this one.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; before the menu exists
     * it sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resyncs the controls with a service playing this playlist: the title only if the title view
     * was cleared, the position as text, the one-second updater when playing, and the play or
     * pause button. A service on another list leaves the controls untouched.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Update progress if playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored in the manager before the SAVE intent starts, since the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.action.SAVE",
                null, this, Radio229536_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229536_playlist.json");
        Radio229536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row: the group id is the action and the item id is the
        // row position, which onContextItemSelected reads back. Track info appears only when the
        // row has an item; the sound entries follow their enabled flags, with ringtone also
        // needing telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229536_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the WRITE_SETTINGS screen from requestWriteSettingsPermission. If
        // writing is now allowed and a request is stored, the flow continues to the storage
        // permission step; otherwise the stored request is cleared. The superclass still gets
        // every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemType != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemType);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Control bar clicks. Play hands this playlist to the service with its current index, or 0
        // without a playlist. Prev and next go to the service when it is on this playlist;
        // otherwise they only move this playlist's cursor and redraw the list, without playing
        // anything.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                // The intent repeats PLAYER_TYPE 3 alongside the field set on the service. Unlike
                // playTrackAt, no binding is attempted, so with audioService null the click does
                // nothing.
                startService(intent);
                getEventName();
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
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle compares against getPlayOrder, which reads the saved preference first, so
            // any order other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
            // mode counts as OFF, so the first press then gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is never a row position set by onCreateItemContextMenu, so such items go straight to
        // the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        // The group id chosen in onCreateItemContextMenu decides the action, and itemId is the
        // playlist position, so every branch below indexes the playlist with itemId. Any other
        // group falls through to the superclass.
        switch (menuGroup) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem has to be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PENDING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Setting a sound takes up to two grants: system settings writing first, through
                // requestWriteSettingsPermission when it is missing, then external storage through
                // setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    // Shares the row's text from buildNowPlayingText as plain text; an empty text
                    // falls back to the station name in the listening_to format.
                    Intent musicIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                String stationName = StationNames.getName(this, accentColor);
                                nowPlayingText = getString(R.string.listening_to, stationName);
                            }
                            musicIntent = new Intent(Intent.ACTION_SEND);
                            musicIntent.setType("text/plain");
                            musicIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (musicIntent != null) {
                        startActivity(musicIntent);
                    }
                }
                break;
            case CONTEXT_MENU_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download with autoplay: a play intent for this row, carrying the
                        // playlist id, the manager's action prefix, the title and a load intent
                        // for the saved playlist, is wrapped in a PendingIntent for the cache
                        // service to fire after download. Fresh request codes keep each
                        // PendingIntent distinct, since PendingIntents whose intents differ only
                        // in extras and share a code are treated as one.
                        int playRequestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playerIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null,
                                this, AudioService.class);
                        playerIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", itemId);
                        playerIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playerIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", pl.id);
                        }
                        playerIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229536_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio229536_PlaylistManager.createLoadIntent(this, "Radio229536_playlist.json");
                        playerIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playerIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // an explicit DOWNLOAD intent carries the uri, the autoplay flag and
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GET_OFFLINE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain offline download with the same guards as above and no autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_GET_OFFLINE:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAYER_NEXT_TRACK:
            case CONTEXT_MENU_PLAYER_PLAY:
                // Both entries simply play the row through playTrackAt.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PLAYER_PAUSE:
                // Pause and stop from the menu act only when the service is on this playlist and
                // the row is its current track, unlike the toolbar buttons.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_PLAYER_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_PLAYER_RESTART:
                // Saved progress for the row's uri is reset to 0. The service's current track is
                // stopped only when it is on this playlist, and the list is redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_OFFLINE:
                if (playlist != null) {
                    // Deletes the cached file for the row, directly or through a DELETE intent
                    // when the cache service is not bound.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports true, even when its guard stopped it from doing anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: controls and list come first, then bundle state, then launch
        // extras, and only then the playlist source, because choosing it reads showingTrackInfo
        // and the pending item restored from the bundle.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229536_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in radio_controls instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // R.id.recycler has to be in the content layout; it is used without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the adapter
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getNameResId(this);
        }

        // Set when a track info lookup was pending at the last save.
        boolean retainTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VIEW_VISIBLE_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A restored pendingItem marks an unfinished lookup, which makes onCreate load the
            // playlist with a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TASK_KEY);
            if (pendingItem != null) {
                retainTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_VIEW_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh and expandable flags come back from the bundle; when the manager is idle the
            // expandable flag is recomputed below anyway.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(HAVE_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // Autoplay of the first track happens only on a fresh start that did not come from a
        // notification. Example: a recreated activity or a notification tap gives false; a fresh
        // start without the extra gives true.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is not loading or expanding, an expandable playlist is loaded
        // asynchronously and gets the refresh action. Otherwise the playlist is built at once
        // from the resource arrays.
        if (!Radio229536_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Radio229536_track_types,
                    R.array.Radio229536_track_files);

            playlistExpandable = expandable;

            if (expandable) {
                needRefreshAction = true;
                // A restored info dialog or pending lookup passes a max age of 0; otherwise
                // 86400000 ms, which is 24 hours.
                long delay = (showingTrackInfo || retainTrackInfo ? 0L : 86400000L);
                loadPlaylist(delay);
            } else {
                // A non-expandable playlist is built here synchronously from the four arrays and
                // bound at once, so no manager broadcast is awaited.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio229536/radio_playlist_790467_340820_229536";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio229536_track_files,
                        R.array.Radio229536_track_titles,
                        R.array.Radio229536_track_descriptions,
                        R.array.Radio229536_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playOrder = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after a
            // recreate they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229536_track_types,
                        R.array.Radio229536_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown now or deferred until the menu
            // exists.
            if (Radio229536_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the text color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int requestCode) {
        // Managed dialogs: this runs the first time an id is shown and the result is reused until
        // removeDialog, while onPrepareDialog runs on each show. That is why the progress dialog
        // is removed after each lookup, and why the info view is kept in trackInfoView for
        // onPrepareDialog to refill.
        switch (requestCode) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing clears showingTrackInfo so a later save does not mark
                                // the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PENDING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup and forgets it; with no task
                        // recorded the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(requestCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar or removed according to showShareAction.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept and remembered when needRefreshAction holds, and a spinner
        // requested earlier is applied now; otherwise it is removed and forgotten so
        // updateRefreshItem defers.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and forgets the item and service reference before the
        // superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false lets the superclass try the item, and its true wins. The shuffle items act
        // and then still report false, so the superclass sees them too.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so updateAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text precedence: the service's now-playing text unless it is empty or the
                // no_track string, plus the uri for url items; else this playlist's current item;
                // else the station name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    String stationName = StationNames.getName(this, accentColor);
                    nowPlayingText = getString(R.string.listening_to, stationName);
                }
                Intent musicIntent = new Intent(Intent.ACTION_SEND);
                musicIntent.setType("text/plain");
                musicIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(musicIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return handled;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are written each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int requestCode, Dialog dialog) {
        super.onPrepareDialog(requestCode, dialog);
        TextView titleText;
        View heading;
        View line;
        TextView textView;
        // Refills the info dialog from the saved texts, or starts the lookup for the pending
        // dialog.
        if (requestCode == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each block shows its heading, divider and text only for a non-empty value and
                // hides all three otherwise; fillTrackInfo blanks artist, album and year, so those
                // rows stay hidden after a lookup.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (requestCode == DIALOG_PENDING_TRACK_INFO) {
            // Lookup choice: a live stream whose uri differs from lastBadHtml goes to a
            // Downloader; a live stream whose uri equals it shows empty info at once; an asset is
            // read by AssetInfoTask from its file descriptor; anything else goes to
            // RemoteMetadataTask. Started tasks are recorded in pendingTask so cancelling the
            // spinner can stop them.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Downloader.ResultListener listener = new Radio229536ResultListener(this, audioItem);
                        Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoListener listener = new Radio229536TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String soundPath = audioItem.uri;
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder F and uri a.mp3 open F/a.mp3. playlist has to be
                        // non-null here.
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            soundPath = folder + "/" + soundPath;
                        }
                        // openFd throws an IOException for a missing asset and also for one stored
                        // compressed, which cannot be opened as a descriptor.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(soundPath)});
                    } catch (IOException e) {
                        // A failed open clears the pending state and posts a fallback runnable
                        // instead of starting a task.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio229536TrackInfoFallback(this, audioItem));
                        }
                    }
                    return;
                }
                RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                pendingTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is nothing to look up. The progress dialog is removed and a toast says so, in
            // a posted runnable so this runs after showDialog has finished showing it.
            if (handler != null) {
                handler.post(new Radio229536ToastTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage permission request started by setSoundWithPermission, using the
        // stored row position. A denial or an empty result sets nothing; the stored request is
        // cleared in every case, including codes passed to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionItemType, RINGTONE_TYPE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionItemType, NOTIFICATION_SOUND_TYPE);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionItemType, ALARM_SOUND_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed here: status EXPANDED expands it again, SAVED
        // reloads it with a 24 hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus state = Radio229536_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(PENDING_TASK_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_VIEW_VISIBLE_KEY, showingTrackInfo);
        // The live scroll position is read only while the dialog is up; otherwise no scroll value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(HAVE_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_VIEW_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // the connection callback then does the playlist handoff.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a second onStart without
        // onStop does not register it twice. Local broadcasts stay within this app's process.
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
            // Manager results for this screen; PLAYLIST_SAVED is received but needs no action.
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Resyncs the controls in case the service is already bound and its state moved while the
        // screen was stopped.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Mirror of onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache task, unbinds, unregisters the three receivers, drops
        // cached views so they are looked up again, and hides the spinner.
        super.onStop();

        if (playlistExpandable && !Radio229536_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindingRequested is reset too, so the next onStart binds again.
            bindingRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A -1 background means no swatch color; the text color is applied regardless.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current
            // playlist with the saved repeat mode and play order, pass it to the service and
            // rebind the list; LOADED also saves it and refreshes controls and blink, EXPANDED
            // hides the spinner. NOT_LOADED rebuilds from resources, and ERROR acts only on
            // ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is worked out against the old playlist before it is replaced: true when
                // the service has no list or plays one matching the list on screen. Such a service
                // then gets the new list outright, even where syncServicePlaylist returned early.
                boolean isActive = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isActive = true;
                }

                // A loaded playlist gets the saved repeat mode and the order from getPlayOrder.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist pl = Radio229536_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Saving right after a load writes the list back with the repeat mode and
                    // order just applied.
                    savePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // As on connection, a service paused on this list restarts the time blink.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isActive = true;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist pl = Radio229536_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // An unknown status name makes valueOf throw. Only a failed expansion needs
                    // action, hiding the spinner started by refreshPlaylist; save and load errors
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Mirrors service broadcasts into the control bar, but only while the service is on
            // this playlist; broadcasts about another list are dropped.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show pause and stop the blink; Stopped resets bar and
                // time, shows play and blanks a real title; Paused shows play and starts the
                // blink. A missing state extra or one that is not a PlaybackState name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title other than no_track is blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0; it moves the bar when one is present and
                // updates the time text either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a real title is shown is turned into a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                // Errors replace the title text.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this, so it has to be assigned before the task runs.
         */
        Radio229536 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Pinning is kept only on Wi-Fi with the cached file present; queued items are
                // downloaded only when downloads are allowed.
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // If the service plays another list, isSameAs is checked against
                    // AudioItem.empty() rather than the service's current item.
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a pinned item off Wi-Fi is unpinned; an unpinned
                                // DOWNLOADED item is pinned on Wi-Fi with its file present,
                                // otherwise its state goes back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(isWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Then queued downloadable non-live items are started when
                                // downloads are allowed, and a PLAYING or STREAMING mark on an
                                // item that is not the service's current one on this list becomes
                                // STOPPED.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused; other service states leave it as it is.
                            if (isActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only pinning is reconciled; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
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
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // Redraws only if the task was not cancelled and something changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
