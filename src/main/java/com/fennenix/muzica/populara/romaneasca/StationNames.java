/*
 * getNameResId picks a label resource, and getName turns such an id, or the -1 / 0 "none" values,
 * into text. Callers can store the id and resolve it later with any context.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The station's name for the share text when nothing is playing: the label its activity is
 * registered with in the manifest, else the application's label.
 */
public final class StationNames {
    private StationNames() {
    }

    /** The string resource of the context's activity label, else of the app label; 0 if none. */
    public static int getNameResId(Context context) {
        // Only an Activity has a component name that can be looked up. Any other context goes
        // straight to the application's label.
        if (context instanceof Activity) {
            try {
                int labelRes = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                // labelRes is 0 when the activity declares no label resource of its own.
                if (labelRes != 0) {
                    return labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not registered: the application's label is the name.
            }
        }
        // This can be 0 too, when the application label is a literal string instead of a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The name for a resource from getNameResId; the application's label when it is 0 or -1. */
    public static String getName(Context context, int nameResId) {
        // For 0 or -1, getApplicationLabel still yields text, including a literal label, so the
        // method never returns null.
        if (nameResId != 0 && nameResId != -1) {
            return context.getString(nameResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
