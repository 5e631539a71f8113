/*
 * Sets up what the station tests need around the stations. It writes a one-frame MP3 into a temp
 * file and starts the ShoutcastStub class by reflection on a free port. Requests for port 8000 are
 * routed to it through the default ProxySelector, MediaPlayer is given a duration for every
 * source, and one AudioService instance is registered for binding. pump and until stand in for the
 * system by delivering started-service intents and running the main looper, and close undoes the
 * proxy, the stub and the broadcast receivers.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The host's part for the station tests: the stub Shoutcast server of stubs/ stands behind
 * localhost:8000 (the stations' arrays name it there), MediaPlayer knows every stream, and the
 * services that a station starts or binds run as the system would run them.
 */
class StationHost implements Closeable {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one AudioService every bind and every start intent reaches, so tests can ask it what
     * plays.
     */
    final AudioService player;
    private final Closeable stub;
    private final ProxySelector savedProxies = ProxySelector.getDefault();
    /**
     * Start ids only grow across all pumps, so each delivered start command carries a fresh id.
     */
    private int startId;

    StationHost() throws Exception {
        forgetReceivers();
        // The temp file name keeps the "Hora Veche" prefix, which is why the track-info titles
        // contain those words.
        File song = File.createTempFile("Hora Veche", ".mp3");
        song.deleteOnExit();
        byte[] frame = new byte[417]; // one MPEG-1 layer III frame: 128 kbit/s, 44.1 kHz
        frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90;
        Files.write(song.toPath(), frame);
        int port;
        // Only the number of a free port is wanted; the socket is closed so the stub can bind the
        // same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Called by name and loaded by reflection: start(port, song file, 50). The 50 appears
        // later as the maximum listeners in the track-info figures.
        stub = (Closeable) Class.forName("ShoutcastStub").getMethod("start", int.class, File.class, int.class)
                .invoke(null, port, song, 50);
        final Proxy toStub = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Any URI with port 8000, as in the stations' stream URLs, goes through the stub
                // as an HTTP proxy. A URI with no port reports -1 and goes direct.
                return Collections.singletonList(uri.getPort() == 8000 ? toStub : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Every source reports a duration of 3,600,000 ms, one hour, and no preparation delay, so
        // playback starts as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns the binder of this same instance, so activity and test
        // share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(AudioService.ACTION_START)));
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(savedProxies);
        stub.close();
        forgetReceivers();
    }

    /**
     * The local broadcast manager is one instance per process, and this JVM runs every test:
     * a fresh one keeps the screens of earlier tests from hearing this test's broadcasts.
     */
    private static void forgetReceivers() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the launcher and taps the station's row, as a user starts it. */
    <A extends Activity> ActivityController<A> openFromLauncher(Class<A> station) {
        // The row position is the index of the station's class name in R.array.station_classes, so
        // the class must be listed there.
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        String[] classes = app.getResources().getStringArray(R.array.station_classes);
        shadowOf(list).performItemClick(java.util.Arrays.asList(classes).indexOf(station.getName()));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(station, intent).setup();
        // Pumping here lets the services the station started while being set up receive their
        // start commands.
        pump();
        return controller;
    }

    /**
     * Opens the station from the launcher and checks its start: the one playlist file expanded
     * into the stub server's stream, saved, and that stream playing under its title.
     */
    <A extends Activity> A assertOpensAndPlays(Class<A> type, String trackTitle) throws Exception {
        A station = openFromLauncher(type).get();
        until(() -> player.isPlaying());
        String name = type.getSimpleName();
        assertEquals(1, ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("http://localhost:8000/stream/" + name.toLowerCase(Locale.ROOT), player.getCurrentItem().uri);
        until(() -> station.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(trackTitle, ((TextView) station.findViewById(R.id.track_title)).getText().toString());
        return station;
    }

    /** Runs the started services and the main looper once over. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Services may start further services, so the queue is drained until empty, with the
        // looper idled after each so posted work runs in order. Services other than AudioService
        // get a new instance for each intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    Class<? extends android.app.Service> service =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                    Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until a broadcast with this action has arrived, and gives the last one. */
    Intent await(Broadcasts broadcasts, String action) throws Exception {
        until(() -> broadcasts.last(action) != null);
        return broadcasts.last(action);
    }

    /** Pumps until the condition holds (work may run on the services' worker threads). */
    void until(Callable<Boolean> condition) throws Exception {
        // The pump comes before each check, and every try is 10 ms apart. After 30 seconds of wall
        // time the test fails.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            if (condition.call()) return;
        }
        fail("condition not reached");
    }
}
