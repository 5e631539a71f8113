/*
 * Opens Radio229552 and Radio244303 from the launcher as a user would. It checks that each plays
 * its stream and that the track info from the context menu carries the stub server's figures. It
 * also checks that with the stub gone, each station shows only its title and remembers the stream
 * in lastBadHtml. The stations expose the finished dialog texts as trackInfoTitle and
 * trackInfoShoutcast, and showingTrackInfo marks when they are set.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The two stations written anew from their siblings, opened from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Radio229552And244303Test {
    private static final String STREAM = "http://localhost:8000/stream/radio";
    private StationHost host;

    @Before
    public void setUp() throws Exception {
        host = new StationHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static String stream(Class<? extends Activity> type) {
        // The simple name minus its first five characters gives the number: "Radio229552" becomes
        // "229552", so the URL ends in "/stream/radio229552", the same lower-cased form
        // StationHost expects.
        return STREAM + type.getSimpleName().substring(5);
    }

    /** Opens the station and waits until it lists its stream. */
    private <A extends Activity> A open(Class<A> type) throws Exception {
        A station = host.openFromLauncher(type).get();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // The list fills after the playlist is expanded, which can take several pumps, so this
        // waits for the adapter to exist and hold exactly the one stream.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return station;
    }

    /** The context menu's "track info" on the first row. */
    private static void askTrackInfo(Activity station) {
        // Group 6 with item id 0 asks for the track info of row 0.
        station.onContextItemSelected(new RoboMenu().add(6, 0, 0, "item"));
    }

    /** The stub's 7.html: online, no listener (MediaPlayer opens none here), 50 places, 128 kbps. */
    private static void assertStubFigures(Activity station, String title, String shoutcast) {
        // The station joins the lines with the platform separator, so comparing with "\n" would
        // fail on systems whose separator differs.
        String sep = System.getProperty("line.separator");
        assertTrue(title.contains(sep + sep + "Hora Veche"));
        assertEquals(station.getString(R.string.metadata_status_online) + sep
                + station.getString(R.string.metadata_current_listeners, 0, 0) + sep
                + station.getString(R.string.metadata_peak_listeners, 0) + sep
                + station.getString(R.string.metadata_max_listeners, 50) + sep
                + station.getString(R.string.metadata_bitrate, 128), shoutcast);
    }

    @Test
    public void radio229552OpensFromLauncherAndPlays() throws Exception {
        host.assertOpensAndPlays(Radio229552.class, "Radio Populară Muntenia");
    }

    @Test
    public void radio244303OpensFromLauncherAndPlays() throws Exception {
        host.assertOpensAndPlays(Radio244303.class, "Radio Populară Maramureș");
    }

    /** Through Radio229552ResultListener (the status page's result) into the station's showTrackInfo. */
    @Test
    public void radio229552TrackInfoShowsTheStubServersFigures() throws Exception {
        Radio229552 station = open(Radio229552.class);
        askTrackInfo(station);
        host.until(() -> station.showingTrackInfo);
        assertStubFigures(station, station.trackInfoTitle, station.trackInfoShoutcast);
    }

    /** Through Radio244303ResultListener into the station's showTrackInfo. */
    @Test
    public void radio244303TrackInfoShowsTheStubServersFigures() throws Exception {
        Radio244303 station = open(Radio244303.class);
        askTrackInfo(station);
        host.until(() -> station.showingTrackInfo);
        assertStubFigures(station, station.trackInfoTitle, station.trackInfoShoutcast);
    }

    /** Each station's result listener keeps a stream whose status page cannot be read. */
    @Test
    public void aStreamWithoutStatusPageShowsOnlyItsTitleAndIsRemembered() throws Exception {
        Radio229552 radio229552 = open(Radio229552.class);
        Radio244303 radio244303 = open(Radio244303.class);
        // Closing the host first restores the default proxy selector and stops the stub. Requests
        // to localhost:8000 then fail, so both status-page reads fail while the stations stay
        // open.
        host.close();
        askTrackInfo(radio229552);
        askTrackInfo(radio244303);
        host.until(() -> radio229552.showingTrackInfo && radio244303.showingTrackInfo);
        assertEquals("Radio Populară Muntenia", radio229552.trackInfoTitle);
        assertEquals("", radio229552.trackInfoShoutcast);
        assertEquals(stream(Radio229552.class), radio229552.lastBadHtml);
        assertEquals("Radio Populară Maramureș", radio244303.trackInfoTitle);
        assertEquals("", radio244303.trackInfoShoutcast);
        assertEquals(stream(Radio244303.class), radio244303.lastBadHtml);
    }
}
