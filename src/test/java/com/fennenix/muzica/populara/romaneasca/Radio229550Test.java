package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio229550Test {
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
        Radio229550 station = host.openFromLauncher(Radio229550.class).get();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        host.until(() -> host.player.isPlaying());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("http://localhost:8000/stream/radio229550", host.player.getCurrentItem().uri);
        assertTrue(station.getFileStreamPath("Radio229550_playlist.json").exists());
        assertEquals("Radio Populara Oltenia", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }
}
