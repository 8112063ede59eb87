/*
 * Draws a home-screen weather widget and handles its next, previous and refresh buttons. onUpdate
 * loads the time and unit settings, then updateWidget resolves each widget's selected address
 * through WidgetAddressNavigator. It either draws the empty layout or starts a WeatherLoadTask
 * that fetches cached weather off the main thread and hands it to renderWidget. renderWidget fills
 * the layout from current or hourly data and asks WidgetTransService for new data when none is
 * cached or a matching hourly entry is over 30 minutes old. Each button is wired to a broadcast
 * back here, which onReceive turns into an address change or a forced refresh tracked in
 * WidgetStateStore.
 */
package com.jaldetia.hourlyforecast.realtime.weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.activities.SettingActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {

    /**
     * These hold their defaults until loadPreferences runs; renderWidget and buildEmptyWidgetViews
     * compare against these exact strings.
     */
    private String temperatureUnit = "C";

    private String timeFormat = "12h";

    private WidgetAddressNavigator navigator;

    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Holds only the most recently started load, because each widget update replaces it.
     */
    private WeatherLoadTask updateTask = null;

    @Override
    public void onDisabled(Context context) {
        try {
            // Clears the saved widget entries and refresh flags when the last widget is removed;
            // errors are logged, so super.onDisabled still runs.
            WidgetStateStore.resetWidgetState(context);

            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                context.stopService(new Intent(context, WidgetTransService.class));
            }

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        try {
            // Queues work on the background service as soon as the first widget is added; a
            // failure is only logged.
            WidgetTransService.enqueueWork(context, new Intent(context, WidgetTransService.class));
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so standard widget broadcasts still reach onUpdate and the other callbacks;
        // the code below acts only on the custom action extra.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        String action = "";
        // -1 marks a broadcast without a widget id; the button intents from buildActionIntent
        // always carry one.
        int appWidgetId = -1;
        if (bundle.containsKey("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION")) {
            action = String.valueOf(bundle.getString("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", ""));
        }
        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (navigator == null) {
                navigator = new WidgetAddressNavigator();
            }

            if (action.equals("WIDGET_NEXT")) {
                navigator.showNextAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_PREVIOUS")) {
                navigator.showPreviousAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_REFRESH")) {
                String entityId = WidgetStateStore.getAddressId(context, appWidgetId);

                // Drops any in-flight mark for this address, which renderWidget otherwise reads to
                // skip sending its own request.
                if (WidgetStateStore.refreshingAddressIds.contains(entityId)) {
                    WidgetStateStore.refreshingAddressIds.remove(entityId);
                }

                // The widget is marked before the redraw, so the redraw shows the spinner before
                // the request is queued.
                WidgetStateStore.setWidgetRefreshing(appWidgetId, entityId);
                WeatherUtils.updateWidgets(context);

                // Sends only the id with a null address, unlike the calls from renderWidget, which
                // send the address and a null id.
                requestWeatherRefresh(context, null, entityId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Settings are read once, before any widget is drawn, so every widget in this batch uses
        // the same time format and unit.
        loadPreferences(context);

        for (int widgetId : appWidgetIds) {
            // Errors are swallowed per widget, so one failing widget does not stop the rest from
            // updating.
            try {
                updateWidget(context, appWidgetManager, widgetId);

            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        boolean isAutoLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The stored position is clamped and saved again; a widget with no saved entry (-1) starts
        // at the first address.
        Address address = navigator.loadAddress(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);

        if (address == null) {
            RemoteViews remoteViewsEmpty = buildEmptyWidgetViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViewsEmpty);
        } else {
            String entityId = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // The fetch runs off the main thread, and onPostExecute, which AsyncTask runs on the
            // main thread, fills this RemoteViews through renderWidget.
            updateTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, entityId);
            updateTask.execute("");
        }

    }

    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String entityId, WeatherEntity weatherEntity) {
        boolean isRequestNewServer = false;
        String currentDateTime = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.formatMediumStyle(context);
        // This is the device offset in milliseconds, plus the daylight saving amount when now
        // falls in DST; e.g. a raw 3600000 with a 3600000 saving gives 7200000.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }

        // Overwritten by the 12-hour pattern when timeFormat is "12h", e.g. "14:05" becomes "02:05
        // PM".
        String currentTimeVal = DateFormatter.formatNowWithPattern(offset, "HH:mm");
        // add current time by default offset
        if (timeFormat.equals("12h")) {
            currentTimeVal = DateFormatter.formatNowWithPattern(offset, "hh:mm a");
        }

        remoteViews.setTextViewText(R.id.tv_date_time, currentTimeVal);
        remoteViews.setTextViewText(R.id.tv_day_widget, currentDateTime);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weatherEntity != null) {
            int addressOffset;
            try {
                // The entity's offset is hours as text, converted to milliseconds: "5.5" gives
                // 19800000, and unparsable text gives 0.
                addressOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                addressOffset = 0;
            }

            // the device's local offset is used in any case
            if (addressOffset != offset) {
                addressOffset = offset;
            }
            currentTimeVal = DateFormatter.formatNowWithPattern(addressOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                currentTimeVal = DateFormatter.formatNowWithPattern(addressOffset, "hh:mm a");
            }

            // Both sides are cut to the hour as yyMMddHH, so the current reading is used only if
            // its timestamp (seconds times 1000) falls in the same local hour as now.
            String tmpDay = DateFormatter.formatNowWithPattern(addressOffset, "yyMMddHH");// add real time based on offset
            String tmpDayOfWeather = DateFormatter.formatInZone(weatherEntity.getCurrently().getTime() * 1000L, addressOffset, "yyMMddHH");  // add real time based on offset
            if (tmpDayOfWeather != null && tmpDay.equals(tmpDayOfWeather)) { // check date by offset
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The source value is rounded, passed to fahrenheitToCelsius, and the result
                    // is rounded again; e.g. 71.6 is passed in as 72.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                // Clears any bitmap left in the background image view.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // update data by hour
                List<DataHour> dataHourList;
                DataHour hourCurrentObj = null;
                boolean isExistDate = false;
                // Otherwise the first hourly entry in the current hour is used. If none matches,
                // the weather views keep what the layout holds, and this branch requests no
                // refresh.
                dataHourList = weatherEntity.getHourly().getData();
                for (int i = 0; i < dataHourList.size(); i++) {
                    hourCurrentObj = dataHourList.get(i);
                    if (hourCurrentObj != null && tmpDay.equals(DateFormatter.formatInZone(hourCurrentObj.getTime() * 1000L, addressOffset, "yyMMddHH"))) {  // add real time based on offset
                        isExistDate = true;
                        break;
                    }
                }

                if (isExistDate) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourCurrentObj.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hourCurrentObj.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hourCurrentObj.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourCurrentObj.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                    // Kiểm tra thời gian dữ liệu nếu quá khoảng thời gian cho phép thì kích hoạt request update data
                    long durationTime = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                    // 1800000 ms is 30 minutes since the entity's updated time; older data queues
                    // a background request while the hourly value stays on screen.
                    if (durationTime >= 1800000L) {
                        requestWeatherRefresh(context, address, null);
                    }
                }
            }
        } else {
            // Skips a second request while this address is listed as in flight; when a request is
            // sent, isRequestNewServer forces the spinner on.
            if (!WidgetStateStore.refreshingAddressIds.contains(entityId)) {
                requestWeatherRefresh(context, address, null);
                isRequestNewServer = true;
            }
            // Placeholders stay until weather data is cached for this location.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        // bind next, previous and refresh buttons
        PendingIntent pendingNextIntent = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        // Each button gets its own PendingIntent because buildActionIntent puts both the action
        // name and the widget id into the intent action.
        PendingIntent pendingPreviousIntent = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The spinner replaces the refresh icon while the widget has a non-empty refreshing entry
        // in WidgetStateStore.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A request sent above forces the spinner even though no refreshing entry was set for this
        // widget.
        if (isRequestNewServer) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent i = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct,
        // since all share request code 0 and extras are not compared when PendingIntents are
        // matched.
        i.setAction(String.valueOf(appWidgetId));
        i.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pi);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public void loadPreferences(Context context) {
        // parseBoolean gives false for anything but "true" in any case, including a missing value,
        // so the fallbacks are 24-hour time and Celsius.
        boolean is12HourTimeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

        if (is12HourTimeFormat) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        boolean isFahrenheitFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheitFormat) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    public RemoteViews buildEmptyWidgetViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String date = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.formatMediumStyle(context);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, date);
        if (timeFormat.equals("12h")) {
            // Formats the current time with UtilsLib and no explicit offset, unlike renderWidget,
            // which passes the device offset.
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent i = new Intent(context, SettingActivity.class);
        i.setAction(String.valueOf(appWidgetId));
        // Unlike the settings intent in renderWidget, this one carries the widget id as an extra
        // and does not clear the task.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        i.setFlags(flags);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pi);

        return remoteViews;
    }

    private PendingIntent buildActionIntent(Context context, int appWidgetId, String intentAction) {

        Intent intent = new Intent(context, WidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", intentAction);
        // An action such as "WIDGET_NEXT17" keeps PendingIntents apart per button and widget. With
        // request code 0 and FLAG_UPDATE_CURRENT, intents with the same action would share one
        // PendingIntent and overwrite each other's extras.
        intent.setAction(intentAction + String.valueOf(appWidgetId)); // using to unique broadcast

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestWeatherRefresh(Context context, Address address, String addressId) {

        Intent intent = new Intent(context, WidgetTransService.class);
        // The callers shown set exactly one of address and addressId, and the other extra is null.
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetTransService.enqueueWork(context, intent);
    }

    /**
     * Loads weather for one widget on a background thread and renders it on the main thread; it
     * keeps the arguments renderWidget needs.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views,
                               Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // navigator is set in updateWidget before the task is started, so it is not null here.
            return navigator.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            renderWidget(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }
}
