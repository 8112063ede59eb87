/*
 * Reads and writes the app's stored data through three SharedPreferences files. The default file,
 * reached via PreferenceHelper and Preference, holds places, famous and local cities and saved
 * search answers. The private "weather_data" and "hourly_weather_data" files hold Gson JSON per
 * key. Instance methods are reached through the shared getInstants object and keep no state of
 * their own, so static and instance calls see the same data. searchLocal merges three sources into
 * one list, and addPlace drops repeated names.
 */
package com.jaldetia.hourlyforecast.realtime.weather.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.models.FamousCity;
import com.jaldetia.hourlyforecast.realtime.weather.models.LocalCity;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.search.SearchAddress;
import com.jaldetia.hourlyforecast.realtime.weather.models.search.SearchAddressEntity;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data layer: the place list shown by the app, the weather cache per place, the cache of hourly
 * forecasts per place and day, the famous cities and the local place search.
 * <p>
 * Weather is cached as Gson JSON under the key "lat,lng" (both doubles concatenated, e.g.
 * "21.0285,105.8542"); getAddressId builds that key for an address.
 */
public class ApplicationModules {
    /**
     * Flag value stored with PreferenceHelper.saveKeyWeatherDataCurAllChange; nothing in this
     * class reads it.
     */
    public static final int IS_NEED_UPDATE_CURRENT = 1;

    private static final String WEATHER_DATA = "weather_data";
    private static final String HOURLY_WEATHER_DATA = "hourly_weather_data";

    private static ApplicationModules instance;

    public interface SearchLocalListener {
        void onSuccess(String query, List<Address> addresses);
    }

