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
public class Radio229533Test {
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
        Radio229533 station = host.openFromLauncher(Radio229533.class).get();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        host.until(() -> host.player.isPlaying());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("http://localhost:8000/stream/radio229533", host.player.getCurrentItem().uri);
        assertTrue(station.getFileStreamPath("Radio229533_playlist.json").exists());
        assertEquals("Radio Populara", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }
}
