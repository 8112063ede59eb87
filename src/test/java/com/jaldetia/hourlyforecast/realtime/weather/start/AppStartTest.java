/*
 * Robolectric tests that drive the app's start-up paths end to end: the clock receiver redrawing
 * widgets, the first-run settings screen, the forward to the main screen, the main screen after
 * its splash, and the unit reset from the drawer. Each test builds real activities, clicks views
 * by id or by visible text, then reads back stored preferences, started intents, scheduled alarms
 * and drawn text. The main looper is idled by hand, often with its clock advanced, so that posted
 * and delayed work runs before the asserts. A test that changes the default time zone relies on
 * the @After method to put it back.
 */
package com.jaldetia.hourlyforecast.realtime.weather.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.activities.SettingActivity;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.receiver.ClockReceiver;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.KWidgetProvider;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.NewWidgetProviderTrans;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetProvider;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetProviderTrans;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * One application object for the whole test; every preference, receiver and started intent
     * checked below is read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test body can call TimeZone.setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test, pass or fail, so the evening zone set in the unit-settings test
     * cannot shift clock-dependent asserts in later tests.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** J01: the Application registers the clock receiver; a time tick redraws every placed widget. */
    @Test
    public void timeTickRedrawsPlacedWidgets() {
        // Passes only if some registered receiver is a ClockReceiver and its filter lists
        // ACTION_TIME_TICK; a ClockReceiver on another filter would not count.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof ClockReceiver && w.intentFilter.hasAction(Intent.ACTION_TIME_TICK)));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Makes every widget update build a fresh View, so a redraw can be detected by identity
        // with assertNotSame instead of by comparing contents.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // One widget of each of the four provider classes, each with its own layout, so a redraw
        // missing for any one kind fails with its index.
        int[] ids = {widgets.createWidget(WidgetProvider.class, R.layout.view_widget),
                widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans),
                widgets.createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans),
                widgets.createWidget(KWidgetProvider.class, R.layout.layout_kwidget)};
        // Keeps the View objects drawn at placement so that they can be compared with the ones
        // present after the tick.
        View[] before = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = widgets.getViewFor(ids[i]);
        }
        // Nothing is handled yet: the broadcast is only queued until the main looper is idled on
        // the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ids.length; i++) {
            // The message gives the array index, which maps back to the provider order in ids.
            assertNotSame("widget " + i, before[i], widgets.getViewFor(ids[i]));
        }
    }

    /** J02: the launcher opens the first-run settings; °F and Done store the choices and open the main screen. */
    @Test
    public void firstRunStoresChosenUnitsAndOpensMainScreen() {
        StandIn.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that answers a launcher intent restricted to this package; the
        // assert below then requires it to be SettingActivity.
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(SettingActivity.class.getName(), launcher);
        // setClassName changes the launch intent in place, so the activity receives the same
        // action and category the launcher query used.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, launch.setClassName(app, launcher)).setup().get();
        assertTrue(settings.findViewById(R.id.ll_lockscreen).isShown()); // first-run mode, not the unit reset
        // With nothing saved yet, the temperature row shows the Celsius string.
        assertEquals(app.getString(R.string.C), ((TextView) settings.findViewById(R.id.txt_temp_setting)).getText().toString());

        settings.findViewById(R.id.layout_temp_setting).performClick();
        // The unit options are found by their visible text inside the popup, through withText,
        // rather than by id.
        withText(settings.findViewById(R.id.popup_parrent), app.getString(R.string.F)).performClick();
        settings.findViewById(R.id.tvDone).performClick();

        // Each key is read back as the string "true", not as a boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_CURRENT_LOCATION", app));
        assertTrue(PreferenceHelper.getStringKey("KEY_SETTINGS", app).contains("\"isTemperatureF\":true"));
        // Passing -1 as the default means a missing key fails these asserts instead of quietly
        // matching 0.
        assertEquals(1, PreferenceHelper.getIntSPR("key_pressure_unit", app, -1));
        assertEquals(0, PreferenceHelper.getIntSPR("key_wind_speed_unit", app, -1));
        assertEquals(0, PreferenceHelper.getIntSPR("key_precipitation_unit", app, -1));
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call would
        // see the following start, if any.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    /** J02: once set up, the launcher forwards to the main screen at once, with a widget's place. */
    @Test
    public void laterLaunchForwardsToMainScreenWithWidgetPlace() {
        StandIn.start();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent fromWidget = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Oslo");
        // Only create() runs, not the full setup, so the forward to the main screen and finish()
        // must already happen during creation.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, fromWidget).create().get();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Oslo", next.getStringExtra("KEY_LOCATION_WIDGET"));
        // The forwarded intent carries KEY_HAS_WIDGET set to true in addition to copying the place
        // name from the incoming extra.
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(settings.isFinishing());
    }

    /** J03: after the splash and the open-app ad, the pager holds the saved places and the ad entry. */
    @Test
    public void mainScreenShowsSavedPlacesAfterSplash() {
        StandIn.start();
        Preference.addDataBase(app, place("Oslo, Norway", 59.91, 10.75));
        Preference.addDataBase(app, place("Lima, Peru", -12.05, -77.04));
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Advancing the main looper's clock by eight seconds lets the delayed posts behind the
        // splash and the open-app ad run before the views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress_loading).getVisibility());
        // two places and the ad entry, plus the two wrap-around pages
        assertEquals(5, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        // The title shows the first place saved, even though two were added.
        assertEquals("Oslo, Norway", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        // The flag saved through saveBooleanSPR is read back as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", app));
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // Every ImageButton among the toolbar's children is clicked; the loop does not stop at the
        // first one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the menu button
            }
        }
        // A 320 by 480 bitmap gives the decor view a surface to draw on, so each draw pass below
        // can step the drawer's slide.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) { // the drawer slides open as frames are drawn
            main.getWindow().getDecorView().draw(screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /** J17: the drawer's unit settings reopen the settings screen; the chosen units reach a new main screen. */
    @Test
    public void unitSettingsFromTheDrawerStoreUnitsAndOpenANewMainScreen() {
        StandIn.start();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", 7, app);
        PreferenceHelper.saveIntSPR("key_notiff_minutes", 30, app);
        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Waits until the work started by the main screen's creation has settled, so the toggle
        // taps below act on a finished screen.
        StandIn.idleUntilQuiet();
        // The drawer's km toggle off, then on (km/h): the settings' save below keeps its own mph.
        main.findViewById(R.id.tgDistance).performClick();
        main.findViewById(R.id.tgDistance).performClick();
        // Clears the queue of started activities so the next one read is the one the unit-settings
        // click starts.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.ll_unit_settings).performClick();
        Intent reset = shadowOf(app).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, reset).setup().get();
        // In the unit-reset mode the lock-screen row is gone, the opposite of the first-run check
        // in the earlier test.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_lockscreen).getVisibility());

        pick(settings, R.id.layout_temp_setting, R.string.F);
        pick(settings, R.id.layout_wind_speed_setting_setting, R.string.distance_mi);
        pick(settings, R.id.layout_precipitation_setting_setting, R.string.inch_str);
        pick(settings, R.id.layout_pressure_setting, R.string.mbar_str);
        pick(settings, R.id.layout_time_setting, R.string.TwelveHour);
        // Done at 20:30, when 7:30 has passed: the morning alarm starts tomorrow.
        TimeZone.setDefault(new SimpleTimeZone((int) (20.5 * 3600000 - System.currentTimeMillis() % 86400000), "evening"));
        settings.findViewById(R.id.tvDone).performClick();

        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        assertEquals(1, PreferenceHelper.getIntSPR("key_wind_speed_unit", app, -1));
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", app, -1));
        // The pressure key holds 3 after the mbar choice, while the first-run test found 1 there
        // when pressure was left alone.
        assertEquals(3, PreferenceHelper.getIntSPR("key_pressure_unit", app, -1));
        // The daily alarms keep the chosen time, 7:30 (so 7:36 to 7:40).
        Calendar morning = Calendar.getInstance();
        // Picks the scheduled alarm whose PendingIntent has request code 111 and reads its trigger
        // time into a Calendar in the evening zone.
        morning.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getRequestCode() == 111).findFirst().get().getTriggerAtMs());
        // The trigger lies in the future, so at 20:30 an alarm for 7:xx must fall on the next day.
        assertTrue(morning.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(7, morning.get(Calendar.HOUR_OF_DAY));
        assertTrue(morning.get(Calendar.MINUTE) >= 36 && morning.get(Calendar.MINUTE) <= 40);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The new main screen is started with no intent flags at all.
        assertEquals(0, next.getFlags());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = again.findViewById(R.id.pager);
        // Polls until the shown page's wind speed ends with the MPH string, since the page fills
        // in after its data loads.
        StandIn.idleUntil(() -> {
            View page = ((AddressPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
            return page != null && ((TextView) page.findViewById(R.id.tvWindSpeed)).getText().toString().endsWith(app.getString(R.string.MPH));
        });
        View page = ((AddressPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
        // The pager's first item is a wrap-around page, so pager item n shows saved address n - 1;
        // item 1 is address 0.
        Address shown = ApplicationModules.getAddressList(app).get(pager.getCurrentItem() - 1);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, ApplicationModules.getAddressId(shown));
        // Under the °F choice the page shows the cached temperature only rounded, with no
        // conversion applied.
        assertEquals(String.valueOf(Math.round(cached.getCurrently().getTemperature())),
                ((TextView) page.findViewById(R.id.tvTemperature)).getText().toString());
        // The drawer's km toggle opens off beside the page's mph; its first tap shows km/h.
        ToggleButton distance = again.findViewById(R.id.tgDistance);
        // The drawer toggle starts unchecked on the new screen, even though the earlier screen
        // left it checked after two taps.
        assertFalse(distance.isChecked());
        distance.performClick();
        // After one tap the page text is the cached wind speed passed through
        // WeatherUtils.toKmPerHour, rounded, then a space and the km string.
        assertEquals(Math.round(WeatherUtils.toKmPerHour(cached.getCurrently().getWindSpeed())) + " " + app.getString(R.string.distance_km),
                ((TextView) page.findViewById(R.id.tvWindSpeed)).getText().toString());
    }

    /**
     * Opens the popup for one settings row and clicks the option whose text equals the given
     * string resource.
     */
    private static void pick(SettingActivity settings, int row, int unit) {
        settings.findViewById(row).performClick();
        withText(settings.findViewById(R.id.popup_parrent), settings.getString(unit)).performClick();
    }

    /**
     * Builds an Address with only the formatted name and coordinates, the two fields these tests
     * rely on.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string; returns null when none matches.
     */
    private static View withText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a leaf view that did not match
        // skips the loop and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Callers click the result directly, so an option that is not found ends the test with a
        // NullPointerException.
        return null;
    }
}
