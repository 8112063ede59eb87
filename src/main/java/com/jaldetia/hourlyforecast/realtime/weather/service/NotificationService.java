/*
 * Keeps an ongoing notification, id 1122, with the current weather for one address. onHandleIntent
 * calls fetchLocationWeather, which picks the address and starts CachedWeatherTask; that task
 * loads stored weather for the "lat,lng" key, posts it, and asks WeatherDataFetcher for
 * NOTIFI_TEMP_WEATHER when the entry is missing or older than 15 minutes. The reply reaches
 * onRequestSuccess, whose FetchWeatherTask parses it, posts it and stores it back under the same
 * key. The fields address, formatAddress and cachedWeather are shared: the tasks set them and
 * postNotification reads them. postNotification removes the notification when the ongoing
 * preference is off.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.NotificationChecker;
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

public class NotificationService extends IntentService implements Response.ErrorListener, NetworkCallback {

    private Address address = new Address();

    /**
     * Entity postNotification reads; set from storage by CachedWeatherTask and from a parsed
     * response by FetchWeatherTask.
     */
    private WeatherEntity cachedWeather;
    /**
     * Address text shown in the notification and used as the channel name.
     */
    private String formatAddress;

    private FetchWeatherTask weatherTask;

    private PreferenceHelper preferences = new PreferenceHelper();

    public NotificationService() {
        super("NotificationService");
    }

    public void fetchLocationWeather() {
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first so an address from an earlier run is never reused when neither source
        // yields one.
        address = null;
        // With current location on, the stored address object is used; otherwise the first saved
        // address.
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        }

        // No address at all: the notification is removed and no weather is loaded.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formatAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            synchronized (this) {
                // E.g. lat 10.5 and lng 20.25 give "10.5,20.25", the key FetchWeatherTask later
                // saves under.
                String key = lat + "," + lng;
                CachedWeatherTask task = new CachedWeatherTask(this, key, lat, lng);
                task.execute("");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NotificationService", "onHandleIntent");
        fetchLocationWeather();
    }

    public boolean isTwelveHourFormat() {
        // The setting is stored as a string; parseBoolean is true only for "true" in any case, so
        // a missing value gives 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", NotificationService.this));
    }

    @TargetApi(16)
    public void postNotification() {

        boolean isNotificationOnGoing = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);

        // Checked before any weather is read, so turning the setting off removes the notification
        // even when no data is loaded.
        if (!isNotificationOnGoing) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        if (cachedWeather == null) return;
        Currently currently = cachedWeather.getCurrently();

        String summary;
        int temp;
        boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", NotificationService.this));

        // Negative temperatures are shifted into the range used for their icons
        if (fahrenheit) {
            temp = (int) Math.round(currently.getTemperature());
            summary = temp + "\u00B0F (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            if ((-130 <= temp && temp <= -1)) {
                temp = 140 - temp;
            }
        } else {
            temp = (int) Math.round(WeatherUtils.toCelsius(currently.getTemperature()));
            summary = temp + "\u00B0C (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            if ((-60 <= temp && temp <= -1)) {
                temp = 60 - temp;
            }
        }

        @SuppressWarnings("deprecation")
        RemoteViews mRemoteViews = new RemoteViews(this.getPackageName(), R.layout.custom_layout_notification);
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

        Notification.Builder mBuilder = null;
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel. channelName is the address text, so it is
        // null when no formatted address was found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = formatAddress;
            NotificationChannel notificationChannel;

            String CHANNEL_ID = "com.jaldetia.hourlyforecast.realtime.weather_Notification_weather_1.0.0";
            Log.d("ChannelID", CHANNEL_ID);

            // Remove every channel other than the current one
            try {
                List<NotificationChannel> channels = mNotifyMgr.getNotificationChannels();
                for(NotificationChannel mNotificationChannel : channels) {
                    if(!CHANNEL_ID.equals(mNotificationChannel.getId())) {
                        mNotifyMgr.deleteNotificationChannel(mNotificationChannel.getId());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Low importance: the notification is shown without sound.
            notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            mBuilder = new Notification.Builder(this, CHANNEL_ID);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        } else {
            mBuilder = new Notification.Builder(this);
        }

        if (fahrenheit) {
            mBuilder.setSmallIcon(NotificationChecker.getFahrenheitIcon(temp));
        } else {
            mBuilder.setSmallIcon(NotificationChecker.getCelsiusIcon(temp));
        }

        // 24-hour "HH:mm" by default, e.g. "14:05"; the 12-hour form gives "02:05 PM".
        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if (isTwelveHourFormat()) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }

        mRemoteViews.setTextViewText(R.id.tv_temperature_second, summary);
        mRemoteViews.setTextViewText(R.id.tv_address_second, formatAddress);
        mRemoteViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getLargeIcon(currently.getIcon()));
        mRemoteViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getSmallIcon(currently.getIcon()));
        mRemoteViews.setTextViewText(R.id.tv_time_system, time);

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContent(mRemoteViews);
        mBuilder.setOngoing(true);

        Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR with setOngoing keeps the notification from being swiped away or cleared
        // with the others.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // The fixed id replaces the earlier notification instead of adding one, and is the id the
        // cancel calls use.
        mNotifyMgr.notify(1122, notification);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String keyData) {
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {

            // An earlier task is cancelled before one is started for the new response.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }

            weatherTask = new FetchWeatherTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String mes) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Parses a NOTIFI_TEMP_WEATHER response, posts it, and saves it so the next CachedWeatherTask
     * run finds it fresh.
     */
    private class FetchWeatherTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weather = null;

        private String weatherJson;
        private Context context;

        FetchWeatherTask(Context context, String weatherJson) {
            this.weatherJson = weatherJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // The fetched entity is what postNotification shows.
            cachedWeather = weather = WeatherUtils.parseWeather(weatherJson);
            Log.d("NotificationService", "doInBackground " + weather);
            try {
                // A failure while posting is caught so the entity is still stored below.
                postNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (weather != null) {
                // Stamping the time here is what makes the stored entry count as fresh for the
                // next 15 minutes.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // The catch covers an address without geometry or location.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weather);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        }
    }

    /**
     * Loads the stored entity for cacheKey into cachedWeather. postNotification reads that field
     * afterwards. A missing entry or one older than 15 minutes is fetched again for lat/lng.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String cacheKey;
        private Context context;
        private double lat;
        private double lng;

        public CachedWeatherTask(Context context, final String cacheKey, double lat, double lng) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Null when nothing is stored for the key. onPostExecute then posts nothing but fetches.
            cachedWeather = ApplicationModules.getInstants().getWeatherData(context, cacheKey);
            return cachedWeather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            Log.d("NotificationService", "onPostExecute " + "");
            if (weather != null) {
                Log.d("NotificationService", "onPostExecute2");
                try {
                    postNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Age in milliseconds. 15 × 60 × 1000 = 900000, and fresher data only produces a
                // log line; older data is fetched again.
                long timeUpdate = System.currentTimeMillis() - weather.getUpdatedTime();
                if (timeUpdate < 15 * 60 * 1000) {// 15 minutes
                    DebugLog.loge("\n" + UtilsLib.getDateTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss") + " Use data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Reached when nothing was stored or the data is 15 minutes old or more; without a
            // connection nothing is requested and the notification stays as posted.
            if (WeatherUtils.isNetworkConnected(context)) {
                new WeatherDataFetcher(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).refreshIfOlderThan15Min(lat, lng, 0L);
            }
        }
    }
}
