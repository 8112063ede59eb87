package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.HourlyForecastAdapter2;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;

import java.util.ArrayList;

/**
 * Hourly forecast details of one place, one row per hour in the units chosen in the settings.
 * HomeFragment passes the hours, the place's time zone id and offset (ms) and its name as
 * "KEY_HOURLY", "KEY_TIMEZONE", "KEY_OFFSET" and "KEY_ADDRESS_NAME".
 */
public class HomeFragment2 extends BaseWeatherFragment {

    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private String timezoneId;
    private int timezoneOffset = 0;
    private String addressName;
    private LinearLayout bannerLayout;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        timezoneId = bundle.getString("KEY_TIMEZONE");
        timezoneOffset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_detail);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Same as the home toolbar's back arrow: pops this screen and restores the home page.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onNavigationClicked();
            }
        });
        ((TextView) rootView.findViewById(R.id.tv_detail_address)).setText(addressName);
        ((TextView) rootView.findViewById(R.id.tv_detail_title)).setText(R.string.detail_title_hourly);
        ListView listView = (ListView) rootView.findViewById(R.id.lv_detail);
        listView.setAdapter(new HourlyForecastAdapter2(getActivity(), hourlyData, timezoneId, timezoneOffset, isFahrenheit(), isKmDistance(), is12HourFormat()));
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_detail);
        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        bannerLayout = null;
        super.onDestroyView();
    }

    /**
     * Attaches the main banner below the list. MainActivity calls it again once the banner loads.
     */
    public void refresh() {
        if (bannerLayout != null) {
            AdHelper.attachBanner(bannerLayout, AdHolder.mainBannerView);
        }
    }
}
