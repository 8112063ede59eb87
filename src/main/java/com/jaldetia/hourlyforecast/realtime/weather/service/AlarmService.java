/*
 * Handles alarm intents on the IntentService worker thread. When the HOUR_OF_DAY extra matches the
 * current hour inside the minute windows, it posts a weather notification for the saved
 * current-location address, or else for the first saved address. Weather is read first from the
 * local store under a "lat,lng" key and posted from there at once. A network refresh is requested
 * only when that data is missing or at least 15 minutes old. A successful reply is parsed and
 * saved by a background task, which then reposts the notification. The fields address,
 * locationName and weatherEntity carry state from refreshWeather to the notification builder and
 * the task, so refreshWeather must run before either of them uses these fields.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.Currently;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, NetworkCallback {

    /**
     * refreshWeather resets this to null before choosing an address; WeatherFetchTask reads it
     * again to build the storage key, so it must still hold the address the request was made for.
     */
    private Address address = new Address();
    private String locationName;
    /**
     * Shared by refreshWeather, showWeatherNotification and WeatherFetchTask; while it is null,
     * showWeatherNotification posts nothing.
     */
    private WeatherEntity weatherEntity;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the HOUR_OF_DAY extra are ignored.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {

            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinute);
            // Acts only in the ten minutes after the chosen minute of the requested hour, which hold
            // the alarms set at that minute plus 6 to 10 (for 7:30 from 07:30 to 07:40), or in its
            // first ten minutes, which hold the alarms fixed at minute 6 to 10.
            int minutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
            if (hour == currentHour) {
                // Since && binds tighter than ||, this reads currentMinute <= 10 or (minutes <=
                // currentMinute <= minutes + 10); with minutes 45 and hour 7, 07:04 and 07:50 pass
                // while 07:30 does not, and with the default 0 both parts cover minutes 0 to 10.
                if (currentMinute <= 10 || currentMinute >= minutes && currentMinute <= minutes + 10) {
                    refreshWeather();
                }
            }
        }
    }

    private void refreshWeather() {

        //check using current location
        Boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type addressType = new TypeToken<Address>() {
        }.getType();
        // Cleared first so that a missing saved address reaches the cancel below instead of
        // reusing an earlier one.
        this.address = null;

        if (isCurrentLocation) {
            this.address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else {
            List<Address> listAdrrs = Preference.getAddressList(this);
            if (null != listAdrrs && listAdrrs.size() != 0) {
                this.address = listAdrrs.get(0);
            }
        }
        // 1100 is the id that showWeatherNotification posts under, so this removes that
        // notification.
        if (this.address == null) {
            // no address: remove the weather notification
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (this.address == null || this.address.getGeometry() == null || this.address.getGeometry().getLocation() == null) {
            return;
        }
        locationName = this.address.getFormatted_address();

        //refresh for the selected address
        final double lat = this.address.getGeometry().getLocation().getLat();
        final double lng = this.address.getGeometry().getLocation().getLng();

        //check if data updated 15 minutes ago, ignore refresh
        String key = lat + "," + lng;
        // The key is the two doubles joined by a comma, e.g. 21.03 and 105.85 give "21.03,105.85";
        // WeatherFetchTask saves under the same form, so data it stores is found here next time.
        weatherEntity = ApplicationModules.getInstants().getWeatherData(this, key);
        // Posted before the freshness check so stored data shows at once even when a fetch
        // follows; with nothing stored, nothing is posted yet.
        showWeatherNotification();
        if (weatherEntity != null) {
            // 900000 ms is 15 minutes: data stamped at 10:00 is reused until 10:15.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }
        }

        if (WeatherUtils.isNetworkConnected(this)) {
            // Replies come back through this class's NetworkCallback methods; onRequestSuccess
            // acts only on NOTIFI_WEATHER, the type given to this fetcher.
            WeatherDataFetcher fetcher = new WeatherDataFetcher(RequestType.NOTIFI_WEATHER, this);
            fetcher.refreshIfOlderThan15Min(lat, lng, 0L);
        }
    }

    /**
     * Reads weatherEntity and locationName, so it depends on refreshWeather having set them.
     */
    private void showWeatherNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();

            String notificationText = Math.round(WeatherUtils.convertTemperature(currently.getTemperature())) + "\u00b0C (" +
                    WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            // When the stored string parses as "true", ignoring case, the text is rebuilt from the
            // unconverted temperature with °F; any other value, null included, keeps the converted
            // °C text.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                notificationText = Math.round(currently.getTemperature()) + "\u00b0F (" +
                        WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }

            int iconResourceId = WeatherUtils.getIconResource(currently.getIcon());
            String notificationTitle = locationName;

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            int notifyId = 1100;
            Notification.Builder dBuilder;
            // Android 8.0 and later require a channel for every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "com.jaldetia.hourlyforecast.realtime.weather_Notification_weather_1.0.0";// The id of the channel.
                CharSequence name = notificationTitle;// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_LOW;
                //delete all other notification channels
                try {
                    // Every channel other than CHANNEL_ID is deleted; a failure here is printed
                    // and channel setup continues.
                    List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                    for (NotificationChannel notificationChannel : notificationChannels) {
                        if (!CHANNEL_ID.equals(notificationChannel.getId())) {
                            notificationManager.deleteNotificationChannel(notificationChannel.getId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The channel's visible name is the location title.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                dBuilder = new Notification.Builder(this, CHANNEL_ID);
                notificationManager.createNotificationChannel(mChannel);
            } else {
                dBuilder = new Notification.Builder(this);
            }
            // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0
            // and makes a new one carrying the current flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notification = dBuilder.setContentIntent(pendingIntent)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconResourceId)
                    .build();

            // Posting under the fixed id replaces the earlier weather notification instead of
            // adding another.
            if (notification != null)
                notificationManager.notify(notifyId, notification);
        }

    }

    /**
     * Latest parse task; cancel is requested on the previous one before a new one starts.
     */
    WeatherFetchTask task;

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String extra) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (task != null) {
                task.cancel(true);
                task = null;
            }
            task = new WeatherFetchTask(AlarmService.this, response);
            task.execute("");
        }
    }

    /**
     * Failures leave the posted notification as it is; Volley errors below are ignored the same
     * way.
     */
    @Override
    public void onRequestError(RequestType requestType, int statusCode, String errorResponse) {

    }


    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Parses and saves the reply in the background, then reposts the notification on the main
     * thread from onPostExecute.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        String weatherJson;
        Context context;

        WeatherFetchTask(Context context, String weatherJson) {
            this.weatherJson = weatherJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Overwrites the shared weatherEntity so the repost shows the new data; if parsing
            // gives null, onPostExecute posts nothing.
            weatherEntity = WeatherUtils.parseWeatherResponse(weatherJson);
            if (weatherEntity != null) {
                // Stamped at save time so refreshWeather's 15-minute check counts from this fetch.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Same "lat,lng" form that refreshWeather looks up; any exception here is
                        // printed and the notification is still reposted.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showWeatherNotification();
        }
    }
}
