package com.jaldetia.hourlyforecast.realtime.weather.util;

import com.jaldetia.hourlyforecast.realtime.weather.R;

/**
 * Card backgrounds by forecast icon name ("clear-day", "rain", ...).
 */
public class WidgetBackgrounds {

    public static int getWidgetBackground(String icon) {
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            case "hail":
                return R.drawable.hail_widget_bg;
            case "thunderstorm":
                return R.drawable.thunderstorm_widget_bg;
            case "tornado":
                return R.drawable.tornado_widget_bg;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }
}
