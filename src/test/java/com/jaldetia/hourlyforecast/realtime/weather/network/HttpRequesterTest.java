/*
 * Drives HttpRequester against live local servers and reads the outcomes from a Recorder or a
 * result list. The first test goes through StandIn and checks that the decoded body reaches the
 * callback. The second starts JDK HttpServer instances that fail or stall and checks how each
 * failure is reported. serve points the weather.api.origin system property at its new server and
 * stop clears it, so a second serve overwrites the first one's value and each serve needs a
 * matching stop. Callbacks arrive asynchronously, so every test waits in StandIn.idleUntil before
 * asserting.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.TimeoutError;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    /** J39: the stand-in's encoded forecast reaches the callback decoded. */
    @Test
    public void replyReachesTheCallbackDecoded() throws Exception {
        StandIn.start();
        Recorder rec = new Recorder();
        new HttpRequester().getWeatherAsync(ApiUrlBuilder.buildForecastUrl(48.8566, 2.3522), "t", true,
                rec, RequestType.WEATHER_REQUEST);
        StandIn.idleUntil(() -> !rec.events.isEmpty());

        // The event ends in a bare space: the success callback got an empty extra, and the "t"
        // argument is not passed back as the extra.
        assertEquals(List.of("WEATHER_REQUEST ok "), rec.events);
        // Parsing succeeds on the decoded reply, and a latitude of 48.8566 ties it to the
        // coordinates requested above.
        assertEquals(48.8566, new JSONObject(rec.body).getDouble("latitude"), 0);
    }

    /** J39: HTTP 500 on getWeatherAsync gives code 100; a reply later than 5 s gives onResult(true, TimeoutError). */
    @Test
    public void serverErrorAndStall() throws Exception {
        // The 6000 ms delay is one second past the 5 s limit, so this reply arrives only after the
        // string request has timed out.
        HttpServer failing = serve(500, "Internal Server Error", 0);
        HttpServer stalled = serve(200, "late", 6000);
        Recorder rec = new Recorder();
        List<Object> results = new ArrayList<>();
        new HttpRequester().getWeatherAsync(origin(failing) + "/api.php?param=e30", "a", true, rec, RequestType.WEATHER_REQUEST);
        new HttpRequester().getStringAsync(origin(stalled) + "/api.php?param=e30", "b", true,
                (result, response) -> results.add(result + " " + response.getClass().getSimpleName()));
        // Both the error event and the timeout result must arrive before the servers are stopped,
        // so neither server goes away while its request is open.
        StandIn.idleUntil(() -> !rec.events.isEmpty() && !results.isEmpty());
        stop(failing);
        stop(stalled);

        // A 500 status is reported as code 100 with the message Network Error, not as the HTTP
        // status itself.
        assertEquals(List.of("WEATHER_REQUEST 100 Network Error"), rec.events);
        // getStringAsync reports failure as result true with the Volley error object as the
        // response, so its class name is what gets compared.
        assertEquals(List.of("true " + TimeoutError.class.getSimpleName()), results);
    }

    /** Records NetworkCallback calls as "TYPE ok extra" or "TYPE code message"; keeps the last body. */
    static class Recorder implements NetworkCallback {
        /**
         * Kept in call order, so a repeated callback would appear as a second entry; body is set
         * only on success and each success overwrites it.
         */
        final List<String> events = new ArrayList<>();
        String body;

        @Override
        public void onRequestSuccess(RequestType requestType, String response, String extra) {
            body = response;
            events.add(requestType + " ok " + extra);
        }

        @Override
        public void onRequestError(RequestType requestType, int code, String msg) {
            events.add(requestType + " " + code + " " + msg);
        }
    }

    /** A JDK server on 127.0.0.1 answering every path with status and body after delayMs; the app's origin setting points at it. */
    static HttpServer serve(int status, String body, long delayMs) throws IOException {
        // Port 0 lets the system pick a free port, which origin reads back; a backlog of 0 leaves
        // the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The sleep runs before any header is sent, so the client receives nothing until
                // delayMs passes; an interrupt only ends the wait early.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so one sleeping handler does not hold
        // up other requests to the same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("weather.api.origin", origin(server));
        return server;
    }

    static String origin(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void stop(HttpServer server) {
        // Stops with no grace delay and removes the property, so later code no longer sees this
        // server as the origin.
        server.stop(0);
        System.clearProperty("weather.api.origin");
    }
}
