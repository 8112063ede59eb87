/*
 * Runs the navigation drawer of the main weather screen: its rows open pages, dialogs, mail, share
 * or store links, and its toggles store unit, time-format, lock-screen, notification, news and
 * auto-background settings in shared preferences. The host, which must be MainActivity and
 * implement NavigationDrawerCallbacks, calls setUp to place the drawer layout and its toggle in
 * static fields that closeDrawer, selectItem and onOptionsItemSelected then use. initViews loads
 * each toggle's state before attaching its listener, and onResume, the refresh methods,
 * onLockScreenChanged and a broadcast receiver reload those states later. The lock-screen toggle's
 * listener skips changes made from code through the shared ignoreCheckChange flag. Daily alarms
 * and a half-hourly notification are set with AlarmManager, and each cancel path rebuilds a
 * PendingIntent with the same component and request code.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chanel.lib.MailHelper;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.activities.NotificationSetting;
import com.jaldetia.hourlyforecast.realtime.weather.activities.SettingActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.AppLinks;
import com.jaldetia.hourlyforecast.realtime.weather.util.NotificationChecker;
import com.jaldetia.hourlyforecast.realtime.weather.util.PermissionHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.Settings;
import com.jaldetia.hourlyforecast.realtime.weather.news.WeatherNewsSettings;
import com.jaldetia.hourlyforecast.realtime.weather.service.AlarmService;
import com.jaldetia.hourlyforecast.realtime.weather.service.NotificationService;
import com.jaldetia.hourlyforecast.realtime.weather.service.ServiceLockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.LockListener;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.KWidgetProvider;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.NewWidgetProviderTrans;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetProvider;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetProviderTrans;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Handles its own rows as a View.OnClickListener and hears lock-screen changes from the host as a
 * LockListener.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment
        implements View.OnClickListener, LockListener {
    /**
     * Static, so every instance of this fragment shares the drawer stored by setUp; closeDrawer
     * and selectItem skip closing while it is still null.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Created in setUp; onOptionsItemSelected calls it without a null check, so setUp has to run
     * before any options item is chosen.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Last position passed to selectItem, saved in onSaveInstanceState and restored in onCreate;
     * it starts at 1, the position the home row selects.
     */
    private int selectedPosition = 1;
    /**
     * The host cast in onAttach and cleared in onDetach, so selectItem forwards a selection only
     * while attached.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Mirrors navigation_drawer_learned in the default shared preferences; the first drawer
     * opening sets both to true.
     */
    private boolean userLearnedDrawer;
    private View fragmentView;
    private MainActivity hostActivity;
    private ToggleButton temperatureToggle;
    private ToggleButton distanceToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton dailyNewsToggle;
    private TextView dailyNewsText;
    private LinearLayout dailyNewsLayout;
    private LinearLayout notificationLayout;
    private LinearLayout unitSettingsLayout;
    private TextView changeBgText;
    // Set while the lock screen toggle is changed from code, so its listener skips that change.
    private boolean ignoreCheckChange=false;
    /**
     * Set only through setLockScreenListener and told when the user turns the lock screen on or
     * confirms turning it off.
     */
    private LockListener lockScreenListener;
    private NotificationChecker notificationChecker;
    private ToggleButton autoBgToggle;
    private PreferenceHelper preferenceHelper=new PreferenceHelper();

    /**
     * Stores false, then reads the key back with a default of true to set the toggle, so the
     * toggle shows what was persisted before the host updates the background.
     */
    private void disableAutoChangeBg() {
        this.preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        this.autoBgToggle.setChecked(this.preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(),true));
        ((MainActivity) getActivity()).updateAutoChangeBg();
    }
    /**
     * Shown when the user switches the lock-screen toggle off; it cannot be cancelled, so one of
     * its two buttons decides. Turn off stops ServiceLockScreen, stores false and tells the
     * listener; keep puts the toggle back on.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NavigationDrawerFragment.this.getActivity().stopService(new Intent(NavigationDrawerFragment.this.getActivity(), ServiceLockScreen.class));
                NavigationDrawerFragment.this.preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, NavigationDrawerFragment.this.getActivity());
                NavigationDrawerFragment.this.lockScreenListener.onLockScreenChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag goes up first so the lock-screen listener, fired by setChecked(true),
                // consumes it instead of treating the change as the user switching on.
                NavigationDrawerFragment.this.ignoreCheckChange = true;
                NavigationDrawerFragment.this.lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    // Daily alarms at the stored times (6, 12 and 18 o'clock by default), each with the same
    // random minute and second.
    private void scheduleAlarms() {
        // Cancelled first, so the three request codes hold only the times set below.
        cancelAlarms();
        int randomMinutes = new Random().nextInt(5);
        int randomSeconds = new Random().nextInt(59);
        // nextInt(5) gives 0 to 4, so the minute is the stored one plus 6 to 10, at most 59.
        // nextInt(59) gives a second of 0 to 58. For example, draws of 2 and 30 fire at 06:08:30,
        // 12:08:30 and 18:08:30.
        int notificationMinute = Math.min(59, PreferenceHelper.getIntSPR("key_notiff_minutes", getActivity(), 0) + randomMinutes + 6);

        // Request codes 111, 112 and 113 give the three alarms separate PendingIntents;
        // cancelAlarms relies on the same three codes.
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", getActivity(), 6), notificationMinute, randomSeconds);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", getActivity(), 12), notificationMinute, randomSeconds);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", getActivity(), 18), notificationMinute, randomSeconds);
    }
    /**
     * ServiceLockScreen is started at once; the phone-state permission is requested only when not
     * yet granted, and the service runs either way.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent i = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(i);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }
    /**
     * Starts a repeating alarm for NotificationService under request code 0, the code
     * cancelNotification matches, and also starts the service directly.
     */
    private void scheduleNotification() {
        Intent myIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        myIntent.putExtra("pos", "5");
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first alarm is due now and repeats every half hour; RTC_WAKEUP lets it wake the
        // device.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }
    /**
     * getAppWidgetIds returns ids for one provider only, so each of the four provider classes is
     * asked in turn and its adapter_view_flipper collections are told their data changed; a
     * provider with no placed widgets gives an empty array.
     */
    private void refreshWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProvider.class));
        widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.adapter_view_flipper);

        ids = widgetManager.getAppWidgetIds(new ComponentName(getContext(), NewWidgetProviderTrans.class));
        widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.adapter_view_flipper);

        ids = widgetManager.getAppWidgetIds(new ComponentName(getContext(), KWidgetProvider.class));
        widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.adapter_view_flipper);

        ids = widgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class));
        widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.adapter_view_flipper);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                return;
            case R.id.llLocation:
                closeDrawer();
                // Locked closed, so the drawer stays shut after switching to position 0. Nothing in
                // this class unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                return;
            case R.id.llMoreApp:
                closeDrawer();
                AppLinks.openMoreApps(getContext());
                return;
            case R.id.llRate:
                closeDrawer();
                AppLinks.openAppStorePage(getContext());
                return;
            case R.id.llReportProblem:
                closeDrawer();
                // The subject is the report string, " bggraph", then the version_code string
                // resource; the feedback row builds its subject the same way with its own prefix.
                String subject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String mailBody = getString(R.string.report_hint_str);
                MailHelper.sendMail(getContext(), AdHolder.feedbackEmail, subject, mailBody);
                return;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                return;
            case R.id.llShare:
                closeDrawer();
                AppLinks.shareApp(getActivity());
                return;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is the main activity; otherwise the click
                // just closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                    return;
                }
                return;
            case R.id.llfeedback:
                closeDrawer();
                String subFeedback = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String hint = getString(R.string.feedback_hint_str);
                MailHelper.sendMail(getContext(), AdHolder.feedbackEmail, subFeedback, hint);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here and asked by the alarm and ongoing toggles, and by initViews, whether
        // notifications are enabled.
        this.notificationChecker = new NotificationChecker(getContext());
        this.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        // Only a recreated fragment restores the position; a fresh one keeps 1. A bundle without
        // the key gives 0.
        if (savedInstanceState != null) {
            this.selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The host must be MainActivity; the receiver registered on it here is unregistered from
        // the same activity in onDestroy.
        this.hostActivity = (MainActivity) getActivity();
        // Broadcasts with this action make unlockReceiver reload the lock-screen and alarm
        // toggles.
        this.hostActivity.registerReceiver(this.unlockReceiver, new IntentFilter("com.jaldetia.hourlyforecast.realtime.weather.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews needs fragmentView assigned first, because every findViewById goes through it.
        this.fragmentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        initViews();

        // Registers this fragment with the host so onLockScreenChanged can sync the toggle when
        // the lock screen changes elsewhere.
        this.hostActivity.setLockListener(this);
        return this.fragmentView;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registerReceiver call in onCreate.
        this.hostActivity.unregisterReceiver(this.unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops forwarding once the host is gone.
        this.callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item; anything it does not take goes to
        // the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag goes up before any setChecked, so a changed lock toggle has its listener
        // consume the flag instead of opening the off dialog or starting the service. setChecked
        // fires a listener only on a real change, so an unchanged lock toggle leaves the flag set,
        // which is why it is cleared at the end. The alarm and ongoing listeners do not read the
        // flag, so a differing stored value makes them schedule or cancel again and rewrite their
        // preference.
        this.ignoreCheckChange = true;
        this.alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        this.ongoingNotificationToggle.setChecked(this.preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        this.lockScreenToggle.setChecked(this.preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        this.dailyNewsToggle.setChecked(WeatherNewsSettings.isWeatherNewsEnabled(getContext()));
        // Swaps the listener around its own setChecked, so loading the stored background setting
        // writes nothing back.
        refreshAutoBgToggle();
        this.ignoreCheckChange = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("selected_navigation_drawer_position", this.selectedPosition);
    }

    /**
     * Uses the same component and request codes as scheduleAlarm; extras take no part in
     * PendingIntent matching, so the missing HOUR_OF_DAY extra does not stop the match.
     */
    private void cancelAlarms() {
        Intent myIntent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(PendingIntent.getService(getActivity(), 111, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarms.cancel(PendingIntent.getService(getActivity(), 112, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarms.cancel(PendingIntent.getService(getActivity(), 113, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Matches scheduleNotification's request code 0 and component without its pos extra, since
     * extras are not compared, and also removes the notification posted under id 1122.
     */
    private void cancelNotification() {
        Intent myIntent = new Intent(getActivity(), NotificationService.class);
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE))
                .cancel(PendingIntent.getService(getActivity(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Does nothing until setUp has stored a drawer layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void refreshTimeFormatToggle() {
        super.refreshTimeFormatToggle();
        this.timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Finds the views, fills each toggle from preferences or the stored Settings, and only then
     * attaches the listeners, so the initial setChecked calls save, schedule and cancel nothing.
     */
    public void initViews() {
        String version = "";
        TextView tv_version = this.fragmentView.findViewById(R.id.tv_version);
        // Any failure reading the package version is ignored, and tv_version keeps its layout
        // text.
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            tv_version.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception e) {
        }
        LinearLayout llNavigation = this.fragmentView.findViewById(R.id.llNavigation);
        LinearLayout llHome = this.fragmentView.findViewById(R.id.llHome);
        LinearLayout llShare = this.fragmentView.findViewById(R.id.llShare);
        LinearLayout llfeedback = this.fragmentView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = this.fragmentView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = this.fragmentView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = this.fragmentView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = this.fragmentView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = this.fragmentView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = this.fragmentView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWebsite = this.fragmentView.findViewById(R.id.ll_website);

        this.temperatureToggle = this.fragmentView.findViewById(R.id.tgTemperature);
        this.distanceToggle = this.fragmentView.findViewById(R.id.tgDistance);
        this.timeFormatToggle = this.fragmentView.findViewById(R.id.tg_time_format_menu);
        this.lockScreenToggle = this.fragmentView.findViewById(R.id.tg_lock_screen);
        this.alarmToggle = this.fragmentView.findViewById(R.id.tg_alarm);
        this.ongoingNotificationToggle = this.fragmentView.findViewById(R.id.tg_notifi_ongoing);

        this.dailyNewsText = this.fragmentView.findViewById(R.id.tv_weather_news);
        this.dailyNewsLayout = this.fragmentView.findViewById(R.id.ll_daily_weather_news);
        // The daily news row and its label are hidden; the news toggle still gets its state in
        // onResume and its listener below.
        dailyNewsText.setVisibility(View.GONE);
        dailyNewsLayout.setVisibility(View.GONE);

        this.changeBgText = this.fragmentView.findViewById(R.id.tv_change_bg);
        this.changeBgText.setSelected(true);

        this.dailyNewsToggle = this.fragmentView.findViewById(R.id.tg_daily_weather_news);
        this.autoBgToggle = this.fragmentView.findViewById(R.id.tg_backround_by_weather);
        // Checked stores true and tells the host; unchecked goes through disableAutoChangeBg.
        // refreshAutoBgToggle replaces this listener whenever it runs with a context, as it does
        // from onResume.
        this.autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        MainActivity mainActivity = (MainActivity) NavigationDrawerFragment.this.getActivity();
                        // The activity is null once the fragment is detached, so the change is
                        // dropped then; any exception here is also swallowed.
                        if (mainActivity == null) {
                            return;
                        }
                        NavigationDrawerFragment.this.preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, mainActivity);
                        mainActivity.updateAutoChangeBg();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                NavigationDrawerFragment.this.disableAutoChangeBg();
            }
        });

        this.notificationLayout = this.fragmentView.findViewById(R.id.ll_notifi);
        // Opens NotificationSetting with the enter and exit animations of the host activity.
        this.notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavigationDrawerFragment.this.getActivity(), NotificationSetting.class);
                NavigationDrawerFragment.this.getActivity().startActivity(intent);
                NavigationDrawerFragment.this.getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        this.unitSettingsLayout = this.fragmentView.findViewById(R.id.ll_unit_settings);
        this.unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // key_resetting_unit set to true goes to SettingActivity with the same animations.
                Intent intent = new Intent(NavigationDrawerFragment.this.getActivity(), SettingActivity.class);
                intent.putExtra("key_resetting_unit", true);
                NavigationDrawerFragment.this.getActivity().startActivity(intent);
                NavigationDrawerFragment.this.getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hl parameter carries the default locale's language code, for example "en".
                String lang = Locale.getDefault().getLanguage();
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID&hl=" + lang));
                NavigationDrawerFragment.this.startActivity(intent);
            }
        });
        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        // Debug builds hide the remove-ads row; its click listener stays attached.
        if (FeatureFlags.IS_DEBUG_BUILD) {
            llRemoveAds.setVisibility(View.GONE);
        }
        llWeatherRadar.setOnClickListener(this);


        // The object is read with a Gson TypeToken for Settings; a missing value falls back to a
        // new Settings with its own defaults.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // parseBoolean gives true only for the text "true" in any case, so a missing KEY_REMEMBER
        // selects the Settings branch. The value is final and captured by the unit listeners,
        // which save only if it was true when initViews ran.
        final boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // The alarm toggle is clickable only while notifications are enabled; the ongoing toggle's
        // state set here is overwritten by both branches below.
        if (this.notificationChecker.isNotificationEnabled()) {
            this.alarmToggle.setClickable(true);
            this.ongoingNotificationToggle.setChecked(true);
        } else {
            this.alarmToggle.setClickable(false);
            this.ongoingNotificationToggle.setChecked(false);
        }
        if (isRemember) {
            // With KEY_REMEMBER true each toggle comes from its own preference key; the Settings
            // branch leaves the auto-background toggle as the layout set it until
            // refreshAutoBgToggle runs in onResume.
            this.timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            this.temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            // The pages show the wind in key_wind_speed_unit, read as refreshDistanceToggle reads it.
            this.distanceToggle.setChecked(PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) != 1);
            this.alarmToggle.setChecked(this.preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            this.ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            this.lockScreenToggle.setChecked(this.preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            this.autoBgToggle.setChecked(this.preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(),true));
        } else {
            this.timeFormatToggle.setChecked(settings.isTimeFormat12);
            this.temperatureToggle.setChecked(settings.isTemperatureF);
            this.distanceToggle.setChecked(settings.isDistanceKm);
            this.alarmToggle.setChecked(settings.isDailyNotification);
            this.ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            this.lockScreenToggle.setChecked(settings.isLockScreen);
        }
        // Saves only when KEY_REMEMBER was true; then an active ongoing notification is cancelled
        // and scheduled again, and the temperature registry is notified.
        this.temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", NavigationDrawerFragment.this.getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", NavigationDrawerFragment.this.getActivity());
                    }
                    if (NavigationDrawerFragment.this.ongoingNotificationToggle.isChecked()) {
                        NavigationDrawerFragment.this.cancelNotification();
                        NavigationDrawerFragment.this.scheduleNotification();
                    }
                    AdHolder.TemperatureUnitRegistry.notifyChanged();
                }
            }
        });
        this.distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", NavigationDrawerFragment.this.getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", NavigationDrawerFragment.this.getActivity());
                    }
                    // The pages show the wind in key_wind_speed_unit: on is km/h, off mph. A unit
                    // already on that side (m/s is metric) is kept.
                    if (isChecked == (PreferenceHelper.getIntSPR("key_wind_speed_unit", NavigationDrawerFragment.this.getActivity(), 0) == 1)) {
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", isChecked ? 0 : 1, NavigationDrawerFragment.this.getActivity());
                    }
                    AdHolder.DistanceUnitRegistry.notifyChanged();
                }
            }
        });
        this.timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", NavigationDrawerFragment.this.getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", NavigationDrawerFragment.this.getActivity());
                    }
                    AdHolder.TimeFormatRegistry.notifyChanged();
                    // The ongoing notification is rescheduled without a cancel first.
                    // FLAG_CANCEL_CURRENT with request code 0 makes setRepeating replace the old
                    // alarm.
                    NavigationDrawerFragment.this.refreshWidgets();
                    if (NavigationDrawerFragment.this.ongoingNotificationToggle.isChecked()) {
                        NavigationDrawerFragment.this.scheduleNotification();
                    }
                }
            }
        });
        this.lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A pending ignore flag is consumed first, so a change made from code does nothing
                // else. Off always asks for confirmation. On saves, tells lockScreenListener and
                // starts the service only when the lock-screen permission is held; otherwise it
                // requests the permission and stores nothing, so the next onResume sets the toggle
                // back from KEY_LOCK_SCREEN.
                if (NavigationDrawerFragment.this.ignoreCheckChange) {
                    NavigationDrawerFragment.this.ignoreCheckChange = false;
                } else if (!isChecked) {
                    NavigationDrawerFragment.this.showLockScreenOffDialog();
                } else if (WeatherUtils.hasLockScreenPermission(NavigationDrawerFragment.this.getActivity())) {
                    NavigationDrawerFragment.this.preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, NavigationDrawerFragment.this.getActivity());
                    NavigationDrawerFragment.this.lockScreenListener.onLockScreenChanged(true, "LOCK_SETTINGS");
                    NavigationDrawerFragment.this.startLockScreen();
                } else {
                    WeatherUtils.requestLockScreenPermission(NavigationDrawerFragment.this.getActivity());
                }
            }
        });

        this.alarmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With notifications off a toast is shown and nothing is saved or scheduled,
                // though the toggle keeps its new state until the next reload. scheduleAlarms
                // cancels first, so switching on again replaces the three alarms.
                if (NavigationDrawerFragment.this.notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        NavigationDrawerFragment.this.scheduleAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", NavigationDrawerFragment.this.getActivity());
                    } else {
                        NavigationDrawerFragment.this.cancelAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", NavigationDrawerFragment.this.getActivity());
                    }
                } else {
                    Toast.makeText(NavigationDrawerFragment.this.getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        this.ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the alarm toggle, with the state stored as a boolean under
                // KEY_NOTIFICATION_ONGOING.
                if (NavigationDrawerFragment.this.notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        NavigationDrawerFragment.this.scheduleNotification();
                        NavigationDrawerFragment.this.preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, NavigationDrawerFragment.this.getActivity());
                    } else {
                        NavigationDrawerFragment.this.cancelNotification();
                        NavigationDrawerFragment.this.preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, NavigationDrawerFragment.this.getActivity());
                    }
                } else {
                    Toast.makeText(NavigationDrawerFragment.this.getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Turning on enables news only if it was off and asks the host to show its permission
        // dialog. Turning off while enabled either disables news directly when the host's
        // openAppSettings flag is set, clearing that flag, or opens a confirmation dialog.
        this.dailyNewsToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsSettings.isWeatherNewsEnabled(NavigationDrawerFragment.this.getContext())) {
                    WeatherNewsSettings.setWeatherNewsEnabled(NavigationDrawerFragment.this.getContext(), true);
                    ((MainActivity) NavigationDrawerFragment.this.getContext()).showNewsPermissionDialog(false);
                }
            } else if (WeatherNewsSettings.isWeatherNewsEnabled(NavigationDrawerFragment.this.getContext())) {
                if (((MainActivity) NavigationDrawerFragment.this.getContext()).openAppSettings) {
                    WeatherNewsSettings.setWeatherNewsEnabled(NavigationDrawerFragment.this.getContext(), false);
                    // The toggle is already unchecked here, so this setChecked fires no callback.
                    NavigationDrawerFragment.this.dailyNewsToggle.setChecked(false);
                    ((MainActivity) NavigationDrawerFragment.this.getContext()).openAppSettings = false;
                    return;
                }
                NavigationDrawerFragment.this.showTurnOffNewsDialog();
            }
        });
    }
    public void showTurnOffNewsDialog() {
        // The toggle goes back on first, and its listener finds news still enabled and does
        // nothing. Turn off then disables news and unchecks the toggle, and the listener again
        // does nothing because news is now off; keep leaves it on.
        this.dailyNewsToggle.setChecked(true);
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.lbl_daily_weather_news);
        dialog.content(R.string.lbl_confirm_turn_off_weather_news);
        dialog.negativeText(R.string.txt_turn_off);
        dialog.onNegative((materialDialog, which) -> {
            WeatherNewsSettings.setWeatherNewsEnabled(NavigationDrawerFragment.this.getContext(), false);
            NavigationDrawerFragment.this.dailyNewsToggle.setChecked(false);
        });
        dialog.positiveText(R.string.txt_keep);
        dialog.build().show();
    }

    /**
     * Both OK and no thanks set GET_PRO_APP_VERSION_DISABLE to true, and OK also opens the
     * developer store page; later leaves the flag as it was.
     */
    public void showGetProDialog() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
        dialog.content(R.string.lbl_get_pro_version_title);
        dialog.negativeText(getString(R.string.lbl_later));
        dialog.positiveText(getString(R.string.lbl_ok));
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                SharedPreference.setBoolean(NavigationDrawerFragment.this.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                AppLinks.openDeveloperStorePage(NavigationDrawerFragment.this.getContext());
            }
        });
        dialog.neutralText(getString(R.string.lbl_no_thanks));
        dialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                SharedPreference.setBoolean(NavigationDrawerFragment.this.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
            }
        });
        dialog.build().show();
    }
    public void refreshAutoBgToggle() {
        // Returns while detached. The listener is removed before setChecked, so loading the stored
        // value, true when the key is missing, neither saves nor calls updateAutoChangeBg; a new
        // listener is then attached.
        Context context = getContext();
        if (context == null) {
            return;
        }
        this.autoBgToggle.setOnCheckedChangeListener(null);
        this.autoBgToggle.setChecked(this.preferenceHelper.getBooleanSPR("key_auto_change_bg", context,true));
        this.autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NavigationDrawerFragment.this.preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, NavigationDrawerFragment.this.getActivity());
                    ((MainActivity) NavigationDrawerFragment.this.getActivity()).updateAutoChangeBg();
                    return;
                }
                NavigationDrawerFragment.this.disableAutoChangeBg();
            }
        });
    }

    /**
     * Must be set before the user switches the lock screen on or confirms switching it off, as
     * both paths call this listener.
     */
    public void setLockScreenListener(LockListener listener) {
        this.lockScreenListener = listener;
    }

    @Override
    public void refreshTemperatureToggle() {
        super.refreshTemperatureToggle();
        this.temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    public void setUp(int fragmentId, DrawerLayout drawer, Toolbar toolbar) {
        // The host passes the fragment's container id, its DrawerLayout and its toolbar; all three
        // results go into static fields shared by every instance.
        drawerView = getActivity().findViewById(fragmentId);
        drawerLayout = drawer;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Both drawer callbacks check isAdded, since they can arrive while the fragment
                // has no activity and getActivity would return null.
                if (NavigationDrawerFragment.this.isAdded()) {
                    if (!NavigationDrawerFragment.this.userLearnedDrawer) {
                        NavigationDrawerFragment.this.userLearnedDrawer = true;
                        PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", NavigationDrawerFragment.this.userLearnedDrawer).apply();
                    }
                    NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (NavigationDrawerFragment.this.isAdded()) {
                    NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }
        };
        // Posted to the drawer's queue, so the indicator is turned off and the toggle synced later
        // on the UI thread rather than during setUp.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                NavigationDrawerFragment.drawerToggle.setDrawerIndicatorEnabled(false);
                NavigationDrawerFragment.drawerToggle.syncState();
            }
        });
    }

    public void selectItem(int position, boolean dismissNaviBar) {
        // Stored before the callback, so a save during the host's reaction already holds the new
        // position.
        this.selectedPosition = position;
        if (drawerLayout != null && dismissNaviBar) {
            drawerLayout.closeDrawer(drawerView);
        }
        // Forwards only while attached, since onDetach nulls the callbacks.
        if (this.callbacks != null) {
            this.callbacks.onDrawerItemSelected(position);
        }
    }

    @Override
    public void onLockScreenChanged(boolean status, String from) {
        // The flag is cleared again after setChecked because the listener fires only on a real
        // change; an unchanged toggle would otherwise leave the flag set and swallow the user's
        // next switch.
        this.ignoreCheckChange = true;
        this.lockScreenToggle.setChecked(status);
        this.ignoreCheckChange = false;
    }

    @Override
    public void refreshDistanceToggle() {
        super.refreshDistanceToggle();
        // On unless key_wind_speed_unit is 1, for example on for 0 or 2 and off for 1.
        this.distanceToggle.setChecked(PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) != 1);
    }

    /**
     * Created with the fragment, so it exists before onCreate registers it. Only the lock toggle
     * is wrapped in the ignore flag; the alarm listener does not read the flag, so a changed value
     * there schedules or cancels the daily alarms and rewrites KEY_DAILY_NOTIFICATION.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            NavigationDrawerFragment.this.ignoreCheckChange = true;
            NavigationDrawerFragment.this.lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", NavigationDrawerFragment.this.getActivity())));
            NavigationDrawerFragment.this.ignoreCheckChange = false;
            NavigationDrawerFragment.this.alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", NavigationDrawerFragment.this.getActivity())));
        }
    };

    /**
     * Sets one daily repeating alarm for AlarmService at the given hour, minute and second, today
     * or, once that time has passed, tomorrow, with the hour carried in HOUR_OF_DAY.
     */
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {
        Intent myIntent = new Intent(getActivity(), AlarmService.class);
        myIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The same request code and component cancel the earlier PendingIntent; setRepeating then
        // replaces its alarm.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), requestCode, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Milliseconds keep the current value.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // For example, at 14:00 the 12 o'clock alarm is already past and moves to tomorrow, while
        // the 18 o'clock one stays today.
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Implemented by the host, which receives 1 from the home row and 0 from the location row.
     */
    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }
}
