/*
 * Static helpers for the weather news feature, stored in preferences: an on/off flag that defaults
 * to true, a counter of how often the dialog has shown, and the date of the last display. Changing
 * the flag posts a status event. Enabling schedules the alarm through WeatherUtils, and disabling
 * cancels the ScreenStateReceiver broadcast.
 */
package com.jaldetia.hourlyforecast.realtime.weather.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.Event;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsSettings {
    /**
     * Name of the separate preferences file that holds the last-shown date.
     */
    private static String flagShowWeatherNewsKey = "FLAG_SHOW_WEATHER_NEWS_KEY";

    public static boolean shouldShowTurnOffDescription(Context context) {
        // True for the first 10 displays: counts 0 through 9 show the description, while 10 and
        // above hide it.
        int countTimes = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        return countTimes < 10;
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
    }

    public static void incrementTurnOffCount(Context context) {
        int countTimes = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", countTimes + 1);
    }

    public static void saveWeatherNewsShownDate(Context context) {
        // Uses the dd/MM/yyyy pattern, so only the day is recorded, not the time.
        String dateString = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences cache = context.getSharedPreferences(flagShowWeatherNewsKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();
        editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", dateString);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled, context);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (enabled) {
            WeatherUtils.scheduleWeatherNewsAlarm(context);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // cancel removes any alarm whose PendingIntent matches this request code and intent,
            // so both must be the same as when the alarm was scheduled.
            PendingIntent screenStatePendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, ScreenStateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(screenStatePendingIntent);
        }
    }

}
