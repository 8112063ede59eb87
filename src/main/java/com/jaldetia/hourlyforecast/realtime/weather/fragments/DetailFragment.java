/*
 * Builds a toolbar, a list and a banner slot from the fragment's arguments. The title and the list
 * adapter come from getTitle and createAdapter, which HomeFragment2 overrides to show hours on the
 * same screen. onCreate reads the shared arguments before onCreateView runs, so createAdapter can
 * rely on timezoneId and timezoneOffset. The unit choices and mainActivity come from
 * BaseWeatherFragment.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.ForecastDetailAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;

import java.util.ArrayList;

/**
 * Daily forecast details of one place, one row per day. HomeFragment passes the days, the place's
 * time zone id and offset (ms) and its name as "KEY_DAY", "KEY_TIMEZONE", "KEY_OFFSET" and
 * "KEY_ADDRESS_NAME". HomeFragment2 shows the hours on the same screen.
 */
public class DetailFragment extends BaseWeatherFragment {

    protected String timezoneId;
    /**
     * Protected so a subclass's createAdapter can pass it on; 0 is used when KEY_OFFSET is
     * missing, because Bundle.getInt defaults to 0.
     */
    protected int timezoneOffset = 0;
    private String addressName;
    private LinearLayout bannerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; without them getArguments is null and these
        // reads throw.
        Bundle bundle = getArguments();
        timezoneId = bundle.getString("KEY_TIMEZONE");
        timezoneOffset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar_detail);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Same as the home toolbar's back arrow: pops this screen and restores the home page.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onNavigationClicked();
            }
        });
        ((TextView) rootView.findViewById(R.id.tv_detail_address)).setText(addressName);
        ((TextView) rootView.findViewById(R.id.tv_detail_title)).setText(getTitle());
        ListView listView = rootView.findViewById(R.id.lv_detail);
        // createAdapter runs each time the view is created, so a recreated view reads the unit
        // settings again.
        listView.setAdapter(createAdapter());
        bannerLayout = rootView.findViewById(R.id.ll_banner_detail);
        // Called before returning so that a banner which has already loaded shows at once.
        refresh();
        return rootView;
    }

    protected int getTitle() {
        return R.string.detail_title_daily;
    }

    @SuppressWarnings("unchecked")
    protected ListAdapter createAdapter() {
        ArrayList<DataDay> dailyData = (ArrayList<DataDay>) getArguments().getSerializable("KEY_DAY");
        // The adapter's "celsius" flag means "show the source values unconverted", and the source
        // is in Fahrenheit, so it takes isFahrenheit().
        return new ForecastDetailAdapter(getActivity(), dailyData, timezoneId, timezoneOffset, isFahrenheit(), is12HourFormat(), true);
    }

    @Override
    public void onDestroyView() {
        // Dropping the layout turns a later refresh from MainActivity into a no-op once the view
        // is gone, and stops holding the old view.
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
