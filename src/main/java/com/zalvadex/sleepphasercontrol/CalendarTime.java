/*
 * Formats the current local time with a fixed US locale and no spaces or colons, so it can go into
 * a file name.
 */
package com.zalvadex.sleepphasercontrol;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarTime {

    /** The current date and time in a form fit for a file name, e.g. 2026-12-16_01-44-43. */
    public static String getActualDate() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }
}
