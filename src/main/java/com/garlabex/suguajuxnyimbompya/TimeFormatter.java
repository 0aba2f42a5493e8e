/*
 * Splits whole seconds into hours, minutes and seconds with integer division: 3725000 ms is 3725 s
 * and gives 1:02:05, while 65999 ms gives 1:05. Locale.US keeps the digits ASCII in every locale.
 */
package com.garlabex.suguajuxnyimbompya;

import java.util.Locale;

/** Formats a playback time for the time labels: "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats {@code ms} milliseconds, rounded down to the second; negative values give "0:00". */
    public static String formatTime(int ms) {
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
