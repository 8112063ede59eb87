/*
 * Shows an hourly forecast for one place and time. newInstance packs the arguments into a Bundle.
 * onCreate unpacks them and creates a WeatherDataFetcher only when address_name is present, and
 * onCreateView inflates the layout and calls loadHourlyWeather only in that case. Data comes
 * either from a cache keyed by "lat,lon,time" or from the network success callback, and both paths
 * end in showWeather. showWeather fills the main list and builds a header holding a horizontal
 * list and a line chart of the first 24 hours. The chart shifts both temperature series by one
 * constant and maps each shifted value back to its original for the labels.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineData;
import androidx.appcompat.app.AppCompatActivity;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.HourlyForecastAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.HourlyForecastAdapter2;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HourlyForecastFragment extends BaseWeatherFragment {
    /**
     * Reset to false in initViews for each new view, and set by the first showWeather call so the
     * date title is written only once.
     */
    private boolean timeTextSet = false;
    private HourlyForecastAdapter2 forecastAdapter;
    private HourlyForecastAdapter hourlyListAdapter;
    /**
     * The same list object is handed to HourlyForecastAdapter2, and updateHourlyData replaces its
     * contents in place.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private long time;
    private double longitude;
    private double latitude;
    private String addressName;
    /**
     * Derived in showWeather from the data's offset in hours. If that value fails to parse as a
     * number, the previous value is kept.
     */
    private int timeOffsetMillis = 0;
    private View progressBar;
    private WeatherDataFetcher weatherRequest;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private ListView listView;
    private LinearLayout bannerLayout;
    private View rootView;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private RelativeLayout relativeLayout;

    /**
     * showWeather multiplies time by 1000, so the value is treated as seconds. The keys written
     * here must match the ones onCreate reads.
     */
    public static HourlyForecastFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timeZone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);
        HourlyForecastFragment hourlyForecastFragment = new HourlyForecastFragment();
        hourlyForecastFragment.setArguments(bundle);
        return hourlyForecastFragment;
    }

    /**
     * Returns 0 for an empty array. For example, [20,25,22] gives 20; ties do not change the
     * result.
     */
    private float minValue(float[] values) {
        if (values.length == 0) {
            return 0;
        }
        float min = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= min) {
                min = values[i];
            }
        }
        return min;
    }

    /**
     * Must run after rootView is inflated. The casts need the current activity to be an
     * AppCompatActivity, and setSupportActionBar has to come before getSupportActionBar returns
     * this toolbar.
     */
    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        setupBanner();
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // Placeholder title. The first showWeather on this view replaces it with the formatted date.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        timeTextSet = false;
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Tries the cache for this place and time first, then the network. The progress bar is hidden here for
     * the cache and offline paths. For a network request it is hidden in onRequestSuccess or
     * onRequestError.
     */
    public void loadHourlyWeather() {
        // The key joins the coordinates and the time, for example 10.5, 20.25 and 1600 give
        // "10.5,20.25,1600". onRequestSuccess saves under the response tag instead, so a later
        // cache hit needs that tag to equal this time.
        WeatherEntity data = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), latitude + "," + longitude + "," + time);
        if (data != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(data);
        } else if (UtilsLib.isNetworkConnect(getContext())) {
            // The progress bar stays visible here. It is hidden only by the success or error
            // callback.
            weatherRequest.requestHourlyWeather(latitude, longitude, time);
        } else {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setupBanner() {
        // Attaches the shared AdHolder.mainBannerView to this screen's bottom banner layout.
        AdHelper.attachBanner(bannerLayout, AdHolder.mainBannerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without address_name the fields keep their defaults and weatherRequest stays null.
        // onCreateView then takes the superclass path and nothing is loaded.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            weatherRequest = new WeatherDataFetcher(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            relativeLayout = rootView.findViewById(R.id.relHourly);
            // The home background is applied only when key_auto_change_bg is on (it defaults to
            // true) and MainActivity reports a non-zero resource. The cast requires the host to be
            // MainActivity.
            if (getActivity() != null && preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true) && ((MainActivity) getActivity()).getHomeBackground() != 0) {
                relativeLayout.setBackgroundResource(((MainActivity) getActivity()).getHomeBackground());
            }
            initViews();
            loadHourlyWeather();
            return rootView;
        }
        // This is the androidx default, which returns no view for a fragment built with the
        // no-argument constructor.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Example: temperature [20,25,22], smallTemp [20,20,20]. The max is 20, so the shifted values are
     * [0,0,0] and [0,5,2]. Every value in a series moves by the same amount, so equal shifted keys
     * always map to the same original.
     */
    private void buildChartData(Context context, LineChart chart, float[] temperature, float[] smallTemp) {
        ArrayList<Entry> smallTempEntries = new ArrayList<>();
        // Both series are shifted by the maximum of the second series; the maps recover the original values for labels
        float max = maxValue(smallTemp);
        final float[] smallTemps = subtractFromAll(smallTemp, max);
        // This recomputes the same maximum as the line above, so both series move by the same
        // amount.
        final float[] temperatures = subtractFromAll(temperature, maxValue(smallTemp));
        final Map<Float, Float> smallTempLabels = new HashMap<>();
        final Map<Float, Float> temperatureLabels = new HashMap<>();
        // The maps are keyed by shifted float values. A repeated key overwrites an entry that
        // already holds the same original value.
        for (int i = 0; i < smallTemps.length; i++) {
            smallTempLabels.put(smallTemps[i], smallTemp[i]);
            smallTempEntries.add(new Entry(i, smallTemps[i]));
        }
        ArrayList<Entry> temperatureEntries = new ArrayList<>();
        for (int i = 0; i < temperatures.length; i++) {
            temperatureLabels.put(temperatures[i], temperature[i]);
            temperatureEntries.add(new Entry(i, temperatures[i]));
        }
        // The first call creates the two data sets. Later calls on the same chart only swap their
        // entries.
        if (chart.getData() == null || chart.getData().getDataSetCount() <= 0) {
            LineDataSet set1 = new LineDataSet(smallTempEntries, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            // -1 is the ARGB int for white.
            set1.setCircleColor(-1);
            set1.setLineWidth(1.0f);
            set1.setCircleRadius(3.0f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            // This series draws no circles and no values, so its formatter takes effect only if
            // value drawing is turned on.
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setDrawIcons(false);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // The label is found by the exact shifted value. For example, 5 maps back
                        // to 25 and shows "25°". A missing key makes the unboxing throw, which is
                        // caught and gives an empty label.
                        return ((int) smallTempLabels.get(value).floatValue()) + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            LineDataSet set2 = new LineDataSet(temperatureEntries, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            // -256 is the ARGB int for yellow. This series keeps value drawing on, so its labels
            // are shown.
            set2.setColor(-256);
            set2.setCircleColor(-1);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3.0f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        return ((int) temperatureLabels.get(value).floatValue()) + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            LineData dataSets = new LineData(set1, set2);
            dataSets.setValueTextColor(-1);
            // The value text size is converted from 6 dp to pixels for this context.
            dataSets.setValueTextSize(UtilsLib.convertDPtoPixel(context, 6));
            chart.setData(dataSets);
            return;
        }
        // This assumes the existing data holds exactly the two sets created above, at index 0 and
        // index 1.
        LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
        LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
        set1.setValues(smallTempEntries);
        set2.setValues(temperatureEntries);
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
    }

    private void updateHourlyData(List<DataHour> hourly) {
        // A null list leaves the previous hours in place.
        if (hourly != null) {
            hourlyData.clear();
            hourlyData.addAll(hourly);
        }
    }

    public void showWeather(WeatherEntity data) {
        if (data != null) {
            try {
                // Offset is given in hours
                timeOffsetMillis = (int) (Float.parseFloat(data.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (NumberFormatException e) {
            }
            // Set once per view, from the argument time plus the data's offset.
            if (!timeTextSet) {
                timeText.setText(DateFormatter.getFormattedDate(time * 1000L, timeOffsetMillis, getContext()));
                timeTextSet = true;
            }
            updateHourlyData(data.getHourly().getData());
            // A new adapter is built on every call, so it picks up the current unit and
            // time-format preferences.
            forecastAdapter = new HourlyForecastAdapter2(getActivity(), hourlyData, data.getTimezone(), timeOffsetMillis, isFahrenheit(), isKmDistance(), is12HourFormat());
            listView.setAdapter(forecastAdapter);
            View hourListHeaderLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            listView.addHeaderView(hourListHeaderLayout);
            RecyclerView hourlyList = hourListHeaderLayout.findViewById(R.id.rvHour);
            LineChart lineChart = hourListHeaderLayout.findViewById(R.id.chart_hour);
            LinearLayout hourlyChartInnerWrapper = hourListHeaderLayout.findViewById(R.id.chart_hour_wrapper);
            ArrayList<DataHour> tempList = new ArrayList<>();
            // Keeps at most the first 24 hours, or fewer when less data is available.
            for (int i = 0; i < 24 && i < hourlyData.size(); i++) {
                tempList.add(hourlyData.get(i));
            }
            setupHourlyViews(getActivity(), lineChart, hourlyChartInnerWrapper, hourlyList, tempList, timeOffsetMillis, isFahrenheit(), is12HourFormat());
            this.forecastAdapter.notifyDataSetChanged();
            // The chart header is still built. An empty result hides the list and switches
            // MainActivity's background to the search-location drawable.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setHomeBackgroundRes(R.drawable.bg_search_location);
                return;
            }
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, String response, String tag) {
        super.onRequestSuccess(type, response, tag);
        // Hidden for every request type, before the type is checked.
        progressBar.setVisibility(View.GONE);
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the fetcher's requesting flag, and only for hourly requests.
            weatherRequest.setRequesting(false);
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);
            // A response that fails to parse ends the callback without any message to the user.
            if (entity == null) {
                return;
            }
            try {
                // Shown and cached only when "currently" is present. It is saved under the
                // place and the response tag.
                if (entity.getCurrently() != null) {
                    showWeather(entity);
                    ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), latitude + "," + longitude + "," + tag, entity);
                }
            } catch (Exception e) {
                // Failures in showWeather or in saving are only logged, so the screen may keep its
                // placeholder.
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onRequestError(RequestType type, int statusCode, String message) {
        super.onRequestError(type, statusCode, message);
        // An error only hides the progress bar. No message is shown and no retry is made.
        progressBar.setVisibility(View.GONE);
    }

    private void setupHourlyViews(Activity activity, LineChart lineChart, LinearLayout hourlyChartInnerWrapper, RecyclerView hourlyList, ArrayList<DataHour> dataList, int timeOffsetMillis, boolean isFahrenheit, boolean is12HourFormat) {
        // The list is set up before the chart, because configureChart sizes the chart by measuring
        // this list.
        setupHourlyList(activity, hourlyList, dataList, timeOffsetMillis, isFahrenheit, is12HourFormat);
        setupChartFromTemps(activity, lineChart, hourlyList, hourlyChartInnerWrapper, dataList, isFahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView recyclerView, ArrayList<DataHour> dataList, int timeOffsetMillis, boolean isFahrenheit, boolean is12HourFormat) {
        hourlyListAdapter = new HourlyForecastAdapter(context, dataList, timeOffsetMillis, isFahrenheit, is12HourFormat, null, null, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(hourlyListAdapter);
        hourlyListAdapter.notifyDataSetChanged();
    }

    /**
     * Temperatures are rounded to whole degrees. The non-Fahrenheit branch converts from
     * Fahrenheit, so the source values are in Fahrenheit. smallTemp is flat at the minimum, for
     * example [20,25,22] gives [20,20,20]. That line becomes the chart's baseline.
     */
    private void setupChartFromTemps(Activity activity, LineChart chart, RecyclerView hourlyList, LinearLayout hourlyChartInnerWrapper, ArrayList<DataHour> dataList, boolean isFahrenheit) {
        float[] temperature = new float[dataList.size()];
        float[] smallTemp = new float[dataList.size()];
        int i;
        if (isFahrenheit) {
            for (i = 0; i < dataList.size(); i++) {
                temperature[i] = Math.round(dataList.get(i).getTemperature());
            }
            for (i = 0; i < temperature.length; i++) {
                smallTemp[i] = minValue(temperature);
            }
        } else {
            for (i = 0; i < dataList.size(); i++) {
                temperature[i] = Math.round(WeatherUtils.convertFahrenheitToCelsius(dataList.get(i).getTemperature()));
            }
            for (i = 0; i < temperature.length; i++) {
                smallTemp[i] = minValue(temperature);
            }
        }
        configureChart(activity, chart, hourlyList, hourlyChartInnerWrapper, temperature, smallTemp);
        chart.setVisibility(View.VISIBLE);
    }

    private void configureChart(Activity activity, LineChart chart, RecyclerView hourlyList, LinearLayout hourlyChartInnerWrapper, float[] temperature, float[] smallTemp) {
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);
        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextSize(11.0f);
        legend.setTextColor(-1);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        // The legend is styled but then disabled, so none of these settings show.
        legend.setEnabled(false);
        XAxis x = chart.getXAxis();
        x.setTextSize(11.0f);
        x.setTextColor(-1);
        x.setDrawGridLines(true);
        x.setDrawAxisLine(true);
        // The X axis is disabled, so the chart shows only the lines, with no axis labels.
        x.setEnabled(false);
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Uses the same shift as buildChartData. For example, temperature [20,25,22] and smallTemp
        // [20,20,20] give shifted maxima 5 and 0, so the axis runs from -1 to 6 and leaves one
        // unit above and below the lines.
        yAxis.setAxisMaximum(maxValue(subtractFromAll(temperature, maxValue(smallTemp))) + 1.0f);
        yAxis.setAxisMinimum(minValue(subtractFromAll(smallTemp, maxValue(smallTemp))) - 1.0f);
        yAxis.setDrawGridLines(false);
        yAxis.setGranularityEnabled(true);
        yAxis.setEnabled(false);
        YAxis yAxis2 = chart.getAxisRight();
        yAxis2.setTextColor(-65536);
        // Both data sets depend on the left axis, so this fixed right-axis range does not affect
        // the plot, and the axis is disabled.
        yAxis2.setAxisMaximum(50.0f);
        yAxis2.setAxisMinimum(-10.0f);
        yAxis2.setDrawGridLines(false);
        yAxis2.setDrawZeroLine(false);
        yAxis2.setGranularityEnabled(false);
        yAxis2.setEnabled(false);
        View iconView = inflateView(activity, R.layout.item_hour_view);
        int horizontalPadding = 0;
        try {
            // If the dimension lookup fails, the padding stays 0.
            horizontalPadding = (int) activity.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Align chart points with the centers of the hourly items
        hourlyChartInnerWrapper.setPadding((measureWidth(iconView) / 2) - horizontalPadding, 0, measureWidth(iconView) / 2, 0);
        // For example, a list 1200 px wide, an item 100 px wide and a padding of 20 give 1200 −
        // 100 + 40 = 1140 px.
        chart.setMinimumWidth((measureWidth(hourlyList) - measureWidth(iconView)) + (horizontalPadding * 2));
        try {
            chart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        chart.setDrawBorders(false);
        // These calls override the earlier touch setup. In the end pinch zoom, double-tap zoom and
        // both X and Y scaling are off, while dragging stays on.
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.invalidate();
        // Data is set here, after all sizing and axis setup.
        configureChartLines(activity, chart, temperature, smallTemp);
    }

    /**
     * Returns 0 for an empty array. For example, [20,20,20] gives 20, the shift used for both
     * series.
     */
    private float maxValue(float[] values) {
        if (values.length == 0) {
            return 0;
        }
        float max = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= max) {
                max = values[i];
            }
        }
        return max;
    }

    /**
     * Returns a new array and leaves the input unchanged. For example, [20,25,22] minus 20 gives
     * [0,5,2].
     */
    private float[] subtractFromAll(float[] values, float value) {
        float[] newArray = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            newArray[i] = values[i] - value;
        }
        return newArray;
    }

    private void configureChartLines(Context context, LineChart chart, float[] temperature, float[] smallTemp) {
        buildChartData(context, chart, temperature, smallTemp);
        // Needs buildChartData to have set the chart's data first. Disables highlighting for both
        // sets.
        chart.getData().setHighlightEnabled(false);
        Iterator it = chart.getData().getDataSets().iterator();
        while (it.hasNext()) {
            LineDataSet set = (LineDataSet) it.next();
            // Applied to every data set after creation. Each line is drawn straight and filled
            // with its fill color at alpha 65.
            set.setMode(LineDataSet.Mode.LINEAR);
            set.setDrawFilled(true);
        }
    }

    private View inflateView(Context context, int layout) {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. With no parent, the
        // root's layout params are not applied.
        return ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(layout, null);
    }

    private int measureWidth(View view) {
        // A spec of 0 means UNSPECIFIED mode with size 0, so the view reports its natural width.
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }
}
