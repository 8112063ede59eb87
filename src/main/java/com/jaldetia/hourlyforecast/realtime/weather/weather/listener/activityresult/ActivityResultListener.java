package com.jaldetia.hourlyforecast.realtime.weather.weather.listener.activityresult;

/**
 * The same listener as listener.result.ActivityResultListener, for AdHolder.TemperatureUnitRegistry.
 */
public interface ActivityResultListener extends com.jaldetia.hourlyforecast.realtime.weather.weather.listener.result.ActivityResultListener {
}
