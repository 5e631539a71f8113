/*
 * Tests Radio229538, which setUp opens from the launcher and waits on until it plays. The static
 * trackInfo opens the track-info dialog for a row and flattens it into one string: the title text,
 * then the artist, album, year and Shoutcast fields joined by "|", each empty when hidden, so a
 * whole dialog is checked with one comparison. The tests check the expanded playlist, the stream
 * figures with no listener connected, and that a status page that could not be read is recorded in
 * lastBadHtml and not fetched again.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio229538Test {
    private StationHost host;
    private Radio229538 station;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
        station = host.openFromLauncher(Radio229538.class).get();
        host.until(() -> host.player.isPlaying());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** The track-info dialog's title and shown texts for the row, as its context menu gets it. */
    static String trackInfo(StationHost host, android.app.Activity station, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        station.onContextItemSelected(item);
        // The wait ends once the dialog with a title field exists, which the lookup creates only
        // after it finishes.
        host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            text += "|" + (view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        return text;
    }

    @Test
    public void opensFromLauncherExpandsThePlaylistAndPlays() throws Exception {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("http://localhost:8000/stream/radio229538", host.player.getCurrentItem().uri);
        assertTrue(station.getFileStreamPath("Radio229538_playlist.json").exists());
        assertEquals("Radio Folclor Nou", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStubServersFiguresThroughListenerAdapter() throws Exception {
        String info = trackInfo(host, station, 0);
        // No listener is connected in this test, so every listener count on the status page is 0.
        assertTrue(info, info.startsWith("Radio Folclor Nou\n\nHora Veche"));
        // The four separators before the figures mean artist, album and year are hidden for a
        // stream.
        assertTrue(info, info.endsWith("||||The stream is online.\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 50\nBitrate: 128 kbps"));
    }

    @Test
    public void anUnreadableStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        final int closed;
        // Closing the socket at once leaves a free port to which connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector toStub = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Through the closed proxy the page cannot be read, so only the title is left and every
        // other field is empty.
        assertEquals("Radio Folclor Nou||||", trackInfo(host, station, 0));
        // The station records the failing stream's address in lastBadHtml.
        assertEquals("http://localhost:8000/stream/radio229538", station.lastBadHtml);
        // removeDialog discards the managed dialog with id 2, so a later showDialog for that id
        // builds it afresh instead of reusing the old one.
        station.removeDialog(2);
        ProxySelector.setDefault(toStub);
        // Even with the working proxy selector back, the recorded failure keeps the figures out.
        assertEquals("the stream is not asked again", "Radio Folclor Nou||||", trackInfo(host, station, 0));
    }
}
