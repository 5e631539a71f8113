/*
 * Robolectric tests for Radio229546, whose static helpers Radio229548Test reuses. contextItem
 * builds a context-menu choice, shown reads a text view of the latest dialog, and closedPortStream
 * gives a stream URI nobody answers. openWithSavedPlaylist writes a two-row playlist before launch
 * and waits until both rows are listed. The tests check launch and the stream's server figures
 * joined with the JVM line separator. They also check that a failed status page is kept in
 * lastBadHtml so no pendingTask starts for it again, a file's tags, the share text built from
 * artist, album and year, and the toast for dialog 3.
 */
package com.fennenix.muzica.populara.romaneasca;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Radio229546 from the launcher, and where it differs from Radio229533: its track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio229546Test {
    /** The tagged file of the saved playlist {@link #openWithSavedPlaylist} writes. */
    static final String TAGGED_FILE = "http://localhost:8000/hora.mp3";

    private StationHost host;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** A context menu choice: group 6 is track info, 4 share; the item id is the row. */
    static MenuItem contextItem(int group, int row) {
        // The row index is passed as the item id, so callers can target any row, not only the
        // first.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** A text of the track info dialog. */
    static String shown(int viewId) {
        // Reads whichever dialog was shown last, so call it only after waiting for the track-info
        // dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    /**
     * Saves the station a playlist of a stream on a closed port (with artist, album and year) and
     * a tagged remote file, then opens the station, which loads it.
     */
    static <A extends Activity> A openWithSavedPlaylist(StationHost host, Class<A> station, String deadStream)
            throws Exception {
        // Parallel arrays with one entry per row. Row 0 is the dead stream titled "Doina" with
        // description "Seara". Row 1 is the tagged file titled "Hora" with description "Veche".
        Playlist playlist = new Playlist.PlaylistExpander(station.getName(), "saved")
                .expand(new String[] {deadStream, TAGGED_FILE}, new String[] {"Doina", "Hora"},
                        new String[] {"Seara", "Veche"}, new String[] {"stream", "file"}).build();
        // Artist, album and year are set on the stream item itself, and the share test reads them
        // back.
        playlist.getItem(0).artist = "Ion";
        playlist.getItem(0).album = "Cantece";
        playlist.getItem(0).year = "1999";
        // Named after the station's simple class name, for example Radio229546_playlist.json, the
        // file the station looks for at start.
        new Playlist.PlaylistLoader(playlist).save(host.app, station.getSimpleName() + "_playlist.json");
        addMetadata(TAGGED_FILE, METADATA_KEY_ARTIST, "Taraful");
        addMetadata(TAGGED_FILE, METADATA_KEY_ALBUM, "Hore");
        // The file's year 1968 differs from the stream row's 1999, so each row's value can be told
        // apart.
        addMetadata(TAGGED_FILE, METADATA_KEY_YEAR, "1968");
        A opened = host.openFromLauncher(station).get();
        RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler);
        // Two rows show that the saved playlist has been loaded, and callers need it loaded before
        // they choose a row.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return opened;
    }

    static String closedPortStream() throws Exception {
        // Port 0 picks a free port. Closing the socket leaves that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/stream";
        }
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        host.assertOpensAndPlays(Radio229546.class, "Radio Populară Bucovina");
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersFigures() throws Exception {
        Radio229546 station = host.openFromLauncher(Radio229546.class).get();
        host.until(() -> host.player.isPlaying());
        station.onContextItemSelected(contextItem(6, 0));
        host.until(() -> station.showingTrackInfo);
        // The expected lines are joined with the JVM's line separator rather than a fixed "\n".
        String nl = System.getProperty("line.separator");
        assertTrue(shown(R.id.title_text).startsWith("Radio Populară Bucovina" + nl + nl + "Hora Veche"));
        assertEquals(String.join(nl, "The stream is online.", "Listeners: 0 (0 unique)",
                "Peak listeners: 0", "Maximum listeners: 50", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        String dead = closedPortStream();
        Radio229546 station = openWithSavedPlaylist(host, Radio229546.class, dead);
        station.onContextItemSelected(contextItem(6, 0));
        // Checked before the wait: the first request for the dead stream starts a task.
        assertNotNull(station.pendingTask);
        host.until(() -> station.showingTrackInfo);
        // The failure is remembered, and the title falls back to the row's own "Doina" with no
        // server figures.
        assertEquals(dead, station.lastBadHtml);
        assertEquals("Doina", shown(R.id.title_text));
        station.onContextItemSelected(contextItem(6, 0));
        // The repeat request for the remembered URI starts no task.
        assertNull(station.pendingTask);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        Radio229546 station = openWithSavedPlaylist(host, Radio229546.class, closedPortStream());
        station.onContextItemSelected(contextItem(6, 1));
        host.until(() -> station.showingTrackInfo);
        // Artist, album and year come from TAGGED_FILE's tags. The description is the row's
        // "Veche".
        assertEquals("Taraful Hore 1968 Veche", shown(R.id.artist_text) + " " + shown(R.id.album_text)
                + " " + shown(R.id.year_text) + " " + shown(R.id.description_text));
    }

    @Test
    public void sharingATrackNamesArtistAlbumAndYear() throws Exception {
        String dead = closedPortStream();
        Radio229546 station = openWithSavedPlaylist(host, Radio229546.class, dead);
        station.onContextItemSelected(contextItem(4, 0));
        Intent share = shadowOf(station).getNextStartedActivity();
        // Row 0's artist, album and year follow the title in parentheses, and the dead stream's
        // URI comes last.
        assertEquals("Listening to Doina (Ion, Cantece, 1999) " + dead,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() throws Exception {
        Radio229546 station = host.openFromLauncher(Radio229546.class).get();
        // Dialog 3 is shown without a chosen row, so there is nothing to look up and only a toast
        // appears.
        station.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
