/*
 * Robolectric tests for the Radio229543 station screen, built like Radio229540Test and reusing its
 * static helpers. Those helpers choose context-menu entries, read the track-info dialog, turn a
 * row into a tagged file and make a URI on a closed port. setUp waits for playback and for
 * Radio229543_PlaylistManager.readStatus to report SAVED. tearDown ends the activity's lifecycle
 * before closing the host. The tests cover launch, the stream's server figures, a remembered
 * failed status page, a file's tags, and the toast shown when there is nothing to look up.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio229543Test {
    private StationHost host;
    /**
     * Held so tearDown can pause, stop and destroy the screen.
     */
    private ActivityController<Radio229543> controller;
    private Radio229543 station;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        controller = host.openFromLauncher(Radio229543.class);
        station = controller.get();
        // The manager saves the expanded list on its own thread: waited for, so that no work of
        // this test's services outlives it.
        host.until(() -> host.player.isPlaying()
                && Radio229543_PlaylistManager.readStatus(station) == PlaylistStatus.SAVED);
    }

    @After
    public void tearDown() throws Exception {
        // Leaving the screen unregisters its receivers, which would otherwise hear the next test.
        controller.pause().stop().destroy();
        host.close();
    }

    private AudioItem row() {
        // The first row's AudioItem, which tests change in place before asking for its track info.
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        assertEquals("http://localhost:8000/stream/radio229543", host.player.getCurrentItem().uri);
        assertTrue(station.getFileStreamPath("Radio229543_playlist.json").exists());
        assertEquals("Radio Ardeal", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStubServersFiguresThroughItsListener() throws Exception {
        String info = Radio229540Test.trackInfo(host, station);
        assertTrue(info, info.startsWith("Radio Ardeal\n\nHora Veche"));
        // The trailing bar is there because Radio229540Test.trackInfo ends every part with one,
        // including the Shoutcast part.
        assertTrue(info, info.endsWith("||||The stream is online.\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 50\nBitrate: 128 kbps|"));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgain() throws Exception {
        row().uri = Radio229540Test.closedPortUri();
        // For a closed port only the title is shown, followed by five bars.
        assertEquals("Radio Ardeal|||||", Radio229540Test.trackInfo(host, station));
        // The failed status-page URI is remembered.
        assertEquals(row().uri, station.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        Radio229540Test.contextMenu(station, 6);
        // Null shows that the second request started no lookup for the URI already in lastBadHtml.
        assertNull(station.infoTask);
        // Running queued main-thread work lets the dialog show from the remembered failure alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileTrackInfoShowsItsTagsThroughItsListener() throws Exception {
        Radio229540Test.makeTaggedFile(row());
        // Artist, album and year come from the shadow tags, and the file's Shoutcast part is
        // empty.
        assertEquals("Radio Ardeal|Taraful|Hore|1999||", Radio229540Test.trackInfo(host, station));
    }

    @Test
    public void trackInfoWithNothingToLookUpToasts() {
        // Showing dialog 3 with no row chosen leaves nothing to look up, so a toast is expected
        // instead.
        station.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
