/*
 * Robolectric tests for Radio229548 that use the helpers statically imported from Radio229546Test.
 * Each test opens the station from the launcher, or after openWithSavedPlaylist has written a
 * stream on a closed port and a tagged file. It then chooses context-menu group 6 for a row and
 * waits for showingTrackInfo before reading the dialog. Here the running lookup is held in
 * metadataTask. The failed-page test checks that it is set for the first request and null for the
 * repeat.
 */
package com.fennenix.muzica.populara.romaneasca;

import static com.fennenix.muzica.populara.romaneasca.Radio229546Test.closedPortStream;
import static com.fennenix.muzica.populara.romaneasca.Radio229546Test.contextItem;
import static com.fennenix.muzica.populara.romaneasca.Radio229546Test.openWithSavedPlaylist;
import static com.fennenix.muzica.populara.romaneasca.Radio229546Test.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio229548 from the launcher, and where it differs from Radio229533: its track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio229548Test {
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
        host.assertOpensAndPlays(Radio229548.class, "Radio Populară Crișana");
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersFigures() throws Exception {
        Radio229548 station = host.openFromLauncher(Radio229548.class).get();
        // Waits for playback so row 0 is the playing stream when track info is asked for.
        host.until(() -> host.player.isPlaying());
        station.onContextItemSelected(contextItem(6, 0));
        host.until(() -> station.showingTrackInfo);
        // The expected texts are joined with the JVM line separator, as in Radio229546Test.
        String nl = System.getProperty("line.separator");
        assertTrue(shown(R.id.title_text).startsWith("Radio Populară Crișana" + nl + nl + "Hora Veche"));
        assertEquals(String.join(nl, "The stream is online.", "Listeners: 0 (0 unique)",
                "Peak listeners: 0", "Maximum listeners: 50", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        String dead = closedPortStream();
        Radio229548 station = openWithSavedPlaylist(host, Radio229548.class, dead);
        station.onContextItemSelected(contextItem(6, 0));
        // Checked before the wait: the first request for the dead stream starts a lookup.
        assertNotNull(station.metadataTask);
        host.until(() -> station.showingTrackInfo);
        // After the failure the stream URI is remembered, and the row's own title "Doina" is
        // shown.
        assertEquals(dead, station.lastBadHtml);
        assertEquals("Doina", shown(R.id.title_text));
        station.onContextItemSelected(contextItem(6, 0));
        // Null shows the repeat request for the remembered URI started no lookup.
        assertNull(station.metadataTask);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        Radio229548 station = openWithSavedPlaylist(host, Radio229548.class, closedPortStream());
        station.onContextItemSelected(contextItem(6, 1));
        host.until(() -> station.showingTrackInfo);
        // The tags come from TAGGED_FILE, with year 1968, and the description is the saved row's
        // "Veche".
        assertEquals("Taraful Hore 1968 Veche", shown(R.id.artist_text) + " " + shown(R.id.album_text)
                + " " + shown(R.id.year_text) + " " + shown(R.id.description_text));
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() throws Exception {
        Radio229548 station = host.openFromLauncher(Radio229548.class).get();
        // Dialog 3 with no chosen row has nothing to look up, so the expected result is a toast.
        station.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
