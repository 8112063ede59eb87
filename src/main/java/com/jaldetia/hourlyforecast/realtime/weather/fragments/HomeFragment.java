/*
 * Shows one place's weather page in a pager: current conditions, a 25-hour list with a line chart,
 * a daily list with range bars, a sun arc and an embedded radar page, or an ad layout for ad
 * addresses. updateAddress reads the stored forecast through AddressWeatherTask. Stale or missing
 * data goes to loadWeatherByLocation and CachedWeatherTask, which reuse data under 15 minutes old
 * or request a fresh forecast that onRequestSuccess and WeatherFetchTask handle. Successful paths
 * end in updateUI, which fills the shared fields that the unit, time-format and click handlers
 * read later. showRadarMap builds the radar lazily, guarded by two flags and a timeout.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.BarChartAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.DailyForecastAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.RainChanceAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.custom.DegreeValueFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.custom.view.CircularSeekBar;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.BarChartItem;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.Currently;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.AppLinks;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.radar.RadarOverlayUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.TouchListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HomeFragment extends BaseWeatherFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ClickListener, TouchListener, ItemClickListener {
    /**
     * Static, so every HomeFragment shares these two labels. onCreateView overwrites them with the
     * localized strings after removing the {rain} and {snow} tokens, and updateUI picks one of
     * them for the precipitation label.
     */
    public static String rainChanceLabel = "Chance of Rain";
    public static String snowChanceLabel = "Chance of Snow";
    /**
     * Static and shared by all instances. It is written only while it is null, by the first
     * showRadarMap call in the process, and that call then returns without loading anything. Only
     * later calls, in this or any other page, actually build the radar view.
     */
    static String lastRadarLocation = null;

    /**
     * Both task references are kept so that starting a new load cancels the previous task of the
     * same kind before it can deliver an older result.
     */
    AddressWeatherTask addressWeatherTask;
    CachedWeatherTask cachedWeatherTask;
    /**
     * Looked up again on each updateUI call rather than in bindViews.
     */
    TextView precipProbabilityLabel;
    private ImageView weatherIcon;
    private TextView hourText;
    private View rootView;
    private RecyclerView hourRecycler;
    private RecyclerView dayRecycler;
    private TextView dateText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView summaryText;
    private ImageView precipTypeIcon;
    private ImageView shareButton;
    private ImageView rateButton;
    private TextView humidityText;
    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView sunriseText;
    private TextView sunsetText;
    private TextView windSpeedText;
    private TextView windText;
    private TextView maxTemperatureText;
    private TextView minTemperatureText;
    /**
     * The address, current conditions, today's entry and the two lists start as empty objects.
     * updateUI replaces them, and the handlers that run before that show values taken from these
     * empty objects.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private WeatherDataFetcher weatherRequester;
    private ScrollView scrollWeather;
    private ScrollView scrollAds;
    /**
     * Set from updateAddress's shouldLoad flag; updateUI reads it to decide whether to store the
     * result and the home offset in preferences.
     */
    private boolean saveToDatabase;
    private SwipeRefreshLayout swipeRefresh;
    private TextView windSpeedTopText;
    private LineChart hourlyChart;
    private RelativeLayout adsLayout;
    private TextView overlayRadarText;
    private LinearLayout weatherLayout;
    /**
     * Stays null until updateUI runs; onTimeFormatChanged does nothing while it is null.
     */
    private String timezoneId;
    private TextView cloudCoverText;
    private TextView humidityBottomText;
    private TextView pressureText;
    private RecyclerView dailyChartRecycler;
    private ImageView radarAddressButton;
    private FrameLayout radarMapFrame;
    private LinearLayout radarAddressLayout;
    private LinearLayout radarBgLayout;
    private TextView radarLabel;
    /**
     * Null until the first updateUI call. showRadarMap returns early while it is null, and
     * CachedWeatherTask applies cached data only while it is still null.
     */
    private WeatherEntity weatherData;
    private TextView maxTempTopText;
    private TextView minTempTopText;
    private TextView currentTimeTopText;
    /**
     * radarPageLoaded becomes true in onPageFinished. radarLoading is true from the start of a
     * load until the page finishes or the timeout fires. While both are false, updateUI and
     * setUserVisibleHint may start a new radar load.
     */
    private boolean radarPageLoaded = false;
    private Handler handler;
    private WebView radarWebView;
    private boolean radarLoading = false;
    private TextView sunsetTopText;
    private TextView sunriseTopText;
    private LinearLayout websiteLayout;
    private CircularSeekBar sunProgress;
    private TextView tempUnitSymbolText;
    private TextView dewPointText;
    private RainChanceAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    /**
     * Offset from UTC in milliseconds, passed to every date and time formatter on this page.
     * updateUI derives it from the forecast's offset in hours, and for the saved current location
     * it may be replaced by the device's own offset.
     */
    private int timezoneOffset = 0;
    private LinearLayout nativeAdLayout;
    private LinearLayout adViewBottomLayout;
    private LinearLayout nativeHomeAdLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout clickLocationLayout;
    private LinearLayout nativeAdBottomLayout;


    /**
     * Page position taken from the IsPageCount argument. Pages at index 4 or higher hide the radar
     * frame and never load the radar web page.
     */
    int pageCount = 0;
    /**
     * Set only in bindViews when the device runs KitKat; it blocks every automatic radar load.
     */
    boolean radarDisabled = false;
    private ImageView fakeRadarImage;
    private ProgressBar radarProgress;


    // Gives up on the radar page if it has not finished loading in time
    private Runnable radarTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while a load is still pending. onPageFinished removes this callback, and
            // radarLoading is already false once the page has finished. After this runs both flags
            // are false, so a later updateUI or visibility change can build a fresh WebView
            // through showRadarMap.
            if (!radarPageLoaded && radarLoading && radarWebView != null) {
                radarLoading = false;
                radarPageLoaded = false;
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
                fakeRadarImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Starts the cache-or-network path for the current address. It needs a geometry with a
     * location, and does nothing without one. The key is "lat,lng", the same format
     * WeatherFetchTask saves under and AddressWeatherTask reads, so a fresh download and a cache
     * lookup find the same entry.
     */
    private void loadWeatherByLocation() {
        if (address != null
                && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
            try {
                // Cancels a lookup that is still running so only the newest one can call updateUI
                // or start a request.
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                // The constructor takes longitude before latitude, and the arguments are passed in
                // that order.
                cachedWeatherTask = new CachedWeatherTask(getContext(), latitude + "," + longitude, longitude, latitude);
                cachedWeatherTask.execute("");
            } catch (Exception e) {

            }

        }

    }

    /**
     * Keeps at most one radar timeout pending. The Handler is created on first use on the calling
     * thread, which is the UI thread because showRadarMap builds views there. Each call restarts
     * the 15-second window from now.
     */
    private void scheduleRadarTimeout() {
        if (handler == null) {
            handler = new Handler();
        }

        // Hủy bỏ bất kỳ callback nào trước đó
        handler.removeCallbacks(radarTimeoutRunnable);

        // Đặt một callback mới - chạy sau 15 giây
        handler.postDelayed(radarTimeoutRunnable, 15000);
    }

    /**
     * Loads nothing unless the network-check flag is on and the device is connected. An ad address
     * swaps the weather layout for the ad layout and fills two ad slots. Otherwise only the second
     * ad unit is loaded into the bottom slot.
     */
    public void showAds() {
        if (!FeatureFlags.IS_NETWORK_CHECK_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.loadAd(nativeHomeAdLayout, AdHolder.homeAdUnitId);
            AdHelper.loadAd(adsTwoLayout, AdHolder.secondAdUnitId);
            scrollAds.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.loadAd(adViewBottomLayout, AdHolder.secondAdUnitId);


        }
    }

    /**
     * Builds one bar item per day from the daily forecast, with the day's rounded minimum and
     * maximum in the chosen unit. It returns without touching the bar list when there is no daily
     * data, so a previous chart stays on screen.
     */
    public void setupDailyChart() {

        if (weatherData == null
                || weatherData.getDaily() == null
                || weatherData.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> barData = new ArrayList<>();
        // Largest daily spread seen so far. Every bar is later scaled against it, so the widest
        // day fills its bar.
        int maxProgress = 0;
        for (DataDay day : weatherData.getDaily().getData()) {
            double max = day.getTemperatureMax();
            double min = day.getTemperatureMin();
            // Stored temperatures are treated as Fahrenheit: they are used as they are in
            // Fahrenheit mode and converted otherwise. Example in Fahrenheit: a maximum of 77.4
            // and a minimum of 60.6 round to 77 and 61, a spread of 16.
            if(isFahrenheit()){
                max = Math.round(day.getTemperatureMax());
                min = Math.round(day.getTemperatureMin());
            }else{
                max = Math.round(WeatherUtils.toCelsius(day.getTemperatureMax()));
                min = Math.round(WeatherUtils.toCelsius(day.getTemperatureMin()));
            }
            // The day's spread. Both bounds are rounded to whole degrees, as the page's top shows
            // them, before subtracting.
            int progress = (int) Math.abs(max - min);
            if (maxProgress < progress) {
                maxProgress = progress;
            }
            // Bar item holding the spread and the whole-degree minimum and maximum, in that order.
            barData.add(new BarChartItem(progress, (int) min, (int) max));
        }


        // A second pass is needed because the largest spread is only known after every day has
        // been seen. Example: spreads of 8, 16 and 12 all get progressMax 16.
        for (int i = 0; i < barData.size(); i++) {
            barData.get(i).progressMax = maxProgress;
        }

        setupDailyBars(barData);
    }

    @Override
    public void onClick(View view) {
        // Handles the two "more" links and the four radar views; any other view id is ignored.
        switch (view.getId()) {
            case R.id.llMoreHour:
                // Opens the hourly detail page with the full hourly list, not just the 25 hours
                // shown here, plus the timezone id, offset and place name. The drawer is locked
                // closed while that page is shown.
                if (hourlyData.size() != 0) {
                    mainActivity.contentFragment = new HomeFragment2();
                    Bundle extras = new Bundle();
                    extras.putSerializable("KEY_HOURLY", hourlyData);
                    extras.putString("KEY_TIMEZONE", timezoneId);
                    extras.putInt("KEY_OFFSET", timezoneOffset);
                    extras.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.contentFragment.setArguments(extras);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.contentFragment, true);
                }
                break;
            case R.id.llMoreDay:

                // Opens the daily detail page with the full daily list. The guard checks the
                // hourly list, which updateUI fills together with the daily list.
                if (hourlyData.size() != 0) {
                    mainActivity.detailFragment = new DetailFragment();
                    Bundle extras = new Bundle();
                    extras.putSerializable("KEY_DAY", dailyData);
                    extras.putString("KEY_TIMEZONE", timezoneId);
                    extras.putInt("KEY_OFFSET", timezoneOffset);
                    extras.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.detailFragment.setArguments(extras);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.detailFragment, true);
                }
                break;
            // Each of the four radar views opens the full radar screen, but only when the host is
            // MainActivity.
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the page and binds its views before anything else reads them. bindViews and
        // every later method rely on rootView being set here.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        bindViews();
        List<Address> addresses = Preference.getAddressList(getContext());
        // The lock text is hidden once more than three addresses are saved and shown otherwise;
        // updateAddress repeats this check.
        if (addresses != null && addresses.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);

        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        // Reads the Address and IsPageCount arguments that newInstance writes; getArguments is
        // assumed to be non-null.
        address = (Address) getArguments().getSerializable("Address");
        pageCount = getArguments().getInt("IsPageCount");

        // From the fifth page on, the embedded radar frame is hidden and only an underlined italic
        // "Radar" link remains.
        if (pageCount >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // setMargins takes pixels, so these margins are raw pixel values, not dp.
                params.setMargins(10, 20, 10, 20);
                radarBgLayout.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }


        // The fetcher is given this fragment; onRequestSuccess and onRequestError below handle its
        // weather replies.
        weatherRequester = new WeatherDataFetcher(this);

        TextView tvRainChanceExplain = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvSnowChanceExplain = rootView.findViewById(R.id.tvSnowChanceExplain);


        // Overwrites the static labels for every page with the localized strings.
        rainChanceLabel = getString(R.string.ChanceRain);
        snowChanceLabel = getString(R.string.ChanceSnow);

        if (rainChanceLabel != null && tvRainChanceExplain != null) {
            // Removes the {rain} token so the string can stand on its own as a label. The cleaned
            // text is kept in the static field that updateUI uses later.
            rainChanceLabel = rainChanceLabel.replace("{rain}", "");
            tvRainChanceExplain.setText(rainChanceLabel);

        }
        if (snowChanceLabel != null & tvSnowChanceExplain != null) {

            snowChanceLabel = snowChanceLabel.replace("{snow}", "");
            tvSnowChanceExplain.setText(snowChanceLabel);

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // The WebView is torn down only if it has loaded or is still loading. After the
            // timeout has run, both flags are false, so a view it destroyed is not destroyed a
            // second time.
            if (radarWebView != null && (radarLoading || radarPageLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            radarLoading = false;
            radarPageLoaded = false;
        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A network failure resets the background to the default image and stops the
        // pull-to-refresh spinner.
        super.onErrorResponse(error);
        mainActivity.setHomeImageRes(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Forwards the lifecycle to the radar WebView so it pauses and resumes together with the
        // page.
        if (radarWebView != null) radarWebView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (radarWebView != null) radarWebView.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Maps the current weather icon to a background through WeatherUtils and falls back to bg1
     * when no icon is known.
     */
    public void updateBackground() {
        if (mainActivity != null && currently != null && currently.getIcon() != null)
            mainActivity.setHomeImageRes(WeatherUtils.getBackgroundRes(currently.getIcon()));
        else {
            mainActivity.setHomeImageRes(R.drawable.bg1);
        }
    }

    public void showRadarMap() {
        // Needs a connection and parsed weather data. The coordinates come from weatherData as
        // strings, so a malformed value throws from parseDouble; both callers catch exceptions
        // around this call.
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherData == null) {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherData);
            return;
        }
        Log.d("showRadarMap", "showRadarMap");
        double lat = Double.parseDouble(weatherData.getLatitude());
        double lon = Double.parseDouble(weatherData.getLongitude());
        // The first call in the whole process only records the location and returns, so no radar
        // is loaded on that pass.
        if (lastRadarLocation == null) {
            lastRadarLocation = lat + "," + lon;
            return;
        }

        // Marks a load as pending before the view is built, so updateUI and setUserVisibleHint
        // will not start a second load in the meantime.
        radarLoading = true;
        radarWebView = null;

        // Tạo WebView mới
        radarWebView = new WebView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        radarWebView.setLayoutParams(layoutParams);
        radarAddressLayout.removeAllViews();
        radarAddressLayout.addView(radarWebView);

        WeatherUtils.prepareRadar(getContext());
        // The saved radar type is lowercased before it is used to choose the overlay and its
        // parameters.
        String type = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();

        String radarOverlay = RadarOverlayUtils.getOverlay(type);
        String radarTimestamp = RadarOverlayUtils.getOverlayParams(getContext(), type);

        // The overlay parameters are appended exactly as returned, with no separator added here.
        String radarUrl = "http://radar.weather-maps.example/en/radar-mobile?lat=" + lat +
                "&lng=" + lon + "&overlay=" + radarOverlay + radarTimestamp;

        //Hiện ảnh fake trước khi load radar
        fakeRadarImage.setVisibility(View.VISIBLE);


        //Set timeout
        scheduleRadarTimeout();
        // JavaScript is enabled for the radar page, which is drawn on a hardware layer with zoom
        // support.
        WebSettings webSettings = radarWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // Bật JavaScript
        radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        radarWebView.loadUrl(radarUrl);
        radarWebView.getSettings().setBuiltInZoomControls(true);
        radarWebView.getSettings().setSupportZoom(true);
        radarWebView.getSettings().setAllowContentAccess(true);
        radarWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                DebugLog.loge(progress + "%");
            }
        });
        // onPageStarted shows the spinner. onPageFinished cancels the timeout, marks the page as
        // loaded and shows the live map in place of the static image.
        radarWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hủy timeout
                if (handler == null) {
                    handler = new Handler();
                }
                // Cancels the pending timeout so radarTimeoutRunnable can no longer destroy a page
                // that has finished loading.
                handler.removeCallbacks(radarTimeoutRunnable);

                radarPageLoaded = true;
                radarLoading = false;

                // Ẩn ảnh fake và hiện radar
                fakeRadarImage.setVisibility(View.GONE);
                if (radarProgress != null) radarProgress.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                radarProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Fragment visibility hint. When the page becomes visible while resumed, the radar is
        // started if this is one of the first four pages, no load is pending or done, and the
        // radar is not disabled. Exceptions from showRadarMap are caught and printed.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            visibleHintPending = true;
            if (pageCount < 4 && !radarPageLoaded && !radarLoading) {
                try {
                    if (!radarDisabled)
                        showRadarMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (isVisibleToUser) {
            visibleHintPending = true;
        } else if (!isVisibleToUser) {
            boolean wasVisible = visibleHintPending;
        }
    }

    /**
     * Set to true whenever the page is reported visible.
     */
    private boolean visibleHintPending = false;

    /**
     * Rounds each hour's temperature to a whole degree in the chosen unit before it is charted.
     * Example in Fahrenheit: 71.6 becomes 72. In Celsius the stored Fahrenheit value is converted
     * first and then rounded.
     */
    public void fillHourlyTemperatures(ArrayList<DataHour> hourlyData) {
        ArrayList<Integer> yVals = new ArrayList<>();
        for (DataHour hour : hourlyData) {
            int temperature = (int) Math.round(hour.getTemperature());
            if (!isFahrenheit()) {
                temperature = (int) Math.round(WeatherUtils.toCelsius(hour.getTemperature()));
            }
            yVals.add(temperature);
        }

        configureHourlyChart(yVals);
    }

    /**
     * Sets the vertical range from the values and hides both axes, then plots point i at x = i. An
     * existing dataset is reused, and a new styled one is created only on the chart's first draw.
     */
    public void drawHourlyChart(ArrayList<Integer> yVals) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        applyAxisRange(yVals, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> yValues = new ArrayList<>();

        for (int i = 0; i < yVals.size(); i++) {
            yValues.add(new Entry(i, yVals.get(i), null));
        }

        LineDataSet dataSet;

        // On the reuse path only the values change. The colours, fill and formatter set below
        // apply from the first draw and are kept afterwards.
        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            dataSet = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            dataSet.setValues(yValues);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            dataSet = new LineDataSet(yValues, "");

            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#ead709"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);
            dataSet.setValueTextColor(Color.WHITE);
            // Labels each point with its value through DegreeValueFormatter.
            dataSet.setValueFormatter(new DegreeValueFormatter(getContext()));
            // The gradient fill drawable is used on API 18 and later; older versions get a flat
            // white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataSet.setFillDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataSet.setFillColor(Color.WHITE);
            }


            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);

            // set data
            hourlyChart.setData(data);

        }
        // Forces a redraw so the new values appear immediately.
        hourlyChart.invalidate();

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes through the cache path, so data updated less than 15 minutes ago is
        // reused without a network request.
        swipeRefresh.setRefreshing(true);
        loadWeatherByLocation();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Side margins of the hourly chart: 16 dp in 12-hour mode and 7 dp otherwise. This pairs with
     * setupHourList, which gives each hour cell 60 dp in 12-hour mode and 50 dp otherwise.
     */
    public void updateChartMargins() {

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        int leftMargin = 0;
        int rightMargin = 0;

        if (is12HourFormat()) {
            leftMargin = 16;
            rightMargin = 16;
        } else {
            leftMargin = 7;
            rightMargin = 7;
        }

        layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), leftMargin);
        layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), rightMargin);
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Looks up every view in rootView, so it must run after inflation in onCreateView. It also
     * wires the click, touch and scroll listeners and hides the ad containers and the radar
     * spinner until they are needed.
     */
    public void bindViews() {

        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeHomeAdLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);

        nativeAdLayout = rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        weatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        radarBgLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        radarLabel = rootView.findViewById(R.id.tv_radar);
        // Only on KitKat, the radar background is hidden and radarDisabled blocks every automatic
        // radar load.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            radarBgLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }

        fakeRadarImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        overlayRadarText = rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setLegacyRequestDisallowInterceptTouchEventEnabled(true);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollWeather = rootView.findViewById(R.id.scrollWeather);
        scrollAds = rootView.findViewById(R.id.scroll_page_ads);
        TextView daysOfWeekText = rootView.findViewById(R.id.tv_type_time);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windText = rootView.findViewById(R.id.tvWind);
        TextView windSpeedLabel = rootView.findViewById(R.id.tvSpeed);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        ImageView switchMapBtn = rootView.findViewById(R.id.switch_map_type);
        TextView dewPointLabel = rootView.findViewById(R.id.lbDewPoint);
        dewPointLabel.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        dayRecycler = rootView.findViewById(R.id.rvDay);
        hourRecycler = rootView.findViewById(R.id.rvHour);
        TextView moreHourText = rootView.findViewById(R.id.llMoreHour);
        TextView moreDayText = rootView.findViewById(R.id.llMoreDay);
        sunriseTopText = rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbolText = rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = rootView.findViewById(R.id.current_time_top);
        sunProgress = rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = rootView.findViewById(R.id.wind_speed);
        // Make the parent layout square once its width is known
        final FrameLayout layoutParent = rootView.findViewById(R.id.layout_parent);
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so the resize happens once. Setting the height triggers
                // another layout pass, and a listener still registered would run again.
                layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int measuredWidth = layoutParent.getMeasuredWidth();
                LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                // Height is set equal to the measured width, which makes the frame square.
                cParams.height = measuredWidth;
                layoutParent.setLayoutParams(cParams);
            }
        });


        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        radarBgLayout.setOnClickListener(this);
        moreHourText.setOnClickListener(this);
        moreDayText.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        overlayRadarText.setOnClickListener(this);
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollAds.fullScroll(ScrollView.FOCUS_UP);


        // Lets the refresh layout intercept touches again; updateUI later replaces this listener.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });


        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is enabled only while the weather scroll view is at its top, so
                // dragging down mid-page scrolls the content instead of refreshing.
                if (scrollWeather.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.rateApp(getContext());
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the device language as the hl query parameter of the store page.
                String language = Locale.getDefault().getLanguage();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER&hl=" + language));
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the daily list with a new adapter and redraws the range bars through
     * setupDailyChart. On API 24 and later the list is given at least 56 dp of width per day.
     * Errors are logged and leave the list as it was.
     */
    public void setupDayList() {
        try {

            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezoneId, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(layoutManager);
            dayRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);
            setupDailyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView mHorizontalScrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the list starts at the right, so the scroll view is moved
            // to its right end after a 100 ms delay.
            if (isRtl()) {
                mHorizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the first 25 hours in the list and in the chart from one shared copy, so the cells and
     * the chart points line up. With fewer than 25 hours, get throws, the exception is logged, and
     * neither the list nor the chart changes.
     */
    public void setupHourList() {
        try {

            ArrayList<DataHour> chartData = new ArrayList<DataHour>();
            for (int i = 0; i < 25; i++) {
                chartData.add(hourlyData.get(i));
            }
            // This fragment is passed as both the click and the touch listener; onViewClicked and
            // onItemTouch handle those events.
            hourlyAdapter = new RainChanceAdapter(getContext(), chartData, timezoneOffset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(layoutManager);
            hourRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);

            fillHourlyTemperatures(chartData);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Minimum width is 60 dp per hour cell in 12-hour mode and 50 dp otherwise, the
                // widths updateChartMargins pairs with.
                if (is12HourFormat())
                    hourRecycler.setMinimumWidth(chartData.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                else
                    hourRecycler.setMinimumWidth(chartData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView mHorizontalScrollView = rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                mHorizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100L);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * True when the current configuration lays views out right to left; the list and chart code
     * use it to mirror their order.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void configureHourlyChart(ArrayList<Integer> chartData) {
        Log.d("initChartHourly", "" + chartData.size());
        // Nothing is drawn when the chart view is missing or there are no values.
        if (hourlyChart == null || chartData.isEmpty()) {
            return;
        }
        updateChartMargins();

        hourlyChart.getDescription().setEnabled(false);

        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);

        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);

        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // In right-to-left layouts the values are reversed so each chart point sits above its
        // mirrored list cell. Example: [60, 62, 65] is drawn as [65, 62, 60].
        if (isRtl()) {
            ArrayList<Integer> yReverse = new ArrayList<>();
            for (int i = chartData.size() - 1; i >= 0; i--) {
                yReverse.add(chartData.get(i));
            }
            drawHourlyChart(yReverse);
        } else {
            drawHourlyChart(chartData);
        }
        hourlyChart.getLegend().setEnabled(false);

        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);

        xAxis.setDrawAxisLine(false);

        // Colour 0 is fully transparent, so any axis labels are invisible; the axis is then
        // disabled anyway.
        xAxis.setTextColor(0);

        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Packs the three values into arguments so they survive fragment recreation. onCreateView
     * reads Address and IsPageCount from them.
     */
    public static HomeFragment newInstance(Address address, boolean isLoad, int pagerCount) {
        HomeFragment mHomeFragment = new HomeFragment();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("Load", isLoad);
        mBundle.putSerializable("Address", address);
        mBundle.putInt("IsPageCount", pagerCount);
        mHomeFragment.setArguments(mBundle);
        return mHomeFragment;
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Skipped until updateUI has set timezoneId, because the sunrise and sunset times come
        // from weatherData.
        if (timezoneId != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
            }
            // The top labels drop dots and are uppercased. Example: "06:12 a.m." becomes "06:12
            // AM".
            sunriseTopText.setText(sunriseText.getText().toString().replaceAll("\\.", "").toUpperCase());
            sunsetTopText.setText(sunsetText.getText().toString().replaceAll("\\.", "").toUpperCase());
            updateCurrentTime();
            // Rebuilding the hour list also resets the chart margins for the new format, through
            // fillHourlyTemperatures, configureHourlyChart and updateChartMargins.
            setupHourList();
        }
    }

    /**
     * shouldLoad becomes saveToDatabase. When it is true, updateUI stores the result in
     * preferences and, for the current location, replaces the offset with the device's own.
     */
    public void updateAddress(Address p_address, boolean shouldLoad) {
        address = p_address;
        saveToDatabase = shouldLoad;
        boolean isAds = address.isAdView();
        List<Address> addresses = Preference.getAddressList(getContext());
        if (addresses != null && addresses.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);

        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        // A current-location address without a name is shown as the localized "current location"
        // label, which also becomes the page title.
        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
            if (address.isCurrentAddress)
                address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitle(address.getFormatted_address());

        // Ad addresses show only the ad layout and never load weather on this path.
        if (isAds) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdHelper.loadAd(adsTwoLayout, AdHolder.secondAdUnitId);
            AdHelper.loadAd(nativeHomeAdLayout, AdHolder.homeAdUnitId);

            scrollAds.fullScroll(ScrollView.FOCUS_UP);


        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            scrollWeather.fullScroll(ScrollView.FOCUS_UP);

            //Load data
            if (address != null && address.getGeometry() != null) {
                String latLng = address.getGeometry().getLocation().getLat()
                        + "," + address.getGeometry().getLocation().getLng();
                // Cancels an earlier lookup so a quick change of address cannot let the old
                // place's data reach updateUI.
                if (addressWeatherTask != null) {
                    addressWeatherTask.cancel(true);
                }
                addressWeatherTask = new AddressWeatherTask(getContext(), latLng);
                addressWeatherTask.execute("");
            }
        }

    }


    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
            tempUnitSymbolText.setText("" + (char) 0x00B0 + getContext().getString(R.string.F) + "");
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "" + (char) 0x00B0 + "");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "" + (char) 0x00B0 + "");
        } else {
            apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
            minTemperatureText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
            tempUnitSymbolText.setText("" + (char) 0x00B0 + getContext().getString(R.string.C) + "");
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "" + (char) 0x00B0 + "");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "" + (char) 0x00B0 + "");
            // In Celsius only, a current temperature from 1 to 9 gets a leading zero. Example: 5
            // becomes "05", while 0, negative values and 10 or more are shown as they are.
            if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            }
        }
        setupHourList();
        setupDayList();
    }


    @Override
    public void updateCurrentTime() {
        // Shows the time now at the place, using timezoneOffset. In 12-hour mode the AM/PM marker
        // has its dots removed and is uppercased after a space, for example "07:45 PM". Formatting
        // errors leave the text unchanged.
        try {
            if (!is12HourFormat()) {
                currentTimeTopText.setText(DateFormatter.formatNow(timezoneOffset, "HH:mm"));
            } else {
                String timeAmPm = DateFormatter.formatNow(timezoneOffset, "a").replaceAll("\\.", "");
                currentTimeTopText.setText(DateFormatter.formatNow(timezoneOffset, "hh:mm") + " " + timeAmPm.toUpperCase());
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String responseTag) {
        // Hides the loading dialog and stops the spinner for every reply. Only weather replies are
        // parsed, by a new WeatherFetchTask that replaces any parse still running.
        Log.e(HomeFragment.class.getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherFetchTask != null) {
                weatherFetchTask.cancel(true);
                weatherFetchTask = null;

            }
            weatherFetchTask = new WeatherFetchTask(response);
            weatherFetchTask.execute("");
        }
        super.onRequestSuccess(requestType, response, responseTag);
    }

    /**
     * The parse task currently running, kept so a newer reply can cancel it.
     */
    private WeatherFetchTask weatherFetchTask;

    /**
     * Parses a weather response off the main thread, saves it, then shows it. The constructor's
     * string is the response body.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weatherResult = null;
        private String response = "";

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            weatherResult = WeatherUtils.parseWeather(response);
            if (weatherResult != null) {
                weatherResult.setAddressFormatted(HomeFragment.this.address.getFormatted_address());
                weatherResult.setUpdatedTime(System.currentTimeMillis());
                if (HomeFragment.this.address != null) {
                    try {
                        String latlng = HomeFragment.this.address.getGeometry().getLocation().getLat() + "," + HomeFragment.this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), latlng, weatherResult);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                WeatherUtils.onWeatherSaved(getContext());
            }

            // Always returns true; onPostExecute decides from weatherResult instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // A response that could not be parsed leaves the screen unchanged, but the spinner is
            // still stopped.
            if (weatherResult != null) {
                updateUI(weatherResult);
            }

            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Reads the stored forecast for one "lat,lng" key off the main thread, then chooses between
     * using the cache and a network request.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String latLng = "";
        double latitude, longitude;

        public CachedWeatherTask(Context ctx, String latLng, double longitude, double latitude) {
            context = ctx;
            this.latLng = latLng;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, latLng);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Cached data newer than 15 min is used as is
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // Cached data is applied only when nothing is shown yet, so a refresh within 15
                // minutes of the last update leaves the screen as it is.
                if (weatherData == null)
                    updateUI(weatherEntity);

                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                // Stale or missing data triggers a network request with a loading dialog. Without
                // a connection the default background and a toast are shown instead.
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));
                    // Latitude is passed before longitude here.
                    weatherRequester.refreshIfOlderThan15Min(latitude, longitude, 0);
                } else {
                    mainActivity.setHomeImageRes(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }

    /**
     * First lookup for a newly selected address. The background is set from the stored icon right
     * away. Data newer than 30 minutes is drawn directly; older or missing data goes through
     * loadWeatherByLocation.
     */
    private class AddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String latLng = "";

        public AddressWeatherTask(Context ctx, String latLng) {
            this.latLng = latLng;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), latLng);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                mainActivity.setHomeImageRes(WeatherUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon()));
                // Example: data 20 minutes old is 1200000 ms, under 1800000, so it is drawn
                // without a further check. Data 40 minutes old is re-checked, and because
                // CachedWeatherTask's limit is 15 minutes it leads to a network request.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 1800000L) { // 30 min

                    loadWeatherByLocation();
                } else {
                    updateUI(weatherEntity);
                }
            } else {
                loadWeatherByLocation();
            }
        }

    }

    /**
     * Central renderer. Every successful load ends here, and it sets the shared fields that the
     * unit, time-format and click handlers read later.
     */
    private void updateUI(WeatherEntity weatherResult) {
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherResult, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherResult == null) return;
        DebugLog.loge("updateUI");
        weatherData = weatherResult;

        try {
            // The forecast offset is given in hours as text. Example: "5.5" gives 19800000 ms and
            // "-4" gives -14400000 ms. Text that does not parse keeps the previous offset.
            timezoneOffset = (int) (Float.parseFloat(weatherResult.getOffset()) * 3600000F);
        } catch (NumberFormatException ne) {
        }
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollAds.fullScroll(ScrollView.FOCUS_UP);

        currently = weatherResult.getCurrently();
        timezoneId = weatherResult.getTimezone();
        // For the address that is saved (shouldLoad in updateAddress), the forecast offset is
        // replaced by the device's current offset when that address is the current location, with
        // daylight saving added while it is in effect. Example: a raw offset of +1 h with DST
        // active gives 3600000 + 3600000 = 7200000. A saved place keeps its own offset. That value
        // is what gets stored under KEY_HOME_ADDRESS_OFFSET.
        if (saveToDatabase) {
            long gmtOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                // Daylight Is Active in the current timezone
                gmtOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (address.isCurrentAddress && timezoneOffset != gmtOffset) {
                timezoneOffset = (int) gmtOffset;
            }

            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }
        // Forecast times are in seconds and are multiplied by 1000 for the formatters. The date
        // line is the localized weekday followed by the date.
        dateText.setText(DateFormatter.formatLocalized(currently.getTime() * 1000L, timezoneOffset, "EEE", getContext()) + " " + DateFormatter.formatDate(
                currently.getTime() * 1000L, timezoneOffset, getContext()));
        hourText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));
        // Set here in 24-hour form, then replaced by updateCurrentTime below with the time now in
        // the chosen format.
        currentTimeTopText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);

        hourlyData = weatherResult.getHourly().getData();
        dailyData = weatherResult.getDaily().getData();
        // Today is the first daily entry; the sunrise, sunset, minimum, maximum, pressure and sun
        // arc all come from it.
        today = dailyData.get(0);

        // In 24-hour mode the top and bottom labels are identical. In 12-hour mode the marker's
        // dots are removed and only the top labels are uppercased.
        if (!is12HourFormat()) {
            String sunriseTimeStr = DateFormatter.formatTime(weatherResult.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm");
            String sunsetTimeStr = DateFormatter.formatTime(weatherResult.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm");
            sunriseText.setText(sunriseTimeStr);
            sunsetText.setText(sunsetTimeStr);
            sunriseTopText.setText(sunriseTimeStr);
            sunsetTopText.setText(sunsetTimeStr);
        } else {
            String sunriseTime = DateFormatter.formatTime(weatherResult.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            String sunsetTime = DateFormatter.formatTime(weatherResult.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            sunriseText.setText(sunriseTime);
            sunsetText.setText(sunsetTime);
            sunriseTopText.setText(sunriseTime.toUpperCase());
            sunsetTopText.setText(sunsetTime.toUpperCase());

        }
        updateCurrentTime();
        if (isFahrenheit()) {
            String temperatureSymbol = "" + (char) 0x00B0 + getContext().getString(R.string.F) + "";
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            tempUnitSymbolText.setText(temperatureSymbol);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "" + (char) 0x00B0 + "");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "" + (char) 0x00B0 + "");
            minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
        } else {
            String temperatureSymbol = "" + (char) 0x00B0 + getContext().getString(R.string.C) + "";
            temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            tempUnitSymbolText.setText(temperatureSymbol);
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "" + (char) 0x00B0 + "");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "" + (char) 0x00B0 + "");
            minTemperatureText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
        }
        // Wind unit preference, default 0: 0 shows km/h, 1 shows the stored value with the mph
        // label, and any other value shows m/s.
        int currentWindSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (currentWindSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.toKmPerHour(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.toKmPerHour(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (currentWindSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.toMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.toMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
        // Cloud cover and humidity are fractions. Example: 0.63 is shown as "63%".
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
        weatherIcon.setImageResource(WeatherUtils.getIconRes(currently.getIcon()));
        humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        humidityBottomText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        // Pressure unit preference, default 1 (hPa): 0 mmHg, 1 hPa, 2 atm, 3 mbar. Any other value
        // leaves the text as it was. The value comes from today's daily entry.
        int currentPressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (currentPressureUnit == 0) {
            pressureText.setText(WeatherUtils.hpaToMmHg(today.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
        } else if (currentPressureUnit == 1) {
            pressureText.setText(WeatherUtils.formatPressure(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (currentPressureUnit == 2) {
            pressureText.setText(WeatherUtils.toAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (currentPressureUnit == 3) {
            pressureText.setText(WeatherUtils.toMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }
        if (isFahrenheit()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
        }
        // Precipitation unit preference, default 0. Millimetres use up to six decimals with
        // trailing zeros dropped, for example 0.5 mm. Otherwise the stored intensity is shown with
        // four decimals and the inch label, with no space before it.
        int currentPreciUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (currentPreciUnit == 0) {
            DecimalFormat precip = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(precip.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }
        precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100.0) + "%");
        uvIndexText.setText("" + currently.getUvIndex());
        precipProbabilityLabel = rootView.findViewById(R.id.lbPreciProbability);
        try {
            // A precipitation type of "snow", in any letter case, gets the snow label. Any other
            // type, or none, gets the rain label. An exception falls back to the generic
            // probability string.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                precipProbabilityLabel.setText(snowChanceLabel);
            } else {
                precipProbabilityLabel.setText(rainChanceLabel);
            }

        } catch (Exception e) {
            if (precipProbabilityLabel != null) precipProbabilityLabel.setText(R.string.precip_probability_str);
        }
        // Both lists are rebuilt only after hourlyData, dailyData and today have been replaced, so
        // they show the new forecast.
        setupHourList();
        setupDayList();
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        precipTypeIcon.setImageResource(WeatherUtils.getIconRes(currently.getIcon()));
        mainActivity.setHomeImageRes(WeatherUtils.getBackgroundRes(currently.getIcon()));

        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // From now on each touch on the weather scroll view asks the refresh layout not to
        // intercept. It returns false so the scroll view still handles the event.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollWeather.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);

            }
        });

        // Position of the current time between sunrise and sunset, in percent
        DataDay todayVal = dailyData.get(0);
        // Length of daylight in seconds. Progress is the time since sunrise as a percentage of it.
        // Example: sunrise at 21600, sunset at 64800 and now at 43200 give 21600 × 100 / 43200 =
        // 50.
        int sunDuration = (int) (todayVal.getSunsetTime() - todayVal.getSunriseTime());
        long currentTime = weatherData.getCurrently().getTime();
        long currentTimeRise = currentTime - todayVal.getSunriseTime();
        int progress = 0;
        // Zero daylight, as at a polar day or night with equal times, gives progress 0 instead of
        // dividing by zero.
        if (sunDuration != 0) {
            progress = (int) (currentTimeRise * 100L / sunDuration);
        } else {
            progress = 0;
        }
        sunProgress.setMax(100);
        // Values are clamped to 0–100. Before sunrise the result is negative and shows 0; after
        // sunset it passes 100 and shows 100.
        if (progress >= 0 && progress <= 100) {
            sunProgress.setProgress(progress);
        } else {
            if (progress > 100) {
                sunProgress.setProgress(100);
            }
            if (progress < 0) {
                sunProgress.setProgress(0);
            }
        }

        // Starts the radar once data is present, under the same conditions setUserVisibleHint
        // uses.
        if (pageCount < 4 && !radarPageLoaded && !radarLoading) {
            try {
                if (!radarDisabled)
                    showRadarMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the bar items in a new horizontal adapter. On API 24 and later it gets at least 56 dp
     * of width per day, the same width the daily list uses, so bars and days line up.
     */
    public void setupDailyBars(ArrayList<BarChartItem> chartData) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), chartData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
    }

    private void applyAxisRange(ArrayList<Integer> yVals, YAxis leftAxis) {
        // Sorts a copy, so the caller's list keeps its hourly order for plotting.
        ArrayList<Integer> temperatureValuesCopy = new ArrayList<>(yVals);
        Collections.sort(temperatureValuesCopy);
        if (temperatureValuesCopy.isEmpty()) {
            return;
        }
        // The axis runs from 5 below the lowest value to 2 above the highest. Example: values 58
        // to 71 give an axis from 53 to 73. An empty list leaves the axis unchanged.
        leftAxis.setAxisMaximum(temperatureValuesCopy.get(temperatureValuesCopy.size() - 1) + 2);
        leftAxis.setAxisMinimum(temperatureValuesCopy.get(0) - 5);
    }

    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        int currentPreciUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (currentPreciUnit == 0) {
            DecimalFormat precip = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(precip.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }

        int currentWindSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (currentWindSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.toKmPerHour(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.toKmPerHour(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (currentWindSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.toMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.toMetersPerSecond(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String message) {
        // Hides the loading dialog and stops the spinner for every error. Weather errors also mark
        // the fetcher as no longer requesting and make the location control clickable again.
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(HomeFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequesting(false);
            mainActivity.setLocationClickable(true);

            // Any status other than -101 resets the background to bg1. A non-empty message is
            // shown as a toast.
            if (statusCode != -101) {
                mainActivity.setHomeImageRes(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onRequestError(requestType, statusCode, message);
    }

    @Override
    public void onViewClicked(View v, boolean isScrolling) {
        switch (v.getId()) {
            case R.id.ll_day:
                mainActivity.detailFragment = new DetailFragment();
                Bundle extras1 = new Bundle();
                extras1.putSerializable("KEY_DAY", dailyData);
                extras1.putString("KEY_TIMEZONE", timezoneId);
                extras1.putInt("KEY_OFFSET", timezoneOffset);
                extras1.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.detailFragment.setArguments(extras1);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.detailFragment, true);

                break;
            case R.id.ll_hour:

                mainActivity.contentFragment = new HomeFragment2();
                Bundle extras2 = new Bundle();
                extras2.putSerializable("KEY_HOURLY", hourlyData);
                extras2.putString("KEY_TIMEZONE", timezoneId);
                extras2.putInt("KEY_OFFSET", timezoneOffset);
                extras2.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.contentFragment.setArguments(extras2);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.contentFragment, true);

                break;
        }
    }

    @Override
    public void onItemClick(View v, int position, boolean isScrolling) {
        // A weekday row opens the hour-by-hour page for that day, passing the day's forecast time
        // as stored. position indexes the daily list, and the handler does nothing until
        // weatherData is set. Errors are logged.
        switch (v.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherData != null) {
                        String addressName = address.getFormatted_address();
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longitude = address.getGeometry().getLocation().getLng();
                        long time = weatherData.getDaily().getData().get(position).getTime();
                        mainActivity.extraFragment = HourlyForecastFragment.newInstance(
                                addressName, timezoneId, latitude, longitude, time
                        );
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.extraFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                break;
        }
    }

    @Override
    public void onItemTouch(View v, int position) {
        // A touch on an hour or day row stops the pager from intercepting it, so dragging the
        // horizontal lists does not switch pages.
        switch (v.getId()) {
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_day:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }
}
