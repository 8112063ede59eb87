/*
 * Turns a radar overlay type string into what the radar page and menu need: the page's overlay
 * key, a unit metric read from the user's preferences, the URL parameter built from that metric,
 * and a localized title. Every public lookup first passes the type through normalize, so all of
 * them agree on which type an unrecognized string means. getUrlParams builds on getMetric, and
 * getOverlay and getOverlayParams only forward to getOverlayKey and getUrlParams.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util.radar;

import android.content.Context;
import android.net.Uri;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;

/**
 * Radar overlay types and what the radar web page needs for them: the overlay key ("overlay=" and
 * W.store.set('overlay', key)) and the unit metric (W.overlays.key.setMetric(metric)). A type
 * that is empty or unknown is treated as DEFAULT_TYPE.
 */
public class RadarOverlayUtils {
    public static final String TYPE_RAIN = "rain";
    public static final String TYPE_WIND = "wind";
    public static final String TYPE_TEMPERATURE = "temperature";
    public static final String TYPE_CLOUDS = "clouds";
    public static final String TYPE_PRESSURE = "pressure";
    public static final String TYPE_HUMIDITY = "humidity";

    public static final String DEFAULT_TYPE = TYPE_RAIN;

    /**
     * Matching ignores case, so "Wind" gives "wind". Anything not listed, such as "snow", falls to
     * DEFAULT_TYPE, and so does "rain" itself. The type must not be null, because toLowerCase is
     * called on it.
     */
    private static String normalize(String type) {
        switch (type.toLowerCase()) {
            case TYPE_WIND:
            case TYPE_TEMPERATURE:
            case TYPE_CLOUDS:
            case TYPE_PRESSURE:
            case TYPE_HUMIDITY:
                return type.toLowerCase();
            default:
                return DEFAULT_TYPE;
        }
    }

    /**
     * Keys equal the type names except temperature, which gives "temp", and humidity, which gives
     * "rh". The default branch serves both rain and unknown types.
     */
    public static String getOverlayKey(String type) {
        switch (normalize(type)) {
            case TYPE_WIND:
                return "wind";
            case TYPE_TEMPERATURE:
                return "temp";
            case TYPE_CLOUDS:
                return "clouds";
            case TYPE_PRESSURE:
                return "pressure";
            case TYPE_HUMIDITY:
                return "rh";
            default:
                return "rain";
        }
    }

    /**
     * Gives the same result as getOverlayKey.
     */
    public static String getOverlay(String type) {
        return getOverlayKey(type);
    }

    /**
     * The unit for the overlay in the user's settings, "" for overlays without one.
     */
    public static String getMetric(Context context, String type) {
        switch (normalize(type)) {
            case TYPE_TEMPERATURE:
                // The Fahrenheit flag is stored as a string, so only a case-insensitive "true"
                // selects °F. Any other value, including null, gives °C.
                return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "°F" : "°C";
            case TYPE_WIND:
                // Index 1 is mph and 2 is m/s. The unset default 0, and any other index, give
                // km/h.
                switch (PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0)) {
                    case 1:
                        return "mph";
                    case 2:
                        return "m/s";
                    default:
                        return "km/h";
                }
            // Index 0 selects mmHg. Every other index, including the default 1 used when nothing
            // is saved, gives hPa.
            case TYPE_PRESSURE:
                // The page offers hPa, inHg and mmHg; atm and mbar are shown in hPa.
                return PreferenceHelper.getIntSPR("key_pressure_unit", context, 1) == 0 ? "mmHg" : "hPa";
            case TYPE_RAIN:
                // Index 1 gives inches; anything else, including the unset default 0, gives
                // millimetres.
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 1 ? "in" : "mm";
            default:
                // Clouds and humidity reach this branch, so they carry no metric.
                return "";
        }
    }

    /**
     * Appended to the page URL right after the overlay key.
     */
    public static String getUrlParams(Context context, String type) {
        String metric = getMetric(context, type);
        // No metric means no parameter at all, so clouds and humidity leave the URL unchanged.
        if (metric.isEmpty()) {
            return "";
        }
        // Uri.encode escapes characters such as the slash, so a wind metric of "m/s" becomes
        // "&metric=m%2Fs".
        return "&metric=" + Uri.encode(metric);
    }

    /**
     * Gives the same result as getUrlParams.
     */
    public static String getOverlayParams(Context context, String type) {
        return getUrlParams(context, type);
    }

    public static String getTitle(Context context, String type) {
        switch (normalize(type)) {
            case TYPE_WIND:
                return context.getString(R.string.ui_wind);
            case TYPE_TEMPERATURE:
                return context.getString(R.string.ui_temperature);
            case TYPE_CLOUDS:
                return context.getString(R.string.ui_cloud_cover);
            case TYPE_PRESSURE:
                return context.getString(R.string.ui_pressure);
            case TYPE_HUMIDITY:
                return context.getString(R.string.ui_humidity);
            // Rain and unknown types both get the precipitation title.
            default:
                return context.getString(R.string.ui_precipitation);
        }
    }
}
