/*
 * Converts playback positions to clock strings for the player UI and back and forth between
 * positions and a 0..100 progress value, the way a seek bar uses them.
 */
package com.lorderel.app.util;

import java.util.Locale;

/**
 * Time and progress conversions for the player. Times are in milliseconds.
 */
public class PlayerUtil {

    /**
     * Always hours, minutes and seconds, e.g. 3723000 gives "01:02:03". A negative time shows as
     * "00:00:00".
     */
    public static String getPlayerTime(int milliseconds) {
        // Whole seconds are truncated, so 999 ms shows as 00:00:00.
        long seconds = Math.max(0, milliseconds) / 1000;
        // Hours are not capped: 100 hours gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Minutes and seconds, with hours only when there are any, e.g. 65000 gives "1:05" and 3723000
     * gives "1:02:03".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        // A negative time gives "0:00".
        long seconds = Math.max(0, milliseconds) / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * current as a whole percentage of total, 0 when total is not positive.
     */
    public static int getProgressPercentage(int currentMs, int totalMs) {
        if (totalMs <= 0)
            return 0;
        // The long product avoids int overflow, since 30,000,000 ms × 100 exceeds the int range;
        // for example 45000 of 180000 gives 25.
        return (int) ((long) currentMs * 100 / totalMs);
    }

    /**
     * The position in milliseconds that a 0..100 progress stands for.
     */
    public static int progressToTimer(int progress, int totalMs) {
        // For example progress 25 of 180000 gives 45000; a total of 0 gives 0.
        return (int) ((long) progress * totalMs / 100);
    }
}
