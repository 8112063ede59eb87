/*
 * Runs the settings screen where the user picks temperature, time-format, precipitation,
 * wind-speed and pressure units and switches the lock-screen, daily and ongoing notifications.
 * loadSettings copies stored preferences into the rows and a working Settings object. Each
 * dropdown and toggle edits only that object. The Done button then writes it back to preferences,
 * schedules or cancels the AlarmManager alarms, resets the AdHolder registries and returns to
 * MainActivity. On a normal launch, a stored "remember" flag sends the user straight to
 * MainActivity. The key_resetting_unit extra skips that check and hides the lock-screen and
 * notification sections. Each dropdown lives in its own ToolTipView field, and a null field means
 * that popup is closed.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.DisplayUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.NotificationChecker;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.LocationNetwork;
import com.jaldetia.hourlyforecast.realtime.weather.models.Settings;
import com.jaldetia.hourlyforecast.realtime.weather.network.LocationFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.service.AlarmService;
import com.jaldetia.hourlyforecast.realtime.weather.service.NotificationService;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import common.ui.statusbar.StatusBarHelper;

import java.util.Calendar;
import java.util.Random;

/**
 * Implements the tooltip click listener so that tapping an open popup clears its field. The row
 * handlers then see it as closed and open a fresh one on the next tap.
 */
