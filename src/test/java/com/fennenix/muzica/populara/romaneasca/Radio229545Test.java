/*
 * Robolectric tests for Radio229545 that check launch and the track info of a saved two-row
 * playlist. The playlist file is written before the station opens, so the station starts from
 * those rows. The test then asks for the track info of the stream row and of a remote-file row.
 * Both results are read from the station's trackInfo fields through showTrackInfo, which waits for
 * the dialog and then cancels it.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio229545Test {
    private StationHost host;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        host.assertOpensAndPlays(Radio229545.class, "Radio Doine și Balade");
    }

    /** A saved list is reloaded; track info shows the stream's figures ($15) and a file's tags ($16). */
    @Test
    public void trackInfoShowsStreamFiguresAndTheTagsOfAFile() throws Exception {
        String song = "http://localhost:8000/hora.mp3";
        // Shadow tags for the song's URI. Only the file row asks for them.
        addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Taraful");
        addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hore");
        addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Row 0 is the live stream and row 1 a remote file titled "Hora".
        List<AudioItem> items = Arrays.asList(
                new AudioItem("http://localhost:8000/stream/radio229545", "Radio Doine și Balade", "", AudioItem.Type.LIVE_STREAM),
                new AudioItem(song, "Hora", "", AudioItem.Type.REMOTE_FILE));
        // Saved under the name the station loads at start, so it must come before
        // openFromLauncher.
        new Playlist.PlaylistLoader(new Playlist(Radio229545.class.getName(), "Radio229545", items))
                .save(host.app, "Radio229545_playlist.json");

        Radio229545 station = host.openFromLauncher(Radio229545.class).get();
        host.until(() -> host.player.isPlaying());
        showTrackInfo(station, 0);
        // The stream row gets its figures from the stub server.
        assertTrue(station.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
        showTrackInfo(station, 1);
        // The title "Hora" is the row's own title, since no title tag was set. A file has no
        // server figures, so the Shoutcast part is empty.
        assertEquals(Arrays.asList("Hora", "Taraful", "Hore", "1999", ""), Arrays.asList(station.trackInfoTitle,
                station.trackInfoArtist, station.trackInfoAlbum, station.trackInfoYear, station.trackInfoShoutcast));
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the fields are read. */
    private void showTrackInfo(Radio229545 station, int row) throws Exception {
        // The menu item id carries the row index, and group 6 asks for track info.
        RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        station.onContextItemSelected(trackInfo);
        host.until(() -> station.showingTrackInfo);
        // Cancels the dialog and pumps, so the next request starts fresh and its fields are not
        // mixed with this one.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
    }
}
