/*
 * Checks Radio229691's start from the launcher and its track-info dialog. The station is driven
 * through its fields: trackInfoItem picks what to look up and showDialog(3) starts the lookup.
 * showingTrackInfo becomes true when the info dialog is ready. Each test starts with the stream
 * playing and the playlist file saved, and tearDown ends the activity's lifecycle before closing
 * the host so its receivers do not carry over.
 */
package com.fennenix.muzica.populara.romaneasca;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class Radio229691Test {
    private StationHost host;
    private ActivityController<Radio229691> controller;
    private Radio229691 station;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        controller = host.openFromLauncher(Radio229691.class);
        station = controller.get();
        // The expanded playlist is saved on the manager's worker thread: wait for the file too.
        host.until(() -> host.player.isPlaying() && station.getFileStreamPath("Radio229691_playlist.json").exists());
    }

    @After
    public void tearDown() throws Exception {
        // Stopping unregisters the station's receivers, which would otherwise hear the next test.
        controller.pause().stop().destroy();
        host.close();
    }

    /** Asks for the track info of an item as the context menu does, and waits for dialog 2. */
    private TextView trackInfo(AudioItem item, int field) throws Exception {
        // The lookup started by dialog 3 reads trackInfoItem, so this field must be set before
        // showDialog.
        station.trackInfoItem = item;
        station.showDialog(3);
        host.until(() -> station.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        return (TextView) info.findViewById(field);
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("http://localhost:8000/stream/radio229691", host.player.getCurrentItem().uri);
        assertEquals("Radio Populară Oltenia", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoFromTheContextMenuShowsTheStreamServersFigures() throws Exception {
        // As in the other station tests, group 6 selects track info and item id 0 means the first
        // row, here the stub's stream.
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(6);
        station.onContextItemSelected(menuItem);
        host.until(() -> station.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        String figures = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.startsWith("The stream is online.") && figures.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Hora Veche"));
    }

    @Test
    public void aStatusPageThatCannotBeReadIsNotAskedForAgain() throws Exception {
        String dead;
        // The socket is closed before the URL is used, so connecting to this port normally finds
        // no listener and the status page cannot be read.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        AudioItem stream = new AudioItem(dead, "Offline", "", AudioItem.Type.LIVE_STREAM);
        assertEquals(View.GONE, trackInfo(stream, R.id.shoutcast_text).getVisibility());
        assertEquals(dead, station.lastBadHtml);

        // Clearing showingTrackInfo lets the wait below notice the second dialog. The null
        // trackInfoTask shows that a stream already in lastBadHtml is not looked up again.
        station.showingTrackInfo = false;
        station.trackInfoItem = stream;
        station.showDialog(3);
        assertNull(station.trackInfoTask);
        host.until(() -> station.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Metadata for this URI comes from the shadow retriever, so the artist field is known
        // without any download.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/hora.mp3", METADATA_KEY_ARTIST, "Maria Tanase");
        AudioItem file = new AudioItem("http://localhost:8000/hora.mp3", "Hora", "", AudioItem.Type.REMOTE_FILE);
        assertEquals("Maria Tanase", trackInfo(file, R.id.artist_text).getText().toString());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpEndsInAToast() throws Exception {
        // With no item set, dialog 3 has nothing to look up; after one pump the station has given
        // up with the toast.
        station.showDialog(3);
        host.pump();
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
