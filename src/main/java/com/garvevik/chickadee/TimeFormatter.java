package com.garvevik.chickadee;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 65000 gives "1:05". Negative values give "0:00"; an hour or
     * more just gives more minutes ("61:00").
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
