/*
 * Starts the launcher activity, prints each entry of its station list and draws its window into a
 * PNG file. Native graphics mode makes drawing produce real pixels, and the decor view's size
 * after setup gives the bitmap its dimensions.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README's start command): starts the launcher, prints the
 * titles it lists and saves a screenshot of its window to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {
    @Test
    public void start() throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        System.out.println("Stations:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        View window = launcher.getWindow().getDecorView();
        // The bitmap takes the window's size, so a window not yet laid out would give zero
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist; the quality
        // of 100 has no effect on PNG output.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
