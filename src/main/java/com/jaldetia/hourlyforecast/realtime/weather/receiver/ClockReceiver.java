/*
 * Receives a broadcast and, on every delivery whatever its intent, logs a tick marker and asks
 * WeatherUtils to refresh the app's widgets.
 */
package com.jaldetia.hourlyforecast.realtime.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLog.logd("ON_TICKK");
        //call refresh widget
        WeatherUtils.refreshWidgets(context);
    }

}
