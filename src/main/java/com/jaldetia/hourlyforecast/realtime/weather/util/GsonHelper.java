/*
 * Parses JSON into a given class and turns any parse failure into null.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import com.google.gson.Gson;

public class GsonHelper {

    /**
     * Returns null when the text is not JSON of that class.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        // Catches every exception, not only JsonSyntaxException. Gson itself returns null for null
        // or empty input.
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
