/*
 * Checks the weather notifications end to end under Robolectric. Switches on MainActivity,
 * SettingActivity and NotificationSetting arm alarms. fire plays an alarm going off: it moves the
 * default zone so the wall clock reads the alarm's minute, then captures the service the alarm's
 * PendingIntent starts, and run drives that service. Alarms are found again by target service and
 * request code, weather is read from the ApplicationModules cache under Paris's "lat,lng" key, and
 * posted notifications are read through the shadow NotificationManager. fire and the tests share
 * alarmZone and the default zone, which restoreZone resets after each test.
 */
package com.jaldetia.hourlyforecast.realtime.weather.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.activities.NotificationSetting;
import com.jaldetia.hourlyforecast.realtime.weather.activities.SettingActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.Currently;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.service.AlarmService;
import com.jaldetia.hourlyforecast.realtime.weather.service.NotificationService;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** J25 (ongoing notification 1122), J26 (daily notification 1100) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNotificationTest {
    /**
     * A minimal address as Gson maps it: a name plus latitude and longitude. Those coordinates
     * also form the cache key "48.8566,2.3522" that cached and the stale-cache test use.
     */
    private static final String PARIS = "{\"formatted_address\":\"Paris, France\",\"geometry\":{\"location\":{\"lat\":48.8566,\"lng\":2.3522}}}";
    private final TimeZone zone = TimeZone.getDefault();
    /** The zone whose wall clock the alarms were set by. */
    private TimeZone alarmZone = zone;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AlarmManager, shared by alarm() for lookup and by fire() for
     * triggering.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** J25: drawer on → half-hour alarm → NotificationService posts 1122 from the cache; off → gone. */
    @Test
    public void ongoingNotificationShowsTheCachedWeatherUntilTurnedOff() {
        // The place is stored before MainActivity is built, so the screen has a location to fetch
        // weather for.
        Preference.addDataBase(app, paris());
        StandIn.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The notification text is compared against the cached forecast, so the test waits until
        // that entry exists before reading it.
        StandIn.idleUntil(() -> cached() != null);
        Currently currently = cached().getCurrently();
        View toggle = main.findViewById(R.id.tg_notifi_ongoing);
        toggle.performClick();

        // Turning the drawer switch on must arm a repeating NotificationService alarm with request
        // code 0 and a half-hour interval.
        ScheduledAlarm alarm = alarm(NotificationService.class, 0);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        run(NotificationService.class, fire(alarm));
        StandIn.idleUntil(() -> shadowOf(notifications).getNotification(1122) != null);
        // The custom RemoteViews are inflated into a throwaway parent so their text can be read.
        // The expected line is the rounded Celsius value and the summary, such as "20°C (Clear)"
        // for a temperature that rounds to 20.
        View content = shadowOf(notifications).getNotification(1122).contentView.apply(app, new FrameLayout(app));
        assertEquals(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "°C (" + currently.getSummary() + ")",
                ((TextView) content.findViewById(R.id.tv_temperature_second)).getText().toString());
        assertEquals("Paris, France", ((TextView) content.findViewById(R.id.tv_address_second)).getText().toString());

        // The second click must remove both the posted notification and the alarm; alarm() returns
        // null once it is cancelled.
        toggle.performClick();
        assertNull(shadowOf(notifications).getNotification(1122));
        assertNull(alarm(NotificationService.class, 0));
    }

    /** J26: first-run Done with daily on → the noon alarm goes off → AlarmService fetches and posts 1100. */
    @Test
    public void dailyNotificationPostsTheFetchedForecastAtTheAlarmHour() {
        StandIn.start();
        // The address is saved before SettingActivity is built. Turning its daily switch on and
        // pressing Done must arm AlarmService alarms, including request codes 112 and 113 fired
        // below.
        PreferenceHelper.saveObjectSPR(paris(), "KEY_OBJECT_ADDRESS", app);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        setting.findViewById(R.id.tgNotifi_settings).performClick();
        setting.findViewById(R.id.tvDone).performClick();

        // Fires the request-code-112 alarm and runs the AlarmService it started; notification 1100
        // must then appear.
        run(AlarmService.class, fire(alarm(AlarmService.class, 112)));
        StandIn.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null);
        // The cache now holds the forecast AlarmService fetched, so the posted title and text are
        // checked against it.
        Currently fetched = cached().getCurrently();
        Notification posted = shadowOf(notifications).getNotification(1100);
        assertEquals("Paris, France", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Math.round(WeatherUtils.toCelsius(fetched.getTemperature())) + "°C (" + fetched.getSummary() + ")",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Dismissed, it comes back with the evening alarm straight from the cache, now fresh.
        notifications.cancel(1100);
        // Cancelling first means only the request-code-113 alarm can repost 1100.
        run(AlarmService.class, fire(alarm(AlarmService.class, 113)));
        StandIn.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null);
    }

    /** J19 → J26: with 7:30 chosen and the switch turned on, the morning alarm posts 1100; the drawer's daily switch, off and on, keeps that time. */
    @Test
    public void dailyNotificationComesAtTheChosenTime() {
        StandIn.start();
        Preference.addDataBase(app, paris());
        // Hour 7 for the morning and the shared minutes 30 are stored before the screen opens.
        // Clicking its switch must then arm request code 111 at 7:30.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", 7, app);
        PreferenceHelper.saveIntSPR("key_notiff_minutes", 30, app);
        Robolectric.buildActivity(NotificationSetting.class, new Intent(app, NotificationSetting.class)).setup().get()
                .findViewById(R.id.toggle_notiff_show).performClick();

        run(AlarmService.class, fire(alarm(AlarmService.class, 111)));
        StandIn.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null);

        // The drawer's switch is turned at 20:30, when 7:30 has passed: the alarm starts tomorrow.
        alarmZone = new SimpleTimeZone((int) (20.5 * 3600000 - System.currentTimeMillis() % 86400000), "evening");
        // alarmZone changes too, so fire later converts the re-armed trigger with the zone it was
        // set in. The offset works as in NotificationSettingTest: 20.5 h minus the UTC time of day
        // puts local time at 20:30.
        TimeZone.setDefault(alarmZone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Off then on: the drawer's daily switch re-arms from the stored 7:30 rather than from any
        // default.
        main.findViewById(R.id.tg_alarm).performClick();
        main.findViewById(R.id.tg_alarm).performClick();
        Calendar morning = Calendar.getInstance();
        morning.setTimeInMillis(alarm(AlarmService.class, 111).getTriggerAtMs());
        // The re-armed alarm must be in the future and read 7:36 to 7:40. That is the next
        // morning, 6 to 10 minutes after 7:30.
        assertTrue(morning.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(7, morning.get(Calendar.HOUR_OF_DAY));
        assertTrue(morning.get(Calendar.MINUTE) >= 36 && morning.get(Calendar.MINUTE) <= 40);
        // Dismissing first proves the second firing posts 1100 again.
        notifications.cancel(1100);
        run(AlarmService.class, fire(alarm(AlarmService.class, 111)));
        StandIn.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null);
    }

    /** With notifications disabled the drawer toggle only shows the toast: the alarm and the setting stay. */
    @Test
    public void disabledNotificationsLeaveTheAlarmAndShowTheToast() {
        // The ongoing setting is on and notifications are disabled before MainActivity starts;
        // starting alone must arm the request-code-0 alarm.
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        shadowOf(notifications).setNotificationsEnabled(false);
        StandIn.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ScheduledAlarm alarm = alarm(NotificationService.class, 0);
        assertNotNull(alarm);
        View toggle = main.findViewById(R.id.tg_notifi_ongoing);
        // Each of the two clicks must add exactly one toast, so the count is taken before them.
        int toasts = ShadowToast.shownToastCount();
        toggle.performClick();
        toggle.performClick();

        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        // The very same ScheduledAlarm object must still be scheduled, so nothing was cancelled
        // and re-armed; the setting must still read "true".
        assertSame(alarm, alarm(NotificationService.class, 0));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", app));
    }

    /**
     * NotificationService refetches a two-hour-old cache and posts the fresh forecast; with no place
     * left it cancels the notification it posted before.
     */
    @Test
    public void staleCacheIsRefetchedAndNoPlaceCancelsTheOngoingNotification() {
        StandIn.start();
        Preference.addDataBase(app, paris());
        // The stale entry's 50 and "Stale" are values the post must not keep; its update time is
        // set two hours back.
        WeatherEntity stale = WeatherUtils.parseWeather("{\"currently\":{\"temperature\":50,\"summary\":\"Stale\",\"icon\":\"clear-day\"}}");
        stale.setUpdatedTime(System.currentTimeMillis() - 2 * 3600000L);
        ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", stale);
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // A plain intent starts NotificationService directly, with no alarm involved.
        run(NotificationService.class, new Intent(app, NotificationService.class));
        // A cached update time newer than the stale one shows the service refetched before
        // posting.
        StandIn.idleUntil(() -> cached().getUpdatedTime() > stale.getUpdatedTime());
        Currently fresh = cached().getCurrently();
        View content = shadowOf(notifications).getNotification(1122).contentView.apply(app, new FrameLayout(app));
        assertEquals(Math.round(WeatherUtils.toCelsius(fresh.getTemperature())) + "°C (" + fresh.getSummary() + ")",
                ((TextView) content.findViewById(R.id.tv_temperature_second)).getText().toString());

        // Removes the only stored place (index 0). The next run must cancel the 1122 it posted.
        Preference.removeDataBase(app, 0);
        run(NotificationService.class, new Intent(app, NotificationService.class));
        StandIn.idleUntil(() -> shadowOf(notifications).getNotification(1122) == null);
    }

    private static Address paris() {
        // Builds a new Address on each call from the same JSON.
        return new Gson().fromJson(PARIS, Address.class);
    }

    private WeatherEntity cached() {
        // Returns null until a forecast has been saved under this key; the waits at 195 rely on
        // that.
        return ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent has this request code and starts this
     * service, or null when none does; tests use the null to check cancellation.
     */
    private ScheduledAlarm alarm(Class<?> service, int requestCode) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode
                    && service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Plays the device when the alarm goes off: the wall clock reads the alarm's hour and minute (the
     * default zone is moved so that now reads so), and the alarm's PendingIntent starts its service.
     */
    private Intent fire(ScheduledAlarm alarm) {
        // Worked example: alarmZone is +1 h, the trigger is 06:37:20 UTC and now is 10:00 UTC.
        // Flooring the trigger to the minute and adding the offset gives a wall reading of
        // 07:37:00. The new offset is 07:37 minus 10:00, that is −2:23, so now reads 07:37.
        long wall = alarm.getTriggerAtMs() / 60000 * 60000 + alarmZone.getOffset(alarm.getTriggerAtMs());
        TimeZone.setDefault(new SimpleTimeZone((int) (wall - System.currentTimeMillis()), "alarm"));
        // Clearing first makes getNextStartedService return the service this alarm started, or
        // null if it started none.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        return shadowOf(app).getNextStartedService();
    }

    private static void run(Class<? extends IntentService> service, Intent intent) {
        // Builds the service with the alarm's intent and gives it one create and one start
        // command.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }
}
