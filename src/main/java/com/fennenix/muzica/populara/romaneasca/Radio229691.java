/*
 * Runs a radio station list screen: it keeps a playlist of stations, shows it in a RecyclerView
 * and controls playback through a bound AudioService that may be playing this or another playlist.
 * The two playlists are compared with matches() throughout, and most player UI updates happen only
 * when they match. onStart binds the player and registers three local broadcast receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters them. Loading and expanding the
 * playlist run in the playlist manager service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the playlist field and pass it on to the player. Context-menu entries set
 * ringtones after write-settings and storage permission steps, share track text, drive the cache
 * service, or open a track info dialog filled by background loaders.
 */
package com.fennenix.muzica.populara.romaneasca;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio229691 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; in this class only
     * isParentReachable reads it, asking it about the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set only from onToolbarSwatchReady when the swatch is not -1, and painted on the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle. It is saved in the bundle as StatusText, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string before
     * they clear the title.
     */
    private String statusText;
    /**
     * Null until playerConnection delivers the service and again after onDestroy, so callers check
     * it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Stays null unless cacheConnection delivers a service. The cache context-menu actions fall
     * back to sending intents to AudioCacheService when it is null, and CacheUpdateTask does
     * nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running pass stops at its next isCancelled check.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold the text of the track info dialog. They live in fields and in
     * the saved bundle, so dialog 2 can be prepared again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending. onPrepareDialog reads it to choose a loader,
     * and it is saved as GettingTrackInfo so a recreated activity knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The loader now running for dialog 3. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose status page could not be read, so isNewHtml returns false for it
     * and onPrepareDialog skips another download. volatile, so a write made on another thread is
     * seen by reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onCreate loads the saved JSON, whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is used
     * once to play track 0 when both the playlist and the service are present, and then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressStarted;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
     * onCreate uses it to load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced whole by the manager broadcasts and can be a
     * different object from the service's playlist even when matches() is true.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSync;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is replaced once in onCreate by StationNames.getNameResId. The share
     * actions pass it to StationNames.getName for the text used when no track text exists.
     */
    int fallbackColor;
    /**
     * The ringtone request code (1, 2 or 3) waiting on a permission step, and next to it the track
     * index; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionResult;
    private PlayerType playerMode;
    /**
     * Created on the first showToast call and reused afterwards, so each new message replaces the
     * text of one Toast object.
     */
    private Toast toast;
    /**
     * applyThemeColors replaces this; themeColor tints the play, pause and stop icons and colors
     * the title and time texts.
     */
    private int themeColor;
    private int accentColor;
    /**
     * True between onServiceConnected and the unbind in onStop or a service disconnect.
     */
    private boolean connected;
    /**
     * Stops a second bindService call while a bind is already under way; onStop clears it together
     * with connected.
     */
    private boolean bindRequested;
    /**
     * Gates for the context menu: ringtone, notification and alarm entries start disabled and
     * share starts enabled. onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time view.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity, and runnables posted to it run there.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is used once, by
     * onServiceConnected or refreshAdapter, whichever runs with both the playlist and the service
     * present.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController timeBlinker;
    private Runnable progressUpdater;

    /**
     * Only defaults and listener objects are set up here; views are looked up in onCreate and
     * later, and the services arrive through the connections bound in onStart.
     */
    public Radio229691() {
        this.fallbackColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.connected = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder has to be a ServiceBinder. Its service reference may give back null,
                // which the checks below allow for.
                Radio229691.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Radio229691.this.connected = true;
                Radio229691.this.updateNowPlayingUi();
                // A service already paused on this playlist makes the time text blink at once, the
                // same as a Paused broadcast would.
                if (Radio229691.this.audioService != null && Radio229691.this.isPlayingThisPlaylist() && Radio229691.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio229691.this.startTimeBlink();
                }
                // Three outcomes: a service with no playlist is given this one; a service on a
                // matching playlist has its instance adopted, so this screen shows the index and
                // state that are playing; a service on some other playlist is left alone.
                if (Radio229691.this.playlist != null && Radio229691.this.audioService != null) {
                    final Playlist servicePlaylist = Radio229691.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio229691.this.audioService.setPlaylist(Radio229691.this.playlist);
                        Radio229691.this.audioService.playerType = 3;
                        Radio229691.this.audioService.setAutoPlay(false);
                    } else if (Radio229691.this.playlist.matches(servicePlaylist)) {
                        Radio229691.this.playlist = servicePlaylist;
                        Radio229691.this.audioService.playerType = 3;
                        Radio229691.this.audioService.setAutoPlay(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio229691.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play may start only when it interrupts nothing of this screen: the
                    // service is stopped, or paused on another playlist. Example: paused on this
                    // same playlist gives false, so the user's paused track is kept.
                    final boolean canAutoPlay = Radio229691.this.audioService.isStopped() || (Radio229691.this.audioService.isPaused() && !Radio229691.this.playlist.matches(Radio229691.this.audioService.getPlaylist()));
                    // An explicit AutoPlayTrack wins over autoPlayPending. Both are cleared
                    // whether or not playback started, so a later reconnect after onStart does not
                    // auto-play again.
                    if (Radio229691.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio229691.this.playTrackAt(Radio229691.this.autoPlayTrack);
                        }
                        Radio229691.this.autoPlayTrack = -1;
                        Radio229691.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio229691.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio229691.this.playTrackAt(0);
                        }
                        Radio229691.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio229691.this.connected = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio229691.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Radio229691.this.cacheBound = true;
                // The current cache file is set before this screen's own cache file is loaded and
                // merged.
                Radio229691.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio229691.this.audioCacheService.loadAndMerge("Radio229691_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio229691.this.cacheBound = false;
                Radio229691.this.cacheSync = null;
            }
        };
        // Each tick shows the time view when timeBlinkVisible is true and hides it otherwise, then
        // flips the flag, so the time blinks while paused; stopTimeBlink leaves it VISIBLE.
        this.timeBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Radio229691.this.timeCurrentView != null) {
                    if (Radio229691.this.timeBlinkVisible) {
                        Radio229691.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio229691.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio229691.this.timeBlinkVisible = !Radio229691.this.timeBlinkVisible;
                }
            }
        });
        // Reads the service position and shows it, then reschedules itself after 1000 ms only
        // while the service reports playing, so the ticker stops by itself after a pause or stop.
        // A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio229691.this.audioService != null) {
                    if (Radio229691.this.seekBar != null) {
                        final int position = Radio229691.this.audioService.getPosition();
                        if (position != -1) {
                            Radio229691.this.seekBar.setProgress(position);
                            Radio229691.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio229691.this.seekBar.setProgress(position);
                            Radio229691.this.setTimeText("0:00");
                        }
                        if (Radio229691.this.audioService.isPlaying()) {
                            // postDelayed on a view runs the runnable on the UI thread; when no
                            // seek bar was found, the time view carries the ticker instead.
                            Radio229691.this.seekBar.postDelayed(Radio229691.this.progressUpdater, 1000L);
                        }
                    } else {
                        final int position = Radio229691.this.audioService.getPosition();
                        if (position != -1) {
                            Radio229691.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio229691.this.setTimeText("0:00");
                        }
                        if (Radio229691.this.audioService.isPlaying()) {
                            Radio229691.this.timeCurrentView.postDelayed(Radio229691.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a URL item
     * then gets a space and its uri added. With no title the uri alone is used. The result always
     * goes through the listening_to string, so even an empty text is wrapped.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * requestCode is 1 (ringtone), 2 (notification) or 3 (alarm). It and trackIndex are stored
     * first, because the rationale dialog and onRequestPermissionsResult read them after this
     * method returns.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionResult = trackIndex;
        // A result of 0 is PERMISSION_GRANTED; anything else goes through the permission request
        // flow below instead of setting the ringtone now.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog shows only when the system says so; its OK button requests the
            // permission with the stored code, so the answer arrives in
            // onRequestPermissionsResult, which reads pendingPermissionResult for the track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                            // every answer other than OK drops the pending request.
                            case -2: {
                                Radio229691.this.pendingPermissionRequest = -1;
                                Radio229691.this.pendingPermissionResult = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio229691.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio229691.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio229691.this.pendingPermissionRequest = -1;
                                Radio229691.this.pendingPermissionResult = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio229691.this.pendingPermissionRequest = -1;
                        Radio229691.this.pendingPermissionResult = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Permission already held: the request code maps to a ringtone type, 1 to 1, 2 to 2 and 3
        // to 4, and the pending fields are cleared afterwards because no callback will follow.
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAgeMillis is the
     * maximum accepted age; 86400000 is 24 hours. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.LOAD", null, this, Radio229691_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229691_playlist.json");
        // onCreate passes 0 instead when a track info dialog is being restored.
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The dialog work is posted to handler, so it runs on the handler's thread whatever thread the
     * loader calls from. trackInfoTask and trackInfoItem are cleared first, which marks the fetch
     * as finished for onSaveInstanceState.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast = "";
                    // Removing progress dialog 3 means the next track info request builds it again
                    // through onCreateDialog.
                    Radio229691.this.removeDialog(3);
                    // The result is compared by identity with the shared empty result, so a result
                    // with no server data takes the same branch as null.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Live" give "Radio X", two
                        // line separators, then "Live".
                        if (loadResult.getSongTitle().length() > 0) {
                            Radio229691.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        } else {
                            Radio229691.this.trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 shows the offline text and any other value the online
                        // text, followed by the listener and bitrate lines.
                        shoutcast = Radio229691.this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += Radio229691.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += Radio229691.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += Radio229691.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += Radio229691.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else {
                        Radio229691.this.trackInfoTitle = audioItem.title;
                    }
                    Radio229691.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so values from an earlier file's tags do
                    // not show in this stream's dialog.
                    Radio229691.this.trackInfoArtist = "";
                    Radio229691.this.trackInfoAlbum = "";
                    Radio229691.this.trackInfoYear = "";
                    Radio229691.this.trackInfoDescription = audioItem.description;
                    Radio229691.this.trackInfoScrollY = 0;
                    Radio229691.this.showingTrackInfo = true;
                    Radio229691.this.showDialog(2);
                    Radio229691.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The order goes on both the screen's and the service's playlist objects, which can be
     * separate instances, then is saved by enum name under PLAYLIST_MODE for getPlaylistMode. A
     * null or empty message shows no toast, which is how the menu calls it.
     */
    private void setPlaylistMode(final Playlist.PlayOrder playOrder, final String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        final SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes the preference synchronously, so a following getPlaylistMode call
                // already sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Updates the service through setRepeatMode and this screen's playlist field, then saves the
     * enum name under REPEAT_MODE, which the repeat button and the playlist broadcasts read back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist.
     * Otherwise play shows. Exactly one of the two is visible once both views exist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise it checks for
     * the file at the path the cache service builds for that name.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml, so a status page that already
     * failed is not downloaded again.
     */
    private boolean isNewHtml(final String uri) {
        boolean isNew = true;
        if (uri == null || uri.equals(this.lastBadHtml)) {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Unlike the storage step, this always shows the explanation dialog. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from the stored request code and track index.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionResult = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio229691.this.pendingPermissionRequest = -1;
                        Radio229691.this.pendingPermissionResult = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                        Radio229691.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio229691.this.pendingPermissionRequest = -1;
                        Radio229691.this.pendingPermissionResult = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio229691.this.pendingPermissionRequest = -1;
                Radio229691.this.pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Moves the track position of the freshly loaded playlist to the track the service is playing
     * and hands the playlist to the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // A service already holding this screen's own playlist needs no index repair. A
                // service on a playlist that does not match the new one returns here and keeps its
                // playlist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is the one being
                    // played. Otherwise the playing item is looked up in the new playlist, first
                    // as an item, then by uri. Example: indexOf gives -1 but the uri sits at row
                    // 4, so 4 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached whenever the early return was not taken, including when the service has no
            // playlist yet.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means derive the text color from the toolbar theme attribute; any other value is used as
     * is. If that attribute resolves to 0 on the -1 path, themeColor keeps its previous value.
     * SRC_IN keeps each icon's shape but paints it in themeColor.
     */
    private void applyThemeColors(int themeStyle) {
        if (themeStyle == -1) {
            themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                themeStyle = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeStyle));
                this.themeColor = themeStyle;
            }
        }
        else {
            this.themeColor = themeStyle;
        }
        this.accentColor = this.themeColor;
        themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, themeStyle), this.themeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is 1 (ringtone), 2 (notification) or 4 (alarm). The checks run in this order:
     * external storage mounted, a playlist, a valid index, not a live stream, and telephony present
     * for type 1. The result comes back as a SetRingtoneService broadcast.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without it no ringtone is set and a
        // toast names the requested type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other
                        // than 1, 2 or 4.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // still set on a device without a phone.
                    if (!this.hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the type, and reports
                    // back through the RINGTONE_SET or ERROR broadcasts registered in onStart.
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and kept; if the layout has none, the call does nothing.
     */
    private void setTimeText(final String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            // The index is moved even when playback cannot start, so the list still shows the
            // chosen row.
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at trackIndex and the service is bound.
        // The service gets this playlist before the PLAY intent carries the index.
        if ((audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing trackTitleView makes updateNowPlayingUi write the title again, because it
            // sets the title only when that view reference is null.
            this.trackTitleView = null;
            // Without a connection the service is bound now, and onServiceConnected updates the UI
            // once it arrives.
            if (!this.connected) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * The text is also kept in statusText so it survives recreation through the bundle, even when
     * the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps 1 to the ringtone text, 2 to the notification sound text and 4 to the alarm sound text;
     * every other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
                case 1: {
                    return this.getString(R.string.ringtone);
                }
                case 2: {
                    return this.getString(R.string.notification_sound);
                }
            }
        }
        else {
            return this.getString(R.string.alarm_sound);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager receives an empty playlist description (path, id, saved order, repeat OFF)
     * through setLastPlaylist and fills it from the four resource arrays, then saves it to the
     * JSON file. The result comes back as PLAYLIST_EXPANDED, whose handler applies the saved
     * repeat mode and stops the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio229691_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio229691/radio_playlist_790467_340820_229691";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playOrder = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio229691_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229691_track_files);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229691_track_titles);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229691_track_descriptions);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229691_track_types);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229691_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row saved as listIndex. With both the playlist and the service present, it uses up a
     * pending auto-play the same way onServiceConnected does.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio229691));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private file, separate from getAppPreferences, and
        // holds listIndex written by savePlaybackState.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named file, so every screen that opens this name shares the PLAYLIST_MODE and REPEAT_MODE
     * values.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", 0);
    }

    /**
     * OFF when nothing is saved; a saved string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = this.getAppPreferences();
        final String saved = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * A saved preference wins. Only without one does the order come from this playlist, then from
     * the service, and finally SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playOrder = null;
        final SharedPreferences preferences = this.getAppPreferences();
        final String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            playOrder = Playlist.PlayOrder.valueOf(saved);
        }
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.playOrder;
            }
            else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            }
            else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The time view is forced VISIBLE because the blinker may have stopped on a hidden tick.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M (API 23) there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * No TelephonyManager counts as having a phone; phone type 0 is PHONE_TYPE_NONE, as on a
     * device without a radio.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Example: expandPlaylist called from onCreate before the menu exists sets progressStarted,
     * and onCreateOptionsMenu then finds the refresh item and calls this again to expand it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStarted = false;
        }
        else {
            this.progressStarted = true;
        }
    }

    /**
     * Like setTimeText, the seek bar is looked up lazily and kept until onStop clears it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * progressStarted is cleared even without a menu item, so a later menu build will not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    /**
     * Does nothing unless the service is on this playlist. With a track it shows the position
     * (0:00 when it is -1) and starts the 1000 ms ticker while playing; the buttons are always set
     * from isPlaying.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String textOfTime;
                if (position != -1) {
                    textOfTime = TimeFormatter.format(position);
                }
                else {
                    textOfTime = "0:00";
                }
                this.setTimeText(textOfTime);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the static setLastPlaylist before the SAVE intent is sent, so
     * the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.SAVE", null, this, Radio229691_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229691_playlist.json");
        Radio229691_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, do nothing.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row, which onContextItemSelected uses as the track index. The ringtone
     * entry also needs hasPhone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio229691_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed the storage step continues with
     * the stored values; otherwise they are dropped. Every result is still passed on to the
     * superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionResult != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionResult);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
     * Previous and next are sent to the service only when it is on this playlist; otherwise only
     * this playlist's index moves and the list redraws, without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SHUFFLE and SEQUENTIAL, starting from the order
                // getPlaylistMode reports.
                if (this.getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading
                // the saved preference rather than the playlist field.
                final Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no track row, so it goes straight to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 only stores the item and shows progress dialog 3; onPrepareDialog then starts
        // the loader for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 go through write-settings first and storage permission second; a
            // disabled entry is still reported as handled.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = this.buildNowPlayingText(audioItem);
                            // Falls back to the station name from StationNames when the built text
                            // is empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads a file and plays it afterwards: the PLAY intent for this row and a load
            // intent for the playlist file travel as PendingIntents. Each gets its own
            // RequestCodes.next() code, because PendingIntents with equal intents and equal codes
            // are treated as the same one, and extras do not tell them apart.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX", Radio229691_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio229691_PlaylistManager.createLoadIntent(this, "Radio229691_playlist.json");
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent carries the same uri and auto-play PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Same download as group 11 but without auto-play; live streams and items that are not
            // downloadable are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (group 17) act only when the row is the current index of a playlist
            // the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets the saved progress of the row to 0. If that row is the one the service is
            // playing, playback stops first; the list redraws only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, directly through the bound cache service or else through a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before any refreshAdapter call. The saved bundle is read
     * before the playlist is chosen, because a restored track info dialog changes the max age
     * passed to loadPlaylist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio229691_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackColor == -1) {
            this.fallbackColor = StationNames.getNameResId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing or a fetch that was running both mark track info as
            // pending.
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch: a recreated activity or one opened from the
        // notification keeps what the service is doing.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is busy, its broadcast will deliver the playlist, so only the refresh
        // flags and animation are set; otherwise an expandable playlist is loaded from its saved
        // file and any other playlist is built here straight from the resource arrays.
        if (!Radio229691_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229691_track_types, R.array.Radio229691_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio229691/radio_playlist_790467_340820_229691";
                final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio229691_track_files, R.array.Radio229691_track_titles, R.array.Radio229691_track_descriptions, R.array.Radio229691_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229691_track_types, R.array.Radio229691_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio229691_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info; OK or cancel clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while a loader runs; cancelling it cancels the task with
     * interruption and clears the pending item.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio229691.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio229691.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio229691.this.trackInfoTask != null) {
                            Radio229691.this.trackInfoTask.cancel(true);
                            Radio229691.this.trackInfoTask = null;
                            Radio229691.this.trackInfoItem = null;
                            Radio229691.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is shown in the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed altogether. The
     * refresh item is kept only when refreshNeeded, and an animation asked for earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running loader is cancelled, so it does not report to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Text from the service comes first, skipping the no_track placeholder and adding the
            // stream URL; without a service track, this playlist's current item is used; if both
            // give nothing, the station name is shared.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before expanding, so refreshAdapter can return to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle entries leave handled false, so the superclass still sees these items
                // after the mode is set.
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll row and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts one of three loaders. A live stream uses Downloader, unless its uri
        // equals lastBadHtml, in which case the info shows at once without server data. An asset
        // uses AssetInfoTask, and any other track uses RemoteMetadataTask. All of them report
        // through showTrackInfo, or with a file's tags through Radio229691TrackInfoListener.
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        if (this.isNewHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            // The listener passes the result to showTrackInfo and remembers a status
                            // page that could not be read in lastBadHtml.
                            final Downloader.ResultListener listener = new Radio229691ResultListener(this, trackInfoItem);
                            final Downloader downloader = new Downloader(listener);
                            this.trackInfoTask = downloader;
                            downloader.execute(new String[] { trackInfoItem.uri });
                            return;
                        }
                        this.showTrackInfo(trackInfoItem, LoadResult.empty());
                        return;
                    }
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoListener remoteTaskListener = new Radio229691TrackInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(remoteTaskListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder opens the uri as is.
                            final String folder = this.playlist.folder;
                            final String pathname = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(pathname) });
                            return;
                        }
                        catch (final IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio229691TrackInfoFallback(this, trackInfoItem));
                            }
                            return;
                        }
                    }
                    final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(remoteTaskListener);
                    this.trackInfoTask = remoteMetadataTask;
                    remoteMetadataTask.execute(new String[] { trackInfoItem.uri });
                    return;
                }
                // With no item to look up, a toast task is posted instead.
                if (this.handler != null) {
                    this.handler.post(new Radio229691ToastTask(this));
                }
            }
            return;
        }
        else {
            // Each section (artist, album, year, server status, description) has a heading, a
            // divider line and a text; it is shown only when its text is non-empty, otherwise all
            // three are GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title placeholder.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the description has been laid
                            // out and its height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio229691.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 set ringtone types 1, 2 and 4 when the first result is 0
     * (PERMISSION_GRANTED). The pending fields are cleared afterwards on every path, including
     * denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionResult, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionResult, 4);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionResult, 1);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
    }

    /**
     * An expandable playlist is refreshed from the manager's status: EXPANDED expands it again and
     * SAVED reloads the saved file with the same max age onCreate uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio229691_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads back. The dialog's scroll position is taken from its
     * view now, so a restored dialog can scroll back to it.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with the START action; the connected and bindRequested flags prevent a second bind.
     * Each receiver is registered only when its field is null, and onStop unregisters it and nulls
     * the field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.connected && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    /**
     * Tears down in the reverse order of onStart. The seek bar and title view references are
     * dropped, so they are looked up again in the next layout.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out before the screen goes away, unless the manager
        // is saving or expanding it right now.
        if (this.playlistExpandable && !Radio229691_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.connected) {
            this.unbindService(this.playerConnection);
            this.connected = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no toolbar color, so the controls background keeps its color. textColor goes to
        // applyThemeColors, where -1 means "derive from the theme".
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio229691.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
                // Preparing shows the now playing text and the pause button and resets progress;
                // Stopped resets progress and clears the title unless it already shows no_track;
                // Playing restarts the UI update; Paused shows play and starts the time blink. The
                // list redraws after every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Radio229691.this.audioService != null) {
                            Radio229691.this.setTrackTitle(Radio229691.this.audioService.getNowPlayingText());
                        }
                        Radio229691.this.updatePlayPauseButtons(true);
                        Radio229691.this.stopTimeBlink();
                        if (Radio229691.this.seekBar != null) {
                            Radio229691.this.seekBar.setProgress(0);
                        }
                        Radio229691.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio229691.this.resetProgress();
                        Radio229691.this.updatePlayPauseButtons(false);
                        Radio229691.this.stopTimeBlink();
                        if (Radio229691.this.statusText != null && !Radio229691.this.statusText.equals(Radio229691.this.getString(R.string.no_track))) {
                            Radio229691.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio229691.this.updateNowPlayingUi();
                        Radio229691.this.updatePlayPauseButtons(true);
                        Radio229691.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Radio229691.this.updatePlayPauseButtons(false);
                        Radio229691.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio229691.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio229691.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    Radio229691.this.seekBar.setProgress(position);
                    Radio229691.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio229691.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0)));
                }
                return;
            }
            if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped and the title is not
                // no_track, the title is cleared; example: stopped with title "Song" becomes an
                // empty title.
                String nowPlayingText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio229691.this.getString(R.string.no_track);
                }
                else if (Radio229691.this.audioService != null && Radio229691.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio229691.this.statusText != null && !Radio229691.this.statusText.equals(Radio229691.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio229691.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR shows its message in the title; TRACK_CHANGED leaves the controls as they
            // are.
            if (!"com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action) && "com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio229691.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of every playlist track in line with the files and the player. */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * doInBackground reads everything through this field, so it must be set before execute().
         */
        Radio229691 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // cacheAvailable comes from NetworkState.isWifi(); a pinned item stays pinned only
                // when it is true and the cached file exists.
                final boolean cacheAvailable = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, comparing with an empty item means no row
                    // is treated as the current one.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so cancel(true) from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is gone is unpinned. An unpinned
                                // DOWNLOADED item is pinned when its file is present, and set back
                                // to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item downloads only when downloads are allowed and the
                                // track is downloadable and not a live stream; a PLAYING or
                                // STREAMING item that is not the current track becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the pin and file checks run; rows that need no change
                    // continue before changed is set.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the pass finished without cancellation and changed something.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean serviceFollowsPlaylist = false;
            final String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceFollowsPlaylist must be computed before this.playlist is replaced below.
                // It compares the service's playlist with the playlist this screen held before the
                // load, and is true when the service has none or is on that same playlist.
                if (Radio229691.this.audioService != null && (Radio229691.this.audioService.getPlaylist() == null || Radio229691.this.audioService.getPlaylist().matches(Radio229691.this.playlist))) {
                    serviceFollowsPlaylist = true;
                }
                // The saved repeat mode and order replace the ones from the file, so the
                // preferences win over the stored playlist.
                final Playlist.RepeatMode repeatMode = Radio229691.this.getSavedRepeatMode();
                final Playlist.PlayOrder playOrder = Radio229691.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio229691_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Radio229691.this.playlist = loadedPlaylist;
                    Radio229691.this.playlist.repeatMode = repeatMode;
                    Radio229691.this.playlist.playOrder = playOrder;
                    Radio229691.this.syncServicePlaylist(Radio229691.this.playlist);
                    Radio229691.this.refreshAdapter();
                    // The loaded playlist is saved again right away, after its modes are applied.
                    Radio229691.this.savePlaylist();
                    if (serviceFollowsPlaylist) {
                        Radio229691.this.audioService.setPlaylist(Radio229691.this.playlist);
                        Radio229691.this.audioService.playerType = 3;
                    }
                    Radio229691.this.updateNowPlayingUi();
                    if (Radio229691.this.audioService != null && Radio229691.this.isPlayingThisPlaylist() && Radio229691.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio229691.this.startTimeBlink();
                    }
                }
                return;
            }
            // No saved file to use: the playlist is built from the resource arrays instead.
            if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio229691.this.expandPlaylist();
                return;
            }
            // Same handling as PLAYLIST_LOADED, without the extra save, since the expand request
            // already asked the manager to save. The refresh animation stops even when no playlist
            // came back.
            if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio229691.this.audioService != null && (Radio229691.this.audioService.getPlaylist() == null || Radio229691.this.audioService.getPlaylist().matches(Radio229691.this.playlist))) {
                    serviceFollowsPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Radio229691.this.getSavedRepeatMode();
                final Playlist.PlayOrder playOrder = Radio229691.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio229691_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Radio229691.this.playlist = expandedPlaylist;
                    Radio229691.this.playlist.repeatMode = repeatMode;
                    Radio229691.this.playlist.playOrder = playOrder;
                    Radio229691.this.syncServicePlaylist(Radio229691.this.playlist);
                    Radio229691.this.refreshAdapter();
                    if (serviceFollowsPlaylist) {
                        Radio229691.this.audioService.setPlaylist(Radio229691.this.playlist);
                        Radio229691.this.audioService.playerType = 3;
                    }
                }
                Radio229691.this.stopRefreshAnimation();
                return;
            }
            // Among the errors only ERROR_EXPANDING changes the screen, by stopping the refresh
            // animation.
            if (!"com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio229691.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
