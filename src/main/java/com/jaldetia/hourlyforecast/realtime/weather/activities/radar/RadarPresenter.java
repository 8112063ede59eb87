/*
 * Supplies the radar screen with its address and unit settings. start runs loadSettings and then
 * notifyAddress, and both call the view, so setView must come before start. The temperature unit
 * comes from WeatherUtils and the wind unit from shared preferences; both are wrapped in an
 * AppSettings for the view.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.base.BasePresenter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.AppSettings;
import com.jaldetia.hourlyforecast.realtime.weather.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private Context context;
    private AppSettings settings;
    private String
            address = "",
            temperatureUnit = "",
            windSpeedUnit = "";


    /**
     * Only the context and the address name are kept; a null name means no address is shown.
     */
    RadarPresenter(Context context, String addressName, Double lat, Double lng) {
        this.context = context;
        this.address = addressName;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadSettings();
        notifyAddress();
    }

    private void notifyAddress() {
        // A null address is skipped, and an exception from the view call is logged rather than
        // thrown.
        try {
            if (address != null)
                getView().showAddress(address);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            // The unit is stored as a single letter, "F" or "C".
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        // Falls back to the Kmh value's string form when no wind unit is stored.
        windSpeedUnit = SharedPreference.getString(context,
                "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }
}
