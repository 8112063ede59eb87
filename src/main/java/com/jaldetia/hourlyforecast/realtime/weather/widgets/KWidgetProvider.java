/*
 * Renders a home-screen weather widget and handles its button broadcasts. onUpdate reads the unit
 * preferences, then updateWidget loads the widget's address and starts a WeatherLoadTask; the task
 * fetches the weather in the background and passes it to populateViews, which fills the
 * RemoteViews and pushes them to the AppWidgetManager. Refreshes are handed to WidgetService as
 * queued work, and WidgetStateStore holds the shared per-widget refreshing state that decides
 * whether the spinner or the refresh button is shown. Taps send broadcasts back to onReceive,
 * which dispatches them by an extra rather than by the intent action.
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
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class KWidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily on first use in onReceive or updateWidget; the background task also reads it
     * through the outer instance.
     */
    private WidgetAddressNavigator widgetController;
    /**
     * "C" or "F"; set by loadUnitPreferences, which only onUpdate calls, so other paths keep
     * whatever value this instance last held.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" or "24h"; set together with temperatureUnit by loadUnitPreferences.
     */
    private String timeFormat = "12h";
    /**
     * Refers only to the task most recently started by updateWidget; a later call replaces it
     * without cancelling the earlier one.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        try {
            // Per-widget state is cleared before the service is stopped, and any failure in either
            // step is swallowed so super.onDisabled still runs.
            WidgetStateStore.resetWidgetState(context);
            boolean serviceRunning = WeatherUtils.isServiceRunning(context, WidgetService.class);
            if (serviceRunning) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
            // Ignore widget stop failures.
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            // The first widget instance queues work on WidgetService rather than starting it
            // directly.
            WidgetService.enqueueWork(context, serviceIntent);
        } catch (Exception e) {
            // Ignore service start failures.
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Broadcasts with no extras, such as plain system updates, are left entirely to
        // super.onReceive.
        if (intent != null && intent.getExtras() != null) {

            // Stays -1 when the broadcast lacks the id extra; the actions below are still
            // dispatched with that value.
            int appWidgetId = -1;
            String actionStr = "";
            Bundle data = intent.getExtras();

            // This key is the same extra that buildActionIntent writes, so the action is read from
            // the extras and not from the intent action, which carries the widget id appended to
            // it.
            if (data.containsKey("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION")) {
                actionStr = String.valueOf(data.getString("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", ""));
            }
            // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, which is the key
            // buildActionIntent uses for the id.
            if (data.containsKey("appWidgetId")) {
                appWidgetId = data.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (!actionStr.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + actionStr);

                if (widgetController == null) {
                    widgetController = new WidgetAddressNavigator();
                }

                if (actionStr.equals("WIDGET_NEXT")) {
                    widgetController.showNextAddress(context, appWidgetId);
                }
                if (actionStr.equals("WIDGET_PREVIOUS")) {
                    widgetController.showPreviousAddress(context, appWidgetId);
                }
                if (actionStr.equals("WIDGET_REFRESH")) {
                    // The stored address id is cleared from the in-progress set and then marked
                    // again for this widget, so a refresh still flagged from an earlier tap does
                    // not stop the new request from being tracked.
                    String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }
                    WidgetStateStore.setWidgetRefreshing(appWidgetId, addressId);
                    WeatherUtils.prepareRefresh(context);
                    // Passes only the id and a null address; requestRefresh forwards both as
                    // extras for the service.
                    requestRefresh(context, null, addressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Preferences are read once before the loop so every widget in this batch renders with the
        // same units.
        loadUnitPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            try {
                // Each widget is updated separately; one widget's exception is swallowed so the
                // rest of the batch still updates.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                // Ignore single widget update failures.
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @SuppressWarnings("deprecation")
    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        if (widgetController == null) {
            widgetController = new WidgetAddressNavigator();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // Always asks the navigator for the address at index 0 for this widget, and a null result
        // selects the empty layout.
        Address address = widgetController.loadAddress(context, 0, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
        if (address == null) {
            manager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The key built from latitude and longitude is the one used both to fetch the cached
            // weather and to look up the refreshing set in populateViews.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            loadTask = new WeatherLoadTask(context, manager, appWidgetId, views, address, locationKey);
            // The work finishes asynchronously: populateViews runs on the main thread after the
            // fetch, so the widget is not updated when this method returns.
            loadTask.execute("");
        }
    }

    @SuppressWarnings("deprecation")
    private void populateViews(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity entity) {
        // Builds the date line as the short weekday name followed by the medium-style date.
        String today = DateFormatter.formatCurrentDate(context, "EEE");
        today = today + " " + DateFormatter.formatMediumStyle(context);

        // The device's current UTC offset in ms: raw offset plus DST savings when DST is in
        // effect, e.g. a raw offset of 3600000 in summer with 3600000 of DST gives 7200000. All
        // hour formatting below uses this offset.
        int deviceOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            deviceOffset += TimeZone.getDefault().getDSTSavings();
        }

        DateFormatter.formatNowWithPattern(deviceOffset, "HH:mm");
        views.setTextViewText(R.id.tv_day_widget, today);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean requestedRefresh = false;
        if (entity != null) {
            // Humidity arrives as a fraction and is shown as a rounded percentage, e.g. 0.734
            // becomes "73%".
            views.setTextViewText(R.id.hudimity, Math.round(entity.getCurrently().getHumidity() * 100.0) + "%" );

            // Preference value 0 selects millimetres, converted from the inch intensity; any other
            // value shows the raw inch value.
            int valueUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (valueUnit == 0) {
                // Prints up to six decimals with no trailing zeros, so a whole result has no
                // decimal point.
                DecimalFormat mmFormat = new DecimalFormat("#.######");
                views.setTextViewText(
                        R.id.precipitation,
                        mmFormat.format(WeatherUtils.inchToMm(entity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                views.setTextViewText(
                        R.id.precipitation,
                        entity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }

            // UTC offset of the weather location in milliseconds
            int timeOffset = 0;
            try {
                // The offset string is read as hours and turned into ms, e.g. "5.5" gives
                // 19800000; a missing or non-numeric value falls back to 0.
                timeOffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                timeOffset = 0;
            }

            if (timeOffset == deviceOffset) {
                deviceOffset = timeOffset;
            }

            // The last-updated time follows the 12h or 24h preference, upper-cased so the AM/PM
            // marker is in capitals.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.updated_time,
                        UtilsLib.getDateTime(entity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                views.setTextViewText(R.id.updated_time,
                        UtilsLib.getDateTime(entity.getUpdatedTime(), "HH:mm").toUpperCase());
            }

            fillHourlyForecast(views, entity, deviceOffset);

            // Both sides are reduced to a yyMMddHH hour key in the device offset, so "current"
            // data is only used when it falls in the same clock hour as now.
            String currentTime = DateFormatter.formatNowWithPattern(deviceOffset, "yyMMddHH");
            String currentlyTime = DateFormatter.formatInZone(entity.getCurrently().getTime() * 1000L, deviceOffset, "yyMMddHH");
            // When the current conditions are from another hour, the hourly list is searched for
            // the entry whose hour key matches now.
            if (currentlyTime == null || !currentTime.equals(currentlyTime)) {
                boolean foundHourly = false;
                DataHour hourlyData = null;
                ArrayList<DataHour> datas = entity.getHourly().getData();
                for (int i = 0; i < datas.size(); i++) {
                    hourlyData = datas.get(i);
                    if (hourlyData != null) {
                        String time = DateFormatter.formatInZone(hourlyData.getTime() * 1000L, deviceOffset, "yyMMddHH");
                        if (currentTime.equals(time)) {
                            foundHourly = true;
                            break;
                        }
                    }
                }
                // If no hourly entry matches, the summary, icon and temperature views are not set
                // by this branch; min and max temperatures are only filled in the else branch.
                if (foundHourly) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourlyData.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(hourlyData.getIcon()));

                    // Celsius rounds the Fahrenheit value first, converts it, then rounds again,
                    // e.g. 71.6 becomes 72, then about 22.2, shown as "22".
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, (Math.round(WeatherUtils.fahrenheitToCelsius(Math
                                .round(hourlyData.getTemperature()))) + ""));
                        views.setTextViewText(R.id.tv_temperature_type, "° C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, (Math.round(hourlyData.getTemperature()) + ""));
                        views.setTextViewText(R.id.tv_temperature_type, "° F");
                    }
                    // Data 30 minutes (1800000 ms) or more past its update time triggers a
                    // background refresh for this address while the hourly values stay on screen.
                    if (System.currentTimeMillis() - entity.getUpdatedTime() >= 1800000L) {
                        requestRefresh(context, address, null);
                    }
                }
            } else {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(entity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(entity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, (Math.round(WeatherUtils.fahrenheitToCelsius(Math
                            .round(entity.getCurrently().getTemperature()))) + ""));
                    views.setTextViewText(R.id.tv_temperature_type, "° C");

                    // Today's minimum and maximum come from the first daily entry, so the daily
                    // list must be non-empty on this path.
                    DataDay dailyData = entity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.fahrenheitToCelsius(
                            Math.round(dailyData.getTemperatureMin()))) + "°C");
                    views.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.fahrenheitToCelsius(
                            Math.round(dailyData.getTemperatureMax()))) + "°C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, (Math.round(entity.getCurrently().getTemperature()) + ""));
                    views.setTextViewText(R.id.tv_temperature_type, "° F");
                    DataDay dailyData = entity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(dailyData.getTemperatureMin()) + "°F");
                    views.setTextViewText(R.id.max_temp, Math.round(dailyData.getTemperatureMax()) + "°F");
                }
            }
            views.setTextViewText(R.id.uv_index, entity.getCurrently().getUvIndex());
        } else {
            // With no cached weather, a refresh is requested only if this location key is not
            // already in progress, which keeps repeated updates from queuing duplicate work.
            if (!WidgetStateStore.refreshingAddressIds.contains(locationKey)) {
                requestRefresh(context, address, null);
                // Remembered so the spinner is shown below even if the widget itself is not marked
                // as refreshing.
                requestedRefresh = true;
            }
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        /***
         * add event click*/
        PendingIntent nextPendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        // Each button gets a broadcast back to this provider carrying its own action name.
        PendingIntent previousPendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        // Attach onClickIntent
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // Address navigation buttons are hidden
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The spinner replaces the refresh button while WidgetStateStore marks this widget as
        // refreshing.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the refreshing check above when this call itself just queued a refresh.
        if (requestedRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent launchSettings = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's PendingIntent distinct, since the
        // request code is always 0 and intents with equal actions would share one PendingIntent
        // and overwrite each other's extras.
        launchSettings.setAction(String.valueOf(appWidgetId));
        launchSettings.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        launchSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // passed address name is always the latest one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchSettings, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.main_view, pendingIntent);
        // Pushes the fully built views in one call; nothing is shown for this widget until this
        // point.
        manager.updateAppWidget(appWidgetId, views);
    }

    public void loadUnitPreferences(Context context) {
        // get user preferences
        boolean isTimeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (isTimeFormat) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        // Parsed the same way, so a missing value selects Celsius.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    @SuppressWarnings("deprecation")
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        // The empty layout shows only the date and current time; tapping it opens settings with
        // the widget id so an address can be chosen.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String today = DateFormatter.formatCurrentDate(context, "EEE");
        today = today + " " + DateFormatter.formatMediumStyle(context);
        view.setTextViewText(R.id.tv_day_widget_empty, today);

        // Uses the device's local time here, not a location offset.
        if (timeFormat.equals("12h")) {
            view.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            view.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent launchSettings = new Intent(context, SettingActivity.class);
        launchSettings.setAction(String.valueOf(appWidgetId));
        launchSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchSettings, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return view;
    }

    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, KWidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", action);
        // Appending the widget id to the action, e.g. "WIDGET_NEXT7", keeps each widget's
        // PendingIntents apart despite the shared request code 0; onReceive ignores this action
        // and reads the extra.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address, when refreshing by location, or an address id with a null
     * address, when a widget's refresh button was tapped; both are sent as extras to
     * WidgetService.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueWork(context, intent);
    }

    @SuppressWarnings("deprecation")
    private void fillHourlyForecast(RemoteViews views, WeatherEntity weather, int inOffset) {
        // The three arrays are parallel, one slot per hourly column, so they must keep the same
        // length and order.
        final int[] imgWeatherIds = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        final int[] timeIds = {R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        final int[] tempIds = {R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};

        // The columns are filled from the first six hourly entries in list order, so the list must
        // hold at least six entries.
        ArrayList<DataHour> data = weather.getHourly().getData();

        int positionSort = 0;
        for (int i = 0; i < imgWeatherIds.length; i++) {
            if (timeFormat.equals("12h")) {
                views.setTextViewText(timeIds[i],
                        DateFormatter.formatInZone(data.get(positionSort).getTime() * 1000L, inOffset, "hh:mm a").toUpperCase());
            } else {
                // The 24h format has any periods removed before upper-casing.
                views.setTextViewText(timeIds[i],
                        DateFormatter.formatInZone(data.get(positionSort).getTime() * 1000L, inOffset, "HH:mm").replaceAll("\\.", "").toUpperCase());
            }

            if (temperatureUnit.equals("C")) {
                // Unlike the header temperature, the hourly value is converted without rounding
                // first, so a value near a .5 boundary can round differently from the header.
                views.setTextViewText(tempIds[i], String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.get(positionSort)
                        .getTemperature()))) + "°C");
            } else {
                views.setTextViewText(tempIds[i], String.valueOf(Math.round(data.get(positionSort).getTemperature())) + "°F");
            }

            views.setImageViewResource(imgWeatherIds[i], WeatherUtils.getIconResource(data.get(positionSort).getIcon()));
            positionSort++;
        }
    }

    /**
     * Holds everything populateViews needs so the weather lookup runs off the main thread and the
     * views are filled back on it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // May return null when no weather is stored for the key; populateViews then shows
            // placeholders and queues a refresh.
            return widgetController.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread after doInBackground and performs the actual widget update
            // through populateViews.
            populateViews(context, manager, appWidgetId, views, address, locationKey, weatherEntity);
        }
    }
}
