/*
 * Stores small location records as JSON. Reverse-geocoded places go into their own preferences
 * file, keyed by coordinate text. The famous-city list is parsed from JSON text and saved whole.
 * The local-city list is filtered from the bundled asset by country and saved under its own key.
 * Both city lists go through PreferenceHelper.saveObjectSPR.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.FamousCity;
import com.jaldetia.hourlyforecast.realtime.weather.models.GeoPlace;
import com.jaldetia.hourlyforecast.realtime.weather.models.LocalCity;

import java.util.ArrayList;
import java.util.List;

/**
 * Small place stores: reverse-geocoded places by coordinates, and the city lists the local search
 * reads (ApplicationModules.searchLocal).
 * <p>
 * The city list ships as the asset "Famous_Cities": a JSON array of objects with address_name,
 * search_name, city_name, country_name, latitude and longitude.
 */
public class GeoPlaceStore {
    /**
     * A separate preferences file, so place entries never mix with the other settings.
     */
    private static final String GEO_PLACES = "geo_places";

    /**
     * Saved under its coordinates as written by the caller (formatted "#.####").
     */
    public static void savePlace(Context context, GeoPlace geoPlace) {
        // The key is the two fields joined by a comma, exactly as stored. A lookup must pass the
        // same text: "21.0285" and "21.02850" are different keys. apply() writes in the
        // background.
        context.getSharedPreferences(GEO_PLACES, Context.MODE_PRIVATE).edit()
                .putString(geoPlace.latitude + "," + geoPlace.longitude, new Gson().toJson(geoPlace)).apply();
    }

    public static GeoPlace getSavedPlace(Context context, String lat, String lng) {
        // An unknown key gives null, and the method returns null without parsing.
        String json = context.getSharedPreferences(GEO_PLACES, Context.MODE_PRIVATE).getString(lat + "," + lng, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, GeoPlace.class);
    }

    /**
     * Stores the famous-city list given as the asset's JSON text.
     */
    public static void saveFamousCities(Context context, String json) {
        // The TypeToken keeps the element type, so Gson builds FamousCity objects rather than
        // maps.
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        PreferenceHelper.saveObjectSPR(cities, "KEY_FAMOUS_CITIES", context);
    }

    /**
     * Keeps the bundled cities of the given country (the IP lookup's country name) as the local
     * cities, which the local search lists before the other famous cities.
     */
    public static void ensureLocalCities(Context context, String country) {
        // Reads the asset text on every call rather than using the list saved by saveFamousCities.
        List<LocalCity> cities = new Gson().fromJson(WeatherUtils.getStringData(context, "Famous_Cities"), new TypeToken<List<LocalCity>>() {
        }.getType());
        List<LocalCity> localCities = new ArrayList<>();
        for (LocalCity city : cities) {
            // Case is ignored, so the country "france" matches a city whose country_name is
            // "France".
            if (city.country_name.equalsIgnoreCase(country)) {
                localCities.add(city);
            }
        }
        // Saved even when nothing matched, replacing any earlier local list with an empty one.
        PreferenceHelper.saveObjectSPR(localCities, "KEY_LOCAL_CITIES", context);
    }
}
