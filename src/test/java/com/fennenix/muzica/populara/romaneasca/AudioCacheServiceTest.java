/*
 * Sends download, delete, save and load jobs to the cache service as start intents and checks the
 * local broadcasts, files and cache map it leaves behind, against a local HTTP server with three
 * routes. setUp starts that server, registers a recorder for the service's broadcast actions and
 * binds to the service to reach its API. command sends one job, and runUntil starts any helper
 * services the app asked for while pumping the main looper until a condition holds. Tests share
 * the events list and the startId counter. tearDown releases the slow route before stopping the
 * server, destroys every service and clears the named cache maps so nothing leaks into the next
 * test.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.fennenix.muzica.populara.romaneasca.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache service's jobs, sent as callers send them, with its helper services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix on which every action, broadcast and extra name in this test is built.
     */
    private static final String P = "com.fennenix.muzica.populara.romaneasca.";
    /**
     * Filled in setUp with a repeating byte pattern, so a stored file equal to it shows every byte
     * arrived in order.
     */
    private static final byte[] AUDIO = new byte[70000];

    /**
     * Holds the slow route open; tearDown counts it down so that handler's write loop ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool gives each exchange its own thread, so the endless slow response never blocks
     * other requests.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Helper services keyed by class, so repeated start intents for one class reach a single
     * instance and tearDown destroys each once.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every recorded broadcast in arrival order; last searches it from the end, and tests clear it
     * to wait for a fresh broadcast of an action already seen.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The cast wraps every 256 values, e.g. index 300 holds 44.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/slow.mp3", exchange -> { // 1 kB every 10 ms until the client or the test leaves
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A declared length of 100000000 keeps the client expecting more, so the download
            // stays in progress until it is cancelled or the test ends.
            exchange.sendResponseHeaders(200, 100000000);
            OutputStream out = exchange.getResponseBody();
            try {
                // await returns true only after release is counted down; a write failing once the
                // client hangs up leaves the loop through the IOException instead.
                do {
                    out.write(new byte[1000]);
                    out.flush();
                } while (!release.await(10, TimeUnit.MILLISECONDS));
            } catch (IOException | InterruptedException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(serverThreads);
        server.start();
        // Port 0 let the system pick a free port, read back here to build every URI the tests
        // request.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns an IBinder, hence the unchecked cast to the ServiceBinder whose service
        // field leads to the API the tests query.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent());
        api = binder.service.get();
    }

    @After
    public void tearDown() {
        // Released first so the slow handler's thread can finish before the server and pool shut
        // down.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        controller.destroy();
        for (ServiceController<? extends Service> helper : running.values()) helper.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Putting null clears the map stored under each file name the tests use, so no map from
        // this test reaches the next one.
        for (String name : new String[]{"test_cache.dat", "a.dat", "b.dat"}) AudioCacheService.putCacheMap(name, null);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        // Each call gets a new start id, as the system gives each start.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts the services the app asked for, one instance per class, and lets the main looper run until done. */
    @SuppressWarnings("unchecked")
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Ten-second limit; the assert fails the test instead of letting it spin forever.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains the start intents the app issued to other services and delivers each to the
            // instance for its class, building it on first use.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                ServiceController<? extends Service> helper = running.get(type);
                if (helper == null) running.put(type, helper = Robolectric.buildService(type, next).create());
                helper.withIntent(next).startCommand(0, ++startId);
            }
            // Idling runs posted main-thread work such as broadcasts; the short sleep gives the
            // server and worker threads time between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private Intent last(String action) {
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) return events.get(i);
        return null;
    }

    private File download(String uri) throws Exception {
        command("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> last("DOWNLOADED") != null);
        // The stored file's path comes from the TO_PATH extra of the latest DOWNLOADED broadcast.
        return new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadStoresTheFileAndReportsEachStep() throws Exception {
        String uri = base + "/song.mp3";
        File file = download(uri);

        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        List<String> states = new ArrayList<>();
        for (Intent event : events)
            if (event.getAction().endsWith("STATUS_CHANGE")) states.add(event.getStringExtra(P + "extra.STATUS"));
        // Only the order of the first QUEUED and the first DOWNLOADING is checked; other states
        // may come in between.
        assertTrue(states.toString(), states.indexOf("QUEUED") < states.indexOf("DOWNLOADING"));
        assertEquals("DOWNLOADED", states.get(states.size() - 1));
        CacheItem item = api.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getPath(), api.getCachedPath(item.fileName));
        // While working, the service runs in the foreground under the download notification, and
        // it leaves the foreground once the job is done.
        assertEquals(R.id.audio_download_notification, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        command("DOWNLOAD", "FROM_URI", uri); // already in the cache: nothing is queued
        // Still stopped after the repeated request, so no new foreground job was started.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplayFiresTheIntentWhenDone() throws Exception {
        // FLAG_IMMUTABLE means the service can only send this intent as built.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "/song.mp3")
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        controller.withIntent(intent).startCommand(0, ++startId);
        runUntil(() -> last("DOWNLOADED") != null);
        // Local broadcasts never reach this list, so its first entry is the one the PendingIntent
        // sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/song.mp3";
        File file = download(uri);
        command("DELETE", "FROM_URI", uri);
        runUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        // Deleting keeps the item but puts it back to READY, so getItem still finds it while
        // isCached turns false.
        assertEquals(CacheState.READY, api.getItem(uri).state);
        assertFalse(api.isCached(uri));

        // Cleared so the wait below is for the second DELETED, not the first.
        events.clear();
        download(uri);
        command("DELETE", "FROM_URI", uri);
        controller.destroy(); // the deletion ends after the service is gone
        runUntil(() -> last("DELETED") != null);
    }

    @Test
    public void saveThenLoadRoundTripsTheMap() throws Exception {
        api.setCurrentFile("test_cache.dat");
        String uri = base + "/song.mp3";
        File file = download(uri);
        // Set after the download so the round trip is shown to carry progress as well as state.
        api.setProgress2(uri, 42);
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runUntil(() -> last("SAVED") != null);
        AudioCacheMap saved = AudioCacheService.getCacheMap("test_cache.dat");
        // Clearing the stored map makes LOAD_CACHE build a new one, which the identity check below
        // confirms.
        AudioCacheService.putCacheMap("test_cache.dat", null);

        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runUntil(() -> last("LOADED") != null);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        assertTrue(loaded != saved);
        CacheItem item = loaded.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.fileName);
        assertEquals(42, item.progress);
        assertEquals(42, api.getItem(uri).progress);
    }

    @Test
    public void badDownloadsEndInError() throws Exception {
        // Three failures: a path with no route (the server answers 404), a non-audio content type,
        // and a string that is not a URL.
        for (String uri : new String[]{base + "/missing.mp3", base + "/page.html", "nonsense"}) {
            // Cleared so each pass waits for its own ERROR.
            events.clear();
            command("DOWNLOAD", "FROM_URI", uri);
            runUntil(() -> last("ERROR") != null);
            assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
            assertEquals(CacheState.ERROR, api.getItem(uri).state);
            assertFalse(new File(api.getCachedPath(uri)).exists());
        }
        // Only the last error's message is checked, and only for being non-empty.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        // Waiting for DOWNLOADING makes the cancel hit a transfer in progress rather than a queued
        // item.
        runUntil(() -> last("DOWNLOADING") != null);
        api.cancelDownload(uri);
        runUntil(() -> api.getItem(uri).state == CacheState.CANCELLED);
        String path = api.getCachedPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        api.setCurrentFile("a.dat");
        // Awaited first so this error cannot be taken for the result of the download that follows.
        runUntil(() -> last("ERROR") != null); // a.dat does not exist yet
        String uri = base + "/song.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        // Switched while the download is pending; the test expects the record in a.dat, current
        // when the job was sent, and not in b.dat's map.
        api.setCurrentFile("b.dat");
        runUntil(() -> last("DOWNLOADED") != null);

        assertFalse(api.containsItem(uri));
        // Read straight from the app's files directory, so the record is shown to be written to
        // disk.
        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("a.dat")).getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
    }

    @Test
    public void mapResolvesStoredNamesAndKeepsTheDownloadedFileOnMerge() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The callback records each deletion as its key followed by its done flag.
        AudioCacheMap mine = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + done));
        String dir = mine.getDirectory();
        // An unknown http key resolves to an empty string, a bare name to a file in the cache
        // directory, and an absolute path to itself.
        assertEquals("", mine.getPath("http://host/unknown.mp3"));
        assertEquals(new File(dir, "a.mp3").getPath(), mine.getPath("a.mp3"));
        assertEquals("/elsewhere/b.mp3", mine.getPath("/elsewhere/b.mp3"));

        // The directory must exist before createNewFile can make the files below.
        new File(dir).mkdirs();
        AudioCacheMap theirs = new AudioCacheMap(null);
        // Both keys are downloaded in mine and only queued in theirs, so the merge has to keep
        // mine's downloads.
        for (String key : new String[]{"http://h/kept.mp3", "http://h/twice.mp3"}) {
            String path = mine.createPath(key);
            assertTrue(new File(path).createNewFile());
            mine.setPath(key, path);
            mine.setDownloaded(key, true);
            theirs.setState(key, CacheState.QUEUED);
        }
        // With twice.mp3 already on disk, a second createPath for the same key gives twice-1.mp3.
        String twice = mine.getPath("http://h/twice.mp3"), other = mine.createPath("http://h/twice.mp3");
        assertEquals(new File(dir, "twice-1.mp3").getPath(), other);
        assertTrue(new File(other).createNewFile());
        theirs.setPath("http://h/twice.mp3", other);
        theirs.setDownloaded("http://h/twice.mp3", true);

        // After the merge, kept stays cached, twice takes theirs' path, and mine's old file is
        // deleted with done true; the callback comes after merge returns, so runUntil waits for
        // it.
        mine.merge(theirs);
        runUntil(() -> !deleted.isEmpty());
        assertTrue(mine.isCached("http://h/kept.mp3"));
        assertEquals(other, mine.getPath("http://h/twice.mp3"));
        assertFalse(new File(twice).exists());
        assertEquals("[http://h/twice.mp3 true]", deleted.toString());
    }

    @Test
    public void meteredNetworkAllowsDownloadsOnlyWithoutDataSaver() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Robolectric's default network: mobile data, connected, metered
        assertTrue(NetworkState.isAvailable() && !NetworkState.isWifi() && NetworkState.isDownloadAllowed());
        // Data saver on a metered network blocks downloads.
        network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertFalse(NetworkState.isDownloadAllowed());
        // A connected Wi-Fi network allows downloads again, with data saver still on.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isWifi() && NetworkState.isDownloadAllowed());
        // With no active network, nothing is available and no download is allowed.
        network.setActiveNetworkInfo(null);
        assertFalse(NetworkState.isAvailable() || NetworkState.isDownloadAllowed());
    }
}
