/*
 * Formats instants as text in a fixed UTC offset, in the device zone, or in the device's date
 * styles. Every offset-based method builds a fresh SimpleTimeZone from the offset and a fresh
 * formatter, then formats a Date. The "now" variants pass System.currentTimeMillis() to the same
 * path. Several public names are plain aliases, so formatInZone carries most calls.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date and time texts for a place. Every offset is the place's total UTC offset in milliseconds
 * and every time is in milliseconds.
 */
public class DateFormatter {

    /**
     * A fixed offset with no daylight-saving rules, so the offset must already include any DST
     * shift. Example: an offset of 19800000 (5.5 h) formats epoch 0 as 05:30.
     */
    private static TimeZone zone(int offset) {
        return new SimpleTimeZone(offset, "GMT");
    }

    public static String formatInZone(long time, int offset, String pattern) {
        // A new formatter on every call, so no formatter instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(zone(offset));
        return format.format(new Date(time));
    }

    /**
     * This method and formatWithPattern only delegate to formatInZone.
     */
    public static String formatTime(long time, int offset, String pattern) {
        return formatInZone(time, offset, pattern);
    }

    public static String formatWithPattern(long time, int offset, String pattern) {
        return formatInZone(time, offset, pattern);
    }

    /**
     * Time of day in the 12/24-hour format the user chose.
     */
    public static String formatTime(long time, int offset, Context context) {
        // The preference is stored as the text "true" or "false". parseBoolean returns false for
        // null or any other text, so the 24-hour form is the default.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            // Example: 17:30 shows as "05:30 PM" here and as "17:30" in the 24-hour branch.
            return formatInZone(time, offset, "hh:mm a");
        }
        return formatInZone(time, offset, "HH:mm");
    }

    public static String formatNowWithPattern(int offset, String pattern) {
        return formatInZone(System.currentTimeMillis(), offset, pattern);
    }

    public static String formatNow(int offset, String pattern) {
        return formatNowWithPattern(offset, pattern);
    }

    /**
     * Now, in the device's zone.
     */
    public static String formatCurrentDate(Context context, String pattern) {
        // context is not read. The device zone and default locale decide the output.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Today's date in the device's medium style, e.g. "Jan 12, 2024".
     */
    public static String formatMediumStyle(Context context) {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(new Date());
    }

    public static String formatLocalized(long time, int offset, String pattern, Context context) {
        // Uses the locale from the app's resource configuration instead of Locale.getDefault(), so
        // day names follow the app's language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, context.getResources().getConfiguration().locale);
        format.setTimeZone(zone(offset));
        return format.format(new Date(time));
    }

    public static String formatDate(long time, int offset, Context context) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        // The system's medium date style is used, but in the given offset rather than the device
        // zone.
        format.setTimeZone(zone(offset));
        return format.format(new Date(time));
    }

    public static String formatLongDate(long time, int offset, Context context) {
        DateFormat format = android.text.format.DateFormat.getLongDateFormat(context);
        format.setTimeZone(zone(offset));
        return format.format(new Date(time));
    }

    /**
     * Weekday and date, e.g. "Friday, Jan 12, 2024".
     */
    public static String getFormattedDate(long time, int offset, Context context) {
        // Both parts use the same time and offset, so the weekday and the date agree even near
        // midnight.
        return formatLocalized(time, offset, "EEEE", context) + ", " + formatDate(time, offset, context);
    }

    public static String formatDayAndDate(Context context, int offset) {
        // The weekday and date for now, at the given offset.
        return getFormattedDate(System.currentTimeMillis(), offset, context);
    }
}
