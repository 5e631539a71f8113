package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsToolbarAndStationList() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.station_list);
        assertEquals(activity.getResources().getStringArray(R.array.station_titles).length,
                list.getAdapter().getCount());
    }
}
