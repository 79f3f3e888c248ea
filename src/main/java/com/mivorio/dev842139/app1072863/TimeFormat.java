/*
 * Negative times show as 0:00, and fractions of a second are dropped.
 */
package com.mivorio.dev842139.app1072863;

import java.util.Locale;

/** A time in ms as the player shows it: m:ss, or h:mm:ss from an hour on. */
public class TimeFormat {
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // 3725000 ms gives 1:02:05 and 65000 ms gives 1:05; Locale.US keeps the digits ASCII.
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
