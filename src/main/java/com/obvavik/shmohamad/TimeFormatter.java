package com.obvavik.shmohamad;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 75000 -> "1:15"; negative times show as "0:00". */
    public static String formatTime(int ms) {
        // Truncates to whole seconds, so 59999 -> "0:59". Minutes are not wrapped into hours, so
        // 3600000 -> "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
