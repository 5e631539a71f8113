/*
 * Robolectric tests for Radio229544 that check launch and the track info of the playing stream.
 * The track info is read from the station's trackInfoShoutcast field, not from the dialog views.
 * The second test asks once against the stub server. It then points the JVM's default
 * ProxySelector at a local HttpServer that answers 404 to everything, asks again, and restores the
 * selector. Afterwards the stream URI must be in lastBadHtml, and a third request, with the stub
 * reachable again, must still give no figures.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio229544Test {
    private static final String STREAM = "http://localhost:8000/stream/radio229544";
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
        host.assertOpensAndPlays(Radio229544.class, "Radio Horă");
    }

    /** Track info goes through ItemResultListener; a status page that failed is not asked for again. */
    @Test
    public void trackInfoShowsTheServerFiguresAndSkipsAStatusPageThatFailed() throws Exception {
        Radio229544 station = host.openFromLauncher(Radio229544.class).get();
        // Waits for playback before the first track-info request.
        host.until(() -> host.player.isPlaying());
        assertTrue(trackInfoFigures(station).contains("Bitrate: 128 kbps"));

        // A web server that answers with no status page stands in for the stream's server.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // A length of -1 sends no body, so every request gets an empty 404, including the one
            // for the status page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        web.start();
        // The current selector is kept so the finally block can put it back. Otherwise the proxy
        // would stay in place for later tests in the same JVM.
        ProxySelector toStub = ProxySelector.getDefault();
        // Every URI is routed through the 404 server, so the status request for STREAM fails while
        // the stub itself keeps running.
        ProxySelector.setDefault(proxyTo(web.getAddress().getPort()));
        try {
            // A failed status page leaves the Shoutcast text empty.
            assertEquals("", trackInfoFigures(station));
        } finally {
            ProxySelector.setDefault(toStub);
            web.stop(0);
        }
        // The failing stream URI is remembered.
        assertEquals(STREAM, station.lastBadHtml);
        // The stub is reachable again here, so an empty result means the remembered URI was not
        // fetched again.
        assertEquals("the stub is not asked again", "", trackInfoFigures(station));
    }

    /**
     * Asks for the first row's track info; returns the server figures it shows. (Robolectric
     * prepares a managed dialog only when creating it, so the fields, not the views, are read.)
     */
    private String trackInfoFigures(Radio229544 station) throws Exception {
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        // Group 6 selects track info. Item id 0 is the stream row.
        trackInfo.setGroupId(6);
        station.onContextItemSelected(trackInfo);
        // Waits until the station reports the dialog as shown, so the track-info fields are filled
        // before they are read.
        host.until(() -> station.showingTrackInfo);
        // Cancels and pumps, so the next call in the same test starts with no dialog up.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        return station.trackInfoShoutcast;
    }

    private static ProxySelector proxyTo(int port) {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
}
