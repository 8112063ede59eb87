/*
 * Wraps the default SharedPreferences with typed getters and setters, and each call fetches the
 * store again instead of holding it. Every write uses apply, which updates memory at once and
 * saves to disk in the background, so a read right after a write sees the new value. Objects are
 * stored as Gson JSON text and read back against a reflected Type, which is how lists of places
 * and cities are kept.
 */
package com.jaldetia.hourlyforecast.realtime.weather.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jaldetia.hourlyforecast.realtime.weather.util.radar.RadarOverlayUtils;

import java.lang.reflect.Type;

/**
 * The app's settings store, one default SharedPreferences file. The flag helpers are called on an
 * instance, everything else statically.
 * <p>
 * Flags are kept as the text "true"/"false", the form saveStringSPR writes, so a flag written with
 * saveBooleanSPR can be read with getStringKey and the other way round.
 */
public class PreferenceHelper {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defValue) {
        // A value written with putBoolean under the same key would make getString throw
        // ClassCastException, so flags must be written only as text.
        String value = getPreferences(context).getString(key, null);
        if (value == null) {
            return defValue;
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other stored
        // text reads as false, not as defValue.
        return Boolean.parseBoolean(value);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        getPreferences(context).edit().putString(key, String.valueOf(value)).apply();
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public static String getStringKey(String key, Context context) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defValue) {
        // Ints are stored as real ints, unlike flags, so a key saved as text would make this throw
        // instead of returning defValue.
        return getPreferences(context).getInt(key, defValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Same store and keys as getIntSPR and saveIntSPR, only with the context first.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getIntSPR(key, context, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        saveIntSPR(key, value, context);
    }

    /**
     * Reads the Gson JSON stored under key as the given type; null when nothing is stored.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getPreferences(context).getString(key, null);
        if (json == null) {
            return null;
        }
        // The caller casts the Object to the type it passed; an anonymous TypeToken subclass is
        // what keeps generic types such as List<Address> available here.
        return new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        getPreferences(context).edit().putString(key, new Gson().toJson(value)).apply();
    }

    /**
     * Marks which cached weather must be fetched again, e.g. ApplicationModules.IS_NEED_UPDATE_CURRENT
     * after the current location moved.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        saveIntSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }

    // The open-app ad is shown at most once every 10 minutes.
    public static boolean canShowAdsOPA(Context context) {
        long last = getPreferences(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0L);
        // With nothing stored the last time is 0, so the first check passes. After a showing at t
        // ms it passes again from t + 600 000 ms. saveTimeShowAdsOPA must be called when the ad
        // shows, or the limit never takes effect.
        return System.currentTimeMillis() - last >= 10 * 60 * 1000L;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        getPreferences(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    // The gift ad is shown at most once every 2 minutes.
    public static boolean canShowAdsGift(Context context) {
        long last = getPreferences(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0L);
        // Same rule with 120 000 ms; a separate key keeps the two limits independent.
        return System.currentTimeMillis() - last >= 2 * 60 * 1000L;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        getPreferences(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    /**
     * Returns "" when no key is stored.
     */
    public static String getApiKeyFindLocation(Context context) {
        return getPreferences(context).getString("KEY_API_KEY_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        getPreferences(context).edit().putString("KEY_API_KEY_FIND_LOCATION", apiKey).apply();
    }

    /**
     * Returns "" when no radar type was chosen yet.
     */
    public static String getRadarType(Context context) {
        return getPreferences(context).getString("KEY_RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String type) {
        getPreferences(context).edit().putString("KEY_RADAR_TYPE", type).apply();
    }

    /**
     * The home page preview follows the type chosen on the radar screen.
     */
    public static String getRadarHomeScreenType(Context context) {
        // Shares KEY_RADAR_TYPE with getRadarType but falls back to RadarOverlayUtils.DEFAULT_TYPE
        // instead of getRadarType's empty default.
        return getPreferences(context).getString("KEY_RADAR_TYPE", RadarOverlayUtils.DEFAULT_TYPE);
    }

    /**
     * Returns "" when no widget state is stored.
     */
    public static String getWidgetIDUpdateDate(Context context) {
        return getPreferences(context).getString("KEY_WIDGET_ID_UPDATE_DATE", "");
    }

    public static void saveWidgetIDUpdateDate(Context context, String value) {
        getPreferences(context).edit().putString("KEY_WIDGET_ID_UPDATE_DATE", value).apply();
    }
}
