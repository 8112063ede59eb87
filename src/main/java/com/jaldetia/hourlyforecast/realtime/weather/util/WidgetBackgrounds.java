/*
 * Maps a forecast icon name to a background resource id by handing it to
 * WeatherUtils.getBackgroundResource.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

/**
 * Card backgrounds by forecast icon name ("clear-day", "rain", ...).
 */
public class WidgetBackgrounds {

    public static int getWidgetBackground(String icon) {
        return WeatherUtils.getBackgroundResource(icon);
    }
}
