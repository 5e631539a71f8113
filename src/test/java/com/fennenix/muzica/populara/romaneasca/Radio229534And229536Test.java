/*
 * Runs the same scenarios against Radio229534 and Radio229536: the parameters give each station's
 * class name and expected title, type resolves the class from that name, and every test opens it
 * from the launcher through a fresh StationHost. trackInfo asks for track info on the first row
 * and returns the dialog once it shows, and shown reads a field of it only when it is visible. The
 * tests cover the stream's figures, the tags read from a file entry, a status page that failed
 * once and is not asked for again, and the progress dialog that closes with a toast when there is
 * nothing to look up.
 */
package com.fennenix.muzica.populara.romaneasca;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Stations 229534 and 229536: what they do as Radio229533 does, and where they differ. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio229534And229536Test {
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // The first value names the class and each test's display name; the second is the title
        // the station shows for its stream.
        return asList(new Object[][] {{"Radio229534", "Radio Folclor"}, {"Radio229536", "Radio Doina"}});
    }

    private final String name;
    private final String title;
    private StationHost host;

    public Radio229534And229536Test(String name, String title) {
        this.name = name;
        this.title = title;
    }

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Class<? extends Activity> type() throws ClassNotFoundException {
        // The class is found by name in this test's package and cast to Activity, so a wrong name
        // fails with ClassNotFoundException.
        return Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    private Activity openAndPlay() throws Exception {
        Activity station = host.openFromLauncher(type()).get();
        host.until(() -> host.player.isPlaying());
        return station;
    }

    /** Track info for the first row, from its context menu; the info dialog once it shows. */
    private Dialog trackInfo(Activity station) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        station.onContextItemSelected(item);
        // The wait ends only once an AlertDialog is showing, because other dialogs may appear
        // first while the lookup runs.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is dismissed before it is returned, so the next request shows a dialog of its
        // own, while the returned one keeps its views for reading.
        dialog.dismiss();
        return dialog;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can tell a hidden field from one that shows empty
        // text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        host.assertOpensAndPlays(type(), title);
    }

    @Test
    public void streamInfoGoesThroughTheStationsListenerToTheStubServersFigures() throws Exception {
        Activity station = openAndPlay();
        // The failure message is the text itself, so a failed check shows what the dialog held.
        String figures = shown(trackInfo(station), R.id.shoutcast_text);
        assertTrue(figures, figures.contains(station.getString(R.string.metadata_max_listeners, 50)));
        assertTrue(figures, figures.contains(station.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void fileInfoShowsTheFilesArtistAlbumAndYear() throws Exception {
        String uri = "http://localhost/ciuleandra.mp3";
        // The playlist is built and saved under the station's file name before the station opens,
        // so the station loads this one file entry instead of expanding its own playlist.
        Playlist saved = new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + name, name)
                .expand(new String[] {uri}, new String[] {"Ciuleandra"}, new String[] {"Hora"}, new String[] {"file"})
                .build();
        new Playlist.PlaylistLoader(saved).save(host.app, name + "_playlist.json");
        // Robolectric's metadata retriever returns these tags for the file's address.
        addMetadata(uri, METADATA_KEY_TITLE, "Ciuleandra (live)");
        addMetadata(uri, METADATA_KEY_ARTIST, "Maria Tanase");
        addMetadata(uri, METADATA_KEY_ALBUM, "Cantece");
        addMetadata(uri, METADATA_KEY_YEAR, "1938");
        Dialog info = trackInfo(openAndPlay());
        // The title comes from the playlist, not the tag "Ciuleandra (live)"; artist, album and
        // year come from the tags; the Shoutcast field is hidden and the description is "Hora".
        assertEquals(asList("Ciuleandra", "Maria Tanase", "Cantece", "1938", null, "Hora"),
                asList(shown(info, R.id.title_text), shown(info, R.id.artist_text), shown(info, R.id.album_text),
                        shown(info, R.id.year_text), shown(info, R.id.shoutcast_text), shown(info, R.id.description_text)));
    }

    @Test
    public void aStatusPageThatCouldNotBeReadIsNotAskedForAgain() throws Exception {
        Activity station = openAndPlay();
        ProxySelector stub = ProxySelector.getDefault();
        final Proxy closed;
        // The socket is closed as soon as its port is read, leaving a free port to which
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
        }
        // Every connection now goes through the closed port, so reading the status page fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(closed);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        assertNull(shown(trackInfo(station), R.id.shoutcast_text));
        // The previous proxy selector is set back before the second request, so only the station's
        // memory of the failure can keep the figures hidden.
        ProxySelector.setDefault(stub);
        Dialog again = trackInfo(station);
        assertNull(shown(again, R.id.shoutcast_text));
        // The second dialog still shows the playlist title, so only the figures are left out.
        assertEquals(title, shown(again, R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNothingToLookUpClosesWithAToast() throws Exception {
        Activity station = openAndPlay();
        // Dialog 3, shown directly with nothing to look up, closes at once after the pump runs,
        // and the only trace it leaves is the toast.
        station.showDialog(3);
        host.pump();
        assertNull(shadowOf(station).getDialogById(3));
        assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
