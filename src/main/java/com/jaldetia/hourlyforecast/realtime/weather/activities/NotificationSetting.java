/*
 * Lets the user turn daily weather notifications on or off and pick morning, afternoon and night
 * times through TimePickerActivity. Times are kept in preferences as one hour per slot plus a
 * single minute value shared by all three; updateTimeLabels shows them in 12-hour form and
 * restores the switch. Turning the switch on cancels and reschedules three daily repeating
 * AlarmManager alarms that start AlarmService, using request codes 111, 112 and 113; turning it
 * off only cancels them. Returning from the picker with RESULT_OK while the switch is on
 * reschedules with the new times. The switch listener is attached only when NotificationChecker
 * reports notifications enabled.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.service.AlarmService;
import com.jaldetia.hourlyforecast.realtime.weather.util.DisplayUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.NotificationChecker;
import com.extras.appearance.StatusBarHelper;

import java.util.Calendar;
import java.util.Random;

public class NotificationSetting extends AppCompatActivity {

    private TextView morningTimeText;
    private TextView afternoonTimeText;
    private TextView nightTimeText;
    private ToggleButton notificationToggle;
    private LinearLayout morningLayout;
    private LinearLayout afternoonLayout;
    private LinearLayout nightLayout;
    private Toolbar toolbar;
    /**
     * Created in onCreate before the first updateTimeLabels call, which reads it.
     */
    private NotificationChecker notificationChecker;

    /**
     * Request codes 111 to 113 must match those given to scheduleAlarm, because
     * AlarmManager.cancel finds an alarm by a PendingIntent with the same component and request
     * code. Extras are not part of that match, so this plain Intent still matches the scheduled
     * ones.
     */
    private void cancelAlarms() {
        // Cancel all alarms
        Intent intent = new Intent(NotificationSetting.this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        
        PendingIntent pendingIntent1 = PendingIntent.getService(NotificationSetting.this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent1);
        
        PendingIntent pendingIntent2 = PendingIntent.getService(NotificationSetting.this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent2);
        
        PendingIntent pendingIntent3 = PendingIntent.getService(NotificationSetting.this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent3);
    }

    /**
     * Reads all three slot times, shifts them later by the same random amount and schedules each
     * one.
     */
    private void scheduleAlarms() {
        // Get times from preferences
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", NotificationSetting.this, 6);
        // All three slots read the same minute key, so every alarm fires at the same minute past
        // its own hour.
        int morningClock = PreferenceHelper.getIntSPR("key_notiff_minutes", NotificationSetting.this, 0);
        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", NotificationSetting.this, 12);
        int afternoonClock = PreferenceHelper.getIntSPR("key_notiff_minutes", NotificationSetting.this, 0);
        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", NotificationSetting.this, 18);
        int nightClock = PreferenceHelper.getIntSPR("key_notiff_minutes", NotificationSetting.this, 0);
        
        // Random minute offset (0-4), shared by all alarms
        int minutesOffset = new Random().nextInt(5);
        
        // Random second (0-58), shared by all alarms
        int seconds = new Random().nextInt(59);
        
        // Shift each alarm by 6 minutes plus the random offset
        morningClock += 6 + minutesOffset;
        // With the default hours 6, 12 and 18 and minute 0, the alarms land between 6:06 and 6:10,
        // 12:06 and 12:10, and 18:06 and 18:10, all with the same second.
        afternoonClock += 6 + minutesOffset;
        nightClock += 6 + minutesOffset;
        
        // Ensure minutes don't exceed 59
        if (morningClock > 59) {
            // Clamped rather than carried into the next hour: a stored minute of 58 with offset 3
            // gives 58+6+3=67, which becomes 59 within the same hour, while a stored 10 with
            // offset 2 gives 18.
            morningClock = 59;
        }
        if (afternoonClock > 59) {
            afternoonClock = 59;
        }
        if (nightClock > 59) {
            nightClock = 59;
        }

        // Schedule morning alarm
        scheduleAlarm(111, morningHour, morningClock, seconds);
        
        // Schedule afternoon alarm
        scheduleAlarm(112, afternoonHour, afternoonClock, seconds);
        
        // Schedule evening alarm
        scheduleAlarm(113, nightHour, nightClock, seconds);
    }

    /**
     * Shows the three stored times as h:mm AM/PM, then restores the switch and the time-info
     * section from the saved daily flag; called from onCreate and after every picker return.
     */
    private void updateTimeLabels() {
        // Update morning time label
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningClock = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        // Minutes are padded to two digits, e.g. "8:05 PM".
        String morningMinute = morningClock < 10 ? "0" + morningClock : morningClock + "";
        String morningTimeLabel = "AM";
        // Hours 12 to 23 become PM and are reduced modulo 12, and the label then shows 0 as 12. So
        // 18 shows as 6 PM, 12 as 12 PM and 0 as 12 AM.
        if (morningHour >= 12) {
            morningHour = morningHour % 12;
            morningTimeLabel = "PM";
        }
        morningTimeText.setText((morningHour == 0 ? 12 : morningHour) + ":" + morningMinute + " " + morningTimeLabel);

        // Update afternoon time label
        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int afternoonClock = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String afternoonMinute = afternoonClock < 10 ? "0" + afternoonClock : afternoonClock + "";
        String afternoonTimeLabel = "AM";
        if (afternoonHour >= 12) {
            afternoonHour = afternoonHour % 12;
            afternoonTimeLabel = "PM";
        }
        afternoonTimeText.setText((afternoonHour == 0 ? 12 : afternoonHour) + ":" + afternoonMinute + " " + afternoonTimeLabel);

        // Update night time label
        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int nightClock = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        String nightMinute = nightClock < 10 ? "0" + nightClock : nightClock + "";
        String nightTimeLabel = "AM";
        if (nightHour >= 12) {
            nightHour = nightHour % 12;
            nightTimeLabel = "PM";
        }
        nightTimeText.setText((nightHour == 0 ? 12 : nightHour) + ":" + nightMinute + " " + nightTimeLabel);

        // Set toggle state
        if (notificationChecker.isEnabled()) {
            // When notifications are not enabled, the switch keeps the clickable state its layout
            // gives it.
            notificationToggle.setClickable(true);
        }
        
        // The flag is stored as the text "true" or "false"; Boolean.parseBoolean gives false for
        // any other value, including null, so an unset flag means off.
        boolean isDailyNotificationEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        // In onCreate this runs before the listener exists, so restoring the state schedules
        // nothing; on later calls, the listener fires only if the stored value differs from the
        // current state.
        notificationToggle.setChecked(isDailyNotificationEnabled);
        
        // Show/hide time info based on daily notification status
        if (isDailyNotificationEnabled) {
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
        }
    }

    /**
     * Labels are refreshed for any requestCode or resultCode. A time picked while the daily switch
     * is on moves the alarms to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Update labels when returning from TimePicker
        updateTimeLabels();
        // Rescheduling depends on the switch state, so no alarms are created here while daily
        // notifications are off.
        if (resultCode == RESULT_OK && notificationToggle.isChecked()) {
            cancelAlarms();
            scheduleAlarms();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.applyStatusBarColor(this, 0);
        setContentView(R.layout.activity_notification_setting);
        
        // Adjust status bar height
        LinearLayout statusBarOverlay = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
        // Makes the overlay exactly as tall as the system status bar.
        params.height = DisplayUtils.getStatusBarHeight(this);
        statusBarOverlay.setLayoutParams(params);

        // Initialize notification checker
        notificationChecker = new NotificationChecker(getApplicationContext());
        
        // Initialize time layout buttons
        morningLayout = findViewById(R.id.layout_morning_notify);
        afternoonLayout = findViewById(R.id.layout_afternoon_notify);
        nightLayout = findViewById(R.id.layout_night_notify);
        
        // Initialize time label text views
        morningTimeText = findViewById(R.id.tv_morning_time);
        afternoonTimeText = findViewById(R.id.tv_afternoon_time);
        nightTimeText = findViewById(R.id.tv_night_time);
        
        // Initialize daily notification toggle
        notificationToggle = findViewById(R.id.toggle_notiff_show);
        
        // Update time labels
        updateTimeLabels();
        
        // Set up click listeners for time selection
        morningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 0); // Morning
                // Every picker uses request code 1990, so the slot reaches TimePickerActivity only
                // through the key_time_type_notify extra.
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        afternoonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 1); // Afternoon
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        nightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 2); // Night
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        // Set up toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // Without this listener, flipping the switch neither saves the flag nor changes any alarm.
        if (notificationChecker.isEnabled()) {
            // Set up daily notification toggle listener
            notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Saves the flag as text first, so updateTimeLabels restores the same state later.
                // It then either reschedules all three alarms and shows the time info, or cancels
                // them and hides it.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Save daily notification preference
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", isChecked + "", NotificationSetting.this);
                    if (isChecked) {
                        // Cancel existing alarms and reschedule
                        cancelAlarms();
                        scheduleAlarms();
                        // Show time info when enabled
                        findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                    } else {
                        // Cancel alarms when disabled
                        cancelAlarms();
                        // Hide time info when disabled
                        findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Schedules a daily repeat at the given time, from today or, when that time has passed, from
     * tomorrow. The milliseconds stay at their current value.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent intent = new Intent(NotificationSetting.this, AlarmService.class);
        // The slot's hour travels to AlarmService as an extra; the request code, not this extra,
        // tells the three PendingIntents apart.
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this request code, so the new
        // hour extra replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getService(NotificationSetting.this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // At 20:00, an 18:09:30 alarm is already past, so it first fires tomorrow at 18:09:30; at
        // 07:00 it would fire today.
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
        
        // RTC_WAKEUP uses wall-clock time and wakes the device; INTERVAL_DAY repeats every 24
        // hours from the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
