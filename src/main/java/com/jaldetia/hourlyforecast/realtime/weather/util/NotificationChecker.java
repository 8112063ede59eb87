package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.jaldetia.hourlyforecast.realtime.weather.R;

/**
 * Whether this app may post notifications, and the status-bar icon that shows a temperature.
 * <p>
 * The icons are the drawables ic_temp_0 ... ic_temp_140 and ic_temp_minus_1 ...
 * ic_temp_minus_130, one per whole degree.
 */
public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isEnabled() {
        return areNotificationsEnabled();
    }

    public boolean isNotificationEnabled() {
        return areNotificationsEnabled();
    }

    /**
     * temp is 0..140 for 0..140 °F and 141..270 for -1..-130 °F.
     */
    public static int getFahrenheitIcon(int temp) {
        temp = Math.max(0, Math.min(270, temp));
        return getTemperatureIcon(temp <= 140 ? temp : 140 - temp);
    }

    /**
     * temp is 0..60 for 0..60 °C and 61..120 for -1..-60 °C.
     */
    public static int getCelsiusIcon(int temp) {
        temp = Math.max(0, Math.min(120, temp));
        return getTemperatureIcon(temp <= 60 ? temp : 60 - temp);
    }

    private static int getTemperatureIcon(int degrees) {
        String name = degrees < 0 ? "ic_temp_minus_" + (-degrees) : "ic_temp_" + degrees;
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            return R.drawable.ic_notification;
        }
    }
}
