/*
 * Robolectric tests for the Radio229540 station screen, plus static helpers that other station
 * tests reuse: contextMenu, trackInfo, makeTaggedFile and closedPortUri. setUp opens the station
 * through an ActivityController and waits for playback and for the playlist manager to report
 * SAVED. tearDown drives the screen through pause, stop and destroy before closing the host. Tests
 * change the first row's AudioItem in place through the list adapter. They then choose
 * context-menu group 6 for track info or group 4 for sharing, and read the dialog's views, the
 * started share Intent or the latest toast.
 */
package com.fennenix.muzica.populara.romaneasca;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class Radio229540Test {
    private StationHost host;
    /**
     * Kept so tearDown can take the activity through the rest of its lifecycle.
     */
    private ActivityController<Radio229540> controller;
    private Radio229540 station;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        controller = host.openFromLauncher(Radio229540.class);
        station = controller.get();
        // The manager saves the expanded list on its own thread: waited for, so that no work of
        // this test's services outlives it.
        host.until(() -> host.player.isPlaying()
                && Radio229540_PlaylistManager.getStatus(station) == PlaylistStatus.SAVED);
    }

    @After
    public void tearDown() throws Exception {
        // Leaving the screen unregisters its receivers, which would otherwise hear the next test.
        controller.pause().stop().destroy();
        host.close();
    }

    /** Chooses the row's context-menu entry of this group. */
    static void contextMenu(Activity station, int group) {
        // Only the group is set and the item id stays 0. In these tests group 6 asks for track
        // info and group 4 shares.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        station.onContextItemSelected(item);
    }

    /** The track-info dialog's title, artist, album, year and Shoutcast texts, as it shows them. */
    static String trackInfo(StationHost host, Activity station) throws Exception {
        // Clears earlier dialogs so the wait below cannot be met by one left from a previous call.
        ShadowDialog.reset();
        contextMenu(station, 6);
        // Waits for the dialog and also for its title view, so the views read below can be found.
        host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // A hidden view adds an empty part, so each of the five parts is always followed by a
            // bar. A dialog showing only its title gives "Title|||||".
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append('|');
        }
        return text.toString();
    }

    /** The row's item, made a remote file whose tags MediaMetadataRetriever knows. */
    static void makeTaggedFile(AudioItem item) {
        // As a REMOTE_FILE, the row's track info gives back these shadow tags, as the file test
        // checks, rather than server figures.
        item.type = AudioItem.Type.REMOTE_FILE;
        item.uri = "http://localhost/tagged.mp3";
        addMetadata(item.uri, METADATA_KEY_ARTIST, "Taraful");
        addMetadata(item.uri, METADATA_KEY_ALBUM, "Hore");
        addMetadata(item.uri, METADATA_KEY_YEAR, "1999");
    }

    static String closedPortUri() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
        // the returned URI names a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/stream";
        }
    }

    private AudioItem row() {
        // Row 0 is the station's stream. Tests set fields on this item and the station sees the
        // change, as the failed-page test shows by comparing row().uri with lastBadHtml.
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        assertEquals("http://localhost:8000/stream/radio229540", host.player.getCurrentItem().uri);
        assertTrue(station.getFileStreamPath("Radio229540_playlist.json").exists());
        assertEquals("Radio Banat", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStubServersFiguresThroughTrackInfoResultListener() throws Exception {
        String info = trackInfo(host, station);
        assertTrue(info, info.startsWith("Radio Banat\n\nHora Veche"));
        assertTrue(info, info.endsWith("||||The stream is online.\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 50\nBitrate: 128 kbps|"));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgain() throws Exception {
        row().uri = closedPortUri();
        // A refused connection leaves only the title: five bars follow, one for each part, with
        // the four after the title empty.
        assertEquals("Radio Banat|||||", trackInfo(host, station));
        // The URI whose status page failed is remembered.
        assertEquals(row().uri, station.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        // Asks again for the same URI while it is the remembered failure.
        contextMenu(station, 6);
        // Null means the repeat request started no new lookup.
        assertNull(station.infoTask);
        shadowOf(Looper.getMainLooper()).idle();
        // After the queued main-thread work runs, the dialog shows with no fetch behind it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileTrackInfoShowsItsTagsThroughTrackInfoLoadedListener() throws Exception {
        makeTaggedFile(row());
        // The tags come from the metadata shadow set by makeTaggedFile. A file has no Shoutcast
        // part, so the result ends in two bars.
        assertEquals("Radio Banat|Taraful|Hore|1999||", trackInfo(host, station));
    }

    @Test
    public void trackInfoWithNothingToLookUpToasts() {
        // Dialog 3 is shown directly, without a chosen row, so there is no track to look up.
        station.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTitleWithArtistAlbumAndYear() {
        AudioItem item = row();
        item.artist = "Taraful";
        item.album = "Hore";
        item.year = "1999";
        contextMenu(station, 4);
        Intent share = shadowOf(station).getNextStartedActivity();
        // Artist, album and year go in parentheses after the title, followed by the row's URI.
        assertEquals("Listening to Radio Banat (Taraful, Hore, 1999) " + item.uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
