/*
 * Turns a Location into address text for a ResultReceiver, on the IntentService worker thread. It
 * asks the platform Geocoder for one address; when that yields nothing or fails, it falls back to
 * a GeoPlace cached under the coordinates rounded to four decimals. Answers go out as code 0 with
 * the short or full text, chosen by WeatherUtils.isFullAddressEnabled, or as code 1 with "No
 * address found". A Geocoder hit is also cached so later misses can reuse it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.jaldetia.hourlyforecast.realtime.weather.util.GeoPlaceStore;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from the intent before any result is sent, since sendResult depends on it.
     */
    protected ResultReceiver resultReceiver;

    /**
     * "#.####" keeps at most four decimals and drops trailing zeros, e.g. 21.028512 becomes
     * "21.0285" and 105.8 stays "105.8"; places must be saved in this same form to be found.
     */
    private void lookupCachedAddress(Location loc) {
        DecimalFormat df = new DecimalFormat("#.####");
        String lat = df.format(loc.getLatitude());
        String lng = df.format(loc.getLongitude());
        GeoPlace geoPlace = GeoPlaceStore.getSavedPlace(this, lat, lng);
        if (geoPlace != null) {
            if (!WeatherUtils.isFullAddressEnabled(this))
                sendResult(0, geoPlace.short_address_name);
            else
                sendResult(0, geoPlace.full_address_name);
        } else
            sendResult(1, "No address found");
    }

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Finds address for the given location.
     *
     * @param intent Extras include:LOCATION_DATA_EXTRA and RECEIVER.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no receiver, so nothing is sent.
        if (intent == null) {
            return;
        }

        try {
            Location loc = intent.getParcelableExtra("com.jaldetia.hourlyforecast.realtime.weather.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.jaldetia.hourlyforecast.realtime.weather.RECEIVER");

                List<Address> addresses = null;
                try {
                    // IO or argument errors leave addresses null, which leads to the cache lookup
                    // below.
                    addresses = geocoder.getFromLocation(
                            loc.getLatitude(), loc.getLongitude(),
                            1); // just a single address
                } catch (IOException ioException) {

                } catch (IllegalArgumentException illegalArgumentException) {

                }
                DecimalFormat df = new DecimalFormat("#.####");

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    lookupCachedAddress(loc);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    ArrayList<String> addressShort = new ArrayList<String>();
                    try {
                        // getMaxAddressLineIndex is -1 when there are no lines, so the loop adds
                        // none; if reading a line throws, the lines read before it are kept.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {
                    }
                    // The short text is the last two lines, only when there are at least three:
                    // lines A, B, C give "B, C", while one or two lines leave it empty.
                    if (addressFragments.size() > 2) {
                        addressShort.add(addressFragments.get(addressFragments.size() - 2));
                        addressShort.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    final String full_address = TextUtils.join(", ", addressFragments);
                    final String short_address = TextUtils.join(", ", addressShort);
                    // The receiver is answered before the place is cached.
                    if (!WeatherUtils.isFullAddressEnabled(this))
                        sendResult(0, short_address);
                    else
                        sendResult(0, full_address);

                    // Stored under the same four-decimal strings that lookupCachedAddress searches
                    // with, holding both forms so that either setting can be served later.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(loc.getLatitude());
                    geoPlace.longitude = df.format(loc.getLongitude());
                    geoPlace.full_address_name = full_address;
                    geoPlace.short_address_name = short_address;

                    GeoPlaceStore.savePlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any other failure during the lookup also falls back to the cache.
                lookupCachedAddress(loc);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The message goes under RESULT_DATA_KEY, the key the receiver reads it back from.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.jaldetia.hourlyforecast.realtime.weather.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
