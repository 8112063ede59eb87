/*
 * Exercises the lock screen under Robolectric. The drawer switch in MainActivity starts
 * ServiceLockScreen, which answers screen-on by starting the LockScreen service, which in turn
 * adds its lock window through the window manager. Robolectric only records started services, so
 * the helpers find each start intent, build the service from it by hand, then count windows in the
 * window manager's shadow. Weather built from StandIn's forecast is stored under
 * KEY_ADD_DATABASE_WEATHER before the lock screen reads it. Tests cover shown texts and time
 * zones, dismissal by the unlock bar or a swipe, the settings dialog and alarms, reboot, missing
 * overlay permission, phone calls and temperature padding.
 */
package com.jaldetia.hourlyforecast.realtime.weather.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.service.LockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.service.ServiceLockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;
    /**
     * Captured at construction so restoreZone can undo the default zone a test sets.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by turnOnAndWakeUp; the settings test reads the main screen's icon and switches from it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlays are allowed unless a test takes the permission away; without it no lock window
        // is added.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** J27: drawer switch on, screen-on shows the saved weather refreshed with the first place's forecast; the unlock bar, then a swipe dismiss it. */
    @Test
    public void screenOnShowsTheRefreshedWeatherUntilUnlockedOrSwipedAway() throws Exception {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app); // as the first-run settings leave it
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // the device's zone is not the place's
        saveWeather(71.6);
        View lock = turnOnAndWakeUp();
        // Window count with the lock window up, compared after the unlock.
        int windows = views().size();
        // Overlay windows of an app take the one type that Android 8 and later accept.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        // Lets the refresh that screen-on starts finish, so the texts show the fetched weather
        // rather than the saved one.
        StandIn.idleUntilQuiet();
        Address place = ApplicationModules.getAddressList(app).get(0);
        // Fetches the same forecast again for the first place to compute the expected values.
        JSONObject fresh = forecast(place.getGeometry().getLocation().getLat(), place.getGeometry().getLocation().getLng());
        assertFalse(((SwipeRefreshLayout) lock.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        // Lower-case unit letter c, the place's name, and the humidity percent with a space before
        // the sign.
        assertEquals("c " + place.getFormatted_address() + " " + Math.round(fresh.getJSONObject("currently").getDouble("humidity") * 100) + " %",
                text(lock, R.id.tv_type_temperate_lock) + " " + text(lock, R.id.tv_address_lock) + " " + text(lock, R.id.tvHumidityLock));
        assertTrue(text(lock, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        // Sunrise is the place's local time.
        Instant sunrise = Instant.ofEpochSecond(fresh.getJSONObject("daily").getJSONArray("data").getJSONObject(0).getLong("sunriseTime"));
        // The offset is in hours; 1 gives +01:00, so a sunrise at 05:00 UTC reads 06:00 even with
        // the device in Tokyo.
        assertEquals(DateTimeFormatter.ofPattern("HH:mm").format(sunrise.atOffset(ZoneOffset.ofTotalSeconds((int) (fresh.getDouble("offset") * 3600)))),
                text(lock, R.id.tvSunriseLock));
        // 49 hourly rows and 8 daily rows.
        assertEquals(49, ((RecyclerView) lock.findViewById(R.id.rv_hour_weather)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) lock.findViewById(R.id.rv_day_lock_details)).getAdapter().getItemCount());

        View bar = lock.findViewById(R.id.iv_unlock);
        // Drags along the bar's middle from half its height in from the left edge to its right
        // edge.
        drag(bar, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f);
        assertFalse(views().contains(lock));
        assertEquals(windows - 2, views().size()); // the 0x0 overlay beside it is gone too

        // Offline, the refresh ends with the toast and no spinner left turning.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Screen-on comes again while offline; the returned window is the swipe container.
        SwipeLayout swipe = (SwipeLayout) screenOn();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) swipe.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        // A drag to the right from x = 20 to 300 starts the swipe away.
        drag(swipe, 20, 300, 200);
        // The swipe settles over frames: each 16 ms step runs posted work and one scroll step, for
        // up to 100 frames, until the window goes.
        for (int i = 0; i < 100 && views().contains(swipe); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            swipe.computeScroll();
        }
        assertFalse(views().contains(swipe));
    }

    /** J28: the gear's dialog turns the lock screen off and the daily alarms on at the chosen times; Done dismisses and the main screen follows. */
    @Test
    public void settingsDialogSwitchesLockAndDailyNotificationAndDoneResyncsMain() {
        saveWeather(71.6);
        // Morning 7, night 20 and minute 5 are stored before the dialog schedules the daily
        // alarms.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", 7, app);
        PreferenceHelper.saveIntSPR("key_notiff_hour_night", 20, app);
        PreferenceHelper.saveIntSPR("key_notiff_minutes", 5, app);
        View lock = turnOnAndWakeUp();
        ImageView lockIcon = main.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_lock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());

        lock.findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lock screen off, daily notification on; turning the lock screen off stops
        // ServiceLockScreen.
        dialog.findViewById(R.id.tg_lock_screen_menu).performClick();
        dialog.findViewById(R.id.tg_notifi_screen_menu).performClick();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", app) + " "
                + PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        List<Integer> hours = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isBroadcastIntent()) { // the news card's alarm is a broadcast
                calendar.setTimeInMillis(alarm.getTriggerAtMs());
                hours.add(calendar.get(Calendar.HOUR_OF_DAY));
                // Each reminder must fire between minute 11 and 15 of its hour.
                assertTrue(calendar.get(Calendar.MINUTE) >= 11 && calendar.get(Calendar.MINUTE) <= 15);
            }
        }
        hours.sort(null); // the scheduler keeps them by trigger time, which depends on the hour now
        // Three reminders: the stored 7 and 20, and one at 12.
        assertEquals(List.of(7, 12, 20), hours);

        // Done closes the dialog and the lock window and brings the main screen's lock icon and
        // switches in line.
        dialog.findViewById(R.id.tvDoneLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(views().contains(lock));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        assertFalse(((ToggleButton) main.findViewById(R.id.tg_lock_screen)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.tg_alarm)).isChecked());
    }

    /** J27: the switch stays on when the app starts again, and a reboot brings back the screen-on service with the boot's lock screen. */
    @Test
    public void theChoiceStandsAcrossAnAppStartAndAReboot() {
        saveWeather(71.6);
        turnOnAndWakeUp();
        // A new activity reads the stored choice, so its switch is checked.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.tg_lock_screen)).isChecked());
        // Drains every service started so far so the next two reads see only the boot's starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot starts LockScreen first, then ServiceLockScreen.
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** J27: without overlay permission the lock screen opens the app's overlay settings and stops, adding no window. */
    @Test
    public void withoutOverlayPermissionItOpensTheSettingsAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        // Creating the service is enough: it opens the overlay settings for this package and stops
        // itself.
        LockScreen lockScreen = Robolectric.buildService(LockScreen.class).create().get();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + app.getPackageName(),
                settings.getAction() + " " + settings.getDataString());
        assertTrue(shadowOf(lockScreen).isStoppedBySelf());
        assertTrue(views().isEmpty());
    }

    /** A ringing or answered call keeps the lock screen away on screen-on; once idle it shows again. */
    @Test
    public void aCallInProgressKeepsTheLockScreenAway() {
        // Call-state permission and the lock screen stored as on, so ServiceLockScreen acts on
        // screen-on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        Robolectric.buildService(ServiceLockScreen.class).create();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (int state : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
            shadowOf(telephony).setCallState(state);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            // Pops the start that this screen-on caused, or null when there was none.
            Intent started = shadowOf(app).getNextStartedService();
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                assertEquals(LockScreen.class.getName(), started.getComponent().getClassName());
            } else {
                assertNull(started);
            }
        }
    }

    /** Celsius from 1 to 9 gets a leading zero (banner and detail page), others not; the unit letter and the dew point follow the setting. */
    @Test
    public void temperatureIsPaddedAndCarriesItsUnit() {
        // 33.8 °F is 1 °C, shown "01"; 48.2 is 9, "09"; 50 is 10; 32 is 0 and −4 from 24.8 stay
        // unpadded; the last row keeps 41 °F. Dew point 22.5 °F gives −5 in °C and 23 in °F.
        double[] fahrenheit = {33.8, 48.2, 50, 32, 24.8, 41};
        String[] shown = {"01c 01 -5", "09c 09 -5", "10c 10 -5", "0c 0 -5", "-4c -4 -5", "41f 41 23"};
        for (int i = 0; i < fahrenheit.length; i++) {
            // Only the last row turns °F on.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(i == 5), app);
            saveWeather(fahrenheit[i]);
            ServiceController<LockScreen> service = Robolectric.buildService(LockScreen.class).create();
            shadowOf(Looper.getMainLooper()).idle();
            // The newest window is this row's lock window.
            View lock = views().get(views().size() - 1);
            assertEquals(shown[i], text(lock, R.id.tv_temperature_lock) + text(lock, R.id.tv_type_temperate_lock)
                    + " " + text(lock, R.id.tv_temperature_lock_details) + " " + text(lock, R.id.tvDewPointLock));
            // Ends this row's service before the next row creates another.
            service.destroy();
        }
    }

    /** Saves the stand-in's Paris forecast as the first place's weather (as the home page does), with the given °F now. */
    private void saveWeather(double temperatureF) {
        try {
            JSONObject json = forecast(48.8566, 2.3522);
            // Dew point, humidity and pressure are fixed so the lock texts do not rest on the
            // served values.
            json.getJSONObject("currently").put("temperature", temperatureF).put("dewPoint", 22.5).put("humidity", 0.64).put("pressure", 1013);
            WeatherEntity weather = WeatherUtils.parseWeather(json.toString());
            weather.setAddressFormatted("Paris, France");
            PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", app);
        } catch (Exception e) {
            // JSON errors fail the test with their cause.
            throw new AssertionError(e);
        }
    }

    /** The stand-in's forecast for a place, as the app's fetcher receives it. */
    private static JSONObject forecast(double lat, double lng) throws Exception {
        // Started here too, since saveWeather may run before any other StandIn call.
        StandIn.start();
        // A one-slot array lets the callback hand its body out of the anonymous class.
        final String[] body = new String[1];
        new WeatherDataFetcher(new NetworkCallback() {
            @Override
            public void onRequestSuccess(RequestType requestType, String response, String extra) {
                body[0] = response;
            }

            @Override
            public void onRequestError(RequestType requestType, int code, String msg) {
                // A failed request fails the test at once instead of leaving the wait polling.
                throw new AssertionError(code + " " + msg);
            }
        }).refreshIfOlderThan30Min(lat, lng, 0);
        // Waits until the callback has delivered the body.
        StandIn.idleUntil(() -> body[0] != null);
        return new JSONObject(body[0]);
    }

    /** Opens the main screen, turns the drawer's lock switch on, runs ServiceLockScreen and wakes the screen. */
    private View turnOnAndWakeUp() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The start-up (splash and open ad, then the IP lookup behind its progress dialog) ends first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        // The switch queues a start of ServiceLockScreen, which Robolectric does not run, so the
        // service is built from that intent.
        main.findViewById(R.id.tg_lock_screen).performClick();
        Robolectric.buildService(ServiceLockScreen.class, nextStarted(ServiceLockScreen.class)).create();
        int before = views().size();
        View lock = screenOn();
        // Each screen-on adds both the lock window and its companion overlay.
        assertEquals(before + 2, views().size());
        return lock;
    }

    /** Screen-on as the system sends it; runs the LockScreen service it starts and returns its lock window. */
    private View screenOn() {
        // ServiceLockScreen reacts on the main looper by queueing a start of LockScreen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(LockScreen.class, nextStarted(LockScreen.class)).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The lock window is the last one added.
        return views().get(views().size() - 1);
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Discards other started services until one of the wanted class turns up; running out
        // fails the test.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private List<View> views() {
        // The shadow lists added views in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger drag from x0 to x1 at height y in ten steps. */
    private static void drag(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are 10 ms apart and the lift comes at 110 ms, a quick drag.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
    }
}
