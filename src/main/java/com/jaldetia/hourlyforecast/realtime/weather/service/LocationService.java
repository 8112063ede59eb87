/*
 * Finds the device's position and turns it into a saved address. Work enqueued through enqueueWork
 * connects a Google Play services client, which on connection asks the fused provider for a single
 * high-accuracy fix. That fix is kept in lastLocation and handed to FetchAddressIntentService,
 * whose answer returns to AddressResultReceiver. A usable answer is saved as the
 * KEY_OBJECT_ADDRESS preference, ApplicationModules.IS_NEED_UPDATE_CURRENT is passed to
 * saveKeyWeatherDataCurAllChange, and the "com.droidteam.weather.location.service" broadcast is
 * sent. Otherwise an HTTP geocode request runs, and ReverseGeocodeTask stores its reply the same
 * way and also caches it as a GeoPlace. The same broadcast, with nothing saved, also follows
 * connection, request and parse failures, while a receiver for provider changes either reconnects
 * or reuses the last fix.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.GeoPlaceStore;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.GeoPlace;
import com.jaldetia.hourlyforecast.realtime.weather.models.address.AddressLocation;
import com.jaldetia.hourlyforecast.realtime.weather.models.address.Components;
import com.jaldetia.hourlyforecast.realtime.weather.models.address.CurrentLocation;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.network.ApiUrlBuilder;
import com.jaldetia.hourlyforecast.realtime.weather.network.HttpRequester;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends JobIntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationSource.OnLocationChangedListener, LocationListener, NetworkCallback, Response.ErrorListener {
    /**
     * Stays null when Play services are unavailable; connectGoogleApi then does nothing.
     */
    private GoogleApiClient googleApiClient;
    /**
     * The fix whose address is being looked up; the result tasks read it again to build the saved
     * geometry and cache keys.
     */
    protected Location lastLocation;
    private AddressResultReceiver resultReceiver;
    private Context appContext;
    /**
     * True from scheduleAddressFetch until an AddressResultTask runs; onConnected starts the fetch
     * again while it is still set.
     */
    protected boolean locationPending = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Disconnects first so that connect() begins a new session whose onConnected requests a new
     * fix.
     */
    private void connectGoogleApi() {
        disconnectGoogleApi();

        if (googleApiClient == null)
            buildGoogleApiClient();

        if (null != googleApiClient) {
            googleApiClient.connect();
        }

    }

    private void disconnectGoogleApi() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Used when GPS is off: repeats the address lookup for the last fix, if one exists.
     */
    private void resumeAddressFetch() {
        if (lastLocation != null) {
            scheduleAddressFetch();
        }
    }

    /**
     * Repeats every half hour from now with RTC_WAKEUP; the same request code plus
     * FLAG_CANCEL_CURRENT make each call replace the earlier alarm rather than add one, and the
     * service is also started immediately.
     */
    private void scheduleNotificationAlarm() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

    private void broadcastLocationUpdate() {
        Intent localIntent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(localIntent);
    }

    /**
     * Builds the client only when Play services report SUCCESS; any exception sends the failure
     * broadcast instead.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception ex) {
            broadcastLocationUpdate();
        }
    }

    /**
     * Runs after an address is saved: refreshes widgets and, when KEY_NOTIFICATION_ONGOING is set,
     * schedules the notification alarm.
     */
    public void onLocationResolved() {
        WeatherUtils.refreshWidgets(this);
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",this)) {
            scheduleNotificationAlarm();
        }
    }

    public void scheduleAddressFetch() {
        locationPending = true;
        startAddressService();
    }

    /**
     * Any failure while reading the provider counts as GPS off.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Passes the receiver and lastLocation under the keys FetchAddressIntentService reads; a
     * failure to start is ignored.
     */
    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.jaldetia.hourlyforecast.realtime.weather.RECEIVER", resultReceiver);
            intent.putExtra("com.jaldetia.hourlyforecast.realtime.weather.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * appContext is set in onCreate; without it nothing is requested.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (appContext == null)
            return;

        try {
            if (hasLocationPermission(appContext)) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10 * 1000);
                locationRequest.setFastestInterval(1 * 1000);
                // The request ends after a single fix, which arrives through onLocationChanged.
                locationRequest.setNumUpdates(1);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            } else {
                DebugLog.loge("Location permission not granted");
            }
            // A fetch started earlier and still unanswered is started again for the stored fix.
            if (locationPending)
                scheduleAddressFetch();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Disconnects and sends the same broadcast used for other failures.
        disconnectGoogleApi();
        Intent localIntent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(localIntent);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // try to reconnect
        googleApiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before buildGoogleApiClient, which uses it as the client's context.
        appContext = this;
        // The Handler binds to the thread running onCreate, the main thread, so address results
        // are delivered there.
        resultReceiver = new AddressResultReceiver(new Handler());

        buildGoogleApiClient();
        // Paired with the unregister in onDestroy; the two must stay matched.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectGoogleApi();
        super.onDestroy();
    }

    /**
     * With GPS on, it reconnects to get a new fix; otherwise it reuses the last fix for a new
     * address lookup.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectGoogleApi();
            } else {
                resumeAddressFetch();
            }
        }
    };

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationUpdate();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A non-null fix replaces lastLocation and starts its address lookup.
        if (location != null) {
            lastLocation = location;
            scheduleAddressFetch();
        }
    }

    /**
     * JobIntentService needs the same job id for every enqueue of one service class; a failure is
     * printed and the work is dropped.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each work item reconnects the client; the location request follows from onConnected.
        connectGoogleApi();
    }

    /**
     * checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only when both
     * are granted: fine granted with coarse denied gives -1.
     */
    @TargetApi(23)
    //location permission check
    public boolean hasLocationPermission(Context context) {
        int check = androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        check += androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");

        return (check == 0);
    }

    /**
     * Skipped without a network; the reply comes back through onRequestSuccess or onRequestError
     * tagged ADDRESS_DETAILS.
     */
    private void requestAddressFromLatLng(double lat, double lng) {
        try {
            if (WeatherUtils.isNetworkConnected(this)) {
                HttpRequester weatherAPI = new HttpRequester();
                weatherAPI.getWeatherAsync(ApiUrlBuilder.buildLatLngGeocodeUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Latest reply parser; cancel is requested on the previous one before a new one starts.
     */
    ReverseGeocodeTask task;

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String extra) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            // Null or empty replies are dropped, with no broadcast.
            if (response != null && !response.isEmpty()) {
                if (task != null) {
                    task.cancel(true);
                    task = null;
                }
                task = new ReverseGeocodeTask(this, response);
                task.execute("");
            }
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String errorResponse) {
        if (requestType == RequestType.ADDRESS_DETAILS)
            broadcastLocationUpdate();
    }

    /**
     * Appends the administrative_area_level_1 and country names in the order the components
     * appear, e.g. Ontario then Canada give "Ontario, Canada"; null input gives "", and an
     * exception falls back to the formatted address.
     */
    private String formatAddress(AddressLocation addressLocation) {
        if (addressLocation == null)
            return "";

        try {
            StringBuilder sb = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1"))
                    sb.append(components.get(i).long_name);

                if (components.get(i).types.contains("country"))
                    sb.append(", ").append(components.get(i).long_name);
            }

            return sb.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }
    }

    /**
     * Parses to a JsonObject, then maps that onto CurrentLocation; malformed JSON returns null.
     */
    private CurrentLocation parseCurrentLocation(String jsonStr) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonStr, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Takes FetchAddressIntentService results on the Handler given in onCreate and hands them to a
     * new AddressResultTask, requesting cancel of any earlier one.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (detailsTask != null) {
                detailsTask.cancel(true);
                detailsTask = null;
            }
            detailsTask = new AddressResultTask(resultCode, resultData);
            detailsTask.execute("");
        }
    }

    AddressResultTask detailsTask;

    /**
     * Code 0 with non-empty text saves the address; code 0 with empty text, or any other code,
     * falls back to the HTTP geocode request.
     */
    private class AddressResultTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;

        AddressResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            //complete the address fetch
            locationPending = false;

            // the address string or an error message sent from the intent service
            String addressOutput = resultData.getString("com.jaldetia.hourlyforecast.realtime.weather.RESULT_DATA_KEY");

            // With no fix stored, the result is dropped.
            if (lastLocation != null) {
                if (resultCode == 0) {
                    //if no address found, attempt to find it via API
                    if (addressOutput != null && !addressOutput.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);

                        // The saved geometry is the device fix, not a geocoded point.
                        Geometry geometry = new Geometry(
                                new com.jaldetia.hourlyforecast.realtime.weather.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        address.setGeometry(geometry);

                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                        Intent localIntent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(localIntent);
                        onLocationResolved();
                    } else {
                        // FetchAddressIntentService sends empty short text when the Geocoder gives
                        // fewer than three lines, which lands here.
                        requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    //see what the error was
                    DebugLog.loge("ERROR: " + addressOutput);
                    //try the API
                    requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        }
    }

    /**
     * Parses the HTTP geocode reply, saves the first result as AddressResultTask does, and caches
     * it as a GeoPlace.
     */
    private class ReverseGeocodeTask extends AsyncTask<String, Void, Boolean> {

        private String addressText;
        private Context context;

        ReverseGeocodeTask(Context context, String addressText) {
            this.addressText = addressText;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            CurrentLocation currentLocation = parseCurrentLocation(addressText);
            if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                try {
                    String full_address = currentLocation.getResults().get(0).getFormatted_address();
                    final String short_address = formatAddress(currentLocation.getResults().get(0));
                    // With full addresses off, the saved and cached full names both become the
                    // short text, so the cached place holds the same string twice.
                    if (!WeatherUtils.isFullAddressEnabled(context))
                        full_address = short_address;

                    Address address = new Address();

                    Geometry geometry = new Geometry(new com.jaldetia.hourlyforecast.realtime.weather.models.location.Location(
                            lastLocation.getLatitude(), lastLocation.getLongitude()));

                    address.setFormatted_address(full_address);
                    address.setGeometry(geometry);

                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    Intent localIntent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(localIntent);
                    onLocationResolved();

                    WeatherUtils.refreshWidgets(context);

                    // Keys use the same "#.####" form that FetchAddressIntentService looks up, so
                    // a later Geocoder miss can reuse this place.
                    DecimalFormat df = new DecimalFormat("#.####");
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(lastLocation.getLatitude());
                    geoPlace.longitude = df.format(lastLocation.getLongitude());
                    geoPlace.full_address_name = full_address;
                    geoPlace.short_address_name = short_address;

                    GeoPlaceStore.savePlace(context, geoPlace);

                } catch (Exception ex) {
                }
                // Returned even when saving threw; onPostExecute does not read it.
                return true;
            } else {
                //we still fail
                broadcastLocationUpdate();
                // Reached when parsing failed or gave no results, after the failure broadcast;
                // nothing is saved.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

        }
    }
}
