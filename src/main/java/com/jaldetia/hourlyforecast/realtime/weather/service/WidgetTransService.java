/*
 * Refreshes weather widgets from queued JobIntentService work and from a 30-minute main-thread
 * Handler cycle. onHandleWork resolves an Address from the bundle, and refreshForAddress filters
 * on network, screen state and coordinates. It then runs a LocationWeatherTask that draws from
 * cached weather or asks a WeatherDataFetcher for new data. Replies return through the
 * NetworkCallback methods: a success runs an AddressTask that stores weather or builds an IP-based
 * current address and re-enters refreshForAddress, and a weather error runs a WeatherTask over the
 * cache. Per-key refreshing state lives in WidgetStateStore, which these tasks clear.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.PermissionHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.LocationNetwork;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.LocationFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetStateStore;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Objects;

public class WidgetTransService extends JobIntentService implements NetworkCallback, Handler.Callback {
    /**
     * Must stay constant for every enqueue of this class and differ from the job IDs of the app's
     * other JobIntentServices.
     */
    private static final int JOB_ID_WIDGET_SERVICE = 103230;
    private Context context;
    private LocationFetcher locationLoader;
    private WeatherDataFetcher weatherUpdater;
    private AddressTask addressTask;
    /**
     * locationTask is replaced on each lookup but cancelled only for a repeat of the same
     * coordinates; weatherTask is cancelled on every new weather error.
     */
    WeatherTask weatherTask = null;
    LocationWeatherTask locationTask = null;
    /**
     * Built on first use in scheduleRefresh; since onCreate runs on the main thread and calls it
     * first, message 22 is handled there.
     */
    private Handler handler;


    @Override
    public boolean onStopCurrentWork() {
        // Returning true tells JobIntentService to reschedule the work that was cut short, after
        // dropping the queued redraw.
        cancelPendingRefresh();
        return true;
    }

    public void cancelPendingRefresh() {
        if (handler != null) {
            handler.removeMessages(22);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message 22 redraws all widgets and books the next one 1,800,000 ms (30 minutes)
        // later, so the cycle runs until the message is removed.
        switch (msg.what) {
            case 22:
                WeatherUtils.updateWidgets(context);
                if (context != null)
                    scheduleRefresh(30 * 60 * 1000);
                break;
        }
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationLoader = new LocationFetcher(this);
        weatherUpdater = new WeatherDataFetcher(this);
        // Arms the first redraw 30 minutes after the service is created.
        scheduleRefresh(30 * 60 * 1000);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }


    @Override
    public void onDestroy() {
        try {
            // Without this removal, a queued message 22 would still redraw widgets after the
            // service has been destroyed.
            cancelPendingRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, WidgetTransService.class, JOB_ID_WIDGET_SERVICE, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Nothing happens unless the intent has extras containing "WIDGET_REFRESH".
        if (null == intent || intent.getExtras() == null) return;
        try {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("WIDGET_REFRESH")) {
                // The serialized "ADDRESS_ENTITY" is used when present; otherwise the address is
                // fetched by its "ADDRESS_ENTITY_ID", and a null result skips the refresh.
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    String addressId = bundle.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshForAddress(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void refreshForAddress(Address address) {
        // Each guard ends the refresh silently: no connection, no address, or a screen that is
        // off. A PowerManager failure leaves the screen treated as on.
        if (!UtilsLib.isNetworkConnect(context)) return;
        if (address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());
        } else {
            return;
        }
        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOn = pm.isInteractive(); // check if screen is on
            } else {
                //noinspection deprecation
                isScreenOn = pm.isScreenOn();
            }
        } catch (Exception e) {
        }
        if (!isScreenOn) return;
        // A current-location address whose coordinates are not known yet only triggers detection,
        // plus LocationService when the location permission is granted, and returns without
        // fetching weather.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationLoader.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                LocationService.enqueueWork(context, new Intent(context, LocationService.class));
            }
            return;
        }
        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();
        // Cancelling the older task for the same place keeps only its latest lookup, since
        // cancelled AsyncTasks skip onPostExecute. Another place's lookup goes on.
        if (locationTask != null && (latitude + "," + longitude).equals(locationTask.locationKey))
            locationTask.cancel(true);
        // The key is the coordinates joined by a comma; for instance, 48.85 and 2.35 become
        // "48.85,2.35".
        String locationKey = latitude + "," + longitude;

        locationTask = new LocationWeatherTask(this, locationKey, latitude, longitude);
        locationTask.execute("");
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String responseData, String cacheKey) {
        // Any AddressTask still handling an earlier response for the same key is cancelled first.
        if (addressTask != null && Objects.equals(cacheKey, addressTask.cacheKey)) {
            addressTask.cancel(true);
            addressTask = null;
        }
        // The new AddressTask runs in the background while the widgets redraw at once, so the new
        // data may appear only on a later redraw.
        addressTask = new WidgetTransService.AddressTask(requestType, this, responseData, cacheKey);
        addressTask.execute("");

        WeatherUtils.updateWidgets(context);
    }

    /**
     * Converts text to a JsonObject and then to a LocationNetwork; any parse failure is printed
     * and null is returned.
     */
    private LocationNetwork parseLocation(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            // JSON parsing exception
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String localkey) {
        // Only a failed weather request gets a fallback, which reads the cached entry for the key;
        // other failures are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null)
                weatherTask.cancel(true);
            weatherTask = new WeatherTask(this, localkey);
            weatherTask.execute("");
        }
    }


    public void scheduleRefresh(long millis) {
        if (handler == null)
            handler = new Handler(this);
        // Clearing any queued message 22 first keeps a single pending redraw and restarts its
        // delay on every call.
        handler.removeMessages(22);
        Message m = new Message();
        m.what = 22;
        handler.sendMessageDelayed(m, millis);
    }

    /**
     * Looks up one place's cached weather in the background; onPostExecute then redraws from it or
     * requests fresh data.
     */
    private class LocationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;
        private Context context;
        double latitude;
        double longitude;
        /**
         * Also holds the entry read in doInBackground; onPostExecute uses its parameter, which is
         * the same object.
         */
        WeatherEntity weatherEntity;

        public LocationWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, locationKey);
            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Coordinates with a latitude or longitude of exactly 0 stop here, with neither a
            // fetch nor a redraw.
            if (latitude == 0 || longitude == 0) {
                return;
            }
            // Fresh data is requested when the cache is empty or at least 30 minutes old; for
            // example, an entry 45 minutes old is refetched and one 5 minutes old is shown.
            if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000L) {
                // A fetcher of its own, so that the reply comes back with this place's key.
                weatherUpdater = new WeatherDataFetcher(WidgetTransService.this);
                weatherUpdater.setExtra(latitude + "," + longitude);
                weatherUpdater.refreshIfOlderThan30Min(latitude, longitude, 0);
            } else {
                // With a fresh enough cache, the place's refreshing state is cleared and all
                // widgets redraw after one second on the main thread.
                WidgetStateStore.clearWidgetRefreshing(WeatherUtils.getLocationKey(latitude, longitude));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetTransService.this.context);
                    }
                }, 1000);

            }
        }
    }

    /**
     * Processes a successful response in the background; its empty onPostExecute means no redraw
     * follows the save.
     */
    private class AddressTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private String responseData;
        private RequestType requestType;

        private WeatherEntity weatherEntity = null;
        private String cacheKey;

        AddressTask(RequestType requestType, Context context, String responseData, String cacheKey) {
            this.requestType = requestType;
            this.responseData = responseData;
            this.cacheKey = cacheKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... string) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                // The current time stamped here is what LocationWeatherTask measures its 30-minute
                // limit from; a null key skips the save but still clears state.
                weatherEntity = WeatherUtils.loadWeatherData(responseData);
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.context, cacheKey, weatherEntity);
                    }
                    WidgetStateStore.clearWidgetRefreshing(cacheKey);
                    // Success removes the key from refreshingAddressIds, where WeatherTask puts
                    // keys that had no cache after an error.
                    if (WidgetStateStore.refreshingAddressIds.contains(cacheKey)) {
                        WidgetStateStore.refreshingAddressIds.remove(cacheKey);
                    }
                }
            } else if (this.requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // The IP result becomes the saved current address, and a flag marks the current
                // weather for updating. A failed parse throws inside the try, leaving the geometry
                // unset and the name set to a string resource.
                LocationNetwork locationNetwork = parseLocation(responseData);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Sends the new address through refreshForAddress from this background thread.
                refreshForAddress(address);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        }
    }

    /**
     * Error fallback that reads the cached entry for a key after a weather request fails.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;
        private Context context;

        public WeatherTask(Context context, String locationKey) {
            this.context = context;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A missing cache entry puts the key into refreshingAddressIds; in every case the
            // refreshing state is cleared and all widgets redraw.
            if (weatherEntity == null) {
                WidgetStateStore.refreshingAddressIds.add(locationKey);
            }
            WidgetStateStore.clearWidgetRefreshing(locationKey);
            WeatherUtils.updateWidgets(WidgetTransService.this.context);
        }
    }
}
