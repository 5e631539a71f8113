/*
 * Robolectric tests for the Radio229539 station screen. Each test gets a fresh StationHost in
 * setUp and closes it in tearDown. The track-info tests open the station from the launcher and
 * wait for the host's player to play before reading text through Radio229538Test.trackInfo, which
 * takes a row index. The file test first writes a two-row playlist under the station's playlist
 * file name, so the opened station lists the tagged file as row 1.
 */
package com.fennenix.muzica.populara.romaneasca;

import static com.fennenix.muzica.populara.romaneasca.Radio229538Test.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio229539Test {
    private static final String STREAM = "http://localhost:8000/stream/radio229539";
    private StationHost host;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Radio229539 open() throws Exception {
        // Waits until the player plays, so both track-info tests start from the same playing
        // state.
        Radio229539 station = host.openFromLauncher(Radio229539.class).get();
        host.until(() -> host.player.isPlaying());
        return station;
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        host.assertOpensAndPlays(Radio229539.class, "Radio Hore și Sârbe");
    }

    @Test
    public void trackInfoShowsTheStubServersFiguresThroughTrackResultListener() throws Exception {
        String info = trackInfo(host, open(), 0);
        assertTrue(info, info.startsWith("Radio Hore și Sârbe\n\nHora Veche"));
        // Four bars come before the status figures: the stream row's artist, album and year are
        // empty between the title and the Shoutcast text.
        assertTrue(info, info.endsWith("||||The stream is online.\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 50\nBitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsThroughTrackInfoLoadListener() throws Exception {
        String file = "http://localhost:8000/hora.mp3";
        addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Taraful");
        addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hore");
        // Parallel arrays with one entry per row: row 0 is this station's stream and row 1 the
        // tagged file.
        Playlist saved = new Playlist.PlaylistExpander(Radio229539.class.getName(), "Radio229539")
                .expand(new String[] {STREAM, file}, new String[] {"Radio", "Hora"},
                        new String[] {"", "O hora"}, new String[] {"stream", "file"}).build();
        // Must run before open(), because the station has to find the saved file when it starts.
        new Playlist.PlaylistLoader(saved).save(host.app, "Radio229539_playlist.json");
        // Read as title|artist|album|year|shoutcast. No year tag was added and a file has no
        // server figures, so the last two parts are empty.
        assertEquals("Hora|Taraful|Hore||", trackInfo(host, open(), 1));
    }
}
