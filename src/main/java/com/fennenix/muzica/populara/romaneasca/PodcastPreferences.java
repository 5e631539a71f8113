/*
 * Looks up the user's player type as a static helper. It reads the name stored under PLAYER_TYPE
 * in the app's default preferences file and turns it back into a PlayerType, falling back to
 * STREAM.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's playback preferences, kept in the app's default preferences file. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored or the stored name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        // The package name plus "_preferences" is the file
        // PreferenceManager.getDefaultSharedPreferences uses, so values written through that
        // default file are seen here.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = preferences.getString(PLAYER_TYPE, null);
        if (name != null) {
            // Names are compared exactly, so a stored name that differs only in case also gives
            // STREAM.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
