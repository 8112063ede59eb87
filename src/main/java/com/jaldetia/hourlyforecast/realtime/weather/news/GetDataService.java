/*
 * Shows the weather news dialog for the first saved address, running as a JobIntentService.
 * onHandleWork moves to the main thread, where showForFirstAddress either reuses stored weather no
 * older than 15 minutes or starts a WeatherDataFetcher; it then requests a banner ad. Cached data
 * is turned into JSON and passed to onRequestSuccess, and fetched data arrives there too.
 * onRequestSuccess stamps and saves the entity, then opens the dialog, and the ad listener
 * attaches the banner to whatever dialog exists when loading ends. Dismissing the dialog, request
 * errors and caught exceptions end in stopSelf.
 */
package com.jaldetia.hourlyforecast.realtime.weather.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.JobIntentService;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.GsonHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends JobIntentService implements NetworkCallback, DialogInterface.OnDismissListener {
    /**
     * Set to the service itself in onCreate; onRequestSuccess ignores any response while this is
     * null.
     */
    private Context context;
    private WeatherDataFetcher weatherRequest;
    /**
     * First saved address, set in showForFirstAddress; onRequestSuccess uses it for the formatted
     * name and for the storage id.
     */
    private Address address;
    private WeatherEntity weatherEntity;
    /**
     * Banner created by loadAd; stays null when the network check blocks it, and the dialog then
     * gets no ad.
     */
    private AdView adView;
    /**
     * Non-null only while a dialog is open; onDismiss clears it, and showWeatherNews checks it so
     * a second dialog is not stacked.
     */
    private WeatherNewsDialog weatherNewsDialog;


    /**
     * Creates the banner only when the network-check flag is on and a connection exists. If the ad
     * loads after the dialog opened, onAdLoaded adds it; showWeatherNews also adds the stored
     * adView when it opens.
     */
    private void loadAd() {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(context)) {
                adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (weatherNewsDialog != null) {
                            // Passing 0 sizes the background to the base content height only,
                            // without the 103 dp ad allowance.
                            weatherNewsDialog.adjustBackgroundHeight(0);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            if (weatherNewsDialog != null) {
                                weatherNewsDialog.addAdView(adView);
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Returns early while a dialog is visible, so a repeated success callback does not open
     * another. adView may still be null here, and addAdView ignores null.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        if (weatherNewsDialog != null && weatherNewsDialog.isShowing()) {
            return;
        }
        weatherNewsDialog = new WeatherNewsDialog();
        weatherNewsDialog.show(context, this);
        weatherNewsDialog.addAdView(adView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored for the callbacks, which run on the main thread after onCreate.
        context = this;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Unbinding drops the dialog's view references and click listeners; the service then stops
        // because its work ends with this dialog.
        if (weatherNewsDialog != null) {
            weatherNewsDialog.unbind();
            weatherNewsDialog = null;
        }
        stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The work thread has no Looper, which the dialog and the fetcher's timeout need.
        new Handler(Looper.getMainLooper()).post(this::showForFirstAddress);
    }

    /**
     * Runs on the main thread. Stops the service when there are no saved addresses or when reading
     * the stored data throws.
     */
    private void showForFirstAddress() {
        List<Address> addresses = ApplicationModules.getAddressList(context);

        if (addresses == null || addresses.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            address = addresses.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // Stored data counts as fresh when at most 900000 ms (15 minutes) old. For example,
            // data updated 10 minutes ago is serialized with Gson and sent through the same
            // success path as a network response, so it is saved again with a new timestamp.
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() <= 900000L) {
                onRequestSuccess(RequestType.WEATHER_REQUEST, new Gson().toJson(weatherEntity), "");
            } else {
                weatherRequest = new WeatherDataFetcher(RequestType.WEATHER_REQUEST, this);
                weatherRequest.refreshIfOlderThan15Min(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        // Reached on both branches; on the cached branch the dialog is already open, while on the
        // network branch the fetch may still be running.
        loadAd();

    }

    @Override
    public void onRequestSuccess(RequestType type, String response, String header) {
        // Other request types and empty bodies are ignored without stopping the service.
        if (context == null || !type.equals(RequestType.WEATHER_REQUEST) || response == null || response.isEmpty()) {
            return;
        }
        try {
            WeatherEntity weatherEntity = GsonHelper.fromJson(response, WeatherEntity.class);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                // This stored timestamp is what the 15-minute freshness check in
                // showForFirstAddress compares against.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);

                }
                new Thread(() -> WeatherUtils.notifyWeatherDataChanged(context)).run();

            }
            // Runs even when parsing yields null; the dialog then reads whatever weather is
            // already stored for the address.
            showWeatherNews();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onRequestError(RequestType type, int code, String message) {
        // No retry: any error ends the service without showing a dialog.
        stopSelf();
    }
}
