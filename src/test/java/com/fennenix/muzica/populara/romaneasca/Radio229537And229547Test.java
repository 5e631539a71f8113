/*
 * Checks Radio229537 and Radio229547 the way a user meets them: each is opened from the launcher
 * and must play with its own title, then asked for track info on its stream. The track-info check
 * opens its own connection to the playing stream before asking, so the listener counts the station
 * reads back are 1, and it compares the whole figures text using the platform's line separator.
 * Each test gets a fresh StationHost from setUp, and tearDown closes it.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

/** The two stations written anew from their siblings: opened from the launcher, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Radio229537And229547Test {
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
    public void radio229537OpensFromLauncherAndPlays() throws Exception {
        // assertOpensAndPlays opens the class from the launcher and checks that it plays with this
        // title.
        host.assertOpensAndPlays(Radio229537.class, "Radio Populară Dobrogea");
    }

    @Test
    public void radio229547OpensFromLauncherAndPlays() throws Exception {
        host.assertOpensAndPlays(Radio229547.class, "Radio Populară Moldova");
    }

    @Test
    public void radio229537TrackInfoShowsTheStubServersFigures() throws Exception {
        assertTrackInfoShowsFigures(Radio229537.class);
    }

    @Test
    public void radio229547TrackInfoShowsTheStubServersFigures() throws Exception {
        assertTrackInfoShowsFigures(Radio229547.class);
    }

    /** Context menu "track info" on the stream: its status page goes through the station's $15. */
    private void assertTrackInfoShowsFigures(Class<? extends Activity> type) throws Exception {
        Activity station = host.openFromLauncher(type).get();
        host.until(() -> host.player.isPlaying());
        // A listener on the stream (MediaPlayer under Robolectric opens none), so the counts move.
        try (InputStream listener = new URL(host.player.getCurrentItem().uri).openStream()) {
            // Reading one byte makes sure the server has accepted the connection before the page
            // is asked for.
            listener.read();
            // Group 6 with item id 0 asks for track info on the first row.
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            station.onContextItemSelected(trackInfo);
            // The dialog is looked for until it carries the Shoutcast field, which is the sign
            // that the status page has been read.
            host.until(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String sep = System.getProperty("line.separator");
        // The song title is the name of the file the stub server plays.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
                .contains(sep + sep + "Hora Veche"));
        // With the one listener open, current, unique and peak listeners are all 1; maximum 50 and
        // bitrate 128 come from the stub server.
        assertEquals("The stream is online." + sep + "Listeners: 1 (1 unique)" + sep + "Peak listeners: 1" + sep
                        + "Maximum listeners: 50" + sep + "Bitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }
}
