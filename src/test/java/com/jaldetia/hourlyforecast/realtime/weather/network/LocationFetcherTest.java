/*
 * Runs LocationFetcher.detectLocation end to end and checks the NetworkCallback events and the key
 * stored through PreferenceHelper. The first test starts with no stored key and goes through
 * StandIn. There the key request must finish and be saved before the place lookup can succeed. The
 * second stores a key first and answers from a local server whose JSON lacks country_code.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {

    /** J41: with no key stored, a key is fetched (type=1) and stored, and /me, which takes only issued keys, gives the place. */
    @Test
    public void fetchesAKeyThenThePlace() throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        HttpRequesterTest.Recorder rec = new HttpRequesterTest.Recorder();
        new LocationFetcher(rec).detectLocation(context);
        StandIn.idleUntil(() -> !rec.events.isEmpty());

        assertEquals(List.of("CURRENT_LOCATION_IP ok "), rec.events);
        // A 32-character stored key shows that the key from the type 1 reply was saved before the
        // lookup.
        assertEquals(32, PreferenceHelper.getApiKeyFindLocation(context).length());
        // US is taken from the /me reply, which the StandIn server gives only for keys it issued.
        assertEquals("US", new JSONObject(rec.body).getString("country_code"));
    }

    /** J41: a lookup reply without "country_code" reaches the listener as -101. */
    @Test
    public void replyWithoutCountryCodeIsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveApiKeyFindLocation(context, "k1");
        HttpServer server = HttpRequesterTest.serve(200, "{\"city\":\"Paris\"}", 0);
        HttpRequesterTest.Recorder rec = new HttpRequesterTest.Recorder();
        new LocationFetcher(rec).detectLocation(context);
        StandIn.idleUntil(() -> !rec.events.isEmpty());
        HttpRequesterTest.stop(server);

        // The body is valid JSON, but without country_code it is mapped to -101 with the fetcher's
        // own message instead of being passed on.
        assertEquals(List.of("CURRENT_LOCATION_IP -101 Detect current location failed."), rec.events);
    }
}
