/*
 * Opens the daily news activity when the app is in the background and the weather news preference
 * is on, which it is by default. Starting the activity needs overlay permission. When that
 * permission is missing, the feature is switched off through WeatherNewsSettings, which also
 * cancels the broadcast alarm aimed at this receiver.
 */
package com.jaldetia.hourlyforecast.realtime.weather.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {
    public void showNewsDialog(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {
            Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
            // A receiver's context is not an Activity, so starting an activity from it needs a new
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Without overlay permission the feature is switched off
            WeatherNewsSettings.setWeatherNewsEnabled(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent i) {
        String strAction = i.getAction();
        String strCheck = i.getExtras().getString("seAlarmClock");
        DebugLog.loge("action: " + strAction);
        DebugLog.loge("strCheck: " + strCheck);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive();
        } else {
            powerManager.isScreenOn();
        }
        // Nothing is shown while the app itself is in the foreground.
        if (BaseApplication.isInForeground()) {
            return;
        }
        // Same key and default as WeatherNewsSettings.isWeatherNewsEnabled, so an unset preference
        // counts as enabled.
        boolean isShowWeatherNews = new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
        if (!isShowWeatherNews) {
            return;
        }
        showNewsDialog(context);
    }
}
