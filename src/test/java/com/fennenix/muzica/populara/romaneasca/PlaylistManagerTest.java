/*
 * Runs the station's playlist manager service with expand, load and cancel intents and checks its
 * broadcasts, the playlist it keeps and the status it records. The m3u file comes from a local
 * HttpServer on a free port. A default ProxySelector sends every request for port 8000 to that
 * server as an HTTP proxy, so the station's configured URL reaches it unchanged. Volatile fields
 * let a test make the server answer with another status or hold its reply until release. tearDown
 * restores the previous proxy selector so later tests connect directly.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Radio229533's playlist manager, driven by the intents the station sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = Radio229533_PlaylistManager.getPackagePrefix();
    private static final String X = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.";
    private static final String FILE = "Radio229533_playlist.json";
    private static final String STATION = "com.fennenix.muzica.populara.romaneasca.Radio229533";
    /**
     * One day in milliseconds, 86400000, used as the load age limit.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down when the server sees the request, so the cancel test knows expansion has
     * reached the network.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the test thread and read by the server's thread, hence volatile.
     */
    private volatile boolean hold;
    private volatile int httpStatus = 200;
    private HttpServer server;
    private ProxySelector savedProxies;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio229533.m3u", exchange -> {
            requested.countDown();
            try {
                // When hold is set, the reply waits up to 5 s for release, so a cancel can arrive
                // while the request is still open.
                if (hold) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio Populara\nhttp://localhost:8000/stream\n".getBytes("UTF-8");
            // The status is applied but the same body is sent, so a 404 still carries content.
            exchange.sendResponseHeaders(httpStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The station's array names the stub server at localhost:8000; this server, on a free
        // port, stands in for it.
        final Proxy toServer = new Proxy(Proxy.Type.HTTP, server.getAddress());
        savedProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only port 8000 goes through the proxy; every other URI, this server's own port
                // included, connects directly.
                return Collections.singletonList(uri.getPort() == 8000 ? toServer : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopServer() {
        // Released first so a held handler replies and returns before the server stops.
        release.countDown();
        ProxySelector.setDefault(savedProxies);
        server.stop(0);
    }

    /**
     * Builds a new manager instance for each call and delivers one start with id 1.
     */
    private static ServiceController<Radio229533_PlaylistManager> start(Intent intent) {
        ServiceController<Radio229533_PlaylistManager> controller =
                Robolectric.buildService(Radio229533_PlaylistManager.class, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** As Radio229533.expandPlaylist sends it. */
    private Intent expandIntent() {
        // The skeleton carries the station id and a resource path and is stored as the manager's
        // last playlist before the intent is sent, so the manager has it to expand.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(STATION, null);
        skeleton.path = "Radio229533/radio_playlist_790467_340820_229533";
        Radio229533_PlaylistManager.setLastPlaylist(skeleton.build());
        return new Intent(Radio229533_PlaylistManager.ACTION_EXPAND, null, app, Radio229533_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Radio229533_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio229533_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio229533_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio229533_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(Radio229533_PlaylistManager.ACTION_LOAD, null, app, Radio229533_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandFetchesM3uAndSavesThenLoadReadsItBackFresh() throws Exception {
        Broadcasts broadcasts = new Broadcasts(M + "broadcast.PLAYLIST_SAVED", M + "broadcast.PLAYLIST_LOADED");
        start(expandIntent());
        broadcasts.await(M + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Radio229533_PlaylistManager.getLastPlaylist();
        assertEquals(1, expanded.size());
        AudioItem stream = expanded.getItem(0);
        assertEquals("http://localhost:8000/stream", stream.uri);
        assertTrue(stream.type.isLiveStream());
        // The expected title is not the EXTINF text served above.
        assertEquals("Radio Populară", stream.title);

        start(loadIntent(DAY));
        broadcasts.await(M + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Radio229533_PlaylistManager.getLastPlaylist();
        // Loading builds a new playlist object that must match the expanded one, folder included.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Radio229533_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsNotFoundStaleAndUnreadable() throws Exception {
        Broadcasts broadcasts = new Broadcasts(M + "broadcast.PLAYLIST_NOT_LOADED");
        // Deleted first so NOT_FOUND holds whatever earlier tests left behind.
        app.deleteFile(FILE);
        start(loadIntent(DAY));
        assertEquals("NOT_FOUND", broadcasts.await(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        broadcasts.received.clear();
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(STATION, "n").build()).save(app, FILE);
        // Backdated by two days (172800000 ms), which is older than the one-day limit, so the load
        // must report STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY);
        start(loadIntent(DAY));
        assertEquals("STALE", broadcasts.await(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // A file that holds no playlist fails the loader: not loaded, in error.
        broadcasts.received.clear();
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write("not json".getBytes("UTF-8"));
        }
        // With a limit of 0 the expected status is ERROR_LOADING from the bad content, not STALE.
        start(loadIntent(0));
        assertEquals("ERROR_LOADING", broadcasts.await(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandFailsWhenThePlaylistFileCannotBeFetched() throws Exception {
        // Every expand request now gets a 404.
        httpStatus = 404;
        Broadcasts broadcasts = new Broadcasts(M + "broadcast.ERROR");
        start(expandIntent());
        assertEquals("ERROR_EXPANDING", broadcasts.await(M + "broadcast.ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        hold = true;
        Broadcasts broadcasts = new Broadcasts(M + "broadcast.ERROR", M + "broadcast.PLAYLIST_EXPANDED");
        ServiceController<Radio229533_PlaylistManager> manager = start(expandIntent());
        // Waiting for the request makes the cancel reach an expansion already running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Sent to the same controller so the cancel reaches the instance doing the expansion, with
        // the next start id.
        manager.withIntent(new Intent(Radio229533_PlaylistManager.ACTION_CANCEL, null, app,
                Radio229533_PlaylistManager.class)).startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(M + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        // No PLAYLIST_EXPANDED may have arrived by the time the cancel error did.
        assertNull(broadcasts.last(M + "broadcast.PLAYLIST_EXPANDED"));
    }
}
