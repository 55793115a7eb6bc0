package com.tallador.SubmarineSoundsLite;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    /** Milliseconds as minutes and two-digit seconds, e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        // Truncates to whole seconds. Minutes don't roll into hours, so 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
