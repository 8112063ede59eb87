/*
 * Drives a home-screen weather widget: onUpdate resolves each widget's address through
 * WidgetAddressNavigator, then WeatherUpdateTask fetches stored weather off the main thread and
 * bindWeatherViews fills the RemoteViews; with no address, buildEmptyViews shows a layout that
 * opens SettingActivity. Button taps come back to onReceive as broadcasts carrying the action and
 * widget id extras that createActionIntent sets. Next and previous go to the navigator, while
 * refresh marks the widget in WidgetStateStore and queues WidgetService work through
 * requestWeatherRefresh. temperatureUnit and timeFormat are instance state that loadPreferences
 * must set before any view is built.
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
import com.jaldetia.hourlyforecast.realtime.weather.util.TimeFormatUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Defaults used until loadPreferences runs; bindWeatherViews and buildEmptyViews compare
     * against exactly "C" and "12h".
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task; an earlier task is not cancelled when this is
     * replaced.
     */
    private WeatherUpdateTask refreshTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Created lazily in both onReceive and updateWidget, so either entry point can use it first.
     */
    private WidgetAddressNavigator navigator;


    /**
     * Runs when the last widget instance is removed: clears stored widget state and stops the
     * service if it is running. Any exception is swallowed so that super.onDisabled is still
     * reached.
     */
    @Override
    public void onDisabled(Context context) {

        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    /**
     * Queues service work with a bare intent; unlike requestWeatherRefresh, it carries no
     * "WIDGET_REFRESH" extra.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.enqueueWork(context, intent);
        } catch (Exception e) {
        }
    }

    /**
     * Handles this provider's own button broadcasts, then always passes the intent to
     * super.onReceive, which dispatches standard widget broadcasts such as updates to onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = "";
                // Stays -1 when the broadcast has no widget id extra.
                int appWidgetId = -1;
                // This key must match the one written in createActionIntent character for
                // character, or every tap arrives with an empty action and is ignored.
                if (extras.containsKey("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION")) {
                    action = String.valueOf(extras.getString("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", ""));
                }
                if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                }
                if (!action.isEmpty()) {
                    DebugLog.loge("[" + appWidgetId + "]: " + action);
                    if (navigator == null) {
                        navigator = new WidgetAddressNavigator();
                    }
                    // The checks are separate ifs, but an action string equals at most one of the
                    // three values, so at most one branch runs.
                    if (action.equals("WIDGET_NEXT")) {
                        navigator.showNextAddress(context, appWidgetId);
                    }
                    if (action.equals("WIDGET_PREVIOUS")) {
                        navigator.showPreviousAddress(context, appWidgetId);
                    }
                    if (action.equals("WIDGET_REFRESH")) {
                        // The address id stored for this widget is dropped from the in-progress
                        // set so a new request is not treated as already running, and then the
                        // widget is flagged as refreshing.
                        String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                        if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                            WidgetStateStore.refreshingAddressIds.remove(addressId);
                        }
                        WidgetStateStore.setWidgetRefreshing(appWidgetId, addressId);
                        // All widgets are redrawn before the work is queued, so the refresh
                        // spinner appears while the service runs.
                        WeatherUtils.refreshWidgets(context);
                        // Passes only the stored id; the address object is null on this path.
                        requestWeatherRefresh(context, null, addressId);
                    }
                }
            }

        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is updated on its own; an exception for one id is swallowed so the remaining
        // ids are still processed.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Loads the widget's address; without one it draws the empty layout at once, otherwise it
     * hands the fetch and the drawing to a WeatherUpdateTask.
     */
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The returned value is discarded.
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        final Address address = navigator.loadAddress(context, 0, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (address == null) {
            // Must run before buildEmptyViews, which reads timeFormat to choose the clock pattern.
            loadPreferences(context);
            remoteViews = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // This lat/lng key is both the lookup key for stored weather and the value
            // bindWeatherViews checks against refreshingAddressIds.
            String locationKey = WeatherUtils.formatLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // The task reloads preferences and fetches in the background, then binds on the main
            // thread in onPostExecute.
            refreshTask = new WeatherUpdateTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            refreshTask.execute("");
        }
    }


    /**
     * Fills a widget from a WeatherEntity. It uses the current-conditions block if its time falls
     * in the current hour, otherwise the hourly entry for this hour. With no data, it shows
     * placeholders and queues a fetch. It then wires the buttons, sets the refresh icon state and
     * pushes the views.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {
        boolean execute = false;
        String date = TimeFormatUtils.formatCurrentDate(context, "EEE") + " " + TimeFormatUtils.formatMediumStyle(context);
        // Device offset including daylight saving: a raw offset of 3,600,000 ms plus 3,600,000 ms
        // of DST savings gives 7,200,000 ms.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset = offset + TimeZone.getDefault().getDSTSavings();
        }
        // The 24-hour pattern is the default and is replaced only when timeFormat is "12h".
        String local = TimeFormatUtils.formatNowWithPattern(offset, "HH:mm");
        if (timeFormat.equals("12h")) {
            local = TimeFormatUtils.formatNowWithPattern(offset, "hh:mm a");
        }
        remoteViews.setTextViewText(R.id.tv_date_time, local);
        remoteViews.setTextViewText(R.id.tv_day_widget, date);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // Default background, which stays in place unless matching weather data overwrites it
        // below.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        if (weatherEntity != null) {
            int timezoneOffsetMiliseconds = 0;
            try {
                // The entity offset is a string of hours: "5.5" becomes 5.5 × 3,600,000 =
                // 19,800,000 ms. If parsing fails, the value stays 0.
                timezoneOffsetMiliseconds = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            if (timezoneOffsetMiliseconds != offset) {
                timezoneOffsetMiliseconds = offset;
            }
            TimeFormatUtils.formatNowWithPattern(timezoneOffsetMiliseconds, "HH:mm");
            if (timeFormat.equals("12h")) {
                TimeFormatUtils.formatNowWithPattern(timezoneOffsetMiliseconds, "hh:mm a");
            }
            // The string has hour resolution, so any two instants in the same clock hour under
            // this offset give equal strings; that equality is the test for fresh data.
            String currentTime = TimeFormatUtils.formatNowWithPattern(timezoneOffsetMiliseconds, "yyMMddHH");
            // The entity time is in seconds and is scaled to milliseconds; the long literal keeps
            // the product from overflowing int.
            String timeToCompare = TimeFormatUtils.formatInZone(weatherEntity.getCurrently().getTime() * 1000L, timezoneOffsetMiliseconds, "yyMMddHH");
            if (timeToCompare != null && currentTime.equals(timeToCompare)) {
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.iconResource(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.backgroundResource(weatherEntity.getCurrently().getIcon()));
                // The raw temperature is what the Fahrenheit branch shows directly; for Celsius it
                // is rounded, converted and rounded again.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertTemperature(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Clears any bitmap so the resource background set above shows through.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // Current data is stale: use the hourly entry for the current hour instead
                DataHour dataHourFound = null;
                boolean checkTime = false;
                // Scans the hourly list for the first entry in the current hour, skipping null
                // entries.
                for (int j = 0; j < weatherEntity.getHourly().getData().size(); j++) {
                    DataHour dataHour = weatherEntity.getHourly().getData().get(j);
                    if (dataHour != null) {
                        String hourTime = TimeFormatUtils.formatInZone(dataHour.getTime() * 1000L, timezoneOffsetMiliseconds, "yyMMddHH");
                        if (currentTime.equals(hourTime)) {
                            checkTime = true;
                            dataHourFound = dataHour;
                            break;
                        }

                    }
                }

                // If no hourly entry matches, only the date, time, address and default background
                // set earlier are shown, and the other views keep their layout defaults.
                if (checkTime) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHourFound.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.iconResource(dataHourFound.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.backgroundResource(dataHourFound.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertTemperature(Math.round(dataHourFound.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHourFound.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                    // 1,800,000 ms is 30 minutes; stored data older than that triggers a
                    // background fetch, though the widget is not flagged as refreshing.
                    long timeCompare = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                    if (timeCompare >= 1800000) {
                        requestWeatherRefresh(context, address, null);
                    }
                }
            }
        } else {
            // With no stored data, a fetch is queued only if none is already marked in progress
            // for this key; execute then forces the spinner for this draw.
            if (!WidgetStateStore.refreshingAddressIds.contains(locationKey)) {
                requestWeatherRefresh(context, address, null);
                execute = true;
            }
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.iconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.backgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each PendingIntent gets a distinct action from createActionIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another button or widget.
        PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);


        // Next and previous are hidden, so in this layout only refresh is reachable.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);


        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // Shows either the static refresh icon or its animation, never both; the execute check
        // below can override the result to show the animation.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (execute) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        }
        // Tapping the widget body opens settings. The action is set to the widget id so each
        // widget keeps its own PendingIntent despite the shared request code 0.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());

        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // address sent is the one from the latest bind.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The settings are stored as strings and read with Boolean.parseBoolean, so a missing value or
     * anything other than "true" (any case) gives 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        String isTimeFormat12h = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);

        if (Boolean.parseBoolean(isTimeFormat12h)) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }
        String isTemperatureFahrenheit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);


        if (Boolean.parseBoolean(isTemperatureFahrenheit)) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }
    }

    /**
     * Uses a separate empty layout whose clock follows timeFormat. Unlike the populated widget,
     * its tap intent carries the widget id extra rather than an address.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        Intent emptyIntent;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String date = TimeFormatUtils.formatCurrentDate(context, "EEE") + " " + TimeFormatUtils.formatMediumStyle(context);

        remoteViews.setTextViewText(R.id.tv_day_widget_empty, date);
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        emptyIntent = new Intent(context, SettingActivity.class);
        emptyIntent.setAction(String.valueOf(widgetId));
        emptyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        emptyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, emptyPendingIntent);

        return remoteViews;
    }

    /**
     * Builds an explicit broadcast back to this provider. The action becomes the button action
     * plus the widget id, so for example "WIDGET_REFRESH" with id 42 gives "WIDGET_REFRESH42",
     * keeping each button of each widget a separate PendingIntent.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.jaldetia.hourlyforecast.realtime.weatherWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address (from bindWeatherViews) or a stored address id (from a
     * refresh tap), with the other left null.
     */
    public void requestWeatherRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueWork(context, intent);
    }

    /**
     * Captures everything bindWeatherViews needs, so the drawing can finish in onPostExecute once
     * the background fetch returns.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private int appWidgetId;
        private AppWidgetManager appWidgetManager;
        private Address address;
        private RemoteViews remoteViews;
        private String locationKey;

        public WeatherUpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }


        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Sets the outer provider's unit and clock fields, which bindWeatherViews reads after
            // this step.
            loadPreferences(context);
            return navigator.fetchWeather(context, locationKey);

        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A null result from the fetch leads bindWeatherViews down its placeholder path, which
            // queues a fetch.
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, weatherEntity);


        }
    }

}
