/*
 * Runs the app's background tasks under Robolectric and checks their callbacks: Downloader against
 * a live ShoutcastStub, a closed port and a plain web page, and AssetInfoTask and
 * RemoteMetadataTask against tags planted in the shadow MediaMetadataRetriever. Both listeners
 * append to one reports list, so the assertions check the order of the callbacks as well as their
 * values. Each test calls execute and then finish, so the result is delivered before the asserts
 * run.
 */
package com.fennenix.muzica.populara.romaneasca;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a fresh test instance for each method, so this list is empty at the start of
     * every test; errors are stored as "uri code" strings.
     */
    private final List<Object> reports = new ArrayList<>();
    private final Downloader.ResultListener results = new Downloader.ResultListener() {
        @Override public void onResult(LoadResult result) { reports.add(result); }
        @Override public void onError(String uri, int code) { reports.add(uri + " " + code); }
    };
    private final TrackInfoListener tags = reports::add;

    /** Waits for the background work, then runs the report on the main looper. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // The 20 s bound turns a hung task into a TimeoutException instead of a stalled test run.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port. The port is released on return, so the stub
        // can bind it or, in the error test, nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void downloaderReadsTheLiveStatusOfTheStubServer() throws Exception {
        File song = tmp.newFile("Doina, live.mp3");
        byte[] frame = new byte[417]; // one MPEG-1 layer III frame header: 128 kbit/s, 44.1 kHz
        // 0xfb holds version bits 3 (MPEG-1) and layer bits 1 (layer III); 0x90 has bitrate index
        // 9, which ShoutcastStub.bitrateOf maps to mpeg1[9] = 128.
        frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90;
        Files.write(song.toPath(), frame);
        int port = freePort();
        String stream = "http://localhost:" + port + "/stream/doina";
        // ShoutcastStub is in the unnamed package, which code in a named package cannot import, so
        // it is started by reflection and closed by the try.
        try (Closeable stub = (Closeable) Class.forName("ShoutcastStub")
                .getMethod("start", int.class, File.class, int.class).invoke(null, port, song, 5)) {
            HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
            // Reading one byte means the stub has already run join for this connection, so the
            // Downloader sees one open listener.
            listener.getInputStream().read();
            Downloader downloader = new Downloader(results);
            downloader.execute(stream);
            finish(downloader);
            listener.disconnect();
        }
        // These are the values the stub's status page gives with that one connection open: status,
        // current, peak and unique 1, max 5, bitrate 128 from the frame header, and the file name
        // as the title.
        LoadResult r = (LoadResult) reports.get(0);
        assertEquals(asList(1, 1, 1, 5, 1, 128, "Doina, live.mp3"), asList(r.status,
                r.currentListeners, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate,
                r.getSongTitle()));
    }

    @Test
    public void downloaderErrorsNameTheUriAndCodeThenGiveTheEmptyResult() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        // Nothing listens on this port, so the expected code is -1. The other URI gets the Welcome
        // page, which is not a status line, and is expected to give -3.
        String closed = "http://localhost:" + freePort() + "/stream";
        String notStatus = "http://localhost:" + web.getAddress().getPort() + "/live";
        try {
            for (String uri : asList(closed, notStatus)) {
                Downloader downloader = new Downloader(results);
                downloader.execute(uri);
                finish(downloader);
            }
        } finally {
            web.stop(0);
        }
        // Each failing URI is expected to call onError first and then onResult with a result equal
        // to LoadResult.empty().
        assertEquals(asList(closed + " -1", LoadResult.empty(), notStatus + " -3",
                LoadResult.empty()), reports);
    }

    @Test
    public void assetInfoTaskTurnsTheFileTagsIntoTrackInfo() throws Exception {
        File file = tmp.newFile("ciuleandra.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow retriever looks tags up by data source, so this key repeats the asset's
        // descriptor, offset 0 and length 10. The file is empty, so the tags can come only from
        // these entries.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        addMetadata(source, METADATA_KEY_TITLE, "Ciuleandra");
        addMetadata(source, METADATA_KEY_ARTIST, "Maria Tanase");
        addMetadata(source, METADATA_KEY_ALBUM, "Cantece");
        addMetadata(source, METADATA_KEY_YEAR, "1938");
        AssetInfoTask task = new AssetInfoTask(tags);
        task.execute(asset);
        finish(task);
        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals(asList("Ciuleandra", "Maria Tanase", "Cantece", "1938"),
                asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteMetadataTaskReadsTagsAndLeavesMissingOnesNull() throws Exception {
        addMetadata("http://localhost/tagged.mp3", METADATA_KEY_ARTIST, "Taraful");
        addMetadata("http://localhost/tagged.mp3", METADATA_KEY_YEAR, "1999");
        // Only artist and year exist for tagged.mp3 and nothing for plain.mp3, so the expected
        // fields are null, Taraful, null, 1999, then four nulls.
        for (String uri : asList("http://localhost/tagged.mp3", "http://localhost/plain.mp3")) {
            RemoteMetadataTask task = new RemoteMetadataTask(tags);
            task.execute(uri);
            finish(task);
        }
        List<String> fields = new ArrayList<>();
        for (Object report : reports) {
            TrackInfo info = (TrackInfo) report;
            fields.addAll(asList(info.title, info.artist, info.album, info.year));
        }
        assertEquals(asList(null, "Taraful", null, "1999", null, null, null, null), fields);
    }
}
