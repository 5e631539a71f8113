/*
 * Checks the launcher's toolbar and station list, and that Up from a screen under the launcher
 * leads back to it. ChildScreen uses the launcher's layout and names the launcher's class array as
 * its parents. Its home item should therefore start the launcher with CLEAR_TOP and finish the
 * child.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** A screen under the launcher, as the stations declare their parent. */
    public static class ChildScreen extends AndromoActivity {
        /**
         * Static, so every ChildScreen shares one helper.
         */
        private static final ActivityHelper helper = new ActivityHelper();

        @Override
        protected void setContentView() {
            setContentView(R.layout.activity_000);
        }

        @Override
        protected boolean isParentReachable() {
            // The Up test needs this to report a reachable parent, or the home item would not lead
            // to the launcher.
            return helper.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The launcher's class array serves as the parent list, which makes Activity000 the Up
            // target.
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void launcherShowsToolbarAndStationList() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.station_list);
        assertEquals(activity.getResources().getStringArray(R.array.station_titles).length,
                list.getAdapter().getCount());
        assertFalse("the launcher is its own parent", activity.isParentReachable());
    }

    @Test
    public void upNavigatesToTheLauncher() {
        ChildScreen child = Robolectric.setupActivity(ChildScreen.class);
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // The home item must be handled, start the launcher with CLEAR_TOP and finish the child.
        assertTrue(child.onOptionsItemSelected(home));
        Intent next = shadowOf(child).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}
