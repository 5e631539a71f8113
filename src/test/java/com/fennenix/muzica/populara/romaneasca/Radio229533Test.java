/*
 * Drives the Radio229533 activity end to end under Robolectric, through a StationHost that opens
 * it from the launcher, waits on conditions with until, waits for named broadcasts with await,
 * runs queued work with pump and exposes the player and the app. Each test calls open, which waits
 * until the player reports playing, and only then presses buttons, selects menu items or clicks
 * indicators, checking the player's state, the views, saved files, preferences and the activities
 * or toasts that follow. setUp builds a fresh host before each test and tearDown closes it
 * afterwards. The playlist manager's broadcasts, caught through Broadcasts, show whether the saved
 * playlist was loaded again or expanded anew.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Radio229533's jobs, from the launcher, against the stub Shoutcast server. */
@RunWith(RobolectricTestRunner.class)
public class Radio229533Test {
    /**
     * The one address the station's playlist expands to; tests compare the playing item and the
     * shared text against it.
     */
    private static final String STREAM = "http://localhost:8000/stream/radio229533";
    private StationHost host;
    private ActivityController<Radio229533> controller;
    private Radio229533 station;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void open() throws Exception {
        // The controller is kept, so tests can pause, destroy or recreate the same activity later.
        controller = host.openFromLauncher(Radio229533.class);
        station = controller.get();
        // Tests start only once the player reports playing, so the playlist has been expanded or
        // loaded and handed to the player.
        host.until(() -> host.player.isPlaying());
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    /**
     * The item's group selects the context action, and its id, always 0 here, is the list row it
     * applies to.
     */
    private static MenuItem contextItem(int group) {
        return new RoboMenu().add(group, 0, 0, "item");
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        open();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // A single row shows that the playlist expanded to exactly one stream.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(STREAM, host.player.getCurrentItem().uri);
        // The expanded playlist is written to the app's private files under the station name,
        // which is what lets the next opening load it.
        assertTrue(station.getFileStreamPath("Radio229533_playlist.json").exists());
        assertEquals("Radio Populară", text(R.id.track_title));
        // The playlist manager's status survives in storage, so readStatus reads it from the
        // activity's context.
        assertEquals(PlaylistStatus.SAVED, Radio229533_PlaylistManager.readStatus(station));
    }

    @Test
    public void theSavedPlaylistIsLoadedNextTimeAndAStaleOneExpandedAgain() throws Exception {
        open();
        Broadcasts manager = new Broadcasts(Radio229533_PlaylistManager.LOADED_BROADCAST,
                Radio229533_PlaylistManager.NOT_LOADED_BROADCAST, Radio229533_PlaylistManager.EXPANDED_BROADCAST,
                Radio229533_PlaylistManager.SAVED_BROADCAST);
        // An age of 0 leaves the saved file fresh, so the next opening loads it and sends no
        // EXPANDED broadcast.
        reopen(manager, 0);
        host.await(manager, Radio229533_PlaylistManager.LOADED_BROADCAST);
        assertNull(manager.last(Radio229533_PlaylistManager.EXPANDED_BROADCAST));

        // Two days in milliseconds, 2 × 86,400,000, is old enough for the manager to refuse the
        // file as "STALE" and then expand the playlist again.
        reopen(manager, 2 * 86400000L);
        assertEquals("STALE", host.await(manager, Radio229533_PlaylistManager.NOT_LOADED_BROADCAST)
                .getStringExtra(Radio229533_PlaylistManager.EXTRA_STATUS));
        host.await(manager, Radio229533_PlaylistManager.EXPANDED_BROADCAST);
    }

    /** Leaves the station, lets it save its playlist, ages the file and opens the station again. */
    private void reopen(Broadcasts manager, long age) throws Exception {
        // Waiting for SAVED before the received broadcasts are cleared means the SAVED broadcast
        // awaited after destroy comes from this closing, not from the earlier opening.
        host.until(() -> Radio229533_PlaylistManager.readStatus(station) == PlaylistStatus.SAVED);
        manager.received.clear();
        // Running pause, stop and destroy in that order takes the activity through its whole
        // shutdown, when the playlist is saved.
        controller.pause().stop().destroy();
        host.await(manager, Radio229533_PlaylistManager.SAVED_BROADCAST);
        // Setting the file's modification time back by age makes it look that old to the next
        // load.
        station.getFileStreamPath("Radio229533_playlist.json").setLastModified(System.currentTimeMillis() - age);
        open();
    }

    @Test
    public void playPauseAndStopButtonsDriveThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        open();
        station.findViewById(R.id.pause).performClick();
        host.until(() -> host.player.isPaused());
        // While paused, the current time blinks, so the test waits until one blink has hidden it.
        host.until(() -> station.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
        station.findViewById(R.id.play).performClick();
        host.until(() -> host.player.isPlaying());
        // Resuming play leaves the time visible again.
        assertEquals(View.VISIBLE, station.findViewById(R.id.time_current).getVisibility());
        station.findViewById(R.id.stop).performClick();
        host.until(() -> host.player.isStopped());
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
        // Clicking the first row starts playback again after a stop.
        station.onItemClick(0);
        host.until(() -> host.player.isPlaying());
    }

    @Test
    public void trackInfoShowsTheStubServersFigures() throws Exception {
        open();
        // Group 6 asks for track info on row 0; the activity fills showingTrackInfo,
        // trackInfoTitle and trackInfoShoutcast once the lookup ends.
        station.onContextItemSelected(contextItem(6));
        host.until(() -> station.showingTrackInfo);
        assertTrue(station.trackInfoTitle.contains("Hora Veche"));
        // The expected texts are built from the same string resources with a bitrate of 128, so
        // the check holds in any locale.
        assertTrue(station.trackInfoShoutcast.contains(station.getString(R.string.metadata_bitrate, 128)));
        assertTrue(station.trackInfoShoutcast.contains(station.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoForADeadStreamShowsOnlyTheTitle() throws Exception {
        open();
        // Closing the host before asking takes away the server, so the lookup fails while the
        // playlist title is still known.
        host.close();
        station.onContextItemSelected(contextItem(6));
        host.until(() -> station.showingTrackInfo);
        assertEquals("Radio Populară", station.trackInfoTitle);
        // With no status page read, the Shoutcast part stays empty rather than null.
        assertEquals("", station.trackInfoShoutcast);
    }

    @Test
    public void shareFromContextMenuAndOptionsMenu() throws Exception {
        open();
        // Group 4 on row 0 starts a share of that row.
        station.onContextItemSelected(contextItem(4));
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Radio Populară"));
        station.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(station).getNextStartedActivity();
        // The options-menu share sends the formatted "listening to" text for the title, a space,
        // then the stream address.
        assertEquals(station.getString(R.string.listening_to, "Radio Populară") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuRefreshesRepeatsShufflesGoesToCurrentTrackAndStops() throws Exception {
        open();
        Broadcasts manager = new Broadcasts(Radio229533_PlaylistManager.EXPANDED_BROADCAST);
        // Refresh from the options menu expands the playlist again, which the EXPANDED broadcast
        // confirms.
        station.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.await(manager, Radio229533_PlaylistManager.EXPANDED_BROADCAST);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getPlaylist().repeatMode);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // The chosen play order is written to the preferences file named after AudioActivity under
        // the key PLAYLIST_MODE.
        assertEquals("SHUFFLE", station.getSharedPreferences(
                "com.fennenix.muzica.populara.romaneasca.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // Clearing before the second refresh makes the next await wait for a new expansion rather
        // than return the first one.
        manager.received.clear();
        station.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.await(manager, Radio229533_PlaylistManager.EXPANDED_BROADCAST);
        // The repeat mode and the play order the user chose carry over to the list that the
        // refresh rebuilds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getPlaylist().repeatMode);
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.player.getPlaylist().playOrder);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // After the refresh this menu item shows the no-current-track toast instead of moving the
        // list.
        assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        station.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.until(() -> host.player.isStopped());
    }

    @Test
    public void shuffleIndicatorTogglesAndRepeatIndicatorCycles() throws Exception {
        open();
        // A bare View with the indicator's id is enough, since onClick only reads the id of the
        // view it is given.
        View shuffle = new View(station);
        shuffle.setId(R.id.indicator_shuffle);
        station.onClick(shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.player.getPlaylist().playOrder);
        station.onClick(shuffle);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, host.player.getPlaylist().playOrder);
        View repeat = new View(station);
        repeat.setId(R.id.indicator_repeat);
        // Starting from OFF, each click moves the repeat mode on one step: ONE_TRACK, ALL_TRACKS,
        // then back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            station.onClick(repeat);
            assertEquals(mode, host.player.getPlaylist().repeatMode);
        }
    }

    @Test
    public void rotationKeepsTheListTrackAndStateAndUpReturnsToTheLauncher() throws Exception {
        open();
        station.findViewById(R.id.pause).performClick();
        host.until(() -> host.player.isPaused());
        // recreate builds a new activity instance, so station must point at the new one before its
        // views are read.
        station = controller.recreate().get();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // The new instance's list fills in on its own after recreation, so the test waits for the
        // adapter and its one row.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The player was paused before the rotation and is still paused after it, so recreating
        // the activity does not restart playback.
        assertTrue(host.player.isPaused());
        assertEquals("Radio Populară", text(R.id.track_title));
        // Home, the up button, is handled, and the activity started next is the launcher,
        // Activity000.
        assertTrue(station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStreamThatCannotBeReachedShowsTheServicesError() throws Exception {
        // Robolectric's media player throws this IOException when it is given STREAM as a data
        // source, so the stream fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        controller = host.openFromLauncher(Radio229533.class);
        station = controller.get();
        // The wait ends once the title is replaced by some other non-empty text and the player has
        // stopped, meaning the error reached the screen.
        host.until(() -> !text(R.id.track_title).isEmpty() && host.player.isStopped()
                && !text(R.id.track_title).equals("Radio Populară"));
        assertNotEquals("", text(R.id.track_title));
    }

    @Test
    public void setRingtoneServiceSetsAFileAsNotificationSoundAndRefusesAStream() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the file's
        // address.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/bell.mp3", exchange -> {
            // The response declares 4 bytes and sends exactly those 4.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        web.start();
        Broadcasts answers = new Broadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        try {
            String file = "http://127.0.0.1:" + web.getAddress().getPort() + "/bell.mp3";
            // A remote file is downloaded and set as the notification sound, and RINGTONE_SET
            // confirms it.
            ringtone(new AudioItem(file, "Bell", "", AudioItem.Type.REMOTE_FILE));
            host.await(answers, SetRingtoneService.RINGTONE_SET);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            // A live stream gets the ERROR broadcast instead.
            ringtone(new AudioItem(STREAM, "Live", "", AudioItem.Type.LIVE_STREAM));
            host.await(answers, SetRingtoneService.ERROR);
        } finally {
            // The web server stops even when an await fails, so its port is not left bound for
            // later tests.
            web.stop(0);
        }
    }

    /** As Radio229533.setItemAsRingtone builds it. */
    private void ringtone(AudioItem item) throws Exception {
        // The service gets the item, an empty folder and the notification type, and the pump that
        // follows runs it.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        host.pump();
    }
}
