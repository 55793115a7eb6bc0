package com.tallador.SubmarineSoundsLite;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored player preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    /** The stored player type, {@link PlayerType#STREAM} when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
