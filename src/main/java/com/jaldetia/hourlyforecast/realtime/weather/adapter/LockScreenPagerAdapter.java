/*
 * Runs a two-page ViewPager for a lock screen that a Service shows. Page 0 is a banner with a live
 * clock, current conditions, an hourly strip, an unlock bar and settings and camera buttons. Page
 * 1 is a detail page with readings, sunrise and sunset, and hourly and daily lists. Both pages
 * read the shared weather, address and millisecond timezone offset. setWeather followed by
 * refreshViews rebinds the pages already made. The constructor registers a per-minute time
 * receiver that keeps the banner clock current, and unregisterTimeReceiver must be called to
 * release it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.Currently;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.service.AlarmService;
import com.jaldetia.hourlyforecast.realtime.weather.service.ServiceLockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.NotificationChecker;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.PagerInterceptListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.TouchListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.UnlockBar;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.activityresult.ActivityResultListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.pager.PagerListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.permission.PermissionListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Weather values are read as Fahrenheit, mph, inches and hPa and converted for display according
 * to the stored unit preferences. Any page or the settings dialog can trigger a rebind, toggle the
 * lock service or schedule alarms.
 */
public class LockScreenPagerAdapter
        extends PagerAdapter
        implements ActivityResultListener,
        PermissionListener,
        PagerListener,
        TouchListener {

    /**
     * Checked when the settings dialog opens and again when the daily toggle changes, so daily
     * alarms are only scheduled while notifications are enabled.
     */
    private NotificationChecker notificationPermission;
    private Context context;
    private WeatherEntity weather;
    private ClickListener clickTracker;
    private PagerInterceptListener unlockHandler;
    private String address;
    /**
     * Used both to find the pages already made in refreshViews and to block its touch interception
     * in onItemTouch.
     */
    private ViewPager viewPager;
    /**
     * Milliseconds added to UTC when the hourly list and the sunrise and sunset times are
     * formatted.
     */
    private int timezoneOffset;
    private PreferenceHelper preferenceHelper;

    public LockScreenPagerAdapter(Service service, WeatherEntity weather,
                                  String address, ClickListener clickTracker, LockScreenCallback callback,
                                  PagerInterceptListener unlockHandler, NotificationChecker notificationChecker, ViewPager viewPager) {
        this.timezoneOffset = 0;
        // This instance reads and writes the lock-screen flag, while the other preferences go
        // through the static helpers.
        this.preferenceHelper = new PreferenceHelper();
        this.context = service;
        this.weather = weather;
        this.clickTracker = clickTracker;
        this.unlockHandler = unlockHandler;
        this.address = address;
        // Registered once here, but unregistered in destroyItem whenever any page is destroyed.
        AdHolder.TemperatureUnitRegistry.register(this);
        AdHolder.DistanceUnitRegistry.register(this);
        AdHolder.TimeFormatRegistry.register(this);
        this.notificationPermission = notificationChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is delivered once a minute, and only to receivers registered at run
        // time. The receiver field is already set here because field initializers run before the
        // constructor body.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
        }
        if (weather != null) {
            try {
                // The offset string is in hours from UTC, so "5.5" gives 5.5 × 60 × 60 × 1000 =
                // 19,800,000 ms. A string that doesn't parse leaves the 0 set above.
                this.timezoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // cho no' ve default
            }
        }
        // The raw offset has the DST saving added when daylight time applies now. For example,
        // UTC+1 with a one-hour saving gives 7,200,000 ms in summer.
        int deviceOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            deviceOffset += TimeZone.getDefault().getDSTSavings();
        }

        // The place's own offset from the weather data is kept; the device offset stands in only
        // when there is no weather. The hourly list and the sunrise and sunset times use that value.
        if (weather == null) {
            this.timezoneOffset = deviceOffset;
        }
    }

    /**
     * Run when the lock-screen toggle in the settings dialog is switched on.
     */
    private void startLockService() {
        this.context.startService(new Intent(this.context, ServiceLockScreen.class));
    }

    /**
     * Run when the daily toggle is switched on. Each alarm replaces any earlier one with the same
     * id, because scheduleAlarm uses FLAG_CANCEL_CURRENT.
     */
    private void scheduleDailyNotifications() {

        // One minute offset and one second value are drawn and shared by all three alarms. The
        // minute is the stored one + 6 + 0..4, at most 59, and the second is 0 to 58.
        int extraMinutes = new Random().nextInt(5);
        int second = new Random().nextInt(59);
        // With the default times, extraMinutes = 3 and second = 20, the alarms fire daily at 06:09:20,
        // 12:09:20 and 18:09:20. The ids 111–113 must stay in step with cancelDailyNotifications.
        int minute = Math.min(59, PreferenceHelper.getIntSPR("key_notiff_minutes", context, 0) + 6 + extraMinutes);
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", context, 6), minute, second);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", context, 12), minute, second);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", context, 18), minute, second);
    }

    /**
     * Run when the lock-screen toggle is switched off.
     */
    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * A new holder is made for every bind, so each bind fills only the banner or only the detail
     * fields. The dialog field is scoped to one holder.
     */
    private class ViewHolder {

        //Banner
        LinearLayout leftLayout;
        TextView summaryView;
        TextView temperatureTypeView;
        TextView hourView;
        TextView timeTypeView;
        TextView dayTimeView;
        TextView temperatureView;
        TextView maxTemperatureView;
        TextView minTemperatureView;
        TextView windSpeedView;
        ImageView thumbnailIcon;
        RecyclerView hourlyRecycler;

        TextView addressView;
        UnlockBar unlockBar;
        ImageView settingButton;
        ImageView cameraButton;

        //Home detail
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        TextView nameView;
        TextView temperatureDetailsView;
        TextView temperatureTypeDetailsView;
        TextView maxTemperatureDetailsView;
        TextView minTemperatureDetailsView;
        TextView windDetailsView;
        TextView windSpeedDetailsView;
        TextView summaryDetailsView;
        TextView humidityView;
        TextView precipitationView;
        TextView windChillView;
        TextView sunriseView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView pressureView;
        TextView sunsetView;

        ImageView weatherIcon;
        ImageView precipTypeIcon;

        ImageView shareButton;
        ImageView rateButton;

        //items
        RecyclerView hourlyList;
        RecyclerView dailyList;
        /**
         * Made on the first settings click for this holder, then reused on later clicks. A rebind
         * creates a new holder, so the next click builds a new dialog.
         */
        private Dialog dialog;

    }

    /**
     * Always two pages: position 0 is the banner and position 1 is the detail page.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * instantiateItem returns the page view itself, so the view is its own key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    /**
     * Both fields point at the clock views of the banner bound most recently. They are null until
     * a banner is bound, and until then updateTime does nothing.
     */
    private TextView timeHourView, timeTypeView;

    /**
     * Runs on every time tick and on each banner bind. In 24-hour mode it shows "HH:mm" and clears
     * the AM/PM view. In 12-hour mode it splits the time, so 14:05 becomes "02:05" plus the
     * locale's PM marker.
     */
    @Override
    public void updateTime() {

        if (timeHourView == null || timeTypeView == null) {
            return;
        }

        try {
            // parseBoolean is true only for "true" in any case, so a missing or other stored value
            // selects the 24-hour format.
            if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                timeHourView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                timeTypeView.setText("");
            } else {
                String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                String timeType = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeHourView.setText(hour);
                timeTypeView.setText(timeType);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Each page is inflated without a parent and then added to the container at its own position.
     * The returned view is the key that destroyItem later removes.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        switch (position) {

            case 0:
                //Banner
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                container.addView(view, 0);

                bindBannerViews(view, new ViewHolder());
                break;

            case 1:
                //Detail
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(view, 1);
                bindDetailViews(view, new ViewHolder());

                break;
        }

        return view;
    }

    /**
     * Called from instantiateItem and refreshViews. It reads the unit and clock preferences, wires
     * the controls and hands the clock views to updateTime. It fills readings and the hourly strip
     * only when weather is present.
     */
    private void bindBannerViews(View view, final ViewHolder holder) {

        try {
            boolean isFah = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            holder.leftLayout = view.findViewById(R.id.ll_native_lock_left);
            holder.summaryView = view.findViewById(R.id.tv_summary_lock);
            holder.temperatureTypeView = view.findViewById(R.id.tv_type_temperate_lock);
            holder.hourView = view.findViewById(R.id.tv_time_hour_lock);
            holder.timeTypeView = view.findViewById(R.id.tv_type_time_lock_home);
            holder.dayTimeView = view.findViewById(R.id.tv_time_day_lock);
            holder.temperatureView = view.findViewById(R.id.tv_temperature_lock);
            holder.maxTemperatureView = view.findViewById(R.id.tv_temperature_max_lock);
            holder.minTemperatureView = view.findViewById(R.id.tv_temperature_min_lock);
            holder.windSpeedView = view.findViewById(R.id.tv_wind_speed);
            holder.thumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
            holder.hourlyRecycler = view.findViewById(R.id.rv_hour_weather);
            holder.settingButton = view.findViewById(R.id.iv_setting_lock);
            holder.cameraButton = view.findViewById(R.id.iv_camera_lock);
            holder.addressView = view.findViewById(R.id.tv_address_lock);
            holder.unlockBar = view.findViewById(R.id.iv_unlock);


            // The shared clock fields move to this banner, so after a rebind the ticks update the
            // new views.
            this.timeHourView = holder.hourView;
            this.timeTypeView = holder.timeTypeView;

            holder.unlockBar.reset();
            // A finished unlock gesture asks the handler to dismiss the lock screen. Nothing
            // happens if no handler was passed.
            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {

                @Override
                public void onUnlock() {
                    if (LockScreenPagerAdapter.this.unlockHandler != null) {
                        LockScreenPagerAdapter.this.unlockHandler.dismissLockScreen();
                    }
                }
            });

            // Every touch on the bar first calls the handler. Returning false leaves the event
            // unconsumed, so the bar's own touch handling still runs.
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    unlockHandler.disallowPagerIntercept();
                    return false;
                }
            });

            // The click is reported with true before the dialog opens for this page's holder.
            holder.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTracker.onViewClicked(v, true);
                    showSettingsDialog(holder, v);

                }
            });

            // The camera button only reports its click; any action is up to the tracker.
            holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTracker.onViewClicked(v, true);
                }
            });

            // Without weather, the page gets only its listeners and clock wiring.
            if (this.weather != null) {
                Currently current = weather.getCurrently();
                ArrayList<DataDay> dayList = weather.getDaily().getData();
                // Today is the first daily entry. An empty list throws here, and the catch at the
                // end leaves the rest of the page unset.
                DataDay today = dayList.get(0);

                holder.unlockBar.setContentDescription("Gif");
                holder.addressView.setText(address);
                holder.dayTimeView.setText(DateFormatter.formatMediumStyle(context));
                holder.summaryView.setText(WeatherUtils.getSummaryText(current.getSummary(), context));
                holder.thumbnailIcon.setImageResource(WeatherUtils.getIconResource(current.getIcon()));

                // Fills the clock at once rather than waiting up to a minute for the next tick.
                updateTime();

                // Index 0, the default, shows km/h, 1 shows mi/h and any other value shows m/s.
                // Each result is rounded to a whole number.
                int windSpeedUnitIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedUnitIndex == 0) { // km/h
                    holder.windSpeedView.setText(Math.round(WeatherUtils.mphToKmh(current.getWindSpeed()))
                            + context.getString(R.string.distance_km));
                } else if (windSpeedUnitIndex == 1) { // mi/h
                    holder.windSpeedView.setText(Math.round(current.getWindSpeed())
                            + " mi/h");
                } else { // m/s
                    holder.windSpeedView.setText(Math.round(WeatherUtils.mphToMetersPerSecond(current.getWindSpeed()))
                            + " " + context.getString(R.string.distance_mpers));
                }

                // In Fahrenheit mode the stored values are shown as they are. Otherwise each one
                // is converted to Celsius before rounding.
                if (isFah) {
                    holder.temperatureView.setText("" + Math.round(current.getTemperature()));
                    holder.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round(today.getTemperatureMax()));
                    holder.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round(today.getTemperatureMin()));
                    holder.temperatureTypeView.setText("f");
                } else {
                    holder.temperatureTypeView.setText("c");
                    // Celsius readings from 1 to 9 get a leading zero, so 5 shows as "05". Zero,
                    // negative readings and readings of 10 or more are shown as they are.
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())) < 10 &
                            Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())) > 0) {
                        holder.temperatureView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())));
                    } else {
                        holder.temperatureView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature())));
                    }

                    holder.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                    holder.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                }

                // The hourly adapter gets timezoneOffset so hours are shown in the place's time.
                // This adapter is passed as its last argument.
                ArrayList<DataHour> hourList = weather.getHourly().getData();

                HourlyForecastAdapter hourAdapter = new HourlyForecastAdapter(context, hourList, timezoneOffset, isFah, is12HourFormat,
                        null, this);
                LinearLayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.hourlyRecycler.setLayoutManager(lm);
                holder.hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
                holder.hourlyRecycler.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Used with ids 111 to 113 for the morning, afternoon and night alarms. The hour is also put
     * in the intent extra for AlarmService.
     */
    private void scheduleAlarm(int alarmId, int hour, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code keeps the three alarms apart. FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent with the same id and intent, so the new extra takes effect.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Only hour, minute and second are set, so the milliseconds of the current moment stay in
        // the trigger time. For example, at 13:00 an hour of 12 moves the first trigger to
        // tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
        // The trigger is today's time, or tomorrow's once today's has passed, and then every
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24 * 60 * 60 * 1000,
                pendingIntent);
    }

    /**
     * PendingIntent matching ignores extras, so this plain AlarmService intent with the same
     * request codes identifies the alarms set in scheduleAlarm.
     */
    private void cancelDailyNotifications() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        manager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Sent with a custom action after Done is tapped in the settings dialog.
     */
    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("com.jaldetia.hourlyforecast.realtime.weather.unlock"));
    }

    /**
     * Binds the pages already in the pager again, so they show the weather and settings as they
     * are now. Pages not yet made are bound when the pager makes them.
     */
    public void refreshViews() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            // Pages are told apart by a view id found in only one layout each: iv_unlock in the
            // banner and tv_name_lock in the detail page.
            if (page.findViewById(R.id.iv_unlock) != null) {
                bindBannerViews(page, new ViewHolder());
            } else if (page.findViewById(R.id.tv_name_lock) != null) {
                bindDetailViews(page, new ViewHolder());
            }
        }
    }

    /**
     * Only stores the values. The pages show them after refreshViews or when the pager makes them.
     */
    public void setWeather(WeatherEntity weather, String address) {
        this.weather = weather;
        this.address = address;
        try {
            // The new place's offset, in hours as in the constructor.
            this.timezoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Pairs with the registration in the constructor. A second call makes unregisterReceiver throw
     * IllegalArgumentException, which is logged here.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Runs once a minute for as long as it is registered, and redraws the banner clock.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * Passed to the hourly adapters. A touch in a list makes the ViewPager skip intercepting the
     * rest of that gesture, so the page does not turn.
     */
    @Override
    public void onItemTouch(View v, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Without weather, nothing on the detail page is bound, not even its buttons. The unit and
     * clock preferences are read again on every bind.
     */
    private void bindDetailViews(View view, final ViewHolder holder) {
        if (weather != null) {

            boolean isFah = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            holder.topAdContainer = view.findViewById(R.id.ll_native_adview_lock_top);
            holder.bottomAdContainer = view.findViewById(R.id.ll_native_adview_lock_botton);
            holder.temperatureDetailsView = view.findViewById(R.id.tv_temperature_lock_details);
            holder.temperatureTypeDetailsView = view.findViewById(R.id.tv_type_temperature_details);
            holder.maxTemperatureDetailsView = view.findViewById(R.id.tv_temperature_max_lock_details);
            holder.minTemperatureDetailsView = view.findViewById(R.id.tv_temperature_min_lock_details);
            holder.windDetailsView = view.findViewById(R.id.tv_wind_details);
            holder.windSpeedDetailsView = view.findViewById(R.id.tv_wind_speed_details);
            holder.summaryDetailsView = view.findViewById(R.id.tv_summary_details);
            holder.precipTypeIcon = view.findViewById(R.id.iv_precip_type_lock_details);

            holder.dailyList = view.findViewById(R.id.rv_day_lock_details);
            holder.hourlyList = view.findViewById(R.id.rv_hour_lock_details);

            holder.nameView = view.findViewById(R.id.tv_name_lock);
            holder.humidityView = view.findViewById(R.id.tvHumidityLock);
            holder.precipitationView = view.findViewById(R.id.tvPrecipitationLock);
            holder.windChillView = view.findViewById(R.id.tvWindChillLock);
            holder.sunriseView = view.findViewById(R.id.tvSunriseLock);
            holder.dewPointView = view.findViewById(R.id.tvDewPointLock);
            holder.cloudCoverView = view.findViewById(R.id.tvCloudCoverLock);
            holder.pressureView = view.findViewById(R.id.tvPressureLock);
            holder.sunsetView = view.findViewById(R.id.tvSunsetLock);

            holder.weatherIcon = view.findViewById(R.id.iv_weather_details_lock);

            holder.shareButton = view.findViewById(R.id.iv_share_details_lock);
            holder.rateButton = view.findViewById(R.id.iv_rate_details_lock);

            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dailyList = weather.getDaily().getData();
            ArrayList<DataHour> hourList = weather.getHourly().getData();
            // The same first daily entry supplies today's high and low, and the sunrise and sunset
            // below.
            DataDay today = weather.getDaily().getData().get(0);

            // The daily list gets the timezone name, while the hourly list and the sun times use
            // the numeric offset.
            String timeZone = weather.getTimezone();

            holder.nameView.setText(address);
            holder.nameView.setSelected(true);

            // Share and rate only report the click with true; any action is up to the tracker.
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTracker.onViewClicked(v, true);
                }
            });

            holder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTracker.onViewClicked(v, true);
                }
            });

            // Cloud cover and humidity are fractions, so 0.37 × 100 is rounded and shown as "37
            // %".
            holder.cloudCoverView.setText(Math.round(currently.getCloudCover() * 100.0) + " %");

            holder.precipTypeIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
            holder.weatherIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

            holder.humidityView.setText(Math.round(currently.getHumidity() * 100.0) + " %");

            // The default index 1 shows hPa, rounded. Index 0 shows mmHg, 2 shows atm and any
            // other value shows mbar, each from the hPa reading.
            int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressureUnit == 0) { // mmHg
                holder.pressureView.setText(WeatherUtils.hpaToMmHg(currently.getPressure())
                        + " " + context.getString(R.string.mmhg_str)
                );
            } else if (pressureUnit == 1) { // hPa
                holder.pressureView.setText(Math.round(currently.getPressure())
                        + " " + context.getString(R.string.hpa_str)
                );
            } else if (pressureUnit == 2) { // atm
                holder.pressureView.setText(WeatherUtils.hpaToAtm(currently.getPressure())
                        + " " + context.getString(R.string.atm_str)
                );
            }else{ // mbar
                holder.pressureView.setText(WeatherUtils.hpaToMbar(currently.getPressure())
                        + " " + context.getString(R.string.mbar_str)
                );
            }

            // Dew point follows the same Fahrenheit or Celsius choice as the temperatures.
            holder.dewPointView.setText("" + Math.round(isFah ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));

            holder.summaryDetailsView.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));
            holder.windDetailsView.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            // Sunrise and sunset are in seconds, so they are multiplied by 1000 to get
            // milliseconds. They are formatted with timezoneOffset to show the place's local time.
            if (!is12HourFormat) {
                holder.sunriseView.setText(
                        DateFormatter.formatInZone(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm")
                );

                holder.sunsetView.setText(
                        DateFormatter.formatInZone(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm")
                );
            } else {
                holder.sunriseView.setText(
                        DateFormatter.formatInZone(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a")
                );

                holder.sunsetView.setText(
                        DateFormatter.formatInZone(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a")
                );
            }

            // wind speed
            int windSpeedUnitIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (windSpeedUnitIndex == 0) { // km/h
                holder.windSpeedDetailsView.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                        + " " + context.getString(R.string.distance_km));
            } else if (windSpeedUnitIndex == 1) { // mi/h
                holder.windSpeedDetailsView.setText(Math.round(currently.getWindSpeed())
                        + " " + context.getString(R.string.distance_mi));
            } else { // m/s
                holder.windSpeedDetailsView.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))
                        + " " + context.getString(R.string.distance_mpers));
            }

            // precipitation
            int precipitationUnitIndex = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            // Millimetres use up to six decimals without trailing zeros. Inches always use four
            // decimals, so 0.05 shows as "0.0500".
            if (precipitationUnitIndex == 0) { // mm
                DecimalFormat df = new DecimalFormat("#.######");
                holder.precipitationView.setText(df.format(WeatherUtils.inchToMillimeter(currently.getPrecipIntensity()))
                        + " " + context.getString(R.string.mm_str));
            } else {
                // String.format uses the default locale, so the decimal separator may be a comma.
                holder.precipitationView.setText(String.format("%.4f", currently.getPrecipIntensity())
                        + context.getString(R.string.inch_str));
            }

            // Feels-like, current, high and low all follow the Fahrenheit preference. The detail
            // page shows bare numbers, with the unit letter in its own view.
            if (isFah) {
                holder.windChillView.setText("" + Math.round(currently.getApparentTemperature()));

                holder.temperatureTypeDetailsView.setText("f");

                holder.temperatureDetailsView.setText("" + Math.round(currently.getTemperature()));

                holder.minTemperatureDetailsView.setText("" + Math.round(today.getTemperatureMin()));
                holder.maxTemperatureDetailsView.setText("" + Math.round(today.getTemperatureMax()));

            } else {
                holder.windChillView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));

                holder.temperatureTypeDetailsView.setText("c");
                // Uses the same leading-zero rule as the banner, so 7 °C shows as "07".
                if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10)
                        & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                    holder.temperatureDetailsView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    holder.temperatureDetailsView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                }

                holder.minTemperatureDetailsView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                holder.maxTemperatureDetailsView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));

            }

            //Hour
            HourlyForecastAdapter hourAdapter = new HourlyForecastAdapter(context, hourList, timezoneOffset, isFah, is12HourFormat,
                    null, this);
            LinearLayoutManager hourlyManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.hourlyList.setLayoutManager(hourlyManager);
            holder.hourlyList.setItemAnimator(new DefaultItemAnimator());
            holder.hourlyList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            //Day
            DayListAdapter dailyAdapter = new DayListAdapter(context, dailyList, timeZone, isFah, null, null);
            LinearLayoutManager dailyManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            holder.dailyList.setLayoutManager(dailyManager);
            holder.dailyList.setItemAnimator(new DefaultItemAnimator());
            holder.dailyList.setNestedScrollingEnabled(true);

            // The 600-pixel minimum height is set only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.dailyList.setMinimumHeight(600);
            }

            holder.dailyList.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog is built once per holder. Its toggles are read and rewired on every show, and
     * Done closes it and sends the unlock broadcast.
     */
    private void showSettingsDialog(final ViewHolder holder, View view) {
        if (holder.dialog == null) {
            holder.dialog = new Dialog(context);
            holder.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(R.layout.dialog_rename, null);
            // The window feature must be requested before setContentView. The system-alert window
            // type lets a dialog built on a Service context, which has no activity token, be
            // shown.
            holder.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            holder.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.dialog.setContentView(dialogLayout);
            holder.dialog.setCancelable(true);
            WeatherUtils.resizeDialog(context, dialogLayout, 90, -1);
        }

        final ToggleButton lockScreenSetting = holder.dialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton dailyNotification = holder.dialog.findViewById(R.id.tg_notifi_screen_menu);
        final TextView done = holder.dialog.findViewById(R.id.tvDoneLock);

        boolean isDailyNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        // On the first show the toggles get their stored state before any listener is attached, so
        // setting them starts or stops nothing.
        dailyNotification.setChecked(isDailyNotification);
        boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
        lockScreenSetting.setChecked(isLockScreen);

        // Without notification permission, the daily toggle cannot be clicked. The listener below
        // checks again and shows a toast instead.
        if (notificationPermission.areNotificationsEnabled()) {
            dailyNotification.setClickable(true);
        } else {
            dailyNotification.setClickable(false);
        }

        lockScreenSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The service is started or stopped before the flag is saved, so the stored flag
                // follows the toggle.
                if (b) {
                    startLockService();
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        dailyNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle's stored value changes only when notifications are enabled. Otherwise
                // nothing is scheduled or saved.
                if (notificationPermission.areNotificationsEnabled()) {
                    if (isChecked) {
                        //set daily
                        scheduleDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, Done reports its click with false.
                clickTracker.onViewClicked(v, false);
                holder.dialog.dismiss();
                sendUnlockBroadcast();
            }
        });

        holder.dialog.show();
    }

    /**
     * Removes the page and unregisters the adapter from all three registries, even though the
     * adapter was registered only once, in the constructor.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

        AdHolder.TemperatureUnitRegistry.unregister(this);
        AdHolder.DistanceUnitRegistry.unregister(this);
        AdHolder.TimeFormatRegistry.unregister(this);
    }

    /**
     * The session callbacks are empty and do nothing.
     */
    @Override
    public void onSessionStart() {

    }

    @Override
    public void onSessionEnd() {

    }

    @Override
    public void onSessionReset() {

    }

    public interface LockScreenCallback {

    }
}
