/*
 * Checks the pieces the station screens share: that the layouts and menu hold the views and item
 * count the stations look up, and the colours ThemeUtils derives from the toolbar theme. It also
 * covers the time strings of TimeFormatter, the timing of BlinkController and how StationNames
 * picks a name. Each screen test builds a bare Station activity, registered through the package
 * manager so that its label can be set per test.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationHelpersTest {
    /** Stands in for a station: an activity registered with its own label. */
    public static class Station extends AppCompatActivity {
    }

    /**
     * The activity is registered with the shadow package manager before it is built, so its label
     * comes from this ActivityInfo; passing 0 gives it no label of its own.
     */
    private Station station(int labelRes) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.name = Station.class.getName();
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        info.labelRes = labelRes;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return Robolectric.buildActivity(Station.class).setup().get();
    }

    @Test
    public void stationScreenLayoutsHoldTheViewsTheStationsLookUp() {
        Station activity = station(0);
        activity.setContentView(R.layout.audio_main);
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated root keeps the id that radio_controls
        // itself gives it. Finding music_controls as a LinearLayout afterwards therefore checks
        // that layout's root.
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.recycler) instanceof RecyclerView);
        assertTrue(activity.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            assertTrue(activity.findViewById(id) instanceof ImageButton);
        }
        assertTrue(activity.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertTrue(activity.findViewById(R.id.time_current) instanceof TextView);
        assertTrue(activity.findViewById(R.id.seekbar) instanceof SeekBar);

        // Inflated with no parent, since only the lookup of each id matters here and not the
        // layout parameters.
        View info = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        assertTrue(info.findViewById(R.id.title_text) instanceof TextView);
        int[] sections = {R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_line, R.id.description_text};
        for (int id : sections) {
            assertNotNull(info.findViewById(id));
        }

        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        assertEquals(9, menu.size());
        // The refresh spinner: the action view that expandActionView shows.
        View spinner = menu.findItem(R.id.refresh).getActionView();
        assertTrue(((ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);
    }

    @Test
    public void controlColoursFromTheToolbarThemeAreReadable() {
        Station activity = station(0);
        // The colours chain together: the theme attribute gives the toolbar style, the style's
        // colour is the background, the text colour is picked against it, and the tint against
        // both.
        int style = ThemeUtils.getThemeResId(activity, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, style);
        int background = ThemeUtils.getThemeColor(activity, style);
        assertEquals(ContextCompat.getColor(activity, R.color.primary), background);
        int text = ThemeUtils.getTextColor(background);
        // 4.5 and 3 are the WCAG contrast minimums for normal text and for large text or graphics.
        assertTrue(ColorUtils.calculateContrast(text, background) >= 4.5);
        int tint = ThemeUtils.getTintColor(background, text);
        assertTrue(tint != text && ColorUtils.calculateContrast(tint, background) >= 3);
        // A swatch colour too close to the background gives way to a readable one.
        int faint = ThemeUtils.getTintColor(background, background + 0x080808);
        assertTrue(ColorUtils.calculateContrast(faint, background) >= 3);
        // A light background takes dark text.
        assertTrue(ColorUtils.calculateContrast(ThemeUtils.getTextColor(0xFFFFF8E1), 0xFFFFF8E1) >= 4.5);
        // An attribute the theme does not set gives 0.
        assertEquals(0, ThemeUtils.getThemeResId(activity, R.attr.insetForeground));
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromOneHour() {
        // The input is in milliseconds and partial seconds are dropped: 65,999 ms is 65 s, shown
        // "1:05". 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, which adds the hour field. A negative
        // time shows as "0:00".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }

    @Test
    public void blinkerRunsEveryHalfSecondWhileStartedOnly() {
        final AtomicInteger runs = new AtomicInteger();
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        // Starting twice must not double the schedule: the first idle runs the task once, and one
        // more second of looper time adds runs at 0.5 s and 1 s for a total of 3. After stop, two
        // further seconds add nothing.
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(3, runs.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(3, runs.get());
    }

    @Test
    public void stationNameIsTheRegisteredActivityLabelElseTheAppName() {
        // Here the activity has a label, so the name is that label; the application context has
        // none, so the app name is used.
        Station activity = station(R.string.track_info_dialog_title);
        assertEquals(activity.getString(R.string.track_info_dialog_title),
                StationNames.getName(activity, StationNames.getNameResId(activity)));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.app_name),
                StationNames.getName(app, StationNames.getNameResId(app)));
    }
}
