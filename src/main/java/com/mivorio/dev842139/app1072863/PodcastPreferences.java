/*
 * Reads the player type from the app's private preferences, falling back to STREAM when none was
 * saved.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Context;

/** The user's podcast settings. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev842139.app1072863.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
