/*
 * Checks that Radio229550 opens from the launcher and plays, and what its track-info dialog shows
 * for a stream, for a stream with no status page, for a tagged file, and when there is no item.
 * Each test gets a fresh StationHost, which runs the stub Shoutcast server and the services, and
 * closes it afterwards. The shared steps live in StationTrackInfo and StationHost, so this class
 * holds only the expected figures for this station.
 */
package com.fennenix.muzica.populara.romaneasca;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio229550Test {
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
        host.assertOpensAndPlays(Radio229550.class, "Radio Populară Argeș");
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStubServersFigures() throws Exception {
        // Waiting for playback first means the stream is live before the context menu asks for its
        // info.
        Radio229550 station = host.openFromLauncher(Radio229550.class).get();
        host.until(() -> host.player.isPlaying());
        StationTrackInfo.request(station, 0);
        Dialog info = StationTrackInfo.shown(host);
        // The stub's song is a temp file created with the prefix "Hora Veche", so its name carries
        // random digits before ".mp3". That is why the pattern ends in ".*\.mp3", and "(?s)" lets
        // the whitespace between station name and song span line breaks.
        assertTrue(StationTrackInfo.text(info, R.id.title_text).matches("(?s)Radio Populară Argeș\\s+Hora Veche.*\\.mp3"));
        assertTrue(StationTrackInfo.text(info, R.id.shoutcast_text).contains("Maximum listeners: 50\nBitrate: 128 kbps"));
    }

    @Test
    public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // The playlist is saved before opening, so row 0 is this unreachable stream and the
        // status-page read must fail.
        String dead = StationTrackInfo.deadStream();
        Radio229550 station = StationTrackInfo.openWithSavedPlaylist(host, Radio229550.class, dead);
        StationTrackInfo.request(station, 0);
        assertEquals(View.GONE, StationTrackInfo.shown(host).findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(dead, station.lastBadHtml);
        // The stream is now in lastBadHtml, so a second request for it must start no new lookup
        // and leave pendingTask null.
        StationTrackInfo.request(station, 0);
        assertNull(station.pendingTask);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        assertEquals(asList("Hora", "Taraful", "Hore", "1999", "Veche"), StationTrackInfo.ofTaggedFile(host, Radio229550.class));
    }

    @Test
    public void trackInfoWithNoItemToastsThatItCannotBeGot() throws Exception {
        Radio229550 station = host.openFromLauncher(Radio229550.class).get();
        // Dialog 3 is shown here with no row chosen, so there is nothing to look up and the
        // station can only answer with the toast.
        station.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
