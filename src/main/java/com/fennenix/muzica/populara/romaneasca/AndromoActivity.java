/*
 * Base screen class. onCreate runs the subclass's layout hook, then binds the toolbar as the
 * support action bar and shows the Up arrow when isParentReachable says so. onPostCreate passes
 * the toolbar's solid background colour to onToolbarSwatchReady and posts a one-time
 * onDelayedAdLoad call to the main thread, so it runs after the current creation callbacks return.
 * Up navigation resolves the parent from the first entry of getParentClassNamesArray and brings it
 * back with the screens above it cleared.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the content through the {@link #setContentView()} hook, sets up
 * the toolbar, navigates Up to the parent screen and tells the subclass when the toolbar's colour
 * and the delayed ad load are due.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar; every later use checks
     * for that.
     */
    private Toolbar toolbar;
    /**
     * Set just before onDelayedAdLoad is called, so the posted runnable calls it at most once per
     * instance.
     */
    private boolean delayedAdLoaded;

    /**
     * Tells whether an activity can navigate Up to its parent: the first class of its parent
     * class names exists and is not the activity itself.
     */
    public static class ActivityHelper {
        /**
         * False for any activity outside this hierarchy or with a null style. Otherwise it is true
         * only when the first parent name loads as a class other than the activity's own. Example:
         * an activity with an empty name array gets null from parentClass, and so false.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity) || style == null) {
                return false;
            }
            Class<?> parent = parentClass((AndromoActivity) activity);
            return parent != null && parent != activity.getClass();
        }

        /**
         * isParentReachable, isParentAllowed and isEnabled all return exactly what isReachable
         * returns.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return isReachable(activity, style);
        }

        public boolean isParentAllowed(Activity activity, String style) {
            return isReachable(activity, style);
        }

        public boolean isEnabled(Activity activity, String style) {
            return isReachable(activity, style);
        }
    }

    /**
     * Both subclasses add nothing and answer exactly as ActivityHelper does.
     */
    public static class ReachabilityChecker extends ActivityHelper {
    }

    public static class ParentChecker extends ActivityHelper {
    }

    /**
     * Only the first name counts. A null or empty array, or a name that does not load, gives null.
     */
    static Class<?> parentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook must run before findViewById, because the toolbar lives in the layout
        // it sets.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow follows the overridable isParentReachable, which is false by
                    // default, not ActivityHelper.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when the subclass handles the window colour itself.
        if (toolbar != null && !getHandleCustomWindowColor()) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a swatch; a gradient, an image or no
            // background yields -1. The second argument is always -1 here.
            int swatch = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(swatch, -1);
        }
        toolbarReady();
    }

    private void toolbarReady() {
        // Posting to the decor view defers the call until the main thread has finished the current
        // lifecycle callbacks.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen that is already finishing gets no ad load.
                if (!delayedAdLoaded && !isFinishing()) {
                    delayedAdLoaded = true;
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Hook method – set the layout for the content of the activity. */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Returns true where the standard window colour handling should NOT be done. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle() == null ? "" : getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Gets the names of the parent activity classes. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Observer method – the delayed ad load is due. */
    public void onDelayedAdLoad() {
    }

    /**
     * Observer method – the toolbar has determined the preferred swatch to use (or -1).
     *
     * @param swatch the swatch to use
     * @param color the color for the audio controls (or -1)
     */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * This does not override the framework's one-argument callback. The framework's default is
     * always evaluated first, and the result is true if either it or consumed is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean consumed) {
        return super.onCreateOptionsMenu(menu) || consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button of a screen with a reachable parent is handled here; every other item
        // goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, parentClass(this));
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance and drops the
            // screens above it, instead of stacking a new copy. finish then removes this screen as
            // well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
