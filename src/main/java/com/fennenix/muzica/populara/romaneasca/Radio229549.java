/*
 * Runs a screen that lists a radio playlist and controls its playback. The playlist comes from
 * Radio229549_PlaylistManager, a service that loads, expands or saves it. The service replies
 * through local broadcasts that PlaylistManagerReceiver handles: the result goes into the shared
 * playlist field, AudioListAdapter shows it, and it is attached to AudioService once that service
 * is bound. Taps on the controls and rows send Intents to AudioService, and its broadcasts come
 * back to AudioServiceReceiver to update the title, time, seek bar and buttons. onStart binds the
 * service and registers the receivers; onStop saves the list, unbinds and unregisters. Shuffle and
 * repeat choices live in shared preferences and are pushed to both the local and the service's
 * playlist.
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

public class Radio229549
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Read and written by getPlaylistMode, getSavedRepeatMode, setPlaylistMode and setRepeatMode,
     * so shuffle and repeat choices outlive the activity. This named file is separate from the
     * activity's own getPreferences file, which savePlaylistState and refreshAdapter use for the
     * list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlayOrder getPlaylistMode()
    {
        // The saved play order applies first; the list's, the service's or SEQUENTIAL otherwise
        Playlist.PlayOrder order = null;
        SharedPreferences prefs = getAudioPreferences();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for text that is not a PlayOrder constant name,
        // so PLAYLIST_MODE must only ever be written with order.name(), as setPlaylistMode does.
        if (saved != null)
            order = Playlist.PlayOrder.valueOf(saved);
        if (order == null)
        {
            if (playlist != null)
                return playlist.playOrder;
            if (audioService != null)
                return audioService.getPlayOrder();
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Unlike the play order, the repeat mode has no fallback to the playlist or the service: a
     * missing REPEAT_MODE preference gives OFF. valueOf throws for text that is not a RepeatMode
     * constant name. PlaylistManagerReceiver applies this value to every newly loaded or expanded
     * list.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String saved = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (saved != null) ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the order to three places so they stay in step: the local playlist, the service's
     * playlist (which may be a different object), and the PLAYLIST_MODE preference that
     * getPlaylistMode reads first. A null or empty message skips the toast, which is how the
     * options-menu shuffle items call it.
     */
    private void setPlaylistMode(Playlist.PlayOrder order, String message)
    {
        if (playlist != null)
            playlist.playOrder = order;

        Playlist svcList;
        if (audioService != null)
            svcList = audioService.getPlaylist();
        else
            svcList = null;
        if (svcList != null)
            svcList.playOrder = order;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so a getPlaylistMode call that follows at once, for
                // example from a second shuffle tap, already sees the new order.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service is told through its setRepeatMode method, while the local playlist's field is
     * set directly. The REPEAT_MODE preference is what getSavedRepeatMode later reapplies whenever
     * the manager delivers a playlist, so a mode set here survives reloads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reuses a single Toast created on first use, so quick repeated toggles replace the visible
     * text instead of queuing one toast per tap.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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
     * Asks the playlist manager service to load the saved JSON playlist file. maxAgeMS is passed
     * on as an extra: onCreate sends 0 while a track info dialog is open or being restored and
     * 86400000 otherwise, and onRestart sends 86400000. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMS)
    {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.action.LOAD",
                                   null, this, Radio229549_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229549_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist, not through the Intent, so it must
     * be set before startService. Only the file name travels in the Intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.action.SAVE",
                                   null, this, Radio229549_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229549_playlist.json");
        Radio229549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, which refreshAdapter
     * later scrolls back to. When a playlist exists, it also stores that list's playback state
     * name and current index. Nothing is written while the layout manager is null.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no
            // row is wholly on screen, such as an empty list. Storing 0 instead keeps the later
            // scrollToPosition call valid.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void togglePlaylistRepeat()
    {
        // Cycles from the current repeat mode
        Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Worked cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
        // OFF. Each step stores the mode and shows its toast through setRepeatMode. With no
        // playlist the current mode counts as OFF, so the first tap then selects ONE_TRACK.
        switch (mode)
        {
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

    /**
     * Reads the order through getPlaylistMode, so the saved preference decides the toggle even
     * when the playlist object holds something else. Any order other than SEQUENTIAL is treated as
     * shuffle on and switches back to SEQUENTIAL.
     */
    private void togglePlaylistShuffle()
    {
        if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
            setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device that reports PHONE_TYPE_NONE is
     * treated as a non-phone. The result gates the ringtone context-menu entry and the
     * TYPE_RINGTONE branch of setRingtone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tel = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tel == null) || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * progressStarted remembers a request made before the options menu exists. onCreateOptionsMenu
     * checks it after finding refreshMenuItem and replays the animation. When the item already
     * exists the request is served at once, so the flag is cleared.
     */
    private void showRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else
            progressStarted = true;
    }

    /**
     * Clears the pending flag even without a menu item, so a hide that arrives before the menu is
     * built cancels an earlier show request.
     */
    private void hideRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStarted = false;
    }

    /**
     * True only when the service is bound and its playlist matches this activity's playlist.
     * AudioServiceReceiver, updateControls and updatePlaybackUi use this test, so playback of
     * another list leaves these controls alone.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks the file system at the path the cache service maps the name to. A null or empty name,
     * or an unbound cache service, counts as not cached. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFile(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
               && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Maps a RingtoneManager type to the label shown inside toast messages. Any other type throws,
     * so callers must pass one of the three types handled by requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lowercases the fixed word and appends _event, giving radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a row's item. With a title, album, artist and year follow in
     * parentheses, comma-separated, skipping empty ones. For example, title T with album A and
     * artist B gives T (A, B), and title T with only year Y gives T (Y). URL items also get their
     * uri appended. Without a title only the uri is used, and with no item the empty text is what
     * gets formatted.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is rather than becoming T ().
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasArtist)
                            details = details + ", " + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasArtist)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so the space is always inserted before the
                // uri. For example, a URL item titled T with uri U yields T U.
                if (item.isUrl())
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                // With no title the raw uri stands in. An item with neither a title nor a uri
                // leaves text empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        // The text is passed as the format argument of the listening_to resource string, which
        // callers then share or compare.
        return getString(R.string.listening_to, text);
    }

    // Keeps the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask
        extends AsyncTask
    {
        @Override
        protected final void onCancelled()
        {}

        /**
         * Walks every playlist item off the main thread and brings its cache entry in line with
         * the files and the player. The result tells onPostExecute whether anything changed, so
         * the list is only redrawn then. The loop checks isCancelled on every step, which lets
         * onStop's cancel(true) end it early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                // Both network flags are read once per run, so every item is judged against the
                // same Wi-Fi and download-permission state.
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the lists differ, sameList being false already sends every row down the
                    // not-current paths below, whatever isSameAs returns for this placeholder.
                    if (sameList)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // Rows without a cache entry skip the cache rules but still reach the
                        // current-track block below.
                        if (audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A flagged entry keeps its flag only while on Wi-Fi and while its
                            // file exists. Otherwise the flag is cleared and the row counts as
                            // changed.
                            if (cacheItem.pinned)
                            {
                                if (!(isWifi && isCachedFile(cacheItem.fileName)))
                                {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unflagged DOWNLOADED entry is flagged when on Wi-Fi with its
                                // file present, and otherwise reset to NONE. Either way the row is
                                // marked changed.
                                if (isWifi && isCachedFile(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // state is read from the CacheItem fetched before the updates above,
                            // so the QUEUED and PLAYING or STREAMING checks use that fetched
                            // object.
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading only when downloads are allowed
                            // and the item is downloadable and not a live stream.
                            if (isConnected && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    audioCacheService.download(audioItem.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                     && (!sameList || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // service's current track, or that belongs to a list the service
                                // is not playing, becomes STOPPED.
                                audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row of the playing list takes its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves the row as it is.
                        if (sameList && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the flag and DOWNLOADED rules run; play
                    // states and queued downloads are left untouched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (!(isWifi && isCachedFile(cacheItem.fileName)))
                                {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isWifi && isCachedFile(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. A cancelled task or a run with no change skips the full-list
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            if (!isCancelled() && result && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action);
        }
    }


    /**
     * Handles the playlist manager's replies. A first run with no saved file goes LOAD, then
     * NOT_LOADED, then EXPAND, then EXPANDED. LOADED and EXPANDED both install the manager's
     * pending playlist with the saved repeat mode and order, attach it to the service and refresh
     * the rows. LOADED also saves the list back and redraws playback, while EXPANDED ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is true when the service has no list or already holds this screen's
                // list, and then the new object is set on the service again after attaching.
                boolean forceRefresh = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.PlayOrder order = getPlaylistMode();

                // The manager hands the list over through a static slot, not the Intent. A null
                // value leaves the current playlist and the adapter as they were.
                Playlist pendingPlaylist = Radio229549_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    // Every load takes the saved repeat mode and the order from getPlaylistMode,
                    // overriding whatever the saved file held.
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;

                    // Runs before the service gets the new object, so the service's current track
                    // index and playback state are first copied into the new list.
                    attachPlaylistToService(playlist);

                    refreshAdapter();

                    // Save latest version of playlist
                    savePlaylist();

                    // audioService is non-null whenever forceRefresh is true, because that flag
                    // requires it.
                    if (forceRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    // Redraws the title, time and buttons for the new list. If the service is
                    // paused on this list, the blinking time display is restarted.
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays. The PLAYLIST_EXPANDED broadcast that follows installs it.
                expandPlaylist();
            }
            else if ("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as PLAYLIST_LOADED but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean forceRefresh = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.PlayOrder order = getPlaylistMode();

                Playlist pendingPlaylist = Radio229549_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;

                    attachPlaylistToService(playlist);

                    refreshAdapter();

                    if (forceRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // Runs whether or not a playlist arrived, ending the animation that expandPlaylist
                // started.
                hideRefreshAnimation();
            }
            else if ("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing STATUS extra is ignored.
                String status = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expand failure needs UI work here: the refresh animation started
                        // by expandPlaylist is stopped. Load and save errors change nothing on
                        // screen.
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Has no handling of its own.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Reflects AudioService broadcasts in the controls, list and title. Every action is dropped
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Returning first also covers an unbound service, since isPlayingThisPlaylist is false
            // then.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action))
            {
                // Reads the new playback state name from the STATE extra.
                String stateStr = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or not a PlaybackState name, so the service
                // must always send it with STATE_CHANGED.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // A track is being prepared: the title shows the service's now-playing text,
                    // pause replaces play, blinking stops with the time made visible, and the seek
                    // bar and time go back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());  // Prepare to play a track
                        updateControls(true);
                        // Stopping the blink and forcing VISIBLE go together, because stopping
                        // mid-blink could otherwise leave the time view INVISIBLE.
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused keeps the play button and starts blinking the time display, which
                    // BlinkController drives through the runnable defined in the fields.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // updatePlaybackUi also schedules progressUpdater while playing, so the time
                    // starts moving again.
                    case Playing:
                        updatePlaybackUi();

                        updateControls(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:
                        // Reset position to start
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        // Looked up again because onStop drops the seekBar reference.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text, which stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    default:
                        break;
                }
                // Redraws every row so the adapter can reflect the new state on the affected
                // track. recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the SEEK_POSITION extra, defaulting to 0. TimeFormatter
                // turns it into the time text, and the seek bar is moved only when it has been
                // found.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track. Non-empty text arriving while the
                // service is stopped is blanked, unless the title already shows no_track, matching
                // the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action))
            {
                // An error only replaces the title text; the buttons and seek bar keep their
                // state.
                String errorMsg = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTitleText(errorMsg);
            }
        }
    }


    /**
     * Copies the service's playback position into a new playlist object before the service takes
     * it. The service's state is copied whenever it has a list, and newPlaylist is then set on the
     * service. For example, if the service plays item X at index 4 but X sits at index 6 in
     * newPlaylist, indexOf gives 6 and that becomes the new current index.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no list on the service there is nothing to copy, so newPlaylist is set as it
            // is.
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null)
            {
                // Copy current position info
                Playlist.ensureLoaded();
                if (!svcList.isEqualTo(playlist))
                {
                    // A service list belonging to another playlist is left in place: returning
                    // here skips setPlaylist, so another screen's playback is not replaced.
                    if (!svcList.matches(newPlaylist))
                        return;
                    // The service list's index is kept when it still points at the service's
                    // current item.
                    int index = svcList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcList.getItem(index),
                                                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // An index of -1, or one whose item is not the service's current item,
                            // triggers a search in newPlaylist, first by item and then by uri.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An invalid result, such as -1 when both searches fail, leaves newPlaylist's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The state is copied even when the service list equals the current playlist and
                // the index copying was skipped.
                newPlaylist.playbackState = audioService.getState();
            }

            // playerType is set with every setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * A themeColor of -1 means none was supplied. The color is then taken from the text color of
     * the toolbar theme, and if there is no theme resource toolbarThemeColor keeps its previous
     * value. The play, pause and stop buttons and the title and time texts are all tinted with
     * toolbarThemeColor.
     */
    private void applyThemeColors(int themeColor)
    {
        // onCreate passes -1; onToolbarSwatchReady passes the swatch's theme color.
        if (themeColor == -1)
        {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeRes));
                toolbarThemeColor = themeColor;
            }
        }
        else
            toolbarThemeColor = themeColor;

        // toolbarTextColor starts as the theme color and becomes a tint computed from the toolbar
        // theme when one exists.
        toolbarTextColor = toolbarThemeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, toolbarThemeRes), toolbarThemeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the theme color.
        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);

        imgView = (ImageView)findViewById(R.id.stop);
        if (imgView != null)
            imgView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service is on this playlist, so a caller passing true for another list still gets the play
     * button. The buttons are looked up on first use because they come from the ViewStub inflated
     * in onCreate.
     */
    private void updateControls(boolean isPlaying)
    {
        // Example: the service is playing another screen's list and a broadcast passes true;
        // controlPlaying is false, so play stays visible.
        boolean controlPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (controlPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (controlPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the chosen index on the local list and reads the row's item through the adapter. When
     * an item and a service both exist, the service gets this playlist and the play action with
     * TRACK_INDEX. Without a service nothing is started, although the local index has already
     * moved.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, not the playlist, so the adapter must hold the same
        // list for the index to match.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);

        if (item != null)
        {
            if (audioService != null)
            {
                // The service must hold this playlist before the play Intent arrives, so
                // TRACK_INDEX refers to rows of this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // updatePlaybackUi writes the title only when titleView is null, so clearing it
                // makes the new track's title appear on the next refresh.
                titleView = null;

                // If the service is not bound, the same play Intent is used to bind; otherwise the
                // UI is refreshed right away. serviceBinding stops onStart from binding a second
                // time.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings grant comes with the manifest, so the method returns
     * true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request code and row index, then asks the user to open the system write-settings
     * screen. OK starts that screen for REQUEST_WRITE_SETTINGS, and onActivityResult then resumes
     * with requestStoragePermission using the stored values. Cancel, any other button or
     * dismissing the dialog resets both to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = listIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        // startActivityForResult is needed so that onActivityResult can re-check
                        // canWriteSettings when the user returns.
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app's own entry
                            // rather than the general list.
                            i.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                            startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // -1 in both fields means nothing is pending, which onActivityResult
                            // checks before resuming.
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Second step of setting a sound. If writing to external storage is already granted, the
     * request code is mapped to its RingtoneManager type, setRingtone runs at once, and the
     * pending values are cleared. Otherwise permission is requested, with the rationale dialog
     * first when the system suggests one. The grant is handled in onRequestPermissionsResult,
     * which reads pendingRequestType as the row index.
     */
    private void requestStoragePermission(int requestCode, int listIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = listIndex;

        // The pending values are stored before this check, so the asynchronous grant can still
        // find the row after the system dialog.
        int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog only appears when the system says an earlier request was
            // refused. Otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set at the top of the method, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio229549.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else
        {
            // Example: REQUEST_ALARM_WRITE_EXTERNAL_STORAGE maps to TYPE_ALARM, and setRingtone
            // runs with the stored row index. Unknown codes do nothing.
            int type = -1;
            switch (requestCode)
            {
                case REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(listIndex, type);
                    break;

                case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(listIndex, type);
                    break;

                case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(listIndex, type);
                    break;

                default:
                    break;
            }
            // Cleared here because no asynchronous result will follow when the permission was
            // already granted.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and, for TYPE_RINGTONE only, a phone device. Each failure shows its own long toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and its
     * reply comes to SetRingtoneReceiver.
     */
    private void setRingtone(int listIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // Use selected item to set ringtone
                if (playlist.isValidIndex(listIndex))
                    item = playlist.getItem(listIndex);
                if (item != null)
                {
                    // Live streams cannot become a sound, so they stop here with a message naming
                    // the requested sound type.
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if ((type != RingtoneManager.TYPE_RINGTONE) || isPhoneDevice())
                    {
                        // The folder is sent with the item, since an item's uri may be relative to
                        // the playlist folder, as the asset path join in onPrepareDialog shows.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        // Reached only for TYPE_RINGTONE on a device that isPhoneDevice rejects.
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                String msg = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * One click listener serves both buttons, and callers tell them apart by its which argument.
     * The cancel listener covers the back key or a tap outside the dialog, so the pending request
     * is cleared on every way out.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Completion point of a track info lookup, called by the result listeners with the item and a
     * LoadResult. It clears the task state at once, then on the main thread removes the progress
     * dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO. onPrepareDialog copies those
     * fields into the views.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Cleared before the posted work runs, so onSaveInstanceState no longer saves the item as
        // a lookup in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posted through the handler because the listeners may call in from a worker thread,
            // while dialogs must be handled on the main thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description;
                    // A null or empty result shows only the item's title, with no stream section.
                    if ((result == null) || (result == LoadResult.empty()))
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        // The platform line separator splits the title and the statistics lines.
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle();
                        // Example: item title T with song title S gives T, two line separators,
                        // then S. An empty song title leaves T alone.
                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = item.title + sep + sep + trackInfoTitle;
                        else
                            trackInfoTitle = item.title;
                        int statusResId;
                        // A non-zero status is shown as online and zero as offline.
                        if (result.status != 0)
                            statusResId = R.string.metadata_status_online;
                        else
                            statusResId = R.string.metadata_status_offline;
                        description = getString(statusResId) + sep +
                                      getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                      getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                      getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                      getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // The statistics text fills the stream section of the dialog. It is empty for
                    // the empty result, so that section is hidden.
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // The description section shows the item's own description, and the scroll
                    // position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml, so a null argument gives
     * false. onPrepareDialog uses it to decide whether to fetch a live stream's info.
     */
    private boolean isDifferentFromLastBad(String htmlData)
    {
        boolean different = false;
        if (htmlData != null)
            different = !htmlData.equals(lastBadHtml);
        return different;
    }

    /**
     * Builds a playlist from the expander without adding tracks and hands it to the manager with
     * setCurrentPlaylist. It then sends EXPAND with the resource array ids for files, titles,
     * descriptions and types, the file name and SAVE_AFTER_EXPANDING. The manager replies with
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until one of those arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio229549_PlaylistManager.class);
        // The application context is used for the Intent, while the expander takes this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio229549/radio_playlist_790467_340820_229549";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        // This OFF is replaced by the saved repeat mode when PLAYLIST_EXPANDED installs the list.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // onCreate's non-expandable path sets the same id, so lists built either way carry this
        // class name.
        expander.id = getClass().getName();
        // Must come before startService, because the manager reads the pending list through this
        // static slot rather than the Intent.
        Radio229549_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229549_track_files);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229549_track_titles);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229549_track_descriptions);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229549_track_types);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229549_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Runs after startService; if the menu is not built yet, the request is kept in
        // progressStarted.
        showRefreshAnimation();
    }

    /**
     * Looks the view up on first use and caches it. Text is dropped while the view cannot be
     * found.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved across recreation
     * and compared with no_track by the Stopped handling.
     */
    private void setTitleText(String value)
    {
        // Set before the lookup so the text survives even when the controls are not inflated.
        statusText = value;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(value);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio229549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the static parentResolver with the fixed key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Play gives the service this playlist and starts at the list's current index, or 0 without a
     * playlist, so a previous selection or a restored index is where playback begins. Pause and
     * stop only send their actions. Prev and next go through the service when it plays this list;
     * otherwise they move the local index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Nothing happens while the service is unbound, for example just after onStart
                // before onServiceConnected.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent as it is, without a range check here.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Without a bound service on this list, only the local current index moves back,
                // and the adapter redraws to show it.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String msg = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL is passed to advance for user-driven steps.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String msg = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                togglePlaylistShuffle();
            }
            else if (id == R.id.indicator_repeat)
            {
                togglePlaylistRepeat();
            }
        }
    }

    /**
     * Row taps go straight to playTrack.
     */
    @Override
    public final void onItemClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0)
            return;
        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and its action as its group id;
     * onContextItemSelected decodes both. Invalid positions produce no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise a generic header is
            // shown.
            menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs isPhoneDevice. With the flags as initialised, only track
        // info and share are added.
        if (ringtoneAllowed && isPhoneDevice())
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Decodes entries from the row context menu and the cache actions. Every handled group returns
     * true, even when the action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // -1 marks an item not added with a row position, so the superclass handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 are the CONTEXT_GROUP constants; 11 to 19 are cache and playback
        // actions.
        switch (item.getGroupId())
        {
            case CONTEXT_GROUP_SHARE:
                {
                    // When sharing is disallowed the case still returns true, consuming the
                    // selection.
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // Falls back to the station name from StationNames, using
                                // accentColor as its argument.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            String msg = getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                // Reached when sharing failed or is disallowed; the selection is still consumed.
                return true;

            case CONTEXT_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        // Create dialog to display details
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;

                            // showDialog triggers onPrepareDialog for DIALOG_GETTING_TRACK_INFO,
                            // which starts the lookup for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;

            // Each sound entry runs a permission chain: write settings first when needed, resumed
            // by onActivityResult, then storage, then setRingtone with the row index.
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    // The row index travels as listIndex and ends up in pendingRequestType.
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE, index);
                }
                return true;

            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_ALARM_WRITE_EXTERNAL_STORAGE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_WRITE_EXTERNAL_STORAGE, index);
                }
                return true;

            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE, index);
                }
                return true;

            case 11:    // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be downloaded and then played.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes, so
                        // the play and load PendingIntents stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        // The play request carries the row index, player type, playlist id,
                        // manager prefix and title, so the service can play this row later without
                        // the activity.
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio229549_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
                        // The load PendingIntent is packed inside the play Intent, so whatever
                        // handles the play request also receives a way to start the manager's load
                        // of the same playlist file.
                        Intent loadIntent = Radio229549_PlaylistManager.createLoadIntent(this, "Radio229549_playlist.json");
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Uses the request code reserved above, distinct from the one used for the
                        // load PendingIntent, so the two PendingIntents are not merged.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent stops the action with a toast before any download
                        // starts.
                        if (service == null)
                        {
                            String msg = getString(R.string.error_unable_to_start_audio_service);
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly with the play
                        // PendingIntent. Otherwise the same request goes out as a DOWNLOAD Intent
                        // with AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12:    // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service takes the download directly; otherwise an Intent
                        // starts AudioCacheService with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:    // Cancel download
                // Cancelling needs the bound cache service; without it nothing is done.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Both ids lead to playTrack for the row.
            case 14:
            case 15:    // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:    // Pause
                // Pause applies only when this row is the current track of the list the service is
                // playing. Otherwise the entry does nothing but still consumes the selection.
                if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 17:    // Stop
                if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 18:    // Reset playback position
                // For the current track of the playing list, playback stops before the saved
                // progress is set to 0; for any other row only the progress is reset. Without a
                // cache service, the other rows change nothing.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // Example: the service plays this list at index 2 and row 2 is chosen, so
                    // playback stops and row 2's progress becomes 0. Choosing row 5 only resets
                    // row 5.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    // The rows are redrawn only when a reset happened.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:    // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE Intent
                        // carries the uri to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE",
                                                         null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items according to
     * shareMenuEnabled and needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing disabled the share item is removed, so onOptionsItemSelected never sees it.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is captured here, so a show request saved in progressStarted before the
        // menu existed is replayed now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshAnimation();
        }
        else
        {
            // refreshMenuItem is nulled together with removing the item, so later show and hide
            // calls only change the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * done decides whether the superclass also handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items set the mode without setting done, so they are also passed to
        // super.onOptionsItemSelected.
        boolean done = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                {
                    // This screen always answers goto_current_track with the no_current_track
                    // toast.
                    String msg = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                    done = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position and playback index before expanding, because the
                // EXPANDED reply swaps the adapter's list and refreshAdapter then scrolls back to
                // the saved row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            // The repeat menu items are ignored without a playlist, and then fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.share:
                {
                    String nowPlayingText = "";
                    // Prefers the service's now-playing text when it has a track. Without one, the
                    // playlist's current item is described, and failing both the station name is
                    // used.
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String text = audioService.getNowPlayingText();
                        // Empty text and the no_track text are not shared as titles.
                        if (!((text == null) || (text.length() <= 0) || text.equals(getString(R.string.no_track))))
                            nowPlayingText = getString(R.string.listening_to, text);
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Example: text A and a URL item with uri U give listening_to(A), a space,
                        // then U. Empty text gives U alone.
                        if ((currentItem != null) && currentItem.isUrl())
                        {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += currentItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());

                    // Example: no service track and no current index leave the text empty, so the
                    // station-name sentence is shared.
                    if (nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(intent);
                    done = true;
                }
                break;

            // Saves the order silently, with a null message, then leaves done false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            // The stop item sends the service's stop action and is marked handled even without a
            // service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            default:
                break;
        }

        if (!done)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs before each showDialog display, including when a managed dialog is restored after
     * recreation. That restore is what restarts an interrupted lookup.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // The title is always set. Artist, album, year, stream info and description each
                // show their heading, line and text only when the field is non-empty; otherwise
                // all three are GONE.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;
                        // An empty or null title is replaced by the track_has_no_title text.
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfo blanks the artist, album and year, so those sections stay
                    // hidden after a lookup.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // Shows the statistics built by showTrackInfo; empty for local items and
                    // failed stream lookups.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Ensure description view ready for scrollTo
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out.
                                // trackInfoScrollY comes from the saved state, or is 0 after
                                // showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // The lookup starts each time the progress dialog is prepared. Live streams use
            // Downloader unless the uri equals lastBadHtml. Local items are read from
            // assets and others through RemoteMetadataTask. Every path ends in the track info
            // dialog or in a toast.
            case DIALOG_GETTING_TRACK_INFO:
                // trackInfoItem is set by the track info menu entry or restored in onCreate.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    // Live streams fetch their info with Downloader; other items use AssetInfoTask
                    // or RemoteMetadataTask.
                    if (item.type.isLiveStream())
                    {
                        // Example: a live stream whose uri equals lastBadHtml skips the fetch and
                        // goes straight to showTrackInfo with the empty result, so only its title
                        // is shown.
                        boolean startTask = isDifferentFromLastBad(item.uri);
                        if (startTask)
                        {
                            trackInfoItem = item;

                            final Downloader.ResultListener callback = new Radio229549ResultListener(this, item);
                            // trackInfoTask is kept so the progress dialog's cancel listener and
                            // onDestroy can cancel the running lookup.
                            trackInfoTask = new Downloader(callback);
                            ((Downloader)trackInfoTask).execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // Local and remote lookups share one listener type, which reports back
                        // through showTrackInfo.
                        final TrackInfoListener callback = new Radio229549TrackInfoListener(this, item);

                        // Asset items are read from the app's packaged assets through a file
                        // descriptor.
                        if (item.isAsset())
                        {
                            trackInfoTask = new AssetInfoTask(callback);
                            try
                            {
                                String filename = item.uri;
                                String audioFolder = playlist.folder;
                                // Example: folder music and uri a.mp3 give music/a.mp3. A null or
                                // empty folder leaves the uri as it is.
                                if ((audioFolder != null) && !"".equals(audioFolder))
                                    filename = audioFolder + "/" + filename;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // When openFd fails, the task state is cleared and the progress
                                // dialog gives way to the item's title and description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio229549TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither assets nor live streams go to
                            // RemoteMetadataTask with their uri.
                            trackInfoTask = new RemoteMetadataTask(callback);
                            ((RemoteMetadataTask)trackInfoTask).execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // There is no item to look up, for example after a restore without one, so the
                    // progress dialog is removed and a toast says so.
                    if (handler != null)
                    {
                        handler.post(new Radio229549ToastTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Managed dialogs are built once per id and reused. removeDialog discards one, so the next
     * showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // The progress dialog is indeterminate, since the lookups report no progress.
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    // Back or a tap outside cancels the running lookup and removes the dialog.
                    // Without a task, the dialog is only dismissed.
                    progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // cancel(true) allows the worker thread to be interrupted.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                    return progress;
                }

            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(Radio229549.this);
                    // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                    // section views and the scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                    trackInfoBuilder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cleared on OK and on cancel, so onSaveInstanceState stops
                                    // saving the dialog as open.
                                    showingTrackInfo = false;
                                }}).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }});

                    return trackInfoBuilder.create();
                }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. The theme color is passed to
     * applyThemeColors, where -1 means it is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarThemeColor)
    {
        // The music_controls id is looked up as a LinearLayout for the background color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(toolbarThemeColor);
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here; every result then also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int reqId, int rc, Intent data)
    {
        // The result code is not used; the grant is re-read with canWriteSettings.
        if (reqId == REQUEST_WRITE_SETTINGS)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                // Continue prior action
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
            }
            else
            {
                // User canceled, so clear stored request
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(reqId, rc, data);
    }

    /**
     * pendingRequestType holds the row index stored by requestStoragePermission. A denial or empty
     * results do nothing for the three sound codes. Pending state is cleared after every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        int ringtoneType = -1;
        switch (requestCode)
        {
            case REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE:
                // Empty grant arrays occur when the request is interrupted, so the length is
                // checked before index 0.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingRequestType, ringtoneType);
                }
                break;

            case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingRequestType, ringtoneType);
                }
                break;

            case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingRequestType, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the views, restores saved dialog and refresh state, reads the auto-play extras, and
     * then either asks the manager for the playlist or builds it from resources. Binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this class goes through this local manager, so only broadcasts from
        // inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229549_activity_title);

        // Inflates the radio controls into the stub. setInflatedId with NO_ID keeps the inflated
        // root's own id, and lookups such as R.id.play find the buttons inside it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }

        // Play, pause and stop are wired to this activity's onClick; prev, next and the indicators
        // are not wired here.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor takes StationNames.getNameResId here and is later passed to
        // StationNames.getName for the share fallback text.
        if (accentColor == -1)
            accentColor = StationNames.getNameResId(this);

        // 86400000 milliseconds is 24 hours, the age limit passed with the load request.
        long maxAgeMillis = 86400000L;

        // Restore track info dialog state
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys must match those written in onSaveInstanceState, LastBad7Html included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was still running. When the progress dialog is restored,
            // onPrepareDialog starts it again.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;    // Track info was still loading
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The view text is restored here as well, since the controls were inflated above.
            if (statusText != null)
                setTitleText(statusText);
            // progressStarted is replayed by onCreateOptionsMenu once the refresh item exists.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        boolean skipPlayAfterRefresh = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a row to start playing; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Starts from the notification skip the automatic play of the first track.
            skipPlayAfterRefresh = intent.getBooleanExtra("fromNotification", false);
        }
        // Pending only on a fresh start not from the notification. refreshAdapter or
        // onServiceConnected then plays track 0 if the service is stopped, or paused on another
        // list.
        autoPlayPending = (savedInstanceState == null) && !skipPlayAfterRefresh;

        // When the manager is already busy, its broadcast will deliver the playlist, so no new
        // request is made here.
        if (!Radio229549_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the resource arrays describe a list that needs expanding decides between the
            // manager round trip and a direct build.
            playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Radio229549_track_types, R.array.Radio229549_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 0 while a track info dialog is open or being restored, otherwise 24 hours.
                long errorMaxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? maxAgeMillis : 0L;
                loadPlaylistService(errorMaxAgeMillis);
            }
            else
            {
                // A non-expandable list is built directly from the resource arrays and shown at
                // once, without the manager or a saved file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio229549/radio_playlist_790467_340820_229549";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio229549_track_files, R.array.Radio229549_track_titles, R.array.Radio229549_track_descriptions, R.array.Radio229549_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playOrder = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On first creation the flags are computed here; after recreation the restored values
            // stay.
            if (savedInstanceState == null)     // First time activity created
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229549_track_types, R.array.Radio229549_track_files);
                needRefresh = playlistExpandable;
            }

            // Show progress animation while the saved playlist refreshes
            if (Radio229549_PlaylistManager.isExpanding(this))
                showRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in the rotation field.
        WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 lets applyThemeColors derive the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so it does not finish against a destroyed activity. The service
     * reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Later callbacks treat the service as unbound.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll and playback position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs before a possible process death, so refreshAdapter can restore the row.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * When returning from the stopped state, an expandable list is refreshed from the manager's
     * last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable lists were built in onCreate and need no refresh.
        if (playlistExpandable)
        {
            AdManager.resume();
            // EXPANDED leads to a new expansion; SAVED leads to a load with the 24-hour age limit.
            // Other statuses do nothing.
            PlaylistStatus status = Radio229549_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylistService(maxAgeMillis);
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

    /**
     * Creates the adapter on the first call and swaps the list in later. It scrolls to the saved
     * row and runs any pending auto-play once both a playlist and a service exist. For example,
     * AutoPlayTrack 3 with the service stopped plays row 3; if the service is playing another
     * list, nothing plays but autoPlayTrack is still reset to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The activity serves as the adapter's item-click and context-menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_radio229549));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex was stored by savePlaylistState; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Without a service, auto-play waits for onServiceConnected, which checks the same values.
        if ((playlist != null) && (audioService != null))
        {
            // An explicit row takes priority over the generic first-track auto-play and is
            // consumed even when playback does not start.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Play starts only when the service is stopped, or paused on a different list, so
                // playback of this list is not interrupted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play there is nothing more to do.
                if (!autoPlayPending)
                    return;
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog's scroll position is saved only while the
     * track info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a lookup still in progress stores its item, which onCreate treats as restoring
        // track info.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        int scrollY = 0;
        // The scroll position is also kept in trackInfoScrollY, which onPrepareDialog uses when
        // the dialog is shown again.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a pending refresh animation across recreation, to be replayed once the menu
        // exists.
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and registers the three local receivers, each only if not already
     * registered; onStop undoes all of this. The playback UI is then redrawn for a service that
     * may already be bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type setting from PodcastPreferences into streamType.
        streamType = PodcastPreferences.getPlayerType(this);

        // Make sure audio service is running
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart or a playTrack call before the
            // connection does not bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only once per start, since onStop nulls the
        // fields after unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Acts only while the service is playing this playlist. The title is written only when
     * titleView is null, which happens on the first call or after playTrack or onStop clears it,
     * so a title set by a broadcast is not overwritten each time.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            // Without a track the time shows 0:00 and the title is left alone.
            if (audioService.hasTrack())
            {
                // setTitleText also caches the view, so later calls skip this branch until the
                // view reference is cleared.
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                // Update current playback position
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00.
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                // Starts the once-per-second progressUpdater loop, which keeps rescheduling itself
                // while playing.
                if (audioService.isPlaying())
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setCurrentTimeText("0:00");

            // Buttons follow the service's playing flag, checked against this list in
            // updateControls.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Saves, cancels background work, unbinds and unregisters, the mirror image of onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Not saved while the manager is already saving or expanding; expanding already saves
        // afterwards.
        if (playlistExpandable && !Radio229549_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) ends the cache sync loop at its next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed bind; both flags are reset so onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistered here so broadcasts that arrive while stopped do not touch views that are
        // not visible.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next start looks these views up again, and updatePlaybackUi rewrites the title
        // because titleView is null.
        titleView = null;
        seekBar = null;

        // Also clears progressStarted, so no animation is replayed after returning.
        hideRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * These flags gate the context-menu entries and their handlers. As set here, the ringtone,
     * notification and alarm entries are not offered, while sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share item stays in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Cache file that the cache service is pointed at before merging this screen's own file.
     */
    protected final static String CONFIG_CACHE_FILENAME = "audio_cache.dat";

    /**
     * These request codes are shared by requestStoragePermission, onRequestPermissionsResult and
     * pendingRequestCode, and each maps to one RingtoneManager type.
     */
    private final static int REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE = 1;
    private final static int REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE = 2;
    private final static int REQUEST_ALARM_WRITE_EXTERNAL_STORAGE = 3;
    /**
     * Used only with startActivityForResult for the write-settings screen, separate from the
     * permission request codes.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids set in onCreateItemContextMenu and decoded in onContextItemSelected. They must not
     * collide with the ids 11 to 19 handled there.
     */
    private final static int CONTEXT_GROUP_RINGTONE = 1;
    private final static int CONTEXT_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_GROUP_ALARM = 3;
    private final static int CONTEXT_GROUP_SHARE = 4;
    private final static int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set as audioService.playerType and sent as the PLAYER_TYPE extra on every play request from
     * this screen.
     */
    private final static int PLAYER_TYPE_STREAM = 3;

    /**
     * -1 until onCreate fills it from StationNames.
     */
    int accentColor = -1;

    /**
     * Decides whether onStop saves and onRestart reloads through the manager. It is restored from
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set during configuration-change retention and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced by manager broadcasts and by onServiceConnected when the service already holds a
     * matching list.
     */
    private Playlist playlist;

    /**
     * -1 in both means no permission request is pending. pendingRequestType holds a row index, not
     * a ringtone type.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Row to auto-play once the list and service are ready; reset to -1 after the first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh start; cleared once auto-play has been tried.
     */
    private boolean autoPlayPending;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Non-null exactly while registered, between onStart and onStop.
     */
    private Radio229549.AudioServiceReceiver audioServiceReceiver;
    private Radio229549.SetRingtoneReceiver ringtoneReceiver;
    private Radio229549.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * View references are looked up lazily; seekBar and titleView are cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Shared by showToast so messages replace each other.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last title text, kept even when no view is available.
     */
    private String statusText;

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind request until onStop; it prevents duplicate binds from onStart.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * When the service connects, the UI is redrawn and the time starts blinking if the service is
     * paused on this list. The playlists are then reconciled, and any pending auto-play is run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service in its service field, read with get().
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            updatePlaybackUi();

            // Initial Pause Visual
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // Attach playlist to service
            if ((playlist != null) && (audioService != null))
            {
                // Reconciles the two lists, or skips this when no playlist has arrived yet, in
                // which case PlaylistManagerReceiver attaches it later.
                Playlist svcList = audioService.getPlaylist();

                // Sync playlist with service
                if ((svcList == null) || (svcList.size() == 0))
                {
                    // An empty service gets this screen's list without auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // A service list that belongs to another playlist is left as it is, so
                    // switching screens does not stop other playback.
                    if (playlist.matches(svcList))
                    {
                        // Adopting the service's instance means index and state changes made by
                        // the service show up on this screen and in the adapter.
                        playlist = svcList;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        // The adapter must use the same instance, or its rows would show the
                        // replaced object's state.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcList);
                    }
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both flags are cleared after one attempt, so reconnecting does not replay.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept, so later checks still see the old reference.
            serviceBound = false;
        }
    };

    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * When the cache service connects, this handler sets the shared cache file and then merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            // setCurrentFile runs before loadAndMerge, as the merge works on the service's current
            // file.
            audioCacheService.setCurrentFile(CONFIG_CACHE_FILENAME);
            audioCacheService.loadAndMerge("Radio229549_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceHelper is dropped on disconnect as well.
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio229549.CacheSyncTask cacheSyncTask;
    private AudioCacheApi serviceHelper;

    /**
     * Visibility to apply on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the time view between visible and invisible. It runs only while paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped only when the view exists, so the first tick after a restart applies the
                // stored value.
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Created with the activity on the main thread, so posted dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Reschedules itself every 1000 ms while the service plays, posting on seekBar when present
     * and otherwise on currentTimeView. The loop ends when playback stops or the service reference
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing means pause or stop ends the loop without an
                    // explicit removal.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }};

    /**
     * Null when the refresh item is removed or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     */
    private boolean progressStarted;

    // Whether the refresh action is shown in the options menu
    private boolean needRefresh;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout, kept for onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;  // Shoutcast
    String trackInfoDescription;

    // State for get TrackInfo async worker
    AudioItem trackInfoItem;
    /**
     * Running lookup, or null; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live item's uri by isDifferentFromLastBad; when they are equal, the stream
     * lookup is skipped. It is saved and restored across recreation.
     */
    volatile String lastBadHtml;

    // Statics
    private static boolean restoreEnabled = true;

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
}
