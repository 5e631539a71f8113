/*
 * Shows a playlist of radio tracks and streams, lets the user play them through a bound audio
 * service, and keeps the list, title, time and buttons in step with that service. The playlist is
 * either built straight from resource arrays or loaded and expanded by a playlist manager service,
 * which reports back through local broadcasts. onCreate wires the views and starts the playlist
 * work, onStart binds the audio service and registers the receivers, and onStop saves, unbinds and
 * unregisters. Whichever of the service connection and the playlist delivery happens last does the
 * one-time auto-play. Long-press actions cover track info, ringtone and sound settings, sharing
 * and cache handling, and shuffle and repeat choices are kept in shared preferences.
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
 * Implements three listener interfaces so that the control buttons reach onClick, and so that the
 * list adapter built in refreshAdapter (which receives this activity for its listener arguments)
 * can pass row taps to onItemClick and long presses to onCreateItemContextMenu.
 */
public class Radio229533 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" key each time.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Starts at -1 as an "unset" marker. onCreate fills it once from StationNames.getNameResId,
     * and the share code later passes it to StationNames.getName to build the fallback "listening
     * to" text when no track can be described.
     */
    int defaultTint = -1;
    /**
     * The trackInfo fields hold what the info dialog (id 2) displays. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across a restart, so an open dialog comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo", so a fetch cut short by a restart is started again, and it is cleared
     * when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from the Downloader error callback and read on the UI thread.
     * It holds the last stream URI whose status page could not be read, and isNewHtml uses it to
     * skip a second attempt on the same URI.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so that no cache reconciliation outlives the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * autoPlayPending asks for track 0 and autoPlayTrack (-1 for none) asks for a given track.
     * Both are consumed once by whichever of onServiceConnected or refreshAdapter first has both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * playlistExpandable is true when the track arrays need the playlist manager; refreshAvailable
     * decides whether the refresh menu item is kept. Both are saved in the instance state.
     */
    private boolean playlistExpandable;
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress must show but the menu item does not exist yet;
     * onCreateOptionsMenu reads it and expands the item once it is created.
     */
    private boolean refreshSpinning;
    boolean showingTrackInfo;

    private AudioService audioService;
    /**
     * Both are -1 when nothing is pending. pendingPermRequest holds the kind (1 ringtone, 2
     * notification, 3 alarm), and pendingPermType holds the track index despite its name. They
     * survive the permission round-trips so the request can finish once permission arrives.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    private String statusText;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
    /**
     * Both are overwritten by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch contrast.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * Checking both in onStart keeps a second bind from starting while the first is still in
     * flight, and onStop clears both only after it has unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * With these initial values, share is the only one of the four context menu sound and share
     * entries that onCreateItemContextMenu offers; the other three each need their flag to be
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private View trackInfoView;

    private int toolbarColor;
    /**
     * Flipped on every tick of progressBlinker so that successive ticks alternate the time view
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread. Background callbacks use
     * it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation taken in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Runs when the audio service bind completes. It stores the service, refreshes the now-playing
     * views, reconciles which playlist instance both sides use, and then performs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands the service back through a get() call; the result can be null,
            // which is why each following step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            updateNowPlayingUi();

            // A service already paused on this playlist gets the blinking time display straight
            // away, as the STATE_CHANGED Paused broadcast would give.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(progressBlinker != null) progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist with auto-play off. If the
                // service already holds a matching playlist, this screen adopts the service's
                // instance instead, so the current index and playback state are shared and the
                // adapter is pointed at that same object.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // Auto-play is allowed when the service is stopped, or paused on some other
                // playlist. For example, reopening the screen while this playlist is paused gives
                // false, so a track the user paused is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launch intent takes priority over the generic "play
                // the first track" request. Both flags are cleared whether or not playback starts,
                // so auto-play is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at "audio_cache.dat" and merges in this
     * screen's own "Radio229533_cache.dat" record file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio229533_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any queued cache request is dropped along with the connection, since nothing can
            // serve it.
            pendingTask = null;
        }
    };
    /**
     * Each tick swaps the current-time view between visible and invisible, which makes the time
     * blink. It is started for the paused state; Playing, Stopped and Preparing stop it and force
     * the view visible again, so it never stays hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229533_activity_title);
    }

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
            if (ringtoneAllowed && isOnCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch(requestCode) {
            case 50:
                boolean canWrite = this.canWriteSettings();
                if(canWrite) {
                    if (this.pendingPermRequest != -1 && this.pendingPermType != -1) {
                        this.requestRingtoneSet(this.pendingPermRequest, this.pendingPermType);
                    }
                } else {
                    this.pendingPermRequest = -1;
                    this.pendingPermType = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The playlist is handed over before the play intent, so the service plays
                        // from this screen's list and not from one it held before.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Index 0 is sent when no playlist exists, so the service still receives a
                        // track index.
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays another playlist, or none, only this screen's cursor
                    // moves, and notifyDataSetChanged redraws the highlighted row.
                    if(isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    if(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A playlist with no repeat mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem clicked;
        int id = item.getItemId();
        if(id != -1) {
            int groupId = item.getGroupId();
            // The info request stores the item and opens the progress dialog; onPrepareDialog for
            // id 3 then starts the actual fetch.
            if (groupId == 6) {
                // track info
                if (this.playlist != null) {
                    clicked = this.playlist.getItem(id);
                    if (clicked != null) {
                        clicked.type.isLiveStream();
                        pendingTrackItem = clicked;
                        showDialog(3);
                    }
                }
                return true;
            }
            boolean isPlayingNow;
            Intent si, gi;
            PendingIntent playPendingIntent;
            switch (groupId) {
                // The sound entries all need two permissions in turn: first the system settings
                // write permission (requested through the system screen), then the storage
                // permission in requestRingtoneSet. The track index stays pending across both
                // steps.
                case 1:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) this.requestRingtoneSet(1, id);
                        else this.requestWriteSettings(1, id);
                        return true;
                    }
                    break;
                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) this.requestRingtoneSet(2, id);
                        else this.requestWriteSettings(2, id);
                        return true;
                    }
                    break;
                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) this.requestRingtoneSet(3, id);
                        else this.requestWriteSettings(3, id);
                        return true;
                    }
                    break;
                case 4:
                    if(shareAllowed) {
                        // si stays null when the playlist or item is missing, so the share sheet
                        // only opens after a toast-free path has built the text.
                        si = null;
                        if (playlist != null) {
                            clicked = playlist.getItem(id);
                            if (clicked != null) {
                                String trackInfo = this.describeTrack(clicked);
                                // Falls back to the station name wrapped in the "listening to"
                                // string when the track description comes back empty.
                                if (trackInfo.length() == 0) {
                                    trackInfo = this.getString(R.string.listening_to,
                                            StationNames.getName(this, defaultTint));
                                }
                                si = new Intent(Intent.ACTION_SEND);
                                si.setType("text/plain");
                                si.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (si != null) {
                            this.startActivity(si);
                            return true;
                        }
                    }
                    break;
                case 11:
                    // play from cache
                    if (playlist != null) {
                        clicked = playlist.getItem(id);
                        if (clicked != null && clicked.isDownloadable() && !clicked.type.isLiveStream()) {
                            // Two separate codes from RequestCodes.next keep the nested load
                            // PendingIntent and the play PendingIntent from being matched to the
                            // same PendingIntent record, since PendingIntent.getService with equal
                            // intents and the same code returns the existing one.
                            int requestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            String title = clicked.title;
                            Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE",
                                    3);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio229533_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load "Radio229533_playlist.json", along with the playlist
                            // id and manager prefix.
                            Intent loadIntent = Radio229533_PlaylistManager.createLoadIntent(
                                    this, "Radio229533_playlist.json");
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // When the cache service is connected it is called directly;
                                // otherwise the same request goes as a DOWNLOAD intent with
                                // AUTOPLAY set and the play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(clicked.uri,
                                            false, true, playPendingIntent);
                                } else {
                                    Intent dl = new Intent(
                                            "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    dl.putExtra(
                                            "com.fennenix.muzica.populara.romaneasca.extra.FROM_URI",
                                            clicked.uri);
                                    dl.putExtra(
                                            "com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY",
                                            true);
                                    dl.putExtra(
                                            "com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(dl);
                                }
                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null; the user
                            // sees a toast, and the item still counts as handled.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // download into the cache
                    if (this.playlist != null) {
                        clicked = this.playlist.getItem(id);
                        if (clicked != null && clicked.isDownloadable() && !clicked.type.isLiveStream()) {
                            // Plain download into the cache, either by a direct call or by a
                            // DOWNLOAD intent with AUTOPLAY false, so nothing starts playing when
                            // it completes.
                            if (audioCacheService != null) {
                                audioCacheService.download(clicked.uri);
                                return true;
                            }
                            Intent dl = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            dl.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI",
                                    clicked.uri);
                            dl.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                            startService(dl);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // cancel the download
                    if (playlist != null && audioCacheService != null) {
                        clicked = playlist.getItem(id);
                        if (clicked != null) {
                            audioCacheService.cancelDownload(clicked.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups simply play the row, the same as a tap on it.
                case 14:
                case 15:
                    this.playTrack(id);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause (16) and stop (17) act only when the long-pressed row is the current
                    // track of the playlist the service is playing; for any other row nothing is
                    // sent.
                    isPlayingNow = audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if(isPlayingNow) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        si = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        this.startService(si);
                        return true;
                    }
                    break;
                case 17:
                    isPlayingNow = audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if(isPlayingNow) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        si = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        this.startService(si);
                        return true;
                    }
                    break;
                case 18:
                    // restart from the beginning
                    boolean restartable = false;
                    if(audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            // stop playing
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            // A row that is playing counts as restartable even without the cache
                            // service (playback is stopped); a row that is not playing needs the
                            // cache service to reset its position.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            restartable = true;
                        } else if (audioCacheService != null) {
                            // reset the position
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            restartable = true;
                        }

                        if (restartable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // delete from cache
                    if (playlist != null) {
                        clicked = playlist.getItem(id);
                        if (clicked != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(clicked.uri);
                                return true;
                            }
                            gi = new Intent(
                                    "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            gi.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI",
                                    clicked.uri);
                            this.startService(gi);
                            return true;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio229533_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout
            // instead of taking the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton !=  null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only while still -1, so this lookup happens once per instance.
        if(defaultTint == -1) {
            defaultTint = StationNames.getNameResId(this);
        }

        boolean isResuming = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // isResuming is true when a track info fetch was running at save time; the assignment
            // also restores pendingTrackItem.
            isResuming = (pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title text at once, before the service reconnects and sends fresh
            // state.
            if(statusText != null) this.setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification asks for auto-play. For
        // example, after a rotation savedInstanceState is non-null, so a playing or paused track
        // is left alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is not already loading, an expandable playlist is loaded from
        // its saved file; a plain one is built here directly from the title, file, description and
        // type arrays.
        if(!Radio229533_PlaylistManager.isLoading(this)) {
            boolean tracksAvailable = Playlist.isExpandable(this,
                    R.array.Radio229533_track_types, R.array.Radio229533_track_files);
            playlistExpandable = tracksAvailable;
            if(playlistExpandable) {
                refreshAvailable = true;
                // 24 * 3600 * 1000 = 86,400,000 ms, one day. While the info dialog is showing or a
                // fetch is being resumed, 0 is passed instead.
                long maxAge = showingTrackInfo || isResuming ? 0 : 24 * 3600 * 1000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio229533/radio_playlist_790467_340820_229533";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio229533_track_files,
                        R.array.Radio229533_track_titles,
                        R.array.Radio229533_track_descriptions,
                        R.array.Radio229533_track_types);
                // The same source, play order, repeat and id settings as expandPlaylist uses, with
                // the play order taken from the saved preference.
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.playOrder = this.getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                playlist = withTracks.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already running, for example after a rotation, so none is started. The
            // flags are recomputed only on a fresh start, and the refresh progress is shown if the
            // manager is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio229533_track_types,
                        R.array.Radio229533_track_files);
                refreshAvailable = playlistExpandable;
            }
            if(Radio229533_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColor derive the control color from the toolbar theme.
        this.applyToolbarColor(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface di) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next showDialog(3) builds a new one; the removal happens only when a
                        // task was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad( );
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the expansion replaces the
                // playlist.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing text (skipping the no-track
                // placeholder) plus the URI of a URL item. Without a service track, it describes
                // the playlist's current item, and as a last resort it uses the station name.
                String nowPlaying = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentSong = audioService.getCurrentItem();
                    if(currentSong != null && currentSong.isUrl()) {
                        if(nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentSong.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.describeTrack(playlist.getCurrentItem());
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to,
                            StationNames.getName(this, defaultTint));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(sendIntent);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent goAway = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(goAway);
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each of the artist, album, year, status and description sections follows one
                // rule: a non-empty value shows its heading, divider and text, and an empty or
                // null value hides all three.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(t != null) {
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                this.getString(R.string.track_has_no_title));
                    }
                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(h != null) h.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(h != null) h.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(t != null) t.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(h != null) h.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(h != null) h.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(t != null) t.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(h != null) h.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(h != null) h.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(t != null) t.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(h != null) h.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(h != null) h.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(t != null) t.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(h != null) h.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            final ScrollView s = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (s != null) {
                                // Posted so the scroll is applied after the dialog has laid out
                                // its text; scrolling earlier would have no content height to move
                                // through.
                                s.post(new Runnable() {
                                    public void run() {
                                        s.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(h != null) h.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(t != null) t.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if(item != null) {
                    // Live streams have their status page fetched unless that URI failed before.
                    // Local assets are read through a file descriptor, and any other URI goes to
                    // RemoteMetadataTask. Each path ends in showTrackInfo.
                    if(item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            Downloader.ResultListener shoutcastHandler = new Downloader.ResultListener() {
                                public void onResult(LoadResult result) {
                                    showTrackInfo(item, result);
                                }

                                public void onError(String uri, int code) {
                                    // These two failures record the URI, so the next info request
                                    // for the same stream shows the basic info without fetching.
                                    if (code == Downloader.ERROR_NO_CONNECTION || code == Downloader.ERROR_NOT_A_STATUS_PAGE) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            Downloader shoutcastTask = new Downloader(shoutcastHandler);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                        } else {
                            this.showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        // The listener ignores the TrackInfo it gets and always passes an empty
                        // result, so only the item's own title and description reach the dialog.
                        TrackInfoListener l = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, LoadResult.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetFileDescriptor descriptor2 = null;
                            trackInfoTask = new AssetInfoTask(l);
                            try {
                                String fName = item.uri;
                                String prefix = playlist.folder;
                                // The playlist folder is prefixed when set. For example, folder
                                // "music" and uri "a.mp3" open the asset "music/a.mp3".
                                if (prefix != null && !"".equals(prefix)) {
                                    fName = prefix + "/" + fName;
                                }
                                descriptor2 = this.getAssets().openFd(fName);
                                AssetInfoTask task = (AssetInfoTask)trackInfoTask;
                                task.execute(new AssetFileDescriptor[] { descriptor2 });
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posted so the dialog is removed after onPrepareDialog
                                    // returns, before the basic info is shown.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteMetadataTask(l);
                            RemoteMetadataTask task = (RemoteMetadataTask) trackInfoTask;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing is pending, for example a dialog restored without a saved item, so
                    // the progress dialog is removed on the next loop turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio229533_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final ScrollView s = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (s != null) {
                trackInfoScrollY = s.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent uses the START action and the same player type extra as every play
            // intent here.
            Intent bindIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter ptFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            ptFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // reach them.
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, ptFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter ptFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            ptFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ptFilter);
        }
        if(playlistReceiver == null) {
            IntentFilter ptFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ptFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.ERROR");
            ptFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, ptFilter);
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio229533_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView matters beyond memory: updateNowPlayingUi rewrites the title
        // only when this reference is null, so the next onStart shows a fresh title.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int tint, int contrast) {
        if (tint !=  -1) {
            toolbarColor = tint;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColor(contrast);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int index) {
        if(index < 0) return;
        playTrack(index);
        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores an empty base playlist with this screen's path, source, order, repeat and id as the
     * manager's last playlist, then asks the manager to fill it from the four resource arrays and
     * save the result to "Radio229533_playlist.json". The refresh progress shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio229533_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio229533/radio_playlist_790467_340820_229533";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio229533_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229533_track_files);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229533_track_titles);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229533_track_descriptions);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229533_track_types);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229533_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();

    }

    /**
     * Runs in the background to bring the cache service's records for each playlist item in line
     * with the files on disk and with what the player is doing. The activity field must be set
     * before execute. It returns whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Radio229533 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.audioCacheService != null) {
                // The file checks below depend on this NetworkState.isWifi result: when it is
                // false, every pinned item is unpinned and every downloaded one is reset to NONE,
                // whether or not its file exists.
                boolean storageAvailable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean isPlayingNow =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem playingItem;
                    if (isPlayingNow) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder item, so isSameAs always has something to compare with
                        // when the service plays another playlist.
                        playingItem = AudioItem.empty();
                    }
                    int playlistLen = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistLen && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record stays pinned only if its file still exists; a
                                // downloaded record without the pin is pinned if its file exists
                                // and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    // check whether the cached file is still on disk
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed.
                                // PLAYING or STREAMING records for anything other than the
                                // service's current item are reset to STOPPED, so a row does not
                                // keep showing stale playback.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingNow || !isNowPlaying)) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets its record set to STREAMING, PLAYING
                            // or PAUSED to match the player; a stopped player leaves the record as
                            // it was.
                            if (isPlayingNow && isNowPlaying) {
                                AudioCacheService instance;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        instance = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        instance = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    instance = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                instance.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-presence checks run, with the same outcomes
                    // as above.
                    int playlistLen = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistLen && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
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
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed;
            changed = (Boolean)result;
            // Nothing is redrawn after a cancel, when nothing changed, or when the list view is
            // gone.
            if(!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both registered actions are recognised and return without touching the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes its repeat and order from preferences, is synced into the service and shown.
     * NOT_LOADED starts an expansion, and only ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the playlist this screen had until now.
                boolean canAutostart = (audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist lastPlaylist = Radio229533_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    // Repeat comes from getSavedRepeatMode and play order from getPlaylistMode,
                    // whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again with the repeat and order values applied
                    // here; the expanded path skips this because the expand request asked the
                    // manager to save.
                    savePlaylist();
                    if (canAutostart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if(audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Paused) {
                            if(progressBlinker != null) progressBlinker.start();
                        }
                    }
                }
            } else if("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canAutostart = (audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist lastPlaylist = Radio229533_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (canAutostart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs newPlaylist in the service while keeping the service's place. When the service's
     * playlist differs from the local one but matches the new one, the current index is carried
     * over. It is searched again if the old index no longer points at the item being played. A
     * non-matching service playlist is left in place and nothing is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentPosition = currentPlaylist.getCurrentIndex();
                    // For example, if the service's index 4 now holds item X but it is playing Y,
                    // and Y sits at 7 in the new list, index 7 is used. A search by URI follows
                    // when the item search gives -1, and an index that is still invalid is not
                    // applied.
                    if (currentPosition == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentSong = audioService.getCurrentItem();
                        if (currentSong != null) {
                            currentPosition = newPlaylist.indexOf(currentSong);
                            if (currentPosition == -1) {
                                // fall back to matching by URI
                                currentPosition = newPlaylist.indexOfUri(currentSong.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The playback state is copied across, so the new list shows the service's current
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playback state and current
     * track, to this activity's own preferences; refreshAdapter reads "listIndex" back to restore
     * the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int activeItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (activeItem == RecyclerView.NO_POSITION) activeItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", activeItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isOnCellular() {
        final TelephonyManager tm = (TelephonyManager) this.
                getSystemService(Context.TELEPHONY_SERVICE);
        // True when the device reports a phone radio, and also when no TelephonyManager is
        // available. This gates the ringtone menu entry and the ringtone type in
        // setItemAsRingtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // The system settings write permission is a runtime grant only from API 23; earlier
        // releases grant it with the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only with a connected cache service and a non-empty name whose resolved cached path
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Applies the audio service's broadcasts to the controls, and ignores all of them while the
     * service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // don't need to do anything if the player is not playing this playlist
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is not a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch(state) {
                    case Playing:
                        Radio229533.this.updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // A stop resets the seek bar and time to zero and shows the play button. It
                    // blanks the title unless the placeholder "no track" text is shown.
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's title and the pause button at once and
                    // resets the progress to zero before playback begins.
                    case Preparing:
                        if(audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPosition;
                if(seekBar != null) {
                    currentPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    // The same position is formatted for the time label whether or not the seek
                    // bar exists.
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    currentPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" placeholder. Text arriving while the service is
                // stopped and a real title is shown becomes an empty string, which keeps the title
                // blank after a stop.
                if(trackName == null || trackName.length() == 0) {
                    trackName = Radio229533.this.getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                    trackName = "";
                }
                setTrackTitle(trackName);
            } else if("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Records the pending request, then sets the sound at once if the storage permission is
     * already granted. Otherwise it asks for the permission, after an explanation dialog when
     * Android says one should be shown. The answer arrives in onRequestPermissionsResult with
     * requestId as the request code.
     */
    private void requestRingtoneSet(int requestId, int audioIndex) {
        this.pendingPermRequest = requestId;
        this.pendingPermType = audioIndex;
        Context context = this;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED) {
            switch(requestId) {
                case 1:
                    setItemAsRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                this.showPermissionDialog(this.getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The explanation dialog's OK uses the stored
                                        // pendingPermRequest as the request code and returns early
                                        // so the pending pair is kept for the result. Cancel,
                                        // dismissal and other buttons clear it.
                                        ActivityCompat.requestPermissions(
                                                Radio229533.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                    default:
                                        break;
                                }
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist matches this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if(audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            thisPlaylist = true;
        }
        return thisPlaylist;
    }

    /**
     * A titled track becomes "title (album, artist, year)" using whichever parts are present. For
     * example, "Song" with album "A", year "1999" and no artist gives "Song (A, 1999)". URL items
     * have their URI appended, and an untitled item falls back to its URI. The result is always
     * wrapped in the "listening to" string.
     */
    private String describeTrack(AudioItem currentSong) {
        String description;

        description = "";
        if(currentSong != null) {
            String btitle = currentSong.title;
            if(btitle != null && btitle.length() > 0) {

                String album = currentSong.album;
                String artist = currentSong.artist;
                String year = currentSong.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    btitle += " (";
                    if(hasAlbum) {
                        btitle += album;
                        if(hasArtist) btitle += ", " + artist;
                        if(hasYear) btitle += ", " + year;
                    } else if(hasArtist) {
                        btitle += artist;
                        if(hasYear) btitle += ", " + year;
                    } else {
                        if(hasYear) btitle += year;
                    }
                    btitle += ")";
                }
                if(currentSong.isUrl()) {
                    if(btitle.length() > 0) btitle += " ";
                    btitle += currentSong.uri;
                }
                description = btitle;
            } else {
                String burl = currentSong.uri;
                if(burl != null && burl.length() > 0) {
                    description = currentSong.uri;
                }
            }
        }
        description = this.getString(R.string.listening_to, description);
        return description;
    }

    /**
     * May be called from background callbacks, so it clears the task fields at once and does all
     * dialog work through the handler. The progress dialog is removed, the fields are filled, and
     * the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item,
                               final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // An identity comparison with LoadResult.empty() picks the basic path: the
                    // item title and an empty status section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        String formatted;
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title from the status page is placed under the item
                            // title after two line breaks, using the system line separator.
                            trackInfoTitle = item.title + line + line + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate. A non-zero status counts as
                        // online.
                        formatted = getString(
                                result.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        formatted += line;
                        formatted += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        formatted += line;
                        formatted += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        formatted += line;
                        formatted += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        formatted += line;
                        formatted += getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = formatted;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * The order goes to the local playlist and to the service's own playlist object, and is stored
     * as "PLAYLIST_MODE", which getPlaylistMode reads first next time. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toastMessage) {
        if(playlist != null) playlist.playOrder = mode;
        
        Playlist t;
        t = null;
        if(audioService != null) t = audioService.getPlaylist();
        if(t != null) {
            t.playOrder = mode;
        }

        SharedPreferences sharedPrefs = this.getPlaylistPrefs();
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * The repeat mode goes to the service through its setter and to the local playlist, and is
     * stored as "REPEAT_MODE", which getSavedRepeatMode reads when a playlist is delivered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) audioService.setRepeatMode(repeatMode);
        if(playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences sharedPrefs = this.getPlaylistPrefs();
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * Pause shows only while this playlist is playing, and play shows otherwise; exactly one of
     * the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean toggle = (isPlaying && isPlayingThisPlaylist());
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(toggle) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(toggle) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    
    private boolean isNewHtml(final String html) {
        // true when the URI differs from the last one whose metadata failed
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Opens the system screen where the user grants this package the settings write permission,
     * with request code 50, so onActivityResult can resume. Declining or dismissing clears the
     * pending request.
     */
    private void requestWriteSettings(final int permReq, final int trackIdx) {
        this.pendingPermRequest = permReq;
        this.pendingPermType = trackIdx;
        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
    }
    
    /**
     * A named preferences file that holds the shuffle and repeat choices; it is separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPlaylistPrefs() {
        final SharedPreferences sharedPrefs = this.getSharedPreferences(
                "com.fennenix.muzica.populara.romaneasca.AudioActivity", Context.MODE_PRIVATE);
        return sharedPrefs;
    }
    
    /**
     * One toast is reused, so quick repeated taps replace its text instead of queueing a new toast
     * each time.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The saved preference wins. Without one, the order comes from the local playlist, then from
     * the service, then defaults to SEQUENTIAL. A stored name that is not a PlayOrder constant
     * makes valueOf throw.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = this.getPlaylistPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(saved != null) {
            mode = Playlist.PlayOrder.valueOf(saved);
        }
        if(mode == null) {
            if(playlist != null) mode = playlist.playOrder;
            else if(audioService != null) mode = audioService.getPlayOrder();
            else mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPlaylistPrefs();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    private void applyToolbarColor(int color) {
        int layoutColor;
        // With -1, the text color for the theme's toolbar color is used. If the theme attribute
        // does not resolve, themeColor keeps its previous value.
        if(color == -1) {
            int actionBarTheme = ThemeUtils.getThemeResId(this,
                    com.fennenix.muzica.populara.romaneasca.R.attr.toolbar_theme);
            if(actionBarTheme != 0) {
                layoutColor = ThemeUtils.getThemeColor(this, actionBarTheme);
                color = ThemeUtils.getTextColor(layoutColor);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        toolbarTint = themeColor;
        int actionBarTheme = ThemeUtils.getThemeResId(this,
                com.fennenix.muzica.populara.romaneasca.R.attr.toolbar_theme);
        if(actionBarTheme != 0) {
            layoutColor = ThemeUtils.getThemeColor(this, actionBarTheme);
            toolbarTint = ThemeUtils.getTintColor(layoutColor, themeColor);
        }
        // SRC_IN replaces the icon colors with themeColor while keeping their shapes; the title
        // and time text get the same color.
        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        ImageView buttonView = (ImageView)this.findViewById(
                com.fennenix.muzica.populara.romaneasca.R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, tintMode);
        }
        buttonView = (ImageView)this.findViewById(
                com.fennenix.muzica.populara.romaneasca.R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, tintMode);
        }
        TextView trackTitleView = (TextView) findViewById(
                com.fennenix.muzica.populara.romaneasca.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(
                com.fennenix.muzica.populara.romaneasca.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        buttonView = (ImageView)this.findViewById(
                com.fennenix.muzica.populara.romaneasca.R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, tintMode);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set when isOnCellular is true. Only then
     * is SetRingtoneService started with the item, its folder and the ringtone type.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem clicked =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (clicked != null) {
                    if(clicked.type.isLiveStream()) {
                        String mediaType = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean onCellular = isOnCellular();
                    if(onCellular || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", clicked);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTimeText(String time) {
        // The view is looked up once and then reused until onStop clears the seek bar and title.
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(com.fennenix.muzica.populara.romaneasca.R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(time);
    }
    
    /**
     * The index must name a row the adapter returns and a service must be connected, or nothing
     * plays. The playlist is handed to the service before the play intent, and the same intent is
     * used to bind if no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem clicked = null;
        if (adapter != null) {
            clicked = (AudioItem) adapter.getItem(index);
        }
        if (clicked != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }
    
    private void setTrackTitle(String title) {
        // Kept in statusText, so the title survives a restart through the saved state.
        statusText = title;
        if(trackTitleView == null) trackTitleView = (TextView)findViewById(com.fennenix.muzica.populara.romaneasca.R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(title);
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int mediaType;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                mediaType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                mediaType = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(mediaType);
    }

    /**
     * The age limit is passed to the manager as MAX_AGE_MILLISECS with the playlist file name; the
     * reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long minimumAgeMillis) {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.action.LOAD",
                null, this, Radio229533_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229533_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then restores the
     * saved scroll. Auto-play follows the same rules as onServiceConnected. Without a service the
     * flags stay set, so the connection callback can still use them.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio229533));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int headerItem = 0;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            headerItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(headerItem);
            }
        }

        if (playlist != null && audioService != null) {
            boolean shouldPlay;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                shouldPlay = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                shouldPlay = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;
                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending there is nothing to clear, so it returns
                // here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist reaches the manager through its static last-playlist slot, which must be set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229533.PlaylistManager.action.SAVE",
                null, this, Radio229533_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229533_playlist.json");
        Radio229533_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * With a menu item, its action view is expanded now; without one, refreshSpinning records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean isSpinning;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            isSpinning = false;
        } else {
            isSpinning = true;
        }
        refreshSpinning = isSpinning;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when no title
     * view is cached, the time is set (a position of -1 gives "0:00"), the one-second progress
     * updates start while playing, and the play and pause buttons are updated.
     */
    private void updateNowPlayingUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if(trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int timePos;
                String timeString;
                timePos = audioService.getPosition();
                if(timePos != -1) {
                    timeString = TimeFormatter.format(timePos);
                } else {
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Starts the progressRunnable chain; each run reschedules itself after 1000 ms
                    // for as long as the service reports it is playing.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and the time label from the service position about once a second. It
     * reschedules on the seek bar when that exists and on the time view otherwise, and the chain
     * ends on the first run that finds the service not playing.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if(audioService != null) {
                int timePos;
                String timeString;
                if(seekBar != null) {
                    timePos = audioService.getPosition();
                    if(timePos != -1) {
                        seekBar.setProgress(timePos);
                        timeString = TimeFormatter.format(timePos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(timePos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    timePos = audioService.getPosition();
                    if(timePos != -1) {
                        timeString = TimeFormatter.format(timePos);
                        setCurrentTimeText(timeString);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

}
