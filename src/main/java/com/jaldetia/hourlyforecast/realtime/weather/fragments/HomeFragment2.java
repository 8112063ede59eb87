/*
 * Reuses DetailFragment's screen, argument reading and banner handling, and changes only the title
 * and the adapter. createAdapter is called from DetailFragment.onCreateView after onCreate has set
 * the time zone fields.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.widget.ListAdapter;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.HourlyForecastAdapter2;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;

import java.util.ArrayList;

/**
 * Hourly forecast details of one place, one row per hour in the units chosen in the settings.
 * HomeFragment passes the hours, the place's time zone id and offset (ms) and its name as
 * "KEY_HOURLY", "KEY_TIMEZONE", "KEY_OFFSET" and "KEY_ADDRESS_NAME".
 */
public class HomeFragment2 extends DetailFragment {

    @Override
    protected int getTitle() {
        return R.string.detail_title_hourly;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ListAdapter createAdapter() {
        // Read under KEY_HOURLY instead of KEY_DAY; a missing list arrives as null and is passed
        // on as is.
        ArrayList<DataHour> hourlyData = (ArrayList<DataHour>) getArguments().getSerializable("KEY_HOURLY");
        return new HourlyForecastAdapter2(getActivity(), hourlyData, timezoneId, timezoneOffset, isFahrenheit(), isKmDistance(), is12HourFormat());
    }
}
