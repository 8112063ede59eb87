/*
 * Connects each weather screen to shared app services. onCreate builds a WeatherController around
 * the fragment and registers it with three AdHolder registries, and onDestroy unregisters it from
 * the same three before the superclass teardown. The unit and format checks read string
 * preferences and parse them with Boolean.parseBoolean, so null or any text other than a
 * case-insensitive "true" gives false. getContext returns BaseActivity's current activity, not the
 * fragment's host, so every preference read here depends on that value. The listener callbacks are
 * empty defaults that subclasses override.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.activities.BaseActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.WeatherController;
import com.jaldetia.hourlyforecast.realtime.weather.weather.WeatherListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.pager.PagerListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.permission.PermissionListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.result.ActivityResultListener;

public class BaseWeatherFragment extends androidx.fragment.app.Fragment implements WeatherListener, NetworkCallback, Response.ErrorListener, ActivityResultListener, PermissionListener, PagerListener {

    public MainActivity mainActivity;

    /**
     * mainActivity is taken from MainActivity.getInstance() when the object is built. It refers to
     * whatever instance exists at that moment, even before the fragment is attached.
     */
    public BaseWeatherFragment() {
        mainActivity = MainActivity.getInstance();
    }

    public void showToast(String content) {
        // Concatenating with "" turns a null argument into the text "null" instead of failing. The
        // toast uses MainActivity's instance as its context, not getContext().
        Toast.makeText(MainActivity.getInstance(), "" + content, Toast.LENGTH_LONG).show();
    }

    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    /**
     * The fragment's own host is not used. Callers such as the preference getters and the subclass
     * casts to AppCompatActivity receive BaseActivity's current activity.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentActivity();
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new WeatherController(this);
        AdHolder.TemperatureUnitRegistry.register(this);
        AdHolder.DistanceUnitRegistry.register(this);
        AdHolder.TimeFormatRegistry.register(this);
    }

    @Override
    public void onDestroy() {
        AdHolder.TemperatureUnitRegistry.unregister(this);
        AdHolder.DistanceUnitRegistry.unregister(this);
        AdHolder.TimeFormatRegistry.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onRequestSuccess(RequestType type, String response, String tag) {

    }

    @Override
    public void onRequestError(RequestType type, int statusCode, String message) {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onLocationChanged() {

    }

    @Override
    public void onPageChanged() {

    }
}