public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {
    private LinearLayout layoutTempSetting;
    private LinearLayout layoutTimeSetting;
    private LinearLayout layoutPrecipitationSetting;
    private LinearLayout layoutWindSpeedSetting;
    private LinearLayout layoutPressureSetting;

    private TextView txtTempSetting;
    private TextView txtTimeSetting;
    private TextView txtPrecipitationSetting;
    private TextView txtWindSpeedSetting;
    private TextView txtPressureSetting;

    private NotificationChecker notificationChecker;
    /**
     * Holds the choices made on the screen. It is filled by loadSettings and changed by the
     * dropdowns and toggles, but it is only written to preferences when Done is tapped, so leaving
     * with back discards the edits.
     */
    private Settings settings = new Settings();

    private ToggleButton lockScreenToggle;
    ToggleButton dailyNotificationToggle;

    ToggleButton ongoingNotificationToggle;
    private ScrollView settingScroll;
    private Toolbar toolbar;
    private LinearLayout mainView;
    private LinearLayout statusBarOverlay;
    /**
     * Each dropdown field holds the popup that is currently shown, or null. Every path that
     * removes a popup also sets its field to null, because the row click handlers use null to
     * decide whether to open or close.
     */
    private ToolTipView tempDropdown;
    private ToolTipView timeDropdown;
    private ToolTipView precipitationDropdown;
    private ToolTipView windSpeedDropdown;
    private ToolTipView pressureDropdown;
    /**
     * The layout that hosts all five popups; each show method anchors its tooltip to a dropdown
     * image inside it.
     */
    private ToolTipRelativeLayout popupParent;

    /**
     * Set from the launch intent. When true, onCreate skips the remembered-settings redirect and
     * loadSettings hides the lock-screen, notification and status-bar sections and shows the
     * toolbar.
     */
    private boolean resettingUnit = false;
    /**
     * Instance used for the boolean preference keys; string and int keys go through the static
     * PreferenceHelper methods instead.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    // Daily alarms at the stored times (6, 12 and 18 o'clock by default), shifted by a few random
    // minutes and seconds
    private void scheduleDailyAlarms() {
        // One offset is drawn for all three alarms, so they share the same minute and second.
        // nextInt(5) gives 0..4, so the minute is the stored one plus 6..10 (at most 59); nextInt(59)
        // gives a second of 0..58. Example: 2 and 30 give 06:08:30, 12:08:30 and 18:08:30.
        int minuteOffset = new Random().nextInt(5);
        int second = new Random().nextInt(59);
        int minute = Math.min(59, PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0) + 6 + minuteOffset);
        // Request codes 111, 112 and 113 must stay the same as in cancelDailyAlarms, since the
        // PendingIntents are matched by request code to cancel them.
        scheduleDailyAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6), minute, second);
        scheduleDailyAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12), minute, second);
        scheduleDailyAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18), minute, second);

    }

    /**
     * Starts a repeating RTC_WAKEUP alarm that fires NotificationService right away and then every
     * half hour. Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
     * the same intent, so calling this again does not stack alarms. cancelNotificationService
     * builds the same PendingIntent to stop it.
     */
    private void startNotificationService() {
        Intent notificationIntent = new Intent(getContext(), NotificationService.class);
        AlarmManager notificationAlarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        PendingIntent notificationPendingIntent = PendingIntent.getService(getContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),AlarmManager.INTERVAL_HALF_HOUR, notificationPendingIntent);
    }

    /**
     * Builds a vertical list with a Celsius and a Fahrenheit entry and shows it as a tooltip under
     * the temperature row. Tapping an entry copies its text into the row label, sets
     * settings.isTemperatureF, and removes the popup and clears the field. Nothing is saved until
     * Done.
     */
    private void showTempDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtTemperatureC = new TextView(this);
        txtTemperatureC.setText(getString(R.string.C));
        txtTemperatureC.setTextColor(Color.parseColor("#E91E63"));
        txtTemperatureC.setPadding(50, 10, 50, 10);
        linearLayout.addView(txtTemperatureC);

        txtTemperatureC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtTempSetting.setText(txtTemperatureC.getText());
                settings.isTemperatureF = false;
                if (tempDropdown != null) {
                    tempDropdown.remove();
                    tempDropdown = null;
                }
            }
        });

        TextView txtTemperatureF = new TextView(this);
        txtTemperatureF.setText(getString(R.string.F));
        txtTemperatureF.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtTemperatureF);
        txtTemperatureF.setPadding(50, 10, 50, 10);

        txtTemperatureF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtTempSetting.setText(txtTemperatureF.getText());
                settings.isTemperatureF = true;
                if (tempDropdown != null) {
                    tempDropdown.remove();
                    tempDropdown = null;
                }
            }
        });
        // The popup is anchored to the temperature dropdown image. Registering this activity as
        // click listener lets onToolTipViewClicked null the field when the tooltip itself is
        // tapped.
        ToolTip toolTipBuilder = new ToolTip();
        toolTipBuilder.withContentView(linearLayout);
        tempDropdown = popupParent.showToolTipForView(toolTipBuilder, findViewById(R.id.img_temp_dropdown));
        tempDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Same pattern as the temperature list. The 12-hour entry sets isTimeFormat12 to true and the
     * 24-hour entry sets it to false.
     */
    private void showTimeDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtTwelveHour = new TextView(this);
        txtTwelveHour.setText(getString(R.string.TwelveHour));
        txtTwelveHour.setTextColor(Color.parseColor("#E91E63"));
        txtTwelveHour.setPadding(50, 10, 50, 10);
        linearLayout.addView(txtTwelveHour);

        txtTwelveHour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtTimeSetting.setText(txtTwelveHour.getText());
                settings.isTimeFormat12 = true;
                if (timeDropdown != null) {
                    timeDropdown.remove();
                    timeDropdown = null;
                }
            }
        });

        TextView txtTwentyFourHour = new TextView(this);
        txtTwentyFourHour.setText(getString(R.string.TwentyFourHour));
        txtTwentyFourHour.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtTwentyFourHour);
        txtTwentyFourHour.setPadding(50, 10, 50, 10);

        txtTwentyFourHour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtTimeSetting.setText(txtTwentyFourHour.getText());
                settings.isTimeFormat12 = false;
                if (timeDropdown != null) {
                    timeDropdown.remove();
                    timeDropdown = null;
                }
            }
        });
        ToolTip toolTipBuilder = new ToolTip();
        toolTipBuilder.withContentView(linearLayout);
        timeDropdown = popupParent.showToolTipForView(toolTipBuilder, findViewById(R.id.img_time_dropdown));
        timeDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Three entries map to wind-speed codes 0 for km, 1 for miles and 2 for metres per second.
     * These are the same codes loadSettings turns back into labels, so the two places must change
     * together.
     */
    private void showWindSpeedDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtKm = new TextView(this);
        txtKm.setText(getString(R.string.distance_km));
        txtKm.setTextColor(Color.parseColor("#E91E63"));
        txtKm.setPadding(50, 10, 50, 10);
        linearLayout.addView(txtKm);

        txtKm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtWindSpeedSetting.setText(txtKm.getText());
                settings.windSpeedUnit = 0;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        TextView txtMile = new TextView(this);
        txtMile.setText(getString(R.string.distance_mi));
        txtMile.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtMile);
        txtMile.setPadding(50, 10, 50, 10);

        txtMile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtWindSpeedSetting.setText(txtMile.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        TextView txtMeterPerSeconds = new TextView(this);
        txtMeterPerSeconds.setText(getString(R.string.distance_mpers));
        txtMeterPerSeconds.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtMeterPerSeconds);
        txtMeterPerSeconds.setPadding(50, 10, 50, 10);

        txtMeterPerSeconds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtWindSpeedSetting.setText(txtMeterPerSeconds.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });
        ToolTip toolTipBuilder = new ToolTip();
        toolTipBuilder.withContentView(linearLayout);
        windSpeedDropdown = popupParent.showToolTipForView(toolTipBuilder, findViewById(R.id.img_wind_speed_dropdown));
        windSpeedDropdown.setOnToolTipViewClickedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the result for request code 1102 arrives and the lock-screen permission is still
        // missing, the toggle is unchecked. setChecked(false) fires the toggle's listener, which
        // also sets settings.isLockScreen to false.
        if (requestCode == 1102){
            if (!WeatherUtils.hasLockScreenPermission(this)){
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leaves without the Done path, so nothing chosen on this screen is saved; only the
        // slide animation is applied.
        SettingActivity.this.overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to make the status bar translucent is logged and ignored so the screen still
        // opens.
        try {
            StatusBarHelper.applyTranslucentStatusBar(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_setting);

        try {
            // getExtras() is null when the activity starts without extras. The resulting exception
            // is swallowed and resettingUnit stays false.
            resettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception ignored) {

        }

        // On a normal launch with settings already remembered, the activity has just finished and
        // forwarded to MainActivity. Returning here stops views from being wired on a screen that
        // is closing.
        if (!resettingUnit && redirectIfRemembered()) return;

        notificationChecker = new NotificationChecker(getContext());

        TextView doneView = findViewById(R.id.tvDone);

        lockScreenToggle = findViewById(R.id.tgLock_settings);

        layoutTempSetting = findViewById(R.id.layout_temp_setting);
        layoutTimeSetting = findViewById(R.id.layout_time_setting);
        layoutPrecipitationSetting = findViewById(R.id.layout_precipitation_setting_setting);
        layoutWindSpeedSetting = findViewById(R.id.layout_wind_speed_setting_setting);
        layoutPressureSetting = findViewById(R.id.layout_pressure_setting);

        dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);

        ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);

        txtTempSetting = findViewById(R.id.txt_temp_setting);
        txtTimeSetting = findViewById(R.id.txt_time_setting);
        txtPrecipitationSetting = findViewById(R.id.txt_precipitation_setting);
        txtWindSpeedSetting = findViewById(R.id.txt_wind_speed_setting);
        txtPressureSetting = findViewById(R.id.txt_pressure_setting);

        settingScroll = findViewById(R.id.setting_scroll);
        toolbar = findViewById (R.id.toolbar);
        mainView = findViewById(R.id.main_view);
        statusBarOverlay = findViewById(R.id.status_bar_overlay);

        // Checking the lock-screen toggle without the permission starts the permission request.
        // The flag is still set to true at once, and onActivityResult unchecks it if the
        // permission was not granted.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !WeatherUtils.hasLockScreenPermission(SettingActivity.this)){
                    WeatherUtils.requestLockScreenPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            }
        });

        // Both notification toggles close any open popup before recording their new state in
        // settings.
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissDropdowns();
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissDropdowns();
                settings.isOngoingNotification = isChecked;
            }
        });
        // When notifications are disabled for the app, both toggles are made non-clickable. They
        // still show the stored state that loadSettings puts into them.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        // Done saves everything and leaves. It starts MainActivity, writes the preferences,
        // updates the alarms, resets the AdHolder registries, and then finishes this activity.
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getContext(), MainActivity.class);
                SettingActivity.this.startActivity(mainIntent);
                SettingActivity.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);

                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // Once KEY_REMEMBER is "true", later normal launches of this activity go straight
                // to MainActivity through redirectIfRemembered.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getCurrentActivity());
                // The whole Settings object is saved under KEY_SETTINGS. The individual keys below
                // are written as well, and loadSettings reads those keys rather than the object.
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());

                // These flags are stored as the strings "true" or "false", which loadSettings
                // reads back with Boolean.parseBoolean. The lock-screen and ongoing flags are
                // stored as real booleans instead.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + settings.isTimeFormat12, BaseActivity.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "" + settings.isDistanceKm, BaseActivity.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + settings.isTemperatureF, BaseActivity.getCurrentActivity());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "" + settings.isDailyNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());

                // The unit choices are stored as int codes. Precipitation uses 0 mm and 1 inch,
                // wind speed 0 km, 1 mi and 2 m/s, and pressure 0 mmHg, 1 hPa, 2 atm and 3 mbar.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);

                // The alarms change only when notifications are enabled. The two blocks check this
                // separately, so with notifications off the same toast is shown for each block and
                // no alarm is scheduled or cancelled.
                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyAlarms();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isOngoingNotification) {
                        startNotificationService();
                    } else {
                        cancelNotificationService();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // The three AdHolder registries are reset after the new unit preferences have been
                // written.
                AdHolder.DistanceUnitRegistry.reset();
                AdHolder.TemperatureUnitRegistry.reset();
                AdHolder.TimeFormatRegistry.reset();

                // finish() follows startActivity, so this screen is removed from the back stack
                // and MainActivity stays on top.
                SettingActivity.this.finish();
                SettingActivity.this.overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);

            }
        });

        popupParent = findViewById(R.id.popup_parrent);
        // The popup host is made visible so the tooltips anchored inside it can be drawn.
        popupParent.setVisibility(View.VISIBLE);

        // Each row toggles its own popup. A tap while it is closed first closes any other popup
        // and then opens this one, and a tap while it is open closes it. At most one dropdown is
        // shown at a time.
        layoutTempSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tempDropdown == null) {
                    dismissDropdowns();
                    showTempDropdown();
                } else {
                    tempDropdown.remove();
                    tempDropdown = null;
                }
            }
        });

        layoutTimeSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (timeDropdown == null) {
                    dismissDropdowns();
                    showTimeDropdown();
                } else {
                    timeDropdown.remove();
                    timeDropdown = null;
                }
            }
        });

        layoutPrecipitationSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (precipitationDropdown == null) {
                    dismissDropdowns();
                    showPrecipitationDropdown();
                } else {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }
            }
        });

        layoutWindSpeedSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (windSpeedDropdown == null) {
                    dismissDropdowns();
                    showWindSpeedDropdown();
                } else {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        layoutPressureSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pressureDropdown == null) {
                    dismissDropdowns();
                    showPressureDropdown();
                } else {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        // Tapping the background or scrolling the settings list closes whichever popup is open.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDropdowns();
            }
        });

        settingScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                dismissDropdowns();
            }
        });

        // loadSettings runs last because it needs the views found above. Its setChecked calls fire
        // the toggle listeners already attached, which also copy the values into settings and call
        // dismissDropdowns while no popup is open yet.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Location detection starts on every resume, so it runs again each time the screen comes
        // back to the foreground.
        super.onResume();
        LocationFetcher locationFetcher = new LocationFetcher(this);
        locationFetcher.detectLocation(this);
    }

    /**
     * Rebuilds the three PendingIntents with the same component and request codes as
     * scheduleDailyAlarm. Intent extras take no part in PendingIntent matching, so these match the
     * scheduled ones even without the HOUR_OF_DAY extra. FLAG_CANCEL_CURRENT cancels the existing
     * PendingIntent, and alarm.cancel removes the alarm.
     */
    private void cancelDailyAlarms() {
        int requestCode1 = 111;

        int requestCode2 = 112;
        int requestCode3 = 113;
        Intent alarmService = new Intent(this, AlarmService.class);
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        PendingIntent pending1 = PendingIntent.getService(this, requestCode1,
                alarmService, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pending2 = PendingIntent.getService(this, requestCode2,
                alarmService, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pending3 = PendingIntent.getService(this, requestCode3,
                alarmService, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pending1);
        alarm.cancel(pending2);
        alarm.cancel(pending3);
    }

    /**
     * Builds the PendingIntent exactly as startNotificationService does, with request code 0, so
     * AlarmManager.cancel matches and removes the half-hourly alarm.
     */
    private void cancelNotificationService() {
        Intent notificationIntent = new Intent(getContext(), NotificationService.class);
        AlarmManager notificationAlarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        PendingIntent notificationPendingIntent = PendingIntent.getService(getContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationAlarmManager.cancel(notificationPendingIntent);
    }

    /**
     * Removes every open popup and nulls its field. Fields that are already null are skipped, so
     * it can be called at any time.
     */
    private void dismissDropdowns() {
        if (tempDropdown != null) {
            tempDropdown.remove();
            tempDropdown = null;
        }
        if (timeDropdown != null) {
            timeDropdown.remove();
            timeDropdown = null;
        }
        if (precipitationDropdown != null) {
            precipitationDropdown.remove();
            precipitationDropdown = null;
        }
        if (windSpeedDropdown != null) {
            windSpeedDropdown.remove();
            windSpeedDropdown = null;
        }
        if (pressureDropdown != null) {
            pressureDropdown.remove();
            pressureDropdown = null;
        }
    }

    /**
     * Returns true and forwards to MainActivity when KEY_REMEMBER parses as true.
     * Boolean.parseBoolean gives false for null or for any text other than "true" (case ignored),
     * so a missing key counts as a first launch.
     */
    private boolean redirectIfRemembered() {
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));

        if (isRemember){
            Intent intentMain = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with NEW_TASK makes MainActivity the top of its task, and the
            // no-animation flag starts it without a transition.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A location passed in by a widget is forwarded to MainActivity, together with
            // KEY_HAS_WIDGET set to true.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intentMain.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intentMain.putExtra("KEY_HAS_WIDGET", true);
            }
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intentMain);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }else {
            // When nothing is remembered, first-launch preparation runs and false is returned, so
            // onCreate goes on to build the screen.
            WeatherUtils.prepareFirstLaunch(getContext());
        }
        return isRemember;
    }

    /**
     * Copies each stored preference into both the row label and settings. Missing string keys
     * parse as false, giving Celsius and 24-hour time. The int keys default to 0 for precipitation
     * and wind speed and to 1 (hPa) for pressure.
     */
    private void loadSettings() {
        Boolean isTemperatureF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        txtTempSetting.setText(getString(isTemperatureF ? R.string.F : R.string.C));
        settings.isTemperatureF = isTemperatureF;

        Boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        txtTimeSetting.setText(getString(isTimeFormat12 ? R.string.TwelveHour : R.string.TwentyFourHour));
        settings.isTimeFormat12 = isTimeFormat12;

        int pUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        // Any stored precipitation code other than 0 is shown as inches, but the raw code is kept
        // in settings.
        txtPrecipitationSetting.setText(getString(pUnit==0? R.string.mm_str : R.string.inch_str));
        settings.precipitationUnit = pUnit;

        int wsUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        // A wind-speed code of 1 shows miles, 2 shows metres per second, and any other value shows
        // km.
        String windSpeed = wsUnit==1? getString(R.string.distance_mi) :
                (wsUnit==2? getString(R.string.distance_mpers) : getString(R.string.distance_km));
        txtWindSpeedSetting.setText(windSpeed);
        settings.windSpeedUnit = wsUnit;

        int prUnit =  PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        // Codes 0 to 3 select mmHg, hPa, atm and mbar, and any other code shows hPa. The raw code
        // is still copied into settings, so a stored 7 is labelled hPa and written back as 7 on
        // Done.
        String pressure = prUnit == 0? getString(R.string.mmhg_str) :
                (prUnit == 1? getString(R.string.hpa_str) :
                        (prUnit == 2? getString(R.string.atm_str) :
                                (prUnit == 3? getString(R.string.mbar_str) : getString(R.string.hpa_str))));
        txtPressureSetting.setText(pressure);
        settings.pressureUnit = prUnit;

        Boolean isTimeNotific = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        // setChecked fires the toggle listener, which already sets the same settings field. The
        // explicit assignment after it also covers the case where the checked state does not
        // change and no listener fires.
        dailyNotificationToggle.setChecked(isTimeNotific);
        settings.isDailyNotification = isTimeNotific;

        Boolean isOngoingNotific = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        ongoingNotificationToggle.setChecked(isOngoingNotific);
        settings.isOngoingNotification = isOngoingNotific;

        Boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        lockScreenToggle.setChecked(isLockScreen);
        settings.isLockScreen = isLockScreen;

        // In resetting mode only the unit rows stay visible. The overlay takes the height of the
        // status bar, the main view pads only the bottom for the navigation bar, and the toolbar's
        // navigation icon acts as back, which leaves without saving.
        if (resettingUnit) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            layoutParams.height = DisplayUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(layoutParams);
            mainView.setPadding(0, 0, 0, DisplayUtils.getNavigationBarHeight(this));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // In a normal launch the main view pads the top for the status bar and the bottom for
            // the navigation bar.
            mainView.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, DisplayUtils.getNavigationBarHeight(this));
        }

    }

    /**
     * Precipitation list with two entries: mm sets code 0 and inch sets code 1. Each entry closes
     * the popup after updating the label and settings.
     */
    private void showPrecipitationDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtmm = new TextView(this);
        txtmm.setText(getString(R.string.mm_str));
        txtmm.setTextColor(Color.parseColor("#E91E63"));
        txtmm.setPadding(50, 10, 50, 10);
        linearLayout.addView(txtmm);

        txtmm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPrecipitationSetting.setText(txtmm.getText());
                settings.precipitationUnit = 0;
                if (precipitationDropdown != null) {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }
            }
        });

        TextView txtInch = new TextView(this);
        txtInch.setText(getString(R.string.inch_str));
        txtInch.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtInch);
        txtInch.setPadding(50, 10, 50, 10);

        txtInch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPrecipitationSetting.setText(txtInch.getText());
                settings.precipitationUnit = 1;
                if (precipitationDropdown != null) {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }
            }
        });
        ToolTip toolTipBuilder = new ToolTip();
        toolTipBuilder.withContentView(linearLayout);
        precipitationDropdown = popupParent.showToolTipForView(toolTipBuilder, findViewById(R.id.img_precipitation_dropdown));
        precipitationDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Pressure list with four entries that set codes 0 mmHg, 1 hPa, 2 atm and 3 mbar. These match
     * the labels in loadSettings.
     */
    private void showPressureDropdown() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtMmHg = new TextView(this);
        txtMmHg.setText(getString(R.string.mmhg_str));
        txtMmHg.setTextColor(Color.parseColor("#E91E63"));
        txtMmHg.setPadding(50, 10, 50, 10);
        linearLayout.addView(txtMmHg);

        txtMmHg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPressureSetting.setText(txtMmHg.getText());
                settings.pressureUnit = 0;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        TextView txtHpa = new TextView(this);
        txtHpa.setText(getString(R.string.hpa_str));
        txtHpa.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtHpa);
        txtHpa.setPadding(50, 10, 50, 10);

        txtHpa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPressureSetting.setText(txtHpa.getText());
                settings.pressureUnit = 1;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        TextView txtAtm = new TextView(this);
        txtAtm.setText(getString(R.string.atm_str));
        txtAtm.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtAtm);
        txtAtm.setPadding(50, 10, 50, 10);

        txtAtm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPressureSetting.setText(txtAtm.getText());
                settings.pressureUnit = 2;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        TextView txtMbar = new TextView(this);
        txtMbar.setText(getString(R.string.mbar_str));
        txtMbar.setTextColor(Color.parseColor("#E91E63"));
        linearLayout.addView(txtMbar);
        txtMbar.setPadding(50, 10, 50, 10);

        txtMbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPressureSetting.setText(txtMbar.getText());
                settings.pressureUnit = 3;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });
        ToolTip toolTipBuilder = new ToolTip();
        toolTipBuilder.withContentView(linearLayout);
        pressureDropdown = popupParent.showToolTipForView(toolTipBuilder, findViewById(R.id.img_pressure_dropdown));
        pressureDropdown.setOnToolTipViewClickedListener(this);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
        SettingActivity.this.overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    public void onRequestSuccess(RequestType type, String response, String extra) {
        super.onRequestSuccess(type, response, extra);
        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (response.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                    LocationNetwork model = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                    }.getType());

                    String countryCode = model.country_code;
                } catch (Exception ex) {
                    // a malformed location response is ignored
                }
            }
        }
    }

    /**
     * Sets a daily repeating alarm at the given hour, minute and second, today or, once that time
     * has passed, tomorrow, while milliseconds keep the current value.
     */
    private void scheduleDailyAlarm(int requestCode, int hour, int minute, int second) {
        // The hour goes into the intent as an extra. Extras do not affect PendingIntent matching,
        // so only the request code tells the three daily alarms apart.
        Intent alarmService = new Intent(getContext(), AlarmService.class);
        alarmService.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getService(this, requestCode,
                alarmService, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // If the target time today has already passed, the first alarm moves to tomorrow. For
        // example, at 14:00 the 12-o'clock slot starts tomorrow and the 18-o'clock slot starts
        // today.
        if (cal.before(Calendar.getInstance())) cal.add(Calendar.DATE, 1);
        long time = cal.getTimeInMillis();
        // The alarm repeats every INTERVAL_DAY from the first trigger time. RTC_WAKEUP wakes the
        // device to deliver it.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pending);
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        if (tempDropdown == toolTipView) {
            tempDropdown = null;
        } else if (timeDropdown == toolTipView) {
            timeDropdown = null;
        } else if (precipitationDropdown == toolTipView) {
            precipitationDropdown = null;
        } else if (windSpeedDropdown == toolTipView) {
            windSpeedDropdown = null;
        } else if (pressureDropdown == toolTipView) {
            pressureDropdown = null;
        }
    }
}
