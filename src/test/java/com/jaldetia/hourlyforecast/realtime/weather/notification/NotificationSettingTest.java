/*
 * Checks the notification-times screen under Robolectric. Stored hours show as 12-hour labels. The
 * switch saves the daily setting and arms one AlarmService alarm per stored hour. A row opens
 * TimePickerActivity, whose result relabels that row and, with the switch on, re-arms that hour.
 * Turning the switch off cancels every alarm. Tests move the JVM default time zone to fix the
 * wall-clock time, so restoreZone puts back the zone captured at construction after each test.
 */
package com.jaldetia.hourlyforecast.realtime.weather.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.activities.NotificationSetting;
import com.jaldetia.hourlyforecast.realtime.weather.activities.TimePickerActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.service.AlarmService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

/** J19: the notification-times screen, its time picker and the daily switch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default zone, so
     * restoreZone can return to it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void switchSchedulesTheStoredTimesAndARowPicksOne() {
        // The switch is turned on at 20:30, when the 6:00 and 12:00 times have passed: they start tomorrow.
        TimeZone.setDefault(new SimpleTimeZone((int) (20.5 * 3600000 - System.currentTimeMillis() % 86400000), "evening"));
        // The zone above makes local time read 20:30: its offset is 20.5 h minus the current UTC
        // time of day. If UTC reads 09:00, the offset is +11:30, and 09:00 + 11:30 = 20:30. With
        // nothing stored, the screen shows the default hours 6, 12 and 18.
        NotificationSetting screen = open();
        assertEquals("6:00 AM", text(screen, R.id.tv_morning_time));
        assertEquals("12:00 PM", text(screen, R.id.tv_afternoon_time));
        assertEquals("6:00 PM", text(screen, R.id.tv_night_time));

        // The first click turns the switch on, and the setting is read back as the string "true".
        screen.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notif_time_info).getVisibility());
        // Every alarm the switch armed is read back from the shadow of the application's
        // AlarmManager.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Set<Integer> hours = new TreeSet<>();
        // Each alarm must start AlarmService, carry its own local hour as the HOUR_OF_DAY extra,
        // trigger 6 to 10 minutes past the hour and lie in the future. At 20:30, the 6:00 and
        // 12:00 alarms can only pass the future check if they are set for the next day.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            assertEquals(at.get(Calendar.HOUR_OF_DAY), intent.getIntExtra("HOUR_OF_DAY", -1));
            assertTrue(at.get(Calendar.MINUTE) >= 6 && at.get(Calendar.MINUTE) <= 10);
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
        }
        // The TreeSet drops repeated hours, so this compares which hours are armed, not how many
        // alarms there are.
        assertEquals(Set.of(6, 12, 18), hours);

        // The night row must open the picker for a result with request code 1990. That intent is
        // fed to a freshly built TimePickerActivity, which must start on the stored hour 18.
        screen.findViewById(R.id.layout_night_notify).performClick();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1990, started.requestCode);
        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, started.intent).setup().get();
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        assertEquals(18, (int) timePicker.getCurrentHour());
        timePicker.setCurrentHour(21);
        timePicker.setCurrentMinute(45);
        // Done must finish the picker with RESULT_OK. The two activities are built separately, so
        // the result is handed back to the screen by hand. It comes with no data, so the screen
        // must learn 21:45 some other way than the result intent.
        picker.findViewById(R.id.btn_time_picker_done).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("9:45 PM", text(screen, R.id.tv_night_time));
        // With the switch on, the alarms move to the picked time.
        ScheduledAlarm night = alarms.getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getRequestCode() == 113).findFirst().get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(night.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.MINUTE) >= 51 && at.get(Calendar.MINUTE) <= 55);
        assertEquals(21, shadowOf(night.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));

        // The second click turns the switch off: the setting reads "false", the info row is hidden
        // and no alarm remains scheduled.
        screen.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals(View.GONE, screen.findViewById(R.id.notif_time_info).getVisibility());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** Stored hours show on the 12-hour clock (0 as 12 AM, 12 as 12 PM) with two-digit minutes. */
    @Test
    public void labelsUseTheTwelveHourClock() {
        // There is one shared minutes value for all three times, so the 5 appears on every label:
        // hour 0 reads 12 AM, 13 reads 1 PM and 23 reads 11 PM.
        PreferenceHelper.saveIntSPR("key_notiff_hour_morning", 0, app);
        PreferenceHelper.saveIntSPR("key_notiff_hour_afternoon", 13, app);
        PreferenceHelper.saveIntSPR("key_notiff_hour_night", 23, app);
        PreferenceHelper.saveIntSPR("key_notiff_minutes", 5, app);
        NotificationSetting screen = open();
        assertEquals("12:05 AM", text(screen, R.id.tv_morning_time));
        assertEquals("1:05 PM", text(screen, R.id.tv_afternoon_time));
        assertEquals("11:05 PM", text(screen, R.id.tv_night_time));
    }

    private NotificationSetting open() {
        // Runs the screen through create, start and resume with its own explicit intent, so labels
        // and the switch are bound before anything is read.
        return Robolectric.buildActivity(NotificationSetting.class, new Intent(app, NotificationSetting.class)).setup().get();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
