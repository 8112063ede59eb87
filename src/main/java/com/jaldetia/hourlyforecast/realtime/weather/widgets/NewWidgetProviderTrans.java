/*
 * Draws a home-screen weather widget for one saved address and routes its button taps back to
 * itself as broadcasts. onUpdate reads the clock and unit preferences into fields, then, for each
 * widget id, asks WidgetAddressNavigator for the address at position 0. With no address it shows
 * an empty layout; otherwise an AsyncTask loads stored weather off the main thread and bindViews
 * fills the layout when it finishes. Taps reach onReceive with an action extra and a widget id,
 * and either page between addresses or mark the widget refreshing and enqueue work on
 * WidgetService. The refreshing set and per-widget flags in WidgetStateStore are shared by
 * onReceive and bindViews and decide whether the spinner shows.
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
import com.jaldetia.hourlyforecast.realtime.weather.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created lazily in onReceive and updateWidget. Android normally builds a new receiver object
     * for each broadcast, so this and the fields below hold state only within one callback and the
     * async task it starts.
     */
    private WidgetAddressNavigator pageHelper;
    /**
     * Stays at these defaults unless loadPreferences runs first, which only onUpdate does.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Replaced for each widget id in a batch; earlier tasks keep running and still bind their own
     * widget.
     */
    private WidgetRefreshTask refreshTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Called when the last widget of this provider is removed. It clears the shared widget state
     * and stops WidgetService if it is running. Failures are swallowed so super.onDisabled is
     * always reached.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.resetWidgetState(context);
            boolean isRunning = WeatherUtils.isServiceRunning(context, WidgetService.class);
            if (isRunning) {
                Intent serviceIntent = new Intent(context, WidgetService.class);
                context.stopService(serviceIntent);
            }
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }

    /**
     * Called when the first widget is placed. It enqueues WidgetService with a bare intent,
     * without the WIDGET_REFRESH extras that requestWeatherRefresh adds.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so standard widget broadcasts still reach onUpdate, onEnabled and onDisabled.
        // The custom handling below only acts on intents built by createActionIntent.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // An empty action means the intent is not one of this widget's button taps, so nothing
            // further happens. The widget id stays -1 when the extra is absent.
            String action = "";
            int appWidgetId = -1;

            // This key must match the extra name written in createActionIntent.
            if (bundle.containsKey("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (pageHelper == null) {
                    pageHelper = new WidgetAddressNavigator();
                }
                // The action is a single string, so at most one of these three branches runs.
                if (action.equals("WIDGET_NEXT")) {
                    pageHelper.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    pageHelper.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Drops the address from the shared refreshing set, marks this widget as
                    // refreshing, and redraws every widget so the spinner appears. It then
                    // enqueues a refresh that carries only the address id and a null address.
                    String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }
                    WidgetStateStore.setWidgetRefreshing(appWidgetId, addressId);
                    WeatherUtils.updateAllWidgets(context);
                    requestWeatherRefresh(context, null, addressId);
                }
            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read once before the loop, so every widget in this batch uses the same
        // clock and temperature units.
        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            // Each widget's exceptions are swallowed separately, so one failure does not stop the
            // others from updating.
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (pageHelper == null) {
            pageHelper = new WidgetAddressNavigator();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // Position 0 is always requested here; paging between addresses happens through the
        // navigator in onReceive.
        Address address = pageHelper.loadAddress(context, 0, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The id comes from the latitude and longitude, so it is the same key the background
            // fetch and the refreshing set use.
            String addressId = WeatherUtils.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            refreshTask = new WidgetRefreshTask(context, appWidgetManager, appWidgetId, views, address, addressId);
            refreshTask.execute("");
        }
    }

    /**
     * Inner rather than static, so it can reach the outer pageHelper and bindViews. doInBackground
     * runs on a worker thread; onPostExecute runs on the main thread, where RemoteViews are
     * pushed. The string parameter is ignored.
     */
    private class WidgetRefreshTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressKey;

        public WidgetRefreshTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return pageHelper.fetchWeather(context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherResponse) {
            bindViews(context, manager, appWidgetId, views, address, addressKey, weatherResponse);
        }
    }

    private void bindViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressKey, WeatherEntity data) {
        // When true, this forces the spinner on at the end, whatever the per-widget refreshing
        // flag says.
        Boolean isNowLoading = false;
        String weekLabel = DateFormatter.formatCurrentDate(context, "EEE");
        String dateLabel = DateFormatter.formatMediumStyle(context);
        String dayOfWeek = weekLabel + " " + dateLabel;
        // Device offset in milliseconds, with DST added while it is in effect. For example, a raw
        // offset of 3600000 plus DST savings of 3600000 gives 7200000.
        int nowOffsetMs = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            nowOffsetMs += TimeZone.getDefault().getDSTSavings();
        }
        String nowTime = DateFormatter.formatNowWithPattern(nowOffsetMs, "HH:mm");

        if (timeFormat.equals("12h")){
            nowTime = DateFormatter.formatNowWithPattern(nowOffsetMs, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, nowTime);
        views.setTextViewText(R.id.tv_day_widget, dayOfWeek);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        if (data != null) {
            int weatherOffsetMs = 0;
            try {
                // The offset is reported in hours as a string. For example, "5.5" × 3600000 gives
                // 19800000 ms. A parse failure leaves 0.
                weatherOffsetMs = (int) (Float.parseFloat(data.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            // The device offset always wins over the one reported with the weather data
            if (weatherOffsetMs != nowOffsetMs) {
                weatherOffsetMs = nowOffsetMs;
            }
            String nowTime24h = DateFormatter.formatNowWithPattern(weatherOffsetMs, "HH:mm");
            if (timeFormat.equals("12h")) {
                nowTime24h = DateFormatter.formatNowWithPattern(weatherOffsetMs, "hh:mm a");
            }
            // An hour-precision key. At 14:45 on a given day, the last two digits are "14", so any
            // timestamp within that hour matches.
            String weatherToday24hDate = DateFormatter.formatNowWithPattern(weatherOffsetMs, "yyMMddHH");
            boolean isCurrentHour = false;
            boolean foundHourly = false;
            DataHour matchingHour = null;
            // Weather timestamps are in seconds, hence ×1000L. A null result means no current-hour
            // match and falls through to the hourly scan.
            String currentlyHour = DateFormatter.formatInZone(data.getCurrently().getTime() * 1000L, weatherOffsetMs, "yyMMddHH");
            if (currentlyHour != null) {
                if (weatherToday24hDate.equals(currentlyHour) ){
                    isCurrentHour = true;
                }
            }
            // The hourly list is scanned only when the current reading is not from this hour. It
            // takes the first non-null entry whose hour key matches. If neither matches, only the
            // date, time and address set above are shown.
            if (!isCurrentHour) {
                ArrayList<DataHour> hourlyData = data.getHourly().getData();
                for (int k = 0; k < hourlyData.size(); k++) {
                    DataHour dataHourItem = hourlyData.get(k);
                    if (dataHourItem != null ) {
                        String formattedTimeDate = DateFormatter.formatInZone(dataHourItem.getTime() * 1000L, weatherOffsetMs, "yyMMddHH");
                        if (formattedTimeDate != null && weatherToday24hDate.equals(formattedTimeDate) ){
                            foundHourly = true;
                            matchingHour = dataHourItem;
                            break;
                        }
                    }
                }
            }


            if (foundHourly) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(matchingHour.getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(matchingHour.getIcon()));
                if (temperatureUnit.equals("C")) {
                    // Stored temperatures are treated as Fahrenheit and rounded twice. For
                    // example, 71.6 rounds to 72, converts to about 22.2, and rounds again to 22.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(matchingHour.getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(matchingHour.getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Data more than 30 minutes old (1800000 ms) enqueues a background refresh by
                // address. This check exists only in the hourly branch.
                if ((System.currentTimeMillis() - data.getUpdatedTime()) >= 1800000L) {
                    requestWeatherRefresh(context, address, null);
                }
            } else if (isCurrentHour) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(data.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(data.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(data.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(data.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            }
        } else {
            // With no stored data, a new refresh is requested and the spinner forced only if this
            // address is not already in the refreshing set. This avoids enqueuing a second request
            // for the same address.
            if (WidgetStateStore.refreshingAddressIds.contains(addressKey)) {
                isNowLoading = false;
            } else {
                isNowLoading = true;
                requestWeatherRefresh(context, address, null);
            }

            // These placeholders replace the address text set earlier, because the last value set
            // on a RemoteViews wins.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each PendingIntent's action is the action name plus the widget id. Otherwise intents
        // differing only in extras would be matched and overwritten by FLAG_UPDATE_CURRENT, since
        // the request code is 0 for all of them.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent prevPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // Paging click handlers stay attached, but the arrows themselves are hidden.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);


        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The refresh button and its animation are exclusive; the isNowLoading check below can
        // override a not-refreshing result.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if(isNowLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intentOpenApp = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's open-app PendingIntent distinct.
        // The extra passes the displayed address to the activity.
        intentOpenApp.setAction(String.valueOf(appWidgetId));
        intentOpenApp.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent piOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, piOpenApp);
        // Pushes the whole RemoteViews for this widget, replacing whatever it showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadPreferences(Context context) {
        // Preferences are stored as strings. Boolean.parseBoolean gives false for null or any text
        // other than "true", so missing values fall back to 24h and Celsius.
        boolean isTime12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (isTime12h) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

    }

    /**
     * Built synchronously when no address exists. The clock comes from UtilsLib with the current
     * time rather than the offset logic in bindViews. The open-app intent carries the widget id
     * extra instead of an address.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String weekLabel = DateFormatter.formatCurrentDate(context, "EEE");
        String dateLabel = DateFormatter.formatMediumStyle(context);
        views.setTextViewText(R.id.tv_day_widget_empty, weekLabel + " " + dateLabel);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intentOpenApp = new Intent(context, SettingActivity.class);
        intentOpenApp.setAction(String.valueOf(appWidgetId));
        intentOpenApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent piOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, piOpenApp);
        return views;
    }

    // Widget Click Listener
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Targets this provider, so the tap broadcast comes back through onReceive with the widget
        // id and action extras it reads.
        Intent intent = new Intent(context, NewWidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address (for stale or missing data) or an address id (for a user
     * tap), with the other left null. WidgetService receives both extras plus the WIDGET_REFRESH
     * marker.
     */
    public void requestWeatherRefresh(Context context, Address address, String addressId) {
        Intent widgetRefreshIntent = new Intent(context, WidgetService.class);
        widgetRefreshIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        widgetRefreshIntent.putExtra("ADDRESS_ENTITY", address);
        widgetRefreshIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueWork(context, widgetRefreshIntent);
    }
}
