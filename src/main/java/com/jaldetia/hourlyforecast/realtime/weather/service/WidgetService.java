/*
 * Keeps home-screen weather widgets refreshed. Queued work with a "WIDGET_REFRESH" extra names an
 * address; refreshForAddress checks network and screen, and then a LocationWeatherTask reads the
 * cached weather for the place's "lat,lng" key. That task either redraws from the cache or starts
 * a WeatherDataFetcher, whose reply arrives in onRequestSuccess. There an AddressTask saves the
 * weather under its key, or turns an IP-located place into the current address and loops back into
 * refreshForAddress; onRequestError falls back to the cache through a WeatherTask. Separately, a
 * Handler armed in onCreate redraws every widget each 30 minutes until the work stops or the
 * service is destroyed.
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

public class WidgetService extends JobIntentService implements NetworkCallback, Handler.Callback {
    /**
     * JobIntentService needs the same job ID on every enqueue of this class, and one that differs
     * from other JobIntentServices in the app.
     */
    private static final int JOB_ID_WIDGET_SERVICE = 103400;
    private Context context;
    private LocationFetcher locationLoader;
    private WeatherDataFetcher weatherUpdater;
    private AddressTask addressTask;
    /**
     * weatherTask is cancelled whenever a newer error arrives; locationTask is cancelled only when
     * the newer lookup is for the same place.
     */
    WeatherTask weatherTask = null;
    LocationWeatherTask locationTask = null;
    /**
     * Created lazily by scheduleRefresh on the thread that first calls it; onCreate makes that
     * first call, so message 22 is handled on the main thread.
     */
    private Handler handler;


    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to reschedule the interrupted work; the queued
        // 30-minute redraw is dropped first.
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
        // Message 22 redraws every widget and then re-arms itself, so the widgets redraw every 30
        // minutes (30 * 60 * 1000 = 1,800,000 ms) while the handler lives.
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
        // Starts the 30-minute redraw cycle as soon as the service exists, before any work is
        // handled.
        scheduleRefresh( 30 * 60 * 1000);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }


    @Override
    public void onDestroy() {
        try {
            // Removing message 22 ends the cycle; otherwise a queued redraw would still fire after
            // the service is gone.
            cancelPendingRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, WidgetService.class, JOB_ID_WIDGET_SERVICE, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last id looked up in onHandleWork; it is set only when the bundle carried no serialized
     * Address.
     */
    String addressId;

    @Override
    protected void onHandleWork(Intent intent) {
        // Work without extras is ignored, and so is any bundle lacking the "WIDGET_REFRESH" key.
        if (null == intent || intent.getExtras() == null) return;
        try {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("WIDGET_REFRESH")) {
                // A serialized Address wins; only without one is the address looked up by
                // "ADDRESS_ENTITY_ID", and if that lookup returns null nothing is refreshed.
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = bundle.getString("ADDRESS_ENTITY_ID");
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
        // Gives up without a network, without an address, or while the screen is off; if
        // PowerManager throws, the screen counts as on.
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
        // A current-location entry without coordinates cannot be looked up. Location detection
        // starts instead, plus LocationService when location permission is held, and no weather is
        // fetched on this call.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationLoader.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                LocationService.enqueueWork(context, new Intent(context, LocationService.class));
            }
            return;
        }
        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();
        // Only the newest lookup for a place survives, because a cancelled AsyncTask never reaches
        // onPostExecute. Another place's lookup goes on.
        if (locationTask != null && (latitude + "," + longitude).equals(locationTask.locationKey))
            locationTask.cancel(true);
        // The cache key joins the two doubles with a comma; for example, 21.03 and 105.85 give
        // "21.03,105.85".
        String locationKey = latitude + "," + longitude;

        locationTask = new LocationWeatherTask(this, locationKey, latitude, longitude);
        locationTask.execute("");
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String responseData, String cacheKey) {
        // Replaces any AddressTask still running for an earlier response for the same key.
        if (addressTask != null && Objects.equals(cacheKey, addressTask.cacheKey)) {
            addressTask.cancel(true);
            addressTask = null;
        }
        // The task parses on a background thread while the widgets are redrawn right away, so this
        // redraw may not show the new data yet.
        addressTask = new WidgetService.AddressTask(requestType, this, responseData, cacheKey);
        addressTask.execute("");

        WeatherUtils.updateWidgets(context);
    }

    /**
     * Parses in two steps, from text to a JsonObject and then to LocationNetwork; malformed JSON
     * yields null instead of an exception.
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
        // Only weather failures are handled, by falling back to whatever is cached under the key;
        // other request types are dropped.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null)
                weatherTask.cancel(true);
            weatherTask = new WeatherTask(this, localkey);
            weatherTask.execute("");
        }
    }


    /**
     * Any queued message 22 is removed first, so at most one redraw waits at a time and each call
     * restarts the delay.
     */
    public void scheduleRefresh(long millis) {
        if (handler == null)
            handler = new Handler(this);
        handler.removeMessages(22);
        Message m = new Message();
        m.what = 22;
        handler.sendMessageDelayed(m, millis);
    }

    /**
     * Reads the cached weather for one place off the main thread, then decides in onPostExecute
     * whether it is fresh enough to show.
     */
    private class LocationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;
        private Context context;
        private double latitude;
        private double longitude;

        public LocationWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A latitude or longitude of exactly 0 ends the lookup with no fetch and no redraw.
            if (latitude == 0 || longitude == 0) {
                return;
            }
            // Refetches when nothing is cached or the entry is at least 30 minutes old; an entry
            // updated 31 minutes ago is fetched again, while one updated 10 minutes ago is drawn
            // from the cache.
            if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000L) {
                // A fetcher of its own, so that the reply comes back with this place's key.
                weatherUpdater = new WeatherDataFetcher(WidgetService.this);
                weatherUpdater.setExtra(latitude + "," + longitude);
                weatherUpdater.refreshIfOlderThan30Min(latitude, longitude, 0);
            } else {
                // With a fresh cache, the place's refreshing state is cleared and all widgets
                // redraw one second later on the main thread.
                WidgetStateStore.clearWidgetRefreshing(WeatherUtils.getLocationKey(latitude, longitude));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetService.this.context);
                    }
                }, 1000);

            }
        }
    }

    /**
     * Handles a successful response off the main thread; its onPostExecute is empty, so no redraw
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
                // The entity is stamped with the current time, which LocationWeatherTask later
                // measures against its 30-minute limit; it is saved only when a key came with the
                // response.
                weatherEntity = WeatherUtils.loadWeatherData(responseData);
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, cacheKey, weatherEntity);
                    }
                    ///Clear loading status for each widget in STORE
                    WidgetStateStore.clearWidgetRefreshing(cacheKey);
                    // A successful fetch takes the key back out of refreshingAddressIds, undoing
                    // what WeatherTask adds when it finds no cache.
                    if (WidgetStateStore.refreshingAddressIds.contains(cacheKey)) {
                        WidgetStateStore.refreshingAddressIds.remove(cacheKey);
                    }
                }
            } else if (this.requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // An IP lookup becomes the saved current address, and a flag marks the current
                // weather for updating. If parsing failed, the exception skips setGeometry and the
                // name falls back to a string resource.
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
                // Feeds the new address back into the normal refresh path, from this background
                // thread.
                refreshForAddress(address);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        }
    }

    /**
     * Runs after a failed weather request and reads whatever is cached for the key.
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
            // With nothing cached, the key is added to refreshingAddressIds; either way the
            // refreshing state is cleared and every widget redrawn.
            if (weatherEntity == null) {
                WidgetStateStore.refreshingAddressIds.add(locationKey);
            }
            WidgetStateStore.clearWidgetRefreshing(locationKey);
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    }
}