    /**
     * Lazily creates the one shared instance; synchronized so two threads calling at once cannot
     * create two.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The places the pages show: the current location first while that mode is on and a current
     * location is stored, then the saved places. Never null.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        // The mode flag is read as text through a PreferenceHelper instance and defaults to false,
        // so with no setting stored only the saved places are listed.
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address currentAddress = getCurrentAddress(context);
            if (currentAddress != null) {
                addresses.add(currentAddress);
            }
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /**
     * The detected current location, or null when none is stored.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), context);
        if (address != null) {
            // The flag is set on every read, so callers can tell the current location apart from
            // saved places whatever the stored JSON held.
            address.isCurrentAddress = true;
        }
        return address;
    }

    public static String getAddressId(Address address) {
        // Java's default double-to-text is used, so a cached entry is found only when exactly the
        // same latitude and longitude values come back; 21.0285 and 21.02850001 give different
        // keys.
        return address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        String json = context.getSharedPreferences(WEATHER_DATA, Context.MODE_PRIVATE).getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        context.getSharedPreferences(WEATHER_DATA, Context.MODE_PRIVATE).edit()
                .putString(key, new Gson().toJson(weatherEntity)).apply();
    }

    /**
     * The hourly forecast saved under key: the place and the day's start (seconds) as
     * "lat,lng,time", the time being the request's tag.
     */
    public WeatherEntity getHourlyWeatherData(Context context, String key) {
        String json = context.getSharedPreferences(HOURLY_WEATHER_DATA, Context.MODE_PRIVATE).getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, WeatherEntity.class);
    }

    public void saveHourlyWeatherData(Context context, String tag, WeatherEntity weatherEntity) {
        context.getSharedPreferences(HOURLY_WEATHER_DATA, Context.MODE_PRIVATE).edit()
                .putString(tag, new Gson().toJson(weatherEntity)).apply();
    }

    /**
     * Drops the hourly forecasts of days that ended more than a day ago.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        // Only the hourly file is scanned, so every key in it must end in ",<seconds>"; a key with
        // any other tail makes Long.parseLong throw.
        SharedPreferences preferences = context.getSharedPreferences(HOURLY_WEATHER_DATA, Context.MODE_PRIVATE);
        // Example: a day starting at 1 000 000 s ends at 1 086 400 s. It is removed once now
        // passes 1 172 800 s, one day after it ended, because its start then lies more than 2 × 86
        // 400 s in the past.
        long limit = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        // Removals are buffered in one editor and applied after the loop, so the stored map is not
        // edited while its keys are being walked.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (Long.parseLong(key.substring(key.lastIndexOf(',') + 1)) * 1000L < limit) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Null or empty until GeoPlaceStore.saveFamousCities stored the bundled list.
     */
    public List<FamousCity> getFamousCities(Context context) {
        return (List<FamousCity>) PreferenceHelper.getObjectSPR("KEY_FAMOUS_CITIES", new TypeToken<List<FamousCity>>() {
        }.getType(), context);
    }

    private List<SearchAddress> getAddressesSearched(Context context) {
        List<SearchAddress> searched = (List<SearchAddress>) PreferenceHelper.getObjectSPR("KEY_ADDRESS_SEARCHED", new TypeToken<List<SearchAddress>>() {
        }.getType(), context);
        if (searched == null) {
            searched = new ArrayList<>();
        }
        return searched;
    }

    /**
     * Keeps the server's answer for a search; a newer answer for the same key replaces the older.
     */
    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        List<SearchAddress> searched = getAddressesSearched(context);
        // Walking from the end keeps the indices of unvisited entries valid while removing; the
        // new answer then goes last, so the list stays oldest first.
        for (int i = searched.size() - 1; i >= 0; i--) {
            if (searched.get(i).key.equals(searchAddress.key)) {
                searched.remove(i);
            }
        }
        searched.add(searchAddress);
        PreferenceHelper.saveObjectSPR(searched, "KEY_ADDRESS_SEARCHED", context);
    }

    /**
     * Searches without the network: the saved server answers for the same search text first, then
     * the cities of the user's country, then the famous cities whose name contains the text.
     * Places are listed once. The listener is called before this returns, on the caller's thread.
     */
    public void searchLocal(Context context, String query, SearchLocalListener listener) {
        String key = WeatherUtils.toSearchKey(query);
        List<Address> addresses = new ArrayList<>();

        // Saved answers come first and in their stored order, so a place named both there and in a
        // city list keeps the server's coordinates.
        for (SearchAddress searchAddress : getAddressesSearched(context)) {
            if (searchAddress.key.equals(key) && searchAddress.results != null) {
                for (SearchAddressEntity entity : searchAddress.results) {
                    addPlace(addresses, entity.address_name, entity.latitude, entity.longitude);
                }
            }
        }

        List<LocalCity> localCities = (List<LocalCity>) PreferenceHelper.getObjectSPR("KEY_LOCAL_CITIES", new TypeToken<List<LocalCity>>() {
        }.getType(), context);
        if (localCities != null) {
            for (LocalCity city : localCities) {
                // A city matches when the query key is a substring of its search name or its
                // display name, both passed through WeatherUtils.toSearchKey like the query.
                if (WeatherUtils.toSearchKey(city.search_name).contains(key) || WeatherUtils.toSearchKey(city.address_name).contains(key)) {
                    addPlace(addresses, city.address_name, city.latitude, city.longitude);
                }
            }
        }

        List<FamousCity> famousCities = getFamousCities(context);
        if (famousCities != null) {
            for (FamousCity city : famousCities) {
                if (WeatherUtils.toSearchKey(city.search_name).contains(key) || WeatherUtils.toSearchKey(city.address_name).contains(key)) {
                    addPlace(addresses, city.address_name, city.latitude, city.longitude);
                }
            }
        }

        listener.onSuccess(query, addresses);
    }

    private void addPlace(List<Address> addresses, String name, double latitude, double longitude) {
        for (Address address : addresses) {
            // Names are compared ignoring case, so "PARIS" after "Paris" is skipped; the first
            // source to list a name wins.
            if (address.getFormatted_address().equalsIgnoreCase(name)) {
                return;
            }
        }
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        addresses.add(address);
    }
}
