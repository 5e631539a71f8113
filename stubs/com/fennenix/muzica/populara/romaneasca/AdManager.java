/*
 * Stand-in for the ad network. The app compiles and runs against it; it loads and shows no ads.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad network: the content ad space stays empty and hidden. */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the layout; here it leaves the layout empty and gone. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /** Would resume the ads after the activity restarts; there are none. */
    public static void resume() {
    }
}
