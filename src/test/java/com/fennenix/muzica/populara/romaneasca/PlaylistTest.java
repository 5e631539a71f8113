/*
 * Tests Playlist through a small helper that builds a list of live streams with the
 * PlaylistExpander, then drives it with setCurrentIndex, advance, previous and the public
 * repeatMode and playOrder fields, and checks getCurrentIndex after each step. A second test feeds
 * raw playlist-file text to the static parsePlaylistFile and checks the stream addresses it
 * returns. Each test builds its own Playlist, so no state carries from one test to the next.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/** The playlist's rules for moving on, and the playlist-file formats the expander reads. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Fully qualified station class name that the expander is given next to the short name
     * "Radio229533".
     */
    static final String STATION = "com.fennenix.muzica.populara.romaneasca.Radio229533";

    /** A list of live streams titled "Track 0", "Track 1", ... */
    static Playlist streams(String... uris) {
        // The same titles array goes to expand twice, so each entry's title and its description
        // are both "Track i"; every type is "stream".
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "stream";
        }
        return new Playlist.PlaylistExpander(STATION, "Radio229533").expand(uris, titles, titles, types).build();
    }

    @Test
    public void advanceFollowsRepeatModeAndPlayOrder() {
        Playlist p = streams("a", "b");
        // Starting on the last of two entries, an automatic advance with the default repeat mode
        // runs off the end, and the index becomes -1.
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());          // repeat OFF: the list ends
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK an automatic advance stays on index 1, while the manual advance below
        // wraps from 1 to 0.
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);          // the user moves on, from the end to the start
        assertEquals(0, p.getCurrentIndex());
        // previous from index 0 wraps back to the last entry, 1.
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS an automatic advance from the last index, 1, wraps to 0.
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());

        Playlist shuffled = streams("a", "b", "c");      // each track once per round, then the end
        shuffled.playOrder = Playlist.PlayOrder.SHUFFLE;
        shuffled.setCurrentIndex(0);
        // The start index 0 counts as already seen, so the two advances must reach 1 and 2 in some
        // order for the set to hold all three indexes.
        HashSet<Integer> seen = new HashSet<>(Arrays.asList(0));
        for (int i = 0; i < 2; i++) {
            shuffled.advance(Playlist.AdvanceMode.AUTOMATIC);
            seen.add(shuffled.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        // A third advance in the round finds every track played, and with repeat still OFF the
        // index becomes -1.
        shuffled.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, shuffled.getCurrentIndex());
    }

    @Test
    public void readsStreamsFromM3uAndPls() throws Exception {
        URL base = new URL("http://localhost:8000/radio.m3u");
        assertEquals(Arrays.asList("http://localhost:8000/stream", "http://other:9000/live"),
                Playlist.PlaylistExpander.parsePlaylistFile(
                        "#EXTM3U\r\n#EXTINF:-1,Radio\r\nstream\r\n\r\nhttp://other:9000/live\n", base));
        // From the PLS text only the File1 value is returned; NumberOfEntries, Title1 and Version
        // add nothing.
        assertEquals(Arrays.asList("http://a:1/s"), Playlist.PlaylistExpander.parsePlaylistFile(
                "[playlist]\nNumberOfEntries=1\nFile1=http://a:1/s\nTitle1=A\nVersion=2\n", base));
    }
}
