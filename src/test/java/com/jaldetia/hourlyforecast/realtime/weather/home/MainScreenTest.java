/*
 * Drives MainActivity under Robolectric through the main screen's jobs: loading a place's
 * forecast, pull-to-refresh, wrap-around paging with an ad page, background and unit toggles, the
 * drawer, and network and language changes. Each test saves places with start(), launches the
 * activity, then polls with StandIn.idleUntil until page 1 shows a temperature. Expected texts are
 * computed from the forecast cached under Paris's "lat,lng" key, so assertions follow the served
 * data rather than fixed numbers. The helpers simulate finger drags and flings with MotionEvents
 * and run scroll animations to their end by advancing the clock, because Robolectric draws no
 * frames.
 */
package com.jaldetia.hourlyforecast.realtime.weather.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.Currently;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The main screen's jobs, run from MainActivity with saved places and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Key of Paris's cached forecast in ApplicationModules; it must match the coordinates start()
     * saves for Paris.
     */
    static final String PARIS = "48.8566,2.3522";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); every helper that reads activity needs start() to have run first.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** J04: the first place's page loads its forecast and shows it in the default units. */
    @Test
    public void placePageShowsItsForecast() {
        start("Paris, France");
        View page = loaded();
        // The page's texts are checked against the forecast it cached, which holds temperatures in
        // °F and wind in mph.
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, PARIS);
        Currently now = cached.getCurrently();

        assertEquals("Paris, France", text(activity, R.id.tvTitle));
        // By default the page shows °C rounded to whole degrees, e.g. 71.6 °F gives (71.6 − 32) ×
        // 5 / 9 = 22.
        assertEquals(celsius(now.getTemperature()), text(page, R.id.tvTemperature));
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        assertEquals(0, page.findViewById(R.id.scrollWeather).getScrollY());
        DataDay today = cached.getDaily().getData().get(0);
        // Today's maximum, the minimum and the unit letter are compared as one joined string.
        assertEquals(celsius(today.getTemperatureMax()) + " " + celsius(today.getTemperatureMin()) + " C", text(page, R.id.tvMaxTemperature)
                + " " + text(page, R.id.tvMinTemperature) + " " + text(page, R.id.tvTypeTemperature));
        assertEquals(celsius(now.getApparentTemperature()), text(page, R.id.tvWillHome));
        assertEquals(celsius(now.getDewPoint()), text(page, R.id.tvDewPoint));
        // Fractions become whole percents: 0.64 gives 64%.
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(page, R.id.tvHumidity));
        assertEquals(Math.round(now.getCloudCover() * 100) + "%", text(page, R.id.tvCloudCover));
        assertEquals(Math.round(now.getPrecipProbability() * 100) + "%", text(page, R.id.tvPreciProbability));
        assertEquals(now.getUvIndex(), text(page, R.id.tvUvIndex));
        // Miles per hour times 1.609344 give km/h, so 10 mph shows as "16 km/h".
        assertEquals(Math.round(now.getWindSpeed() * 1.609344) + " km/h", text(page, R.id.tvWindSpeed));
        // Pressure comes from today's daily entry, not from the current conditions.
        assertEquals(Math.round(cached.getDaily().getData().get(0).getPressure()) + " hPa", text(page, R.id.tvPressure));
        assertTrue(text(page, R.id.tvPrecipitation).endsWith(" mm"));
        // The hourly list holds exactly 25 rows; the daily list holds one row per daily entry.
        assertEquals(25, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(cached.getDaily().getData().size(), ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertNotNull(((LineChart) page.findViewById(R.id.line_chart_hourly)).getData());
        // Loading also stores the weather under KEY_ADD_DATABASE_WEATHER, the key LockScreenTest
        // fills before showing the lock screen.
        assertNotNull(PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, app));
        // A saved place keeps its own offset; only the current location takes the device's.
        assertEquals((int) (Float.parseFloat(cached.getOffset()) * 3600000F), PreferenceHelper.getIntSPR("KEY_HOME_ADDRESS_OFFSET", app));
    }

    /** J05: pulling the page fetches a forecast older than 15 minutes again; offline it shows the toast. */
    @Test
    public void pullToRefreshFetchesAStaleForecast() {
        start("Paris, France");
        SwipeRefreshLayout swipe = loaded().findViewById(R.id.swipe_refresh_layout);
        // age(20) sets the stamp 20 minutes back, past the 15 minutes a pull accepts.
        long stale = age(20);
        pull(swipe);
        // stale + 19 minutes is one minute ago, so only a stamp from a new fetch passes.
        StandIn.idleUntil(() -> updatedTime() > stale + 19 * 60000);
        StandIn.idleUntil(() -> !swipe.isRefreshing());

        // Ages the new forecast again so the second pull would also need to fetch.
        age(20);
        network(false);
        pull(swipe);
        // Offline, the pull ends in the network toast instead of a fetch, and the spinner must not
        // stay on.
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
    }

    /** J06: two places give five wrap-around pages; swiping shows the next place, the ad page, then wraps. */
    @Test
    public void swipingGoesThroughPlacesAndTheAdPageAndWraps() {
        start("Paris, France", "London, UK");
        loaded();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two places plus the ad entry make three entries, giving 3 + 2 = 5 pages with a wrap copy
        // at each end.
        assertEquals(5, pager.getAdapter().getCount());

        // Page 1 is the first real page; one swipe moves to page 2, London.
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("London, UK", text(activity, R.id.tvTitle));
        swipeLeft(pager);
        // Page 3 maps to the ad entry: its weather layout is hidden and its ad layout shown.
        assertEquals(View.GONE, page(3).findViewById(R.id.ll_home_weather).getVisibility());
        assertEquals(View.VISIBLE, page(3).findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(app.getString(R.string.txt_advertisement), text(activity, R.id.tvTitle));
        // The next swipe lands on page 4, the copy of Paris, and the pager then sits at page 1.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Paris, France", text(activity, R.id.tvTitle));
    }

    /** J11: the home button and the drawer switch turn the weather background off and on. */
    @Test
    public void weatherBackgroundTurnsOffAndOn() {
        start("Paris, France");
        loaded();
        ImageView button = activity.findViewById(R.id.auto_change_bg);
        ImageView home = activity.findViewById(R.id.ivHome);
        // The home button turns the weather background off and stores "false"; the home image then
        // takes a plain colour.
        button.performClick();
        assertEquals("false", PreferenceHelper.getStringKey("key_auto_change_bg", app));
        assertEquals(R.drawable.ic_auto_change_bg_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.blue_background_2), ((ColorDrawable) home.getBackground()).getColor());

        activity.findViewById(R.id.tg_backround_by_weather).performClick();
        // The icon is read from the cache the page used, so the expected picture follows the
        // served weather.
        String icon = ApplicationModules.getInstants().getWeatherData(app, PARIS).getCurrently().getIcon();
        assertEquals("true", PreferenceHelper.getStringKey("key_auto_change_bg", app));
        assertEquals(R.drawable.ic_auto_change_bg, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(WeatherUtils.getBackgroundRes(icon), shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    /** J18: the drawer's °F, 12 h and km toggles are stored and redraw the open page; a minute tick moves its clock. */
    @Test
    public void drawerUnitTogglesRedrawThePage() {
        start("Paris, France");
        View page = loaded();
        // With °F on, the cached values are shown unconverted, only rounded, since the cache holds
        // °F.
        activity.findViewById(R.id.tgTemperature).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, PARIS);
        assertEquals(String.valueOf(Math.round(cached.getCurrently().getTemperature())), text(page, R.id.tvTemperature));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        assertEquals(Math.round(cached.getDaily().getData().get(0).getTemperatureMax()) + "°", text(page, R.id.max_temp_top));
        assertEquals(Math.round(cached.getDaily().getData().get(0).getTemperatureMin()) + "°", text(page, R.id.min_temp_top));

        activity.findViewById(R.id.tg_time_format_menu).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // The clock becomes hh:mm with AM or PM; sunrise must fall before noon and sunset after.
        String clock = text(page, R.id.current_time_top);
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d (AM|PM)"));
        assertTrue(text(page, R.id.tv_sunrise_top).matches("\\d\\d:\\d\\d AM"));
        assertTrue(text(page, R.id.tv_sunset_top).matches("\\d\\d:\\d\\d PM"));
        // Stored elsewhere (the settings screen) without a notice: the next minute tick redraws the clock with it.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", app);
        // The tick is delivered on the main looper, which is idled before the clock is read.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the 12 h setting the clock has no AM or PM suffix.
        assertTrue(text(page, R.id.current_time_top).matches("\\d\\d:\\d\\d"));

        // The km toggle opens on over the default km/h; a tap turns it off and the page shows mph.
        activity.findViewById(R.id.tgDistance).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", app));
        // With km off, the cached mph value is shown rounded and unconverted.
        assertEquals(Math.round(cached.getCurrently().getWindSpeed()) + " mph", text(page, R.id.tvWindSpeed));
    }

    /** J20: the toolbar button opens and closes the drawer, Home goes to the first place, a detail screen is popped first. */
    @Test
    public void drawerOpensClosesAndGoesHome() {
        start("Paris, France");
        loaded();
        ViewPager pager = activity.findViewById(R.id.pager);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The version label is the app_version string followed by the version name.
        assertEquals(app.getString(R.string.app_version) + " 1.0", text(activity, R.id.tv_version));
        // settle() runs the drawer's slide to its end, since no frames are drawn.
        navigationButton().performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        navigationButton().performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // From London's page, Home in the drawer must return to page 1 and close the drawer.
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        navigationButton().performClick();
        settle(drawer);
        activity.findViewById(R.id.llHome).performClick();
        settle(drawer);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // More-hours adds a detail screen to the back stack; the navigation button then pops it
        // instead of opening the drawer, and its icon returns to the menu icon.
        page(1).findViewById(R.id.llMoreHour).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        navigationButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(R.drawable.ic_menu, shadowOf(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId());

        // Back from the saved places (request 110), the drawer opens by the edge swipe again.
        activity.findViewById(R.id.llTitleToolbar).performClick();
        // While the saved places screen is open, the drawer cannot be swiped open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // Replays the started-for-result intent as cancelled, as leaving without a choice would;
        // the result handler unlocks the drawer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    /** J37: regained network looks the current place up, lost network shows the toast, a language change relaunches. */
    @Test
    public void networkAndLanguageChangesWhileTheScreenIsUp() {
        // With current location on, the start looks up the current place, and the missing network
        // shows a dialog.
        PreferenceHelper.saveStringSPR("KEY_CURRENT_LOCATION", "true", app);
        network(false);
        start("Paris, France");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog networkDialog = ShadowDialog.getLatestDialog();
        assertTrue(networkDialog.isShowing());

        network(true);
        // A connectivity broadcast with the network back looks the current place up and closes the
        // dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        // The reply's formatted address has no space after the comma.
        assertEquals("New York,United States", ApplicationModules.getCurrentAddress(app).getFormatted_address());
        assertFalse(networkDialog.isShowing());

        // Clears earlier toasts so only the one the lost network causes can pass.
        ShadowToast.reset();
        network(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the locale broadcast the activity is recreated; the relaunch intent is the last
        // activity started.
        controller.recreate();
        Intent relaunch = null;
        // Drains the started-activity queue, keeping the last; if none was started, relaunch stays
        // null and the assertion below fails.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            relaunch = next;
        }
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch clears the task, so no old screen stays under the new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(controller.get().isFinishing());
    }

    /** Rule: the page converts °F to °C, mph to m/s and km/h, hPa to mmHg and atm, in/h to mm; the daily bars round as the top does. */
    @Test
    public void pageConvertsToTheChosenUnits() {
        // Gson reads this relaxed JSON with unquoted keys and single quotes; the forecast holds
        // 71.6 °F, 10 mph, 0.01 in/h and 1013 hPa.
        WeatherEntity forecast = new Gson().fromJson("{offset:'1',timezone:'Europe/Paris',latitude:'48.8566',longitude:'2.3522',"
                + "currently:{time:1797400000,icon:'rain',temperature:71.6,windSpeed:10,precipIntensity:0.01,uvIndex:'3'},"
                + "hourly:{data:[]},daily:{data:[{sunriseTime:1797380000,sunsetTime:1797420000,pressure:1013,temperatureMax:87.78}]}}", WeatherEntity.class);
        // Stamped now, so the page draws this cache instead of fetching the served forecast.
        forecast.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(app, PARIS, forecast);
        // Wind 2 is m/s, pressure 0 is mmHg and precipitation 1 is inches, as the assertions below
        // show.
        units(2, 0, 1);
        start("Paris, France");
        View page = loaded();
        // 71.6 °F gives 22 °C; 10 mph is 4.47 m/s, shown as 4; 1013 hPa × 0.750 is about 760 mmHg;
        // inches keep four decimals.
        assertEquals("22", text(page, R.id.tvTemperature));
        assertEquals("4 m/s", text(page, R.id.tvWindSpeed));
        assertEquals("760 mmHg", text(page, R.id.tvPressure));
        assertEquals("0.0100in", text(page, R.id.tvPrecipitation));
        // 87.78 °F is 30.99 °C, rounded to 31 both at the top and in the first daily bar, whose
        // degree mark is a modifier small o.
        assertEquals("31°", text(page, R.id.max_temp_top));
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals("31\u1D52", text(bars.getChildAt(0), R.id.tv_temp_max));

        // Wind 0 is km/h, pressure 2 atm and precipitation 0 mm; °F is turned on by storage alone,
        // without the toggle.
        units(0, 2, 0);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two swipes pass the ad page and wrap back to page 1, which redraws from the stored
        // settings.
        swipeLeft(pager);
        swipeLeft(pager);
        // The redraw follows the swipe asynchronously, so the test waits for it.
        StandIn.idleUntil(() -> text(page, R.id.tvWindSpeed).endsWith("km/h"));
        // 10 × 1.609344 = 16.09 gives 16 km/h; 1013 / 1013.25 gives 1.00 atm; 0.01 in × 25.4 gives
        // 0.254 mm; the bar shows 87.78 °F as 88.
        assertEquals("16 km/h", text(page, R.id.tvWindSpeed));
        assertEquals("1.00 atm", text(page, R.id.tvPressure));
        assertEquals("0.254 mm", text(page, R.id.tvPrecipitation));
        assertEquals("88\u1D52", text(bars.getChildAt(0), R.id.tv_temp_max));
    }

    /** Rule (J43): n > 1 entries give n + 2 pages, the first repeating the last entry and the last the first. */
    @Test
    public void pagerMapsPagesToPlaces() {
        // A bare FragmentActivity only supplies a FragmentManager for the adapter.
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        AddressPagerAdapter adapter = new AddressPagerAdapter(manager, new ArrayList<>(Arrays.asList(
                new Address("a", false), new Address("b", false), new Address("ad", true))));
        assertEquals(5, adapter.getCount());
        int[] index = new int[5];
        for (int page = 0; page < 5; page++) {
            index[page] = adapter.getAddressIndex(page);
        }
        // Page 0 repeats the last entry (2), pages 1 to 3 are entries 0 to 2, and page 4 repeats
        // the first (0).
        assertArrayEquals(new int[]{2, 0, 1, 2, 0}, index);
        // A single entry gets one page and no wrap copies.
        AddressPagerAdapter single = new AddressPagerAdapter(manager, new ArrayList<>(Arrays.asList(new Address("a", false))));
        assertEquals(1, single.getCount());
        assertEquals(0, single.getAddressIndex(0));
    }

    /** Rule: showing a page redraws a cache up to 30 minutes old and fetches an older one; a pull reuses one under 15. */
    @Test
    public void cacheAgesDecideWhetherToFetch() {
        start("Paris, France");
        SwipeRefreshLayout swipe = loaded().findViewById(R.id.swipe_refresh_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        // 10 minutes is under the 15-minute pull limit, so the pull reuses the cache.
        long fresh = age(10);
        pull(swipe);
        StandIn.idleUntil(() -> !swipe.isRefreshing());
        // Gives any fetch one and a half seconds of real time to land before the stamp is
        // compared.
        idleRealTime(1500);
        assertEquals(fresh, updatedTime());

        // 29 minutes is within the 30 a shown page accepts; the two swipes show page 1 again by
        // way of the ad page.
        long shown = age(29);
        swipeLeft(pager);
        swipeLeft(pager);
        idleRealTime(1500);
        assertEquals(shown, updatedTime());

        long old = age(31);
        swipeLeft(pager);
        swipeLeft(pager);
        // At 31 minutes showing the page fetches, so the stamp moves past one minute ago.
        StandIn.idleUntil(() -> updatedTime() > old + 30 * 60000);
    }

    /** Saves the named places (Paris or London) through the app's storage and starts MainActivity. */
    void start(String... names) {
        // StandIn is started before the activity makes its first request.
        StandIn.start();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // With location granted the start asks the location service, not the IP lookup, for the current place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String name : names) {
            Address place = new Address();
            place.setFormatted_address(name);
            // Any name not starting with "Paris" gets London's coordinates.
            place.setGeometry(new Geometry(name.startsWith("Paris") ? new Location(48.8566, 2.3522) : new Location(51.5074, -0.1278)));
            Preference.addDataBase(app, place);
        }
        // setup() runs create, start and resume, so the activity's start-up is under way when
        // start() returns.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
    }

    /** Waits until page 1 shows its weather, and returns the page. */
    View loaded() {
        // page(1) is null until the adapter and fragment exist, and the temperature is empty until
        // weather is bound.
        StandIn.idleUntil(() -> page(1) != null && text(page(1), R.id.tvTemperature).length() > 0);
        return page(1);
    }

    View page(int position) {
        AddressPagerAdapter adapter = (AddressPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        // Returns null while the adapter or the fragment at that position is missing, so pollers
        // may call it early.
        return adapter == null || adapter.getFragment(position) == null ? null : adapter.getFragment(position).getView();
    }

    View navigationButton() {
        // The toolbar keeps its navigation button in a private field, read here by reflection.
        return (View) ReflectionHelpers.getField(activity.findViewById(R.id.toolbar), "mNavButtonView");
    }

    /** Makes Paris's cached forecast the given number of minutes old; returns its new stamp. */
    long age(int minutes) {
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, PARIS);
        // 60000L keeps the product in long arithmetic; age(20) moves the stamp 1,200,000 ms back.
        cached.setUpdatedTime(System.currentTimeMillis() - minutes * 60000L);
        // Saved back so the app reads the new stamp.
        ApplicationModules.getInstants().saveWeatherData(app, PARIS, cached);
        return cached.getUpdatedTime();
    }

    long updatedTime() {
        return ApplicationModules.getInstants().getWeatherData(app, PARIS).getUpdatedTime();
    }

    void units(int wind, int pressure, int precipitation) {
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", wind, app);
        PreferenceHelper.saveIntSPR("key_pressure_unit", pressure, app);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", precipitation, app);
    }

    /**
     * Polls until the wall clock passes the deadline, giving pending work real time to finish.
     */
    static void idleRealTime(long millis) {
        long end = System.currentTimeMillis() + millis;
        StandIn.idleUntil(() -> System.currentTimeMillis() > end);
    }

    void network(boolean connected) {
        // Connected Wi-Fi, or no active network at all when false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    static String celsius(double fahrenheit) {
        // Rounds (F − 32) × 5 / 9 to the nearest whole degree, e.g. 50 gives 10.
        return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
    }

    /** A finger drags the page down from its top until the spinner shows. */
    static void pull(SwipeRefreshLayout swipe) {
        // Up to four drags, each from y = 10 down to 1000 in 40 px steps, stopping once the layout
        // reports refreshing.
        for (int i = 0; i < 4 && !swipe.isRefreshing(); i++) {
            long t = SystemClock.uptimeMillis();
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 40; y <= 1000; y += 40) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        }
        // The spinner's settle animation ends in a draw, which Robolectric does not run: report that end to the
        // spinner view as the framework would; the layout then calls its refresh listener.
        View spinner = swipe.getChildAt(swipe.getChildAt(0) instanceof ScrollView ? 1 : 0);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
    }

    /** A finger flings the pager from right to left along the top of the page. */
    static void swipeLeft(ViewPager pager) {
        // Moves 20 px left every 10 ms from x = 300 to 20 and lifts at 150 ms, fast enough to
        // count as a fling to the next page.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + (300 - x) / 2, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, 20, 0));
        settle(pager);
    }

    /** Lets a view's scroll animation run out, as the frames the device draws would. */
    static void settle(View view) {
        // Advancing the clock one second puts any running scroll past its end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The first call jumps to the scroll's end position; the second, with the scroller then
        // finished, lets the view complete the scroll.
        view.computeScroll();
        view.computeScroll();
        // Then runs the callbacks posted for the finished scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(Object root, int id) {
        // A root that is neither a View nor a MainActivity throws ClassCastException.
        View view = root instanceof View ? ((View) root).findViewById(id) : ((MainActivity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
