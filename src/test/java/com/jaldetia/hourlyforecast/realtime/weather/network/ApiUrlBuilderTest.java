/*
 * Checks that every ApiUrlBuilder method targets the origin returned by StandIn.start. The IP-find
 * URL goes straight to /me with the key as auth. The others carry a Base64url param that decodes
 * to a query of version, type, app_id and the wrapped request URL. Between methods only the type
 * digit and the request tail change.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetia.hourlyforecast.realtime.weather.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlBuilderTest {

    /** J38: each URL goes to the stand-in, and its param decodes (as the stand-in decodes it) to the builder's fields. */
    @Test
    public void builtUrlsDecodeToTheirFields() {
        String origin = StandIn.start();
        assertEquals(origin + "/me?auth=k", ApiUrlBuilder.buildIpFindUrl("k"));
        // forecast has no type digit, so types 2 and 5 can share it; geocode already starts with
        // type 4, which both geocode builders use.
        String head = "version=1&type=";
        String forecast = "&app_id=YOUR_APP_ID&request=https://api.forecast.io/forecast/API_KEY/48.8566,2.3522";
        String geocode = "4&app_id=YOUR_APP_ID&request=https://maps.googleapis.com/maps/api/geocode/json?";
        assertEquals(head + "1&app_id=YOUR_APP_ID&request=https://ipfind.co/me?auth=API_KEY",
                param(origin, ApiUrlBuilder.buildCurrentIpUrl()));
        assertEquals(head + "2" + forecast, param(origin, ApiUrlBuilder.buildForecastUrl(48.8566, 2.3522)));
        // The history request is the forecast request with the Unix time appended after one more
        // comma.
        assertEquals(head + "5" + forecast + ",1700000000",
                param(origin, ApiUrlBuilder.buildHistoryForecastUrl(48.8566, 2.3522, 1700000000L)));
        assertEquals(head + geocode + "latlng=48.8566,2.3522&key=API_KEY",
                param(origin, ApiUrlBuilder.buildLatLngGeocodeUrl(48.8566, 2.3522)));
        // '&' and '=' in an address stay inside the address field.
        assertEquals(head + geocode + "address=Saint-%C3%89tienne+%26+Co%3D&key=API_KEY",
                param(origin, ApiUrlBuilder.buildAddressGeocodeUrl("Saint-Étienne & Co=")));
    }

    /**
     * Fails with the whole URL as the message when the prefix is absent, then Base64url-decodes
     * the rest as UTF-8 text.
     */
    private static String param(String origin, String url) {
        String prefix = origin + "/api.php?param=";
        assertTrue(url, url.startsWith(prefix));
        return new String(Base64.getUrlDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8);
    }
}
