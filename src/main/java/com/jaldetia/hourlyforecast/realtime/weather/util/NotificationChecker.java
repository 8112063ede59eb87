/*
 * Reports whether the user allows this app's notifications, and picks the status-bar icon for a
 * temperature index.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.jaldetia.hourlyforecast.realtime.weather.R;

/**
 * Whether this app may post notifications, and the status-bar icon that shows a temperature.
 */
public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        // Reflects the app-level notification switch in system settings. isEnabled and
        // isNotificationEnabled return the same value.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isEnabled() {
        return areNotificationsEnabled();
    }

    public boolean isNotificationEnabled() {
        return areNotificationsEnabled();
    }

    /**
     * The status-bar icon for a temperature (NotificationService passes the shifted index:
     * 0..140 for 0..140 °F, 141..270 for -1..-130 °F). One plain placeholder serves every degree.
     */
    public static int getFahrenheitIcon(int temp) {
        // The index is not read. For example, -5 °F arrives as 145 and gets the same drawable as
        // 0.
        return R.drawable.ic_notification;
    }

    /**
     * As getFahrenheitIcon, for 0..60 °C and 61..120 for -1..-60 °C.
     */
    public static int getCelsiusIcon(int temp) {
        return R.drawable.ic_notification;
    }
}
