/*
 * Drives a radio playlist screen: it shows a list of tracks, plays them through a bound audio
 * service, and keeps the rows, a control bar and a track info dialog in step with that service.
 * The playlist comes either straight from resource arrays or, when expandable, from a playlist
 * manager service whose results arrive as local broadcasts. onStart() binds the audio service and
 * registers the receivers; onStop() saves, unbinds and unregisters them. Service broadcasts and
 * the service connection both feed refreshPlaybackUi(), updatePlayPauseButtons() and the list
 * adapter. Ringtone, share, download and info actions come from each row's context menu.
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
 * The activity is its own click, row click and row context menu listener. refreshPlaylistView()
 * passes it three times to the AudioListAdapter it creates, and onClick() switches on the view id
 * of the control bar buttons and of the shuffle and repeat indicators.
 */
public class Radio229547 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for the deprecated showDialog() machinery. onCreateDialog() builds each dialog
     * the first time, onPrepareDialog() runs on every show, and removeDialog() discards a built
     * dialog so the next show builds it afresh.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes kept apart by purpose: 50 returns through onActivityResult() from the
     * write-settings screen, while 1 to 3 return through onRequestPermissionsResult() after the
     * storage prompt and name the ringtone action to resume.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Ringtone types sent to SetRingtoneService and accepted by getRingtoneTypeName(). The alarm
     * differs from its request code, 4 against 3, so the switches that turn codes into types must
     * be kept in step with both sets.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. An entry's group says which action it is and its item id carries the
     * playlist position, so onContextItemSelected() switches on the group and reads the position
     * from the id. The numbers must stay distinct from each other.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CANCEL = 18;
    private static final int GROUP_DELETE_FILE = 19;

    /**
     * The player type written into every play intent and every playlist hand-off to the audio
     * service in this activity.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the audio service's current track. It returns true when any record changed, so the
     * list is redrawn only then. m_activity must be assigned before execute(); doInBackground
     * dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Every field the pass reads, from the playlist to the recycler view, is reached through
         * this reference.
         */
        Radio229547 m_activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Becomes true as soon as any cache record is written during the pass and is never
            // reset, so one change anywhere is enough for onPostExecute() to redraw the whole
            // list.
            boolean updated = false;

            // Both a playlist and a bound cache service are needed; with either missing the pass
            // returns false and nothing is redrawn.
            if (m_activity.playlist != null && m_activity.cacheService != null) {
                String uri;
                // The network state is read once, before the loop, so every entry in one pass is
                // judged against the same values even if the connection changes mid-pass. Keeping
                // a cached flag needs Wi-Fi, so a pass on mobile data clears every pinned record
                // it reaches.
                boolean wifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (m_activity.audioService != null) {
                    // Get the current track so we can avoid stopping it.
                    boolean currentTrack = m_activity.playlist.matches(m_activity.audioService.getPlaylist());
                    AudioItem currentItem = currentTrack ? m_activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioCacheService cache = m_activity.cacheService;
                    int count = m_activity.playlist.size();

                    // isCancelled() is tested before each entry, so a cancel from onStop() stops
                    // the pass between entries; an entry already being handled is finished first.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = m_activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            // Both this and currentTrack must be true for the entry to count as
                            // the service's live track, which keeps its active state and receives
                            // the service's state below.
                            boolean currentItemTrack = item.isSameAs(currentItem);

                            // Check for a cached file state change
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                // Pinned records are kept only while on Wi-Fi with the cache file
                                // present; a pinned record on mobile data loses its flag even when
                                // the file exists.
                                if (cacheItem.pinned) {
                                    // Clear the flag if it points to a non-existent file.
                                    if (!(wifi && m_activity.isCachedFile(cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else { // No flag set
                                    // A DOWNLOADED record with no cached flag either gains the
                                    // flag (on Wi-Fi, with the file present) or drops back to
                                    // NONE. Both outcomes change the record, so updated is set
                                    // either way.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && m_activity.isCachedFile(cacheItem.fileName)) {
                                            cache.setItemFlag(uri, true);
                                        } else {
                                            // Without Wi-Fi or without the file, the record drops
                                            // back to NONE instead of staying DOWNLOADED.
                                            cache.setItemState(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // The state checked below is read from the record object fetched
                                // at the start of this entry.
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Only QUEUED entries start a download here, and only when the
                                // network allows downloads and the item is downloadable and not a
                                // live stream. Starting a download does not set updated; the cache
                                // service's own updates cover that.
                                if (downloadAllowed && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                           cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // Stop any playing tracks that are not the current track.
                                    if (!currentTrack || !currentItemTrack) {
                                        // A PLAYING or STREAMING record is stale when this
                                        // playlist is not the service's playlist, or when the
                                        // entry is not the service's current item. Such records
                                        // are demoted to STOPPED so only one row shows as active.
                                        cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Sync values for the current track with the audio service.
                            if (currentTrack && currentItemTrack) {
                                // The service decides the state of the current track. Only playing
                                // and paused are pushed into the cache; a stopped service leaves
                                // the record as it was.
                                AudioService audio = m_activity.audioService;

                                if (audio.isPlaying()) {
                                    // isStreaming() decides which active state is written:
                                    // STREAMING when it reports true, PLAYING otherwise. The
                                    // record is rewritten on every pass while the service plays,
                                    // so updated is set and the list redraws each time.
                                    if (audio.isStreaming()) {
                                        cache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (audio.isPaused()) {
                                    // A paused service writes PAUSED, which the demotion step
                                    // above leaves alone, since only PLAYING and STREAMING records
                                    // are demoted.
                                    cache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    } // for
                } else {
                    // We only get here if there's a playlist, but no audio service.
                    int count = m_activity.playlist.size();
                    // Without a service only the cached-file flag is reconciled; playback states
                    // are not touched. Each continue skips the updated flag for an entry that
                    // needed no change.
                    AudioCacheService cache = m_activity.cacheService;

                    // Same per-entry cancellation check as the first loop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = m_activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                // A pinned record survives only on Wi-Fi with its file present;
                                // the continue skips the updated flag because nothing was written.
                                if (cacheItem.pinned) {
                                    // Clear the flag if it points to a non-existent file.
                                    if (wifi && m_activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    } else {
                                        cache.setItemFlag(uri, false);
                                    }
                                } else { // No flag set
                                    // Only DOWNLOADED records without a flag need work here; every
                                    // other state is left untouched in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && m_activity.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after the flag was cleared, the flag was set, or
                                // the state was reset to NONE.
                                updated = true;
                            }
                        }
                    } // for
                }
            } else if (m_activity.playlist != null) {
                AudioCacheService cache = m_activity.cacheService;
            }

            // False when nothing changed, when there was no playlist or cache service, or when the
            // pass was cancelled before any change.
            return updated;
        }

        /**
         * For a cancelled task onCancelled() runs instead of onPostExecute(), so nothing is
         * redrawn after a cancel and no cleanup is needed here.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Runs on the UI thread. A cancelled pass, or a pass that changed nothing, leaves the
            // list as it is.
            if (!isCancelled() && updated && m_activity.recyclerView != null) {
                RecyclerView.Adapter adapter = m_activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is ignored while the
     * service is playing some other playlist, so another screen's track never drives these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int seekPosition;
            AudioService.PlaybackState playbackState;

            if (!isCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the new state by name. Each state sets the play and pause
            // buttons, the blinker and the readout, and every state change ends with a full list
            // redraw so each row can show its own state.
            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name; the sender must use PlaybackState
                // names.
                playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing already shows the pause button and a zeroed readout, so the
                    // controls react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            // The title comes straight from the service, so it appears before any
                            // NOW_PLAYING_TEXT_CHANGED broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // resetSeekBar() looks the bar up again when onStop() cleared the field,
                        // then zeroes it and the readout.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The current status message might be an error message, so keep it
                        // if that is the case.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing reuses refreshPlaybackUi(), which writes the position and posts
                        // the once-a-second progressUpdater while the service plays.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Pause shows the play button and leaves the readout at its last position;
                        // the blink keeps going until Preparing, Stopped or Playing calls
                        // stopBlinking().
                        updatePlayPauseButtons(false);

                        // Blink the time readout.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate and never cleared, so the rows can redraw their
                // per-track state after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing. The readout updates even
                // when seekBar is null, which it is after onStop until resetSeekBar() finds it
                // again.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track string instead of a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        // The current status message might be an error message, so keep it
                        // since it isn't the default message.
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {
                // No code needed here for a track change;
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the current title unchanged.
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

    /**
     * Applies the playlist manager's outcome: a loaded or expanded playlist replaces this
     * activity's own, a failed load falls back to an expansion, and an expansion error ends the
     * refresh indicator. Save results need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before playlist is replaced, so the service is compared against the
            // playlist this activity showed until now. A service holding no playlist counts as
            // equivalent and is given the new one.
            boolean wasServicePlaylistEquivalent = false;

            if ("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        wasServicePlaylistEquivalent = true;
                    }
                }

                // Repeat mode comes from getSavedRepeatMode(), play order from getPlayOrder(), not
                // from the loaded file.
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                Playlist.PlayOrder currentPlayOrder = getPlayOrder();

                // Get the most recently loaded playlist.
                savedPlaylist = Radio229547_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    // The returned playlist replaces the one shown, and this screen's repeat mode
                    // and play order overwrite whatever it carried.
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playOrder = currentPlayOrder;

                    // The merge runs before the view is refreshed, so the highlighted row and
                    // state come from the service rather than from the file.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Written back after a load. The expanded branch below does not save because
                    // expandPlaylist() already asks the manager to save after expanding.
                    savePlaylist();

                    // Only true when audioService was non-null above, so the dereference here
                    // cannot hit null.
                    if (wasServicePlaylistEquivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    // Prepare the progress updating stuff
                    refreshPlaybackUi();

                    // Resumes the paused blink that a fresh playlist would otherwise lose.
                    if (audioService != null && isCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the bundled
                // resources.
                expandPlaylist();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist savedPlaylist;

                // Same equivalence test as the loaded branch, made against the playlist shown
                // before the expansion result replaces it.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        wasServicePlaylistEquivalent = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                Playlist.PlayOrder currentPlayOrder = getPlayOrder();

                // Get the most recently loaded playlist.
                savedPlaylist = Radio229547_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playOrder = currentPlayOrder;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    // Unlike the loaded branch, no savePlaylist(), refreshPlaybackUi() or paused
                    // blink follows here.
                    if (wasServicePlaylistEquivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // The refresh indicator is hidden whether or not the manager had a playlist to
                // return.
                hideRefreshAction();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed here.
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS key has the plain PlaylistManager prefix, not the Radio229547 prefix
                // of the action names; an error without a status is ignored.
                String errorStatus = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expanding error ends the refresh indicator; save and load errors
                        // need no UI change here.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action code needed here.
            } else if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action)) {
                // No action code needed here.
            }
        }
    }

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper serves all instances; isParentReachable() asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The info dialog's content view, inflated in onCreateDialog(); null until the info dialog is
     * first built, and read by onPrepareDialog() and onSaveInstanceState().
     */
    private View trackInfoView;
    /**
     * True when the bundled track types make the playlist expandable, so the playlist manager
     * builds it. It decides whether onStop() saves the playlist and whether onRestart() reloads or
     * re-expands it, and is restored from the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate() for a fresh launch that did not come from the notification.
     * refreshPlaylistView() and onServiceConnected() each clear it after their autoplay attempt,
     * so at most one attempt plays track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction was true during
     * onCreateOptionsMenu(); null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh indicator requested while refreshMenuItem was null; onCreateOptionsMenu()
     * shows it and hideRefreshAction() clears it. It is saved in the bundle so a pending indicator
     * survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; equal to playlistExpandable on a fresh
     * start and restored from the bundle otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Set when the info dialog is shown and cleared by its OK or cancel. It is saved under
     * ShowingTrackInfo, so after recreation onCreate() loads the playlist with a max age of 0 and
     * the dialog's contents come back from the saved fields.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's equivalent instance in
     * onServiceConnected() or by the manager's in PlaylistManagerReceiver, and the adapter is
     * handed the new object each time.
     */
    private Playlist playlist;
    private AudioCacheApi playlistSession;
    /**
     * Control bar views found lazily by id. seekBar and trackTitleView are set to null in onStop()
     * and looked up again on next use; the buttons are looked up in onCreate() and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on every onStart().
     */
    private PlayerType audioMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState() reads it from
     * the live view, onCreate() restores it, and onPrepareDialog() scrolls back to it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * String resource id of the station name used for the share fallback text; -1 until onCreate()
     * fills it from StationNames.
     */
    int stationId = -1;

    /**
     * Contents of the info dialog: written by fillTrackInfo(), read by onPrepareDialog(), and each
     * saved and restored under its own bundle key. A null or empty value hides that section of the
     * dialog, except the title, which then shows track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up. Non-null means a lookup is pending: it is saved
     * under GettingTrackInfo, and onCreate() then counts the lookup as in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or onDestroy() can
     * cancel it; endTrackInfoLookup() clears it when a lookup finishes.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml(); it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private boolean timeBlinkVisible = false;

    /**
     * Implements the time display blinker.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Make the blinker visible or invisible, as appropriate.
            if (currentTimeView != null) {
                // Each tick shows or hides the readout according to the flag, then flips it. The
                // first tick after creation hides it, the second shows it, and so on.
                // stopBlinking() forces the readout visible without resetting the flag.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Toggle the visible flag to prepare for the next visibility transition.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Title "T" with album "Al", artist "Ar" and year "Y" gives "T (Al, Ar, Y)"; with artist only,
     * "T (Ar)"; with none, "T". A shareable uri is appended after a space. Without a title the uri
     * alone is used. The result is always wrapped in the listening_to string, including for a null
     * item.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";

                    if (haveAlbum) {
                        text += album;

                        if (haveArtist) {
                            text += ", " + artist;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isUrl()) {
                    // A space is added only when some text precedes the uri, so a titled item
                    // gives "T uri".
                    text += (text.length() > 0) ? " " : "";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // listening_to takes the built text as its format argument; with a null item the argument
        // is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Accepts only RINGTONE_TYPE_RINGTONE, _NOTIFICATION and _ALARM (1, 2, 4), not the request
     * codes; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int textId;

        switch (type) {
            case RINGTONE_TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each receiver is created and registered in onStart() and unregistered and set to null in
     * onStop(), so a non-null field means registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The last text passed to setTrackTitle(), error messages included. It is saved and restored
     * with the instance, and the receivers compare it against no_track to decide whether an error
     * message should be kept.
     */
    private String statusText;
    /**
     * The last shifted swatch color applied to the control bar background.
     */
    private int toolbarColor;

    // Permission request state
    private int pendingPermissionRequest = -1;
    /**
     * -1 in both fields means no request is pending; they are always set and cleared together.
     */
    private int pendingPermissionPosition = -1;

    /**
     * Rebuilds the playlist from the bundled resources in the manager's service. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays up until one of them
     * is received.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio229547_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Path, source, order, repeat mode and id match the synchronous build in onCreate(), so
        // both routes describe the playlist the same way; the track arrays are not added here
        // because the manager receives them by resource id.
        expander.path = "Radio229547/radio_playlist_790467_340820_229547";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        // An expansion starts with repeat off; PlaylistManagerReceiver replaces it with
        // getSavedRepeatMode() when PLAYLIST_EXPANDED arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The expander's settings are published to the manager before the service is started, so
        // they are in place when EXPAND is handled.
        Radio229547_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids rather than contents are sent, so the manager reads the files, titles,
        // descriptions and types arrays itself.
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229547_track_files);
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229547_track_titles);
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229547_track_descriptions);
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229547_track_types);
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229547_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED receiver does not call
        // savePlaylist().
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // When the menu does not exist yet, showRefreshAction() records the request and
        // onCreateOptionsMenu() shows it later.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        // Before onCreate() has found the list there is nothing to refresh, and any autoplay stays
        // pending.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed as the context and as the click and context menu listeners.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229547));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is private to this activity and separate from getAudioPreferences().
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            // Written by savePlaybackState(); 0 when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we need to autoplay a list item, do that next.
        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent takes priority over the pending autoplay of
            // track 0. Either one plays only when the service is stopped, or paused on a different
            // playlist, so a track already playing is not interrupted.
            if (autoPlayTrack >= 0) {
                // Checked before playTrack() hands this playlist over, so it tells whether the
                // service was already on it.
                boolean isListEquivalent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isListEquivalent)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so a later refresh cannot replay it.
                autoPlayTrack = -1;
            } else {
                // Nothing more to do unless this is a fresh launch waiting to autoplay.
                if (!autoPlayPending) {
                    return;
                }

                boolean isListEquivalent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isListEquivalent)) {
                    playTrack(0);
                }
            }

            // Cleared after either branch so autoplay happens at most once per launch.
            autoPlayPending = false;
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops after the first tick
     * that finds it not playing. A position of -1 means there is no position: the seek bar
     * receives -1 and the readout shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so each tick runs on the UI thread; the chain
                        // ends after the first tick that finds the service not playing.
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the readout updates, and the next tick is posted on
                // currentTimeView, which must exist here.
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshPlaylistView() and onServiceConnected() first runs with both a playlist and a service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The reachable parent activities come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // On non-telephony devices, this returns TelephonyManager.PHONE_TYPE_NONE
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private int iconColor = -536870913;
    private int tintColor = -536870913;

    private void applyToolbarColors(int swatchColor) {
        // -1 means no swatch, and the icon color is derived from the toolbar theme instead; if the
        // theme attribute is missing, the previous icon color is kept.
        if (swatchColor == -1) {
            // No swatch color, so fall back on the toolbar theme.
            int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (colorTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, colorTheme));
            }
        } else {
            iconColor = swatchColor;
        }

        // tintColor starts equal to iconColor and is replaced by a tint derived from the toolbar
        // theme color whenever that theme attribute is set.
        tintColor = iconColor;
        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (colorTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, colorTheme), iconColor);
        }

        // Each control is tinted only if the inflated controls contain it, so a layout without one
        // of these ids is still accepted.
        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);

        if (stopImageView != null) {
            stopImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int shiftedColor, int swatchColor) {
        // -1 leaves the controls' background unchanged.
        if (shiftedColor != -1) {
            // Kept in a field; the music_controls background is set only when that layout exists.
            toolbarColor = shiftedColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    // Flag that controls whether ringtone menu options display in context menu.
    private boolean ringtoneEnabled = false;

    // Flag that controls whether notification sound menu options display in context menu.
    private boolean notificationEnabled = false;

    // Flag that controls whether alarm sound menu options display in context menu.
    private boolean alarmEnabled = false;

    // Flag that controls whether share options display in item context menu.
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu() removes the share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True between onServiceConnected() and onStop()'s unbind or a disconnect; onStart() binds
     * only while this and audioServiceBinding are both false.
     */
    private boolean audioServiceBound = false;
    /**
     * Null until the connection arrives and again after onDestroy(); the handlers check it before
     * use.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Later steps null-check audioService, because the binder's reference may not yield a
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Playlist loadedPlaylist;

            audioServiceBound = true;

            // Prepare the progress updating stuff
            refreshPlaybackUi();

            // Restores the blinking readout when the service is paused on this playlist.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty equivalent playlist, its instance is
            // adopted so the list reflects live state. An empty or missing service playlist is
            // replaced by ours. A non-empty playlist with different content stays with the service
            // untouched.
            if (playlist != null && audioService != null) {
                loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.matches(loadedPlaylist)) {
                        playlist = loadedPlaylist;

                        // When the service already holds an equivalent list, only the player type
                        // and autoplay are set, and the service's instance is taken over so the
                        // rows show its live state.
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        // Copy the loaded playlist back to the view, so we can see the updates.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }

                // Computed after the hand-off above. The service may be taken over when stopped,
                // or when paused on a playlist that still differs from this one; a playing service
                // is not interrupted here. Example: paused on this same list, canAutoPlay is false
                // and no track starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                // The explicit track wins; the return skips the pending autoplay of track 0.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is also called when explicitly unbound.
            audioServiceBound = false;
        }
    };
    /**
     * Set while bindService() is in flight, so a second onStart() before the connection arrives
     * does not bind twice.
     */
    private boolean audioServiceBinding = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart(), which registers the receivers with it, runs after
        // onCreate().
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229547_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, which the
            // findViewById calls below rely on.
            stub.setInflatedId(View.NO_ID);

            // If inflate() yields no view the stub is hidden, and every later control lookup
            // simply finds null.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while null and gets this activity as its click listener
        // only when found, so a controls layout without a button is accepted.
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

        // Get recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used without a null check here and in later
        // handlers.
        recyclerView.setHasFixedSize(true);

        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset; the default station is used for the share fallback text.
        if (stationId == -1) {
            stationId = StationNames.getNameResId(this);
        }

        boolean fromNotification = false;
        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // Keys read here are written by onSaveInstanceState(); a missing key gives false, null
            // or 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in flight when the activity was destroyed counts as getting track
            // info, which also makes the playlist load use a max age of 0.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the last status text, which may be an error message.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a refresh indicator and the menu's refresh item survive recreation, even
            // when the manager is still busy and the block below does not recompute them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh launch that did not come from the notification. Recreation
        // after rotation and notification taps do not restart playback.
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // If the playlist manager has a loading or an expanding operation underway, postpone refresh triggering.
        if (!Radio229547_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check the playlist type before doing anything else.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229547_track_types, R.array.Radio229547_track_files);

            if (playlistExpandable) {
                // List is expandable, we will need to use the refresh action
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum file age. The
                // age is 0 when the track info dialog is showing or being fetched after
                // recreation.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, so no
                // manager round trip or refresh action is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio229547/radio_playlist_790467_340820_229547";
                expander = expander.addTracks(this, R.array.Radio229547_track_files, R.array.Radio229547_track_titles, R.array.Radio229547_track_descriptions, R.array.Radio229547_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // The playlist is ready at once; refreshPlaylistView() creates the adapter and may
                // autoplay if the service is already bound, otherwise onServiceConnected() does
                // it.
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy; apply its result in the broadcast receiver.
            if (savedInstanceState == null) {
                // Check the playlist type before doing anything else.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229547_track_types, R.array.Radio229547_track_files);
                // Only a fresh start computes this; after recreation the restored values stand.
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner; a plain load runs without it.
            if (Radio229547_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme-derived colors at once; onToolbarSwatchReady() may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The full menu resource is inflated first; share and refresh are then kept or removed
        // according to the flags.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the playlist needs a refresh action. A
        // showRefreshAction() call made before the menu existed takes effect here through
        // progressWhenReady.
        if (needRefreshAction) {
            // Kept so showRefreshAction() and hideRefreshAction() can expand and collapse it
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }

        // A tap goes through playTrack(), which, unlike autoplay, does not check whether the
        // service is busy.
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        AudioItem item;

        // Each option has a unique group id; the item id is the playlist position.
        if (playlist != null && playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);

            if (item != null) {
                // A null item gets the generic header and no info entry; the remaining entries are
                // still offered.
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also needs telephony; notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229547_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands this playlist to the service, so the button starts this
                        // screen's list at its current index, whereas prev and next only drive the
                        // service when it already plays this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Uses the playlist's current index, or 0 when there is no playlist.
                        int listIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", listIndex);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                        startService(intent);

                        getEventName();

                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop go to whatever the service is playing, even another
                        // playlist.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.prev:
                    // While the service plays this playlist it moves the track itself. Otherwise
                    // only the local cursor moves and the list redraws to show it.
                    if (isCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // With a local playlist only the cursor moves; nothing plays until play is
                        // pressed.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    // Toggle shuffle
                    if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Cycle through repeat modes
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu items carry the playlist position as their id. Id -1 belongs to the
        // superclass menu.
        int itemPosition = menuItem.getItemId();

        if (itemPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent = null;

        switch (groupId) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);

                    if (item != null) {
                        item.type.isLiveStream();
                        // trackInfoItem must be set before showDialog(), because onPrepareDialog()
                        // reads it to choose and start the lookup.
                        trackInfoItem = item;

                        // Only the progress dialog is shown here; onPrepareDialog() starts the
                        // fetch for trackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            case GROUP_RINGTONE:
                // WRITE_SETTINGS is checked first. The storage permission is then checked inside
                // setRingtoneWithPermission(), so a ringtone may need two grants.
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is an intent-based permission as of Marshmallow.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemPosition);
                    }
                }

                return true;

            case GROUP_NOTIFICATION_SOUND:
                // Notification and alarm sounds follow the same two-step grant as the ringtone,
                // each gated by its own enabled flag.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemPosition);
                    }
                }

                return true;

            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, itemPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemPosition);
                    }
                }

                return true;

            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);

                        if (item != null) {
                            String nowPlayingText = getNowPlayingText(item);

                            // Fall back on the default "listening_to" text.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                return true;

            // Downloads the track and plays it once the download completes. The play PendingIntent
            // carries what the service needs to find the playlist: its id, the manager prefix and
            // a PendingIntent that reloads Radio229547_playlist.json.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play and load PendingIntents are not merged by the system.
                        int requestCode = RequestCodes.next();
                        // Two request codes are drawn: this one for the play PendingIntent and
                        // another for the load PendingIntent below.
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX", Radio229547_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio229547_PlaylistManager.createLoadIntent(this, "Radio229547_playlist.json");

                        // Flags of 0 let the system hand back an existing PendingIntent matching
                        // the same intent and code without updating its extras; the fresh code
                        // from RequestCodes.next() keeps each one separate.
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Treated as a failure to reach the service; no download starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // A bound cache service takes the request directly; otherwise the request
                        // is sent as an intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, autoplayIntent);
                        } else {
                            // Send an intent to do the download.
                            Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                return true;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Same split as above: direct call when bound, intent otherwise, with
                        // AUTOPLAY false.
                        if (cacheService != null) {
                            // A bound cache service downloads directly and the method returns at
                            // once.
                            cacheService.download(item.uri);
                            return true;
                        }

                        intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }

                return true;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemPosition);

                    if (item != null) {
                        // Cancelling a download needs the bound cache service; without it the menu
                        // choice does nothing.
                        cacheService.cancelDownload(item.uri);
                    }
                }

                return true;

            case GROUP_PLAY:
            case GROUP_RESUME:
                // Play and resume share one path: both restart the row through playTrack().
                playTrack(itemPosition);

                getEventName();

                getActivityTitleForAnalytics();

                return true;

            // Pause and stop only act when the chosen row is the service's current track on this
            // playlist; other rows are ignored.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;

            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;

            case GROUP_CANCEL:
                if (audioService != null && playlist != null) {
                    boolean success = false;

                    // For the current track, playback stops and the cached progress is reset to 0.
                    // For any other row only the progress is reset, which needs the cache service.
                    // The list redraws only if one of these happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        }

                        success = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);

                    if (item != null) {
                        // Deletion goes through the bound service when there is one, otherwise
                        // through a DELETE intent.
                        if (cacheService != null) {
                            // The uri identifies the cached file on both routes.
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            // Defer it if there's no service to handle it.
                            intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog() can fill it and onSaveInstanceState() can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so recreation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner only; the lookup starts in onPrepareDialog(), which
                // runs on every show, including after recreation.
                ProgressDialog progress_dialog = new ProgressDialog(this);

                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);

                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling an in-flight fetch cancels the task and forgets the item, so
                        // onSaveInstanceState() does not restart it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress_dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its result does not reach a destroyed activity. The unbind
        // happens in onStop(); here only the reference is dropped.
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
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves scroll position and state before the playlist is replaced by the
                // expansion.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Menu choices set the mode without a toast, because the message is null;
                    // without a playlist the item goes to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Text source in order of preference: the active service track, then the
                // playlist's current track, then the station name.
                String nowPlayingText = "";

                // If the audio service has an active track, use that.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0
                            && currentTrackTitle.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise use the current track in the playlist.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back on the default "listening_to" text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                // Returns unhandled so the superclass also sees the shuffle items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop from the menu acts on whatever the service plays, as the stop button does.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The result code is ignored; canWriteSettings() is checked again because the settings
        // screen returns no reliable grant result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            // Permission granted, so do the pending ringtone change.
            if (canWriteSettings()) {
                // Both values must still be pending; a cancelled dialog cleared them.
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        // Forwarded for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request codes 1, 2 and 3 to the ringtone types 1, 2 and 4. setRingtone()
        // re-validates the stored position.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored position is read before the reset below; setRingtone() checks it
                    // with isValidIndex() before use.
                    setRingtone(pendingPermissionPosition, RINGTONE_TYPE_RINGTONE);
                }

                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RINGTONE_TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RINGTONE_TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending permissions request info.
        pendingPermissionRequest = -1;
        // Cleared after any result, granted or not.
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll position and current index are stored before the
        // activity can be stopped or destroyed.
        savePlaybackState();

        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional field shows its heading, divider line and text only when the value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A null or empty title shows track_has_no_title instead of a blank heading.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Restores the scroll position saved in onSaveInstanceState(); a fresh
                        // fetch resets trackInfoScrollY to 0.
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetcher for trackInfoItem. A live stream uses Downloader, unless its
            // uri equals lastBadHtml, in which case an empty result is shown. A bundled asset uses
            // AssetInfoTask; anything else uses RemoteMetadataTask.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when isNewHtml() accepts its uri.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        // The stream lookup reports to a Radio229547ResultListener holding this
                        // activity and the item; infoTask is set first so a cancel can reach it.
                        Downloader streamTask = new Downloader(new Radio229547ResultListener(this, item));

                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                trackInfoItem = item;

                TrackInfoListener callback = new Radio229547TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);

                    infoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        // playlist is dereferenced here, so an asset lookup needs a loaded
                        // playlist.
                        String subfolder = playlist.folder;
                        // Folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        String path = (subfolder != null && !"".equals(subfolder)) ? subfolder + "/" + fileName : fileName;

                        // openFd() throws IOException when the asset is missing or stored
                        // compressed; the catch below then shows the item's own details.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;

                        // If the asset cannot be opened, the dialog still shows the item's own
                        // title and description. The dialog swap is posted so it runs after
                        // onPrepareDialog() returns.
                        if (mainHandler != null) {
                            mainHandler.post(new Radio229547TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets reach this remote metadata
                // lookup; assets return before it.
                RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);

                infoTask = metadataTask;

                metadataTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch; the progress dialog is closed and a toast says so, posted so the
            // removal runs after onPrepareDialog() returns.
            if (mainHandler != null) {
                mainHandler.post(new Radio229547ToastTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the top fully visible row (0 when none is fully visible), the playlist state and the
     * current index. commit() writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition() gives NO_POSITION when no row is fully
            // visible, for example when one row is taller than the list; 0 is stored then.
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topItem);

                    if (playlist != null) {
                        // The enum name and the current index are stored so they can be read back
                        // by name.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A saved EXPANDED status triggers a
        // new expansion, and SAVED triggers a load with a one-day max age.
        if (playlistExpandable) {
            // Ads resume here only for expandable playlists.
            AdManager.resume();

            // Any status other than EXPANDED or SAVED leaves the playlist as it is.
            PlaylistStatus status = Radio229547_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only while bound and the service holds a playlist matching this one; the receivers and
     * every control update use it as their gate.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Merges the audio service's playlist state into the given playlist, then hands
     * the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // isEqualTo() compares against the field playlist, not the argument. Both
                // receivers call this just after assigning the field, so there the two are the
                // same object.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playlist with different content is left alone, and the service
                    // keeps playing its own playlist.
                    if (!servicePlaylist.matches(localPlaylist)) {
                        return;
                    }

                    // Prefers the service's own current index. If that index is -1, or its entry
                    // no longer matches the item the service is actually playing, the item is
                    // looked up in localPlaylist, first by item and then by uri.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Example: the service's index 4 holds a different item from the one
                            // it plays; the playing item is found at index 2 here, so 2 becomes
                            // current. Only a failed lookup by item falls back to the uri.
                            currentTrack = localPlaylist.indexOf(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // -1 or any other out-of-range result leaves localPlaylist's current index
                    // unchanged.
                    if (localPlaylist.isValidIndex(currentTrack)) {
                        localPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state is copied even when only the index lookup was skipped, so the
                // list shows the service's Playing/Paused/Stopped state.
                localPlaylist.playbackState = audioService.getState();
            }

            // Every path except the early return above hands localPlaylist to the service, even
            // when the service held no playlist.
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read in onCreate().
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Written even when null; onCreate() then reads back null.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog; otherwise the last stored value is
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The key is written only when the dialog and its scroll view exist; otherwise it
                // is absent and onCreate() falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved last so an error message shown in the title survives recreation.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        audioMode = PodcastPreferences.getPlayerType(this);

        // Connect with the service - this will initialize the UI once
        // the service is bound.
        if (!audioServiceBound && !audioServiceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the UI
            // initialises in onServiceConnected().
            audioServiceBinding = true;

            // The bind intent names the START action and the stream player type.
            Intent bindIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);

            bindIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start; onStop() unregisters them and nulls the fields
        // so the next start registers again.
        if (audioReceiver == null) {
            IntentFilter audioFilter;

            audioFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            // Broadcasts carrying no categories still match a filter with CATEGORY_DEFAULT, so
            // senders need not add it.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;

            ringtoneFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls at once if the service was already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes do not overlap.
        if (playlistExpandable && (!Radio229547_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelled on stop so a pass does not touch the UI while the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Kill the main service connection.
        if (audioServiceBound) {
            // Unbinding also resets audioServiceBinding so the next onStart() binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unregister broadcast receivers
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

        // Dropping these forces a fresh lookup and a title rewrite on the next refresh.
        trackTitleView = null;
        seekBar = null;

        // Any pending refresh indicator is dropped; onCreate() shows it again if the manager is
        // still expanding.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The age is forwarded as MAX_AGE_MILLISECS; what the manager does with a file older than that
     * is up to the manager.
     */
    private void loadPlaylist(long fileAgeMilliseconds) {
        Intent i = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.action.LOAD", null, this, Radio229547_PlaylistManager.class);

        // The same file name as the SAVE and EXPAND requests.
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229547_playlist.json");
        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMilliseconds);
        startService(i);
    }

    /**
     * The index is set before the adapter is read, so the adapter item matches the index. Nothing
     * starts when there is no adapter item or no service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is used without a null check, so this must run after onCreate().
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Set the current playlist in the service before asking it to play.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            // Autoplay is turned off and only the track index is sent; the service plays from the
            // playlist set just above.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next refreshPlaybackUi() writes the new track's title.
            trackTitleView = null;

            // If the service is not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected() refreshes the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // When already bound, the controls are redrawn at once.
            refreshPlaybackUi();
        }
    }

    /**
     * OK and cancel share one listener, which tells them apart by the button constant;
     * cancelListener handles back and outside taps.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Makes sure the storage permission is granted, then sets the ringtone.
     */
    private void setRingtoneWithPermission(int requestCode, int pos) {
        // Stored first, because the rationale dialog and the permission callback complete
        // asynchronously and read these fields.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = pos;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests with pendingPermissionRequest, so the result arrives
            // under the same code as the direct request below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio229547.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                );
                return;
            }

            // The result arrives in onRequestPermissionsResult() under this request code, which
            // that method maps back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With the permission already held, the request code is mapped to its ringtone type at
        // once.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setRingtone(pos, RINGTONE_TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                setRingtone(pos, RINGTONE_TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM_SOUND:
                setRingtone(pos, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on the granted path; the asynchronous paths clear it when they finish.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /*
     * Requests permission to change system settings via intent, and then proceeds to set the
     * current ringtone in a callback implemented in onActivityResult().
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pos) {
        // The request code and position survive the trip to the system settings screen and are
        // used in onActivityResult().
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = pos;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                // The package: uri opens the write-settings page for this app
                                // only.
                                settingsIntent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                                // The result returns through onActivityResult() under code 50,
                                // where the grant is checked again.
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clean up the permission request state.
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                }
        );
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type only. Each failure shows its own toast.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the ringtone type are sent to
                        // SetRingtoneService as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE",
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Touches the controls only while the service is bound and playing this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view has not been looked up yet;
                // playTrack() and onStop() clear trackTitleView to force it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 means none and shows 0:00; any other value is formatted by
                // TimeFormatter.
                String timeString = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";

                setTimeText(timeString);

                // Starts the once-a-second progressUpdater, which then keeps itself going.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The first tick comes about a second later, and progressUpdater keeps
                    // rescheduling itself while the service plays.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons are updated even when there is no track, so a stopped service shows
            // play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent, so the manager has it when
     * it runs.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.action.SAVE", null, this, Radio229547_PlaylistManager.class);

        i.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229547_playlist.json");
        Radio229547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * False for a null or empty path or when the cache service is unbound; otherwise true only if
     * the resolved cache file exists.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null &&
                path != null &&
                path.length() > 0 &&
                (new File(cacheService.getCachedPath(path))).exists();
    }

    /**
     * A null uri is never new. A uri equal to lastBadHtml is not fetched again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback. The task references are cleared at once, while the
     * dialog swap is posted to the main handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        endTrackInfoLookup();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes before the info dialog is shown, so the two are
                    // never both up.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // fillTrackInfo() must run before showDialog(), because onPrepareDialog()
                    // reads the fields it sets.
                    fillTrackInfo(item, info);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending lookup: the task and its item are dropped, so a later cancel or restore
     * does not act on a finished lookup.
     */
    void endTrackInfoLookup() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** New track info is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an earlier track info dialog, so the next showDialog builds it afresh with new views.
     * Its OK and cancel listeners do not run, so showingTrackInfo is left as it is.
     */
    void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void fillTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;

        // An empty result falls back to the item's own title, and the stream section is left
        // blank.
        if (info != null && info != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Item title "S" and stream title "N" give "S", two line breaks, then "N"; an empty
            // stream title gives "S" alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero status reads as online and zero as offline. The lines follow in this
            // order: status, current and unique listeners, peak, max, bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Artist, album and year are blanked so their sections are hidden in the dialog.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setTimeText(String timeString) {
        // The view is looked up once and kept; onStop() does not clear it, unlike seekBar and
        // trackTitleView.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button for the playlist the service is playing.
        isPlaying = isPlaying && isCurrentPlaylist();

        // Example: isPlaying true while the service plays another list becomes false above, so
        // play stays visible.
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

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text is still saved and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one showing instead of queueing
            // behind it.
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
     * Called for the Paused state and when a paused service is found on this list.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Without the view there is nothing to restore, so the blinker is also left running.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Found again after onStop() cleared the field.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * A named preferences file shared across activities, unlike getPreferences(0), which is
     * private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", 0);
    }

    /**
     * REPEAT_MODE holds an enum name written by setRepeatMode(); a missing value means OFF, and an
     * unknown name makes valueOf() throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one, the playlist's own order is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getAudioPreferences();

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
     * Updates both the local and the service playlist, then stores the order under PLAYLIST_MODE.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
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

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit() writes synchronously, so the next getPlayOrder() reads the new value.
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applied to the service and the local playlist, then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service takes the mode through setRepeatMode(), while the local playlist field
            // is set directly.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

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
     * Below API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * With no menu yet, the request is remembered and applied in onCreateOptionsMenu().
     */
    private void showRefreshAction() {
        // When the item exists it is expanded at once and the pending flag cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Show it once the menu has been created.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag stops a later menu creation from showing a stale indicator.
        progressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null until cacheConnection connects. Without it, downloads and deletes go out as intents and
     * the sync pass does nothing.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

            cacheServiceBound = true;

            // The session file must be set before loadAndMerge() merges it into the long-term
            // file.
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge session data into long-term cache file.
            cacheService.loadAndMerge("Radio229547_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is also called when explicitly unbound.
            cacheServiceBound = false;
            // The cached session is dropped together with the service.
            playlistSession = null;
        }
    };
    /**
     * Set by cacheConnection and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * The sync pass in flight, cancelled and cleared in onStop().
     */
    private CacheSyncTask cacheSyncTask;
}
