/*
 * Opens the Paris home page and taps into the hourly, daily and single-day detail screens. The
 * checks cover the fragment, its arguments, its rows and the back stack, against the forecast
 * ApplicationModules holds for "48.8566,2.3522". A single day's hours go into ApplicationModules'
 * hourly cache, keyed by coordinates plus the day's time. Tests cover that cache being filled,
 * being used offline and staying separate for two places. The last test builds the two detail
 * adapters on a plain Activity from fixed JSON values and checks unit conversions and the 12-hour
 * setting.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.ForecastDetailAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.HourlyForecastAdapter2;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J07, J08, J09: the forecast details opened from a home page loaded from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForecastDetailTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHome. Every helper that reads it needs openHome to have run first; only the last
     * test builds its own host instead.
     */
    private MainActivity activity;

    /** The user's saved place (Paris) and its page, loaded with a type=2 reply from the stand-in. */
    private View openHome() {
        StandIn.start();
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(app, paris);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Waits until a HomeFragment's day list has rows, so the controls tapped afterwards exist.
        StandIn.idleUntil(() -> homePage() != null);
        return homePage();
    }

    private View homePage() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            RecyclerView days = f instanceof HomeFragment && f.getView() != null ? f.getView().findViewById(R.id.rvDay) : null;
            if (days != null && days.getChildCount() > 0) {
                return f.getView();
            }
        }
        return null;
    }

    /** The day list of a pager page, looked up anew: the start-up's location reply may rebuild the pages. */
    private ViewGroup days(int page) {
        AddressPagerAdapter pages = (AddressPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        return pages.getFragment(page).getView().findViewById(R.id.rvDay);
    }

    /**
     * Idling after the click commits the fragment transaction. The detail screens replace the
     * fragment in fragment_container, which is returned.
     */
    private Fragment tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles first so pending back-stack pops are applied before counting.
     */
    private int backStack() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * The key pair is sent without idling; callers call backStack(), which idles before counting.
     */
    private void pressBackKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The detail toolbar's ImageButton is its navigation button, which acts as back.
     */
    private void tapToolbarBack(View detail) {
        ViewGroup toolbar = detail.findViewById(R.id.toolbar_detail);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Source values are Fahrenheit and rows show Celsius by default. For example, 71.6 gives 39.6
     * × 5 / 9 = 22.0, so 22, and 50 gives 10.
     */
    private static long celsius(double fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    /**
     * The key is the saved place's coordinates joined by a comma, the same form the day cache
     * extends with a time.
     */
    private WeatherEntity pageForecast() {
        return ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
    }

    @Test
    public void moreHoursOpensTheHourlyDetailAndBackPopsIt() {
        View home = openHome();
        Fragment detail = tap(home.findViewById(R.id.llMoreHour));

        assertTrue(detail instanceof HomeFragment2);
        // One entry on the back stack shows the detail replaced the home page through a
        // transaction that back can pop.
        assertEquals(1, backStack());
        Bundle args = detail.getArguments();
        List<DataHour> hours = pageForecast().getHourly().getData();
        // KEY_HOURLY carries the whole hourly list, so the detail list has one row per hour.
        assertEquals(hours.size(), ((List<?>) args.getSerializable("KEY_HOURLY")).size());
        assertEquals("Europe/Paris", args.getString("KEY_TIMEZONE"));
        assertTrue(args.containsKey("KEY_OFFSET"));
        assertEquals("Paris, France", args.getString("KEY_ADDRESS_NAME"));
        assertEquals("Paris, France", text(detail.getView(), R.id.tv_detail_address));
        ListView rows = detail.getView().findViewById(R.id.lv_detail);
        assertEquals(hours.size(), rows.getAdapter().getCount());
        // Row 0 shows the first hour's Fahrenheit value converted to Celsius, with a plain "C"
        // unit.
        assertEquals(String.valueOf(celsius(hours.get(0).getTemperature())), text(rows.getChildAt(0), R.id.tvTemperature));
        assertEquals("C", text(rows.getChildAt(0), R.id.tvTypeTemperature));

        tapToolbarBack(detail.getView());
        assertEquals(0, backStack());
        // An hour in the strip opens the same screen; the back key pops it.
        assertTrue(tap(((ViewGroup) home.findViewById(R.id.rvHour)).getChildAt(3)) instanceof HomeFragment2);
        // The back key pops the same entry the toolbar button does.
        pressBackKey();
        assertEquals(0, backStack());
    }

    @Test
    public void moreDaysOpensTheDailyDetailAndBackPopsIt() {
        View home = openHome();
        Fragment detail = tap(home.findViewById(R.id.llMoreDay));

        assertTrue(detail instanceof DetailFragment);
        assertEquals(1, backStack());
        List<DataDay> days = pageForecast().getDaily().getData();
        assertEquals(days.size(), ((List<?>) detail.getArguments().getSerializable("KEY_DAY")).size());
        ListView rows = detail.getView().findViewById(R.id.lv_detail);
        assertTrue(rows.getAdapter() instanceof ForecastDetailAdapter);
        assertEquals(days.size(), rows.getAdapter().getCount());
        assertEquals(String.valueOf(celsius(days.get(0).getTemperatureMax())), text(rows.getChildAt(0), R.id.tvMaxTemperature));

        tapToolbarBack(detail.getView());
        assertEquals(0, backStack());
    }

    @Test
    public void aDayOpensItsHourlyForecastFromTheStandInAndCachesIt() {
        View home = openHome();
        // Takes day index 1's time. The day cache key appends this time to the coordinates.
        long time = pageForecast().getDaily().getData().get(1).getTime();
        // The entry is null before the tap, so anything cached afterwards came from this tap.
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(app, "48.8566,2.3522," + time));
        Fragment day = tap(((ViewGroup) home.findViewById(R.id.rvDay)).getChildAt(1));

        assertTrue(day instanceof HourlyForecastFragment);
        ListView rows = day.getView().findViewById(R.id.lvHour);
        // The list's adapter is set only once the day's data arrives, so waiting on it waits for
        // the fetch.
        StandIn.idleUntil(() -> rows.getAdapter() != null);
        WeatherEntity cached = ApplicationModules.getInstants().getHourlyWeatherData(app, "48.8566,2.3522," + time);
        assertNotNull(cached);
        List<DataHour> hours = cached.getHourly().getData();
        // The day's hours begin at the day's own time.
        assertEquals(time, hours.get(0).getTime());
        assertEquals("Paris, France", text(day.getView(), R.id.tv_address_name));
        // The offset is stored as a string of hours and turned into milliseconds; "2" would give
        // 7200000.
        int offset = (int) (Float.parseFloat(cached.getOffset()) * 3600000);
        assertEquals(DateFormatter.getFormattedDate(time * 1000L, offset, app), text(day.getView(), R.id.tv_hourly_time));
        // Position 0 holds the chart, so there is one row more than there are hours and hour rows
        // start at 1.
        assertEquals(hours.size() + 1, rows.getAdapter().getCount());
        assertNotNull(rows.getChildAt(0).findViewById(R.id.chart_hour));
        assertEquals(String.valueOf(celsius(hours.get(0).getTemperature())), text(rows.getChildAt(1), R.id.tvTemperature));
    }

    /** The day cache is looked up by the day's time: offline, a cached day still shows, another day shows the network toast. */
    @Test
    public void theDayCacheIsFoundByTimeAndOfflineWithoutItShowsTheNetworkToast() {
        View home = openHome();
        ViewGroup dayList = home.findViewById(R.id.rvDay);
        // This first visit fills the cache for day 1 before going offline.
        tap(dayList.getChildAt(1));
        StandIn.idleUntil(() -> ((ListView) activity.findViewById(R.id.lvHour)).getAdapter() != null);
        pressBackKey();
        assertEquals(0, backStack());
        // A null active network makes the app treat itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Day 1 is found in the cache by its time, so it still shows every hour plus the chart
        // row.
        Fragment cached = tap(dayList.getChildAt(1));
        int hours = ApplicationModules.getInstants().getHourlyWeatherData(app, "48.8566,2.3522," + pageForecast().getDaily().getData().get(1).getTime()).getHourly().getData().size();
        assertEquals(hours + 1, ((ListView) cached.getView().findViewById(R.id.lvHour)).getAdapter().getCount());
        pressBackKey();
        assertEquals(0, backStack());
        // Day 2 was never fetched. Offline, its list gets no adapter, and the network toast is
        // shown.
        Fragment other = tap(dayList.getChildAt(2));
        assertNull(((ListView) other.getView().findViewById(R.id.lvHour)).getAdapter());
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** Two places sharing a local midnight (Rome, then Paris): each one's day shows its own hours. */
    @Test
    public void aDayShowsItsOwnPlacesHoursWhenAnotherPlaceSharesItsMidnight() {
        Address rome = new Address("Rome, Italy", false);
        rome.setGeometry(new Geometry(new Location(41.9028, 12.4964)));
        // Rome is saved before openHome adds Paris. Rome's day is opened first from page 1, so its
        // hours are cached before page 2's day is opened.
        Preference.addDataBase(app, rome);
        openHome();
        StandIn.idleUntil(() -> days(1).getChildCount() > 1);
        tap(days(1).getChildAt(1));
        StandIn.idleUntil(() -> ((ListView) activity.findViewById(R.id.lvHour)).getAdapter() != null);
        pressBackKey();
        assertEquals(0, backStack());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        StandIn.idleUntil(() -> days(2).getChildCount() > 1);
        long time = pageForecast().getDaily().getData().get(1).getTime();
        // Finds the Paris hour whose time equals day 1's start. The opened day's first hour row
        // must show this hour's temperature, not Rome's.
        DataHour midnight = pageForecast().getHourly().getData().stream().filter(hour -> hour.getTime() == time).findFirst().get();
        ListView rows = tap(days(2).getChildAt(1)).getView().findViewById(R.id.lvHour);
        StandIn.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(String.valueOf(celsius(midnight.getTemperature())), text(rows.getChildAt(1), R.id.tvTemperature));
    }

    /** Detail rows: Fahrenheit source values in C or F, wind, precipitation and pressure units, 24- or 12-hour time. */
    @Test
    public void detailRowsConvertUnitsAndFollowThe12HourSetting() {
        // A plain Activity hosts the adapters, so the rows are tested without the main screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Gson gson = new Gson();
        // One value set feeds both DataHour and DataDay, so the hour and day rows are checked
        // against the same numbers.
        String values = "\"time\":1718892000,\"temperature\":71.6,\"temperatureMax\":71.6,\"temperatureMin\":50,"
                + "\"apparentTemperature\":70,\"dewPoint\":50,\"humidity\":0.64,\"pressure\":1013,\"windSpeed\":10,"
                + "\"cloudCover\":0.3,\"precipIntensity\":0.01,\"precipProbability\":0.35,\"uvIndex\":\"3\"";
        ArrayList<DataHour> hours = new ArrayList<>(List.of(gson.fromJson("{" + values + "}", DataHour.class)));
        ArrayList<DataDay> days = new ArrayList<>(List.of(gson.fromJson("{" + values + "}", DataDay.class)));

        // With "UTC" and offset 0, time 1718892000 is 50400 seconds past a midnight, which shows
        // as 14:00.
        View hour = new HourlyForecastAdapter2(host, hours, "UTC", 0, false, false, false).getView(0, null, null);
        View day = new ForecastDetailAdapter(host, days, "UTC", 0, false, false, true).getView(0, null, null);
        // The source values convert as follows. Feels-like 70 F gives 21. Wind 10 gives 16 km/h,
        // since 10 × 1.609 = 16.09. Precipitation 0.01 gives 0.254 mm, since 0.01 × 25.4 = 0.254.
        // Pressure 1013 stays 1013 hPa.
        assertEquals("22 C 14:00 Feels like: 21 Dew point: 10 Wind speed: 16 km/h Precipitation: 0.254 mm Pressure: 1013 hPa",
                String.join(" ", text(hour, R.id.tvTemperature), text(hour, R.id.tvTypeTemperature), text(hour, R.id.tvTimeHour),
                        text(hour, R.id.tvWillChill), text(hour, R.id.tvDewPoint), text(hour, R.id.tvWidSpeed),
                        text(hour, R.id.tvPrecipitation), text(hour, R.id.tvPressure)));
        assertEquals("22 10 14:00", String.join(" ", text(day, R.id.tvMaxTemperature), text(day, R.id.tvMinTemperature), text(day, R.id.tvTimeHour)));

        // The new settings are 12-hour time, wind unit 2 (m/s), precipitation unit 1 (in) and
        // pressure unit 0 (mmHg). New adapters are built after saving them.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", host);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, host);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, host);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, host);
        hour = new HourlyForecastAdapter2(host, hours, "UTC", 0, true, false, true).getView(0, null, null);
        day = new ForecastDetailAdapter(host, days, "UTC", 0, true, true, true).getView(0, null, null);
        // The converted values are: 10 gives 4.47, shown as 4 m/s; 0.01 in keeps four decimals;
        // 1013 hPa is about 759.8 mmHg, shown as 760. 71.6 F rounds to 72 F, and 14:00 becomes
        // 02:00 PM.
        assertEquals("72 F 02:00 PM Wind speed: 4 m/s Precipitation: 0.0100 in Pressure: 760 mmHg",
                String.join(" ", text(hour, R.id.tvTemperature), text(hour, R.id.tvTypeTemperature), text(hour, R.id.tvTimeHour),
                        text(hour, R.id.tvWidSpeed), text(hour, R.id.tvPrecipitation), text(hour, R.id.tvPressure)));
        assertEquals("72 50 02:00 PM", String.join(" ", text(day, R.id.tvMaxTemperature), text(day, R.id.tvMinTemperature), text(day, R.id.tvTimeHour)));
    }
}
