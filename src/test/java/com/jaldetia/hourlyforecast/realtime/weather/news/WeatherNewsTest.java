/*
 * Exercises the daily weather news card under Robolectric, from the setting to what ends up on
 * screen. The daily alarm targets ScreenStateReceiver, and firing it starts
 * DailyNewsDIalogActivity. That card either draws the cached weather in an overlay window or
 * enqueues GetDataService work, which fetches, saves and shows a dialog. setUp resets the app's
 * statics; the test instance receives EventBus events only in tests that register it, and restore
 * unregisters it. Alarms are found by their PendingIntent target and fired by hand, then the main
 * looper is idled so the receiver's work runs before the checks.
 */
package com.jaldetia.hourlyforecast.realtime.weather.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.models.Event;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.BaseApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J29: the daily weather news card, switched on from the drawer and shown by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real AlarmManager, so alarms the app schedules can be listed, inspected and
     * fired by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Filled by onEvent only while this instance is registered on the default EventBus.
     */
    private final List<Event> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        StandIn.resetStatics();
    }

    @After
    public void restore() {
        // Runs after every test, so an instance registered here receives no events posted by a
        // later test.
        EventBus.getDefault().unregister(this);
        // The app's static state outlives a test: back to how a fresh process starts.
        MainActivity.isActive = false;
    }

    private ScheduledAlarm newsAlarm() {
        // Returns the first alarm whose PendingIntent targets ScreenStateReceiver, or null; alarms
        // without an operation are skipped before the intent is read.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && ScreenStateReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The card is on with its alarm and overlay permission and Paris is saved; no screen is open, as when the alarm starts the process. */
    private void cardOn(String cachedForecast) {
        StandIn.start();
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(app, paris);
        if (cachedForecast != null) {
            // The cache key is latitude and longitude joined by a comma, the same coordinates
            // given to the saved place.
            ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", new Gson().fromJson(cachedForecast, WeatherEntity.class));
        }
        // After this the alarm is already scheduled, which the tests that fire it right away
        // depend on, since newsAlarm must not be null for fireAlarm.
        ShadowSettings.setCanDrawOverlays(true);
        WeatherNewsSettings.setWeatherNewsEnabled(app, true);
    }

    /**
     * Temperatures are in Fahrenheit: (71.6 - 32) * 5 / 9 gives 22 degrees Celsius, the value the
     * card shows, and precipProbability 0.62 is shown as 62%.
     */
    private static final String PARIS_FORECAST = "{\"timezone\":\"Europe/Paris\",\"offset\":\"1\",\"currently\":{\"temperature\":71.6,"
            + "\"summary\":\"Light Rain\",\"icon\":\"rain\",\"precipType\":\"rain\",\"precipProbability\":0.62,\"windSpeed\":5,\"windBearing\":90},"
            + "\"daily\":{\"data\":[{\"temperatureMin\":60,\"temperatureMax\":75}]}}";

    private Intent fireNewsAlarm() {
        // Firing sends the alarm's PendingIntent; idling the main looper lets the receiver finish
        // before the started activity is read.
        alarms.fireAlarm(newsAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started nothing, which the foreground and permission tests rely
        // on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        // Assumes the view with that id exists under parent and is a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Start: the drawer's switch stores the setting, posts the event, schedules the 07:00 alarm and asks for overlay permission; off cancels it. */
    @Test
    public void drawerSwitchSchedulesTheNewsAlarmAndAsksForOverlayPermission() {
        StandIn.start();
        // Starts from off, so the first click switches the card on.
        WeatherNewsSettings.setWeatherNewsEnabled(app, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Registered only after the screen is set up, so only events posted by the two clicks are
        // counted.
        EventBus.getDefault().register(this);
        View toggle = main.findViewById(R.id.tg_daily_weather_news);

        toggle.performClick();
        assertTrue(WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertEquals(1, events.size());
        ScheduledAlarm alarm = newsAlarm();
        // Only the hour is checked, so the alarm may fall today or tomorrow as long as it is at 07
        // in the default time zone.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertNotNull(shadowOf(alarm.operation).getSavedIntent().getStringExtra("seAlarmClock"));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_today_weather_news), ask.getTitleView().getText().toString());
        // Accepting opens the system overlay-permission screen for this package, started for a
        // result.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Switching off goes through the latest dialog's negative button; after that the setting
        // is off, a second event was posted and no news alarm remains.
        toggle.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertEquals(2, events.size());
        assertNull(newsAlarm());
    }

    /** Start: with the card on, the main screen's start schedules its alarm when the app may draw over others, else asks; two refusals turn it off. */
    @Test
    public void theMainScreenStartSchedulesTheAlarmOrAsksForOverlayPermission() {
        StandIn.start();
        ShadowSettings.setCanDrawOverlays(true);
        startMain();
        assertNotNull(newsAlarm());

        ShadowSettings.setCanDrawOverlays(false);
        // Each start with the permission withdrawn asks again; the ask is found by its title among
        // the showing dialogs, because other dialogs may be open too.
        for (int refusals = 0; refusals < 2; refusals++) {
            startMain();
            MaterialDialog ask = (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof MaterialDialog
                    && app.getString(R.string.lbl_today_weather_news).equals(((MaterialDialog) d).getTitleView().getText().toString())).findFirst().get();
            ask.getActionButton(DialogAction.NEGATIVE).performClick();
        }
        // By the start after the second refusal, the card is switched off and its alarm is gone.
        startMain();
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertNull(newsAlarm());
    }

    private void startMain() {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // Advancing the main looper by eight seconds runs work the main screen posts with a delay,
        // so the alarm or the prompt exists before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    /** Path A: in the background the alarm opens the card's overlay window with the first place's cached weather. */
    @Test
    public void alarmShowsTheCachedCardOverOtherApps() {
        cardOn(PARIS_FORECAST);
        Intent started = fireNewsAlarm();
        // The alarm starts the card activity, which is then built from that exact intent so its
        // extras reach the card.
        assertEquals(DailyNewsDIalogActivity.class.getName(), started.getComponent().getClassName());
        DailyNewsDIalogActivity card = Robolectric.buildActivity(DailyNewsDIalogActivity.class, started).setup().get();

        ShadowWindowManagerImpl windows = Shadow.extract(card.getSystemService(WindowManager.class));
        assertTrue(windows.getViews().contains(card.rootView));
        assertEquals("Paris, France", text(card.rootView, R.id.tv_address_name));
        assertEquals("22", text(card.rootView, R.id.tvTemperature));
        // C as the unit confirms the card converts the stored Fahrenheit value, as in the 71.6 to
        // 22 example.
        assertEquals("C", text(card.rootView, R.id.tvTypeTemperature));
        assertEquals("(" + app.getString(R.string.ChanceRain) + ") 62%", text(card.rootView, R.id.tv_rain_probability));
        // The settings link starts MainActivity with OPEN_APP_SETTINGS and finishes the card in
        // the same click.
        card.rootView.findViewById(R.id.tv_link_app_settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.hasExtra("OPEN_APP_SETTINGS"));
        assertTrue(card.isFinishing());
    }

    /** Path B: without cached weather the card hands over to GetDataService, which fetches, saves and shows the dialog. */
    @Test
    public void withoutCacheTheEnqueuedWorkFetchesTheForecastAndShowsTheDialog() throws Exception {
        cardOn(null);
        // With nothing cached for Paris the card finishes at once, leaving a pending job whose
        // service is GetDataService.
        DailyNewsDIalogActivity card = Robolectric.buildActivity(DailyNewsDIalogActivity.class, fireNewsAlarm()).setup().get();
        assertTrue(card.isFinishing());
        assertEquals(GetDataService.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(103500).getService().getClassName());

        // JobScheduler runs the work on a thread of its own.
        GetDataService service = Robolectric.buildService(GetDataService.class).create().get();
        // onHandleWork is called directly and the thread is joined, so the fetch and the save are
        // done before the wait for the dialog.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent(app, GetDataService.class)));
        worker.start();
        worker.join();
        // The dialog is shown from the main thread, so the looper is idled until it is up.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        // Saved less than a minute ago, so the cached entry comes from this run's fetch.
        assertTrue(System.currentTimeMillis() - saved.getUpdatedTime() < 60000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(R.id.container_weather_news);
        assertEquals("Paris, France", text(content, R.id.tv_address_name));
        // The shown value is the saved Fahrenheit temperature run through (F - 32) * 5 / 9 and
        // rounded; for example, 71.6 gives 22.
        assertEquals(Math.round((saved.getCurrently().getTemperature() - 32) * 5 / 9), Long.parseLong(text(content, R.id.tvTemperature)));
        assertEquals("C", text(content, R.id.tvTypeTemperature));
        // The probability is scaled by 100 and rounded, so 0.62 would end the text with 62%.
        assertTrue(text(content, R.id.tv_rain_probability).endsWith(Math.round(saved.getCurrently().getPrecipProbability() * 100) + "%"));
        assertEquals(1, ((ViewGroup) content.findViewById(R.id.ll_ads_weather_news)).getChildCount());
        content.findViewById(R.id.btn_got_it).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Rule: nothing is shown while the app is in the foreground. */
    @Test
    public void nothingIsShownWhileTheAppIsInTheForeground() {
        cardOn(PARIS_FORECAST);
        // Both signs of an open app are set: BaseApplication's foreground mark and
        // MainActivity.isActive, which restore clears.
        BaseApplication.markInForeground();
        MainActivity.isActive = true;
        // The receiver starts no activity while the app is in front.
        assertNull(fireNewsAlarm());

        // Even when created with no intent, the card checks the foreground state in onCreate and
        // finishes before building its view, so rootView stays null.
        DailyNewsDIalogActivity card = Robolectric.buildActivity(DailyNewsDIalogActivity.class).create().get();
        assertTrue(card.isFinishing());
        assertNull(card.rootView);
    }

    /** Rule: without overlay permission the alarm switches the feature off, which cancels the alarm. */
    @Test
    public void withoutOverlayPermissionTheFeatureIsSwitchedOff() {
        cardOn(PARIS_FORECAST);
        // The permission is withdrawn after the card is switched on, so the alarm still exists and
        // finds the permission missing when it fires.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(fireNewsAlarm());
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertNull(newsAlarm());
    }
}
