/*
 * Plays a playlist's tracks with one MediaPlayer at a time and runs as a foreground service while
 * a track is preparing or playing. Started intents call play, pause, stop, next and previous, and
 * any change of state goes through setState. setState mirrors the state into the playlist, runs
 * the once-a-second position ticker, broadcasts STATE_CHANGED and rebuilds or removes the
 * notification. Playlist managers call the static hooks on a worker thread, and the hooks post to
 * the main-thread handler, so every field changes on the main thread. A PLAY for a list not yet
 * held is parked in pendingPlaylistId and pendingTrackIndex until that list's load is reported.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current {@link Playlist} with {@link MediaPlayer}. Stations bind to it with
 * {@link #ACTION_START} and drive it with started intents: {@link #getPlayAction()} (extra
 * TRACK_INDEX), pause, stop, next and previous. It reports through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows a
 * playback notification that reopens the station (the playlist id is its activity class) with
 * {@code fromNotification}.
 * <p>
 * A PLAY intent may name a playlist by PLAYLIST_ID. When the service does not hold that list and
 * the intent carries PLAYLIST_LOAD_INTENT (the manager's LOAD), it sends that intent and plays
 * TRACK_INDEX once the manager reports the list through {@link #onPlaylistLoaded}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies each value into the current playlist, so the playlist always carries the
     * service's last state.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Shared prefix of every action, extra and broadcast name, so they all live in the app's
     * package namespace.
     */
    private static final String P = "com.fennenix.muzica.populara.romaneasca.";
    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    public static final String STATE_CHANGED_BROADCAST = P + "broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED_BROADCAST = P + "broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED_BROADCAST = P + "broadcast.TRACK_CHANGED";
    public static final String ERROR_BROADCAST = P + "broadcast.ERROR";

    /** The extra that tells a station it was opened from the playback notification. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The notification channel is created on first use, and only on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Period of POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the static calls the playlist managers make. */
    private static volatile AudioService instance;

    /** Player type sent in STATE_CHANGED (stations use 3, stream). */
    public int playerType;

    /**
     * Posts the position ticker and the playlist-manager callbacks to the main thread, so service
     * state is only touched there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Written only through setState, except for its initial value.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * When true, setPlaylist starts playback at once if the service is stopped.
     */
    private boolean autoPlay;
    /**
     * Non-null only between sending a playlist LOAD intent and the matching onPlaylistLoaded or
     * onPlaylistExpanded; pendingTrackIndex is the track to play then, with -1 meaning the
     * playlist's current track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while playing, so a pause or stop ends the chain even
            // if removeCallbacks were missed.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(POSITION_CHANGED_BROADCAST);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Publishes this instance for the static playlist-manager hooks; onDestroy clears it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind may set the player type echoed in later STATE_CHANGED broadcasts; without the
        // extra the old value stays.
        if (intent != null) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond returning START_NOT_STICKY.
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stopPlayback removes the notification and leaves the foreground before stopSelf ends
            // the service.
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL lets the playlist choose the next track differently from the AUTOMATIC
                // advance at the end of a track; startCurrent then restarts from the beginning
                // even if the same track is chosen.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                startCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startCurrent();
            }
        }
        // If the system kills the service, it is not recreated until another intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops pending ticks and any playlist callbacks already posted, so none of them runs on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        // Clears the static reference only if no newer instance has already replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Called by the playlist managers on their worker thread after loading a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once, so the null check and the post use the same instance.
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the list this service is waiting for is taken; a load of any other list, or
                // a load after the wait was dropped, is ignored.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // The index is read and the wait cleared before setPlaylist, which may itself
                    // start the current track when auto-play is on; play(index) then switches to
                    // the requested track.
                    final int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist as it was before
     * expanding. A track index waiting for that list was counted on the old entries, so it is
     * dropped.
     */
    public static void onPlaylistExpanded(final Playlist previous) {
        final AudioService service = instance;
        if (service == null || previous == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The waiting index was counted on the unexpanded list, so it is dropped and the
                // later load of that list no longer starts playback.
                if (previous.id != null && previous.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    private void handlePlay(Intent intent) {
        // A missing TRACK_INDEX gives -1, which play treats as "current track, or first".
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A named list that differs from the one held, or any named list when none is held, has to
        // be loaded first.
        if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // The wait is recorded before send, so a load reported quickly still finds it.
                pendingPlaylistId = listId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The LOAD intent can no longer be sent, so the wait is cleared and a later
                    // load of that list will not start playback.
                    pendingPlaylistId = null;
                    fail(getString(R.string.player_error_no_playlist));
                }
            } else {
                fail(getString(R.string.player_error_no_playlist));
            }
            return;
        }
        // No list named, or the named list is already held: play on the current playlist.
        play(index);
    }

    /**
     * Plays track {@code index} of the current playlist (an invalid index means the current
     * track, or the first). The track already loaded resumes if paused and goes on if playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.player_error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with 5 tracks, index 7 and current index 2, track 2 plays; if the current
            // index is also invalid, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // The same track already in the player is not restarted: a paused one resumes from its
        // position.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            // A track that is preparing or playing is left running.
            if (state != PlaybackState.Stopped) return;
        }
        startItem(item);
    }

    /** Starts the playlist's current track from the beginning, or stops when there is none. */
    private void startCurrent() {
        // Callers check that playlist is non-null before calling; a null item (for example at the
        // end without repeat) stops playback.
        final AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            startItem(item);
        } else {
            stopPlayback();
        }
    }

    private void startItem(AudioItem item) {
        // The old player is released before a new one is made, so at most one exists; its late
        // callbacks fail the mp != player checks.
        releasePlayer();
        currentItem = item;
        // Listeners hear of the new track and its text before STATE_CHANGED Preparing.
        broadcast(new Intent(TRACK_CHANGED_BROADCAST));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; with no
                // folder, or an empty one, the uri is the asset path.
                final String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // An asset may be a slice of a larger file, so the descriptor's offset and
                    // length are passed; MediaPlayer lets the caller close the descriptor once
                    // setDataSource returns.
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
            // Preparation runs in the background, and onPrepared starts the track only if it is
            // still wanted.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail stops and releases the half-set-up player; the message names the title, or the
            // uri when the track has no title.
            fail(getString(R.string.player_error_opening, item.title != null ? item.title : item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player that was replaced, or stopped while preparing, is never started.
        if (mp != player || state != PlaybackState.Preparing) return;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on by its play order and repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        if (playlist == null) {
            stopPlayback();
            return;
        }
        // AUTOMATIC applies the playlist's play order and repeat mode; startCurrent stops when the
        // playlist yields no track.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        startCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail(getString(R.string.player_error_playing, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports {@code message}: ERROR comes after STATE_CHANGED Stopped. */
    private void fail(String message) {
        // Stopping first means listeners see state Stopped before they read the error.
        stopPlayback();
        broadcast(new Intent(ERROR_BROADCAST).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // Pause does nothing unless playing; a track still preparing cannot be paused.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops and releases the current track; nothing is current afterwards. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        // Any tick already queued is removed, so there is never more than one ticker chain; the
        // first tick comes one interval after Playing starts.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
        broadcast(new Intent(STATE_CHANGED_BROADCAST)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void broadcast(Intent intent) {
        // Receivers get these broadcasts only if their IntentFilter lists CATEGORY_DEFAULT,
        // because every category on an intent must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void updateNotification() {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Stopped: the service leaves the foreground and the notification is removed.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the station activity's class name; SINGLE_TOP reuses an
            // open station on top, which then sees fromNotification.
            final Intent station = new Intent().setClassName(getPackageName(), playlist.id)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes 0, 1 and 2 keep the three pending intents separate; UPDATE_CURRENT
            // refreshes the content intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, station,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        final boolean paused = state == PlaybackState.Paused;
        // The Play button sends ACTION_PLAY without extras, so handlePlay calls play(-1), which
        // resumes the paused current track.
        builder.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                getString(paused ? R.string.player_play : R.string.player_pause),
                PendingIntent.getService(this, 1, new Intent(paused ? ACTION_PLAY : ACTION_PAUSE,
                        null, this, AudioService.class), immutable));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.player_stop),
                PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class),
                        immutable));
        final Notification notification = builder.build();
        // While paused the service leaves the foreground but keeps its notification, updated in
        // place; otherwise startForeground posts it or replaces it.
        if (paused) {
            stopForeground(false);
            nm.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist the next PLAY acts on. With auto-play on, a stopped service
     * starts its current track at once.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Auto-play starts the new list's current track only when nothing is playing, preparing or
        // paused.
        if (autoPlay && newPlaylist != null && state == PlaybackState.Stopped) {
            play(newPlaylist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Milliseconds into the current track, or -1 when none is playing or paused. */
    public int getPosition() {
        // MediaPlayer is asked only in states where it holds a started track; while preparing or
        // stopped the result is -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The current track's title (its URI when untitled), or "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        // An empty title counts as missing.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title
                : (currentItem.uri != null ? currentItem.uri : "");
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.PlayOrder getPlayOrder() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /** Applies to the current playlist, which decides what follows the end of a track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }
}
