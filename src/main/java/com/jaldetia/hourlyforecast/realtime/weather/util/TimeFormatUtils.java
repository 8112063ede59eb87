/*
 * Forwards four formatting calls unchanged to DateFormatter, so both classes give identical output
 * for the same arguments.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;

/**
 * The DateFormatter calls the first widget uses, under this name.
 */
public class TimeFormatUtils {

    public static String formatCurrentDate(Context context, String pattern) {
        return DateFormatter.formatCurrentDate(context, pattern);
    }

    public static String formatMediumStyle(Context context) {
        return DateFormatter.formatMediumStyle(context);
    }

    public static String formatNowWithPattern(int offset, String pattern) {
        return DateFormatter.formatNowWithPattern(offset, pattern);
    }

    public static String formatInZone(long time, int offset, String pattern) {
        return DateFormatter.formatInZone(time, offset, pattern);
    }
}
