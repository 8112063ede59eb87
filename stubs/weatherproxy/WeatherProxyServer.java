// Local stand-in for the weather proxy (https://weather-proxy.example/api.php) and the IP lookup
// (https://ipfind.co/me). The app reaches it when the system property weather.api.origin holds
// origin(): that origin then replaces both hosts' origins, keeping paths and queries.
//
// Encoding of /api.php (the same as util.WeatherUtils): the request is GET /api.php?param=P with
// P = java.util.Base64 URL-safe (A-Z a-z 0-9 - _, no padding; padding accepted) of the UTF-8 text
// "version=1&type=N&app_id=...&request=<inner URL>", the inner URL being everything after
// "&request=". The reply is HTTP 200, text/plain, body = Base64 URL-safe without padding of the
// reply's UTF-8 bytes. An undecodable P, a missing or unknown type or an unusable inner URL: HTTP 400.
// type=1 issues a new API key; type=2 ".../forecast/KEY/lat,lng" forecasts from now; type=5
// ".../forecast/KEY/lat,lng,time" covers the day of time; type=4 geocodes "address=<URL-encoded>"
// or "latlng=lat,lng" against Places in the Google geocode shape.
// GET /me?auth=KEY answers unencoded JSON for keys issued by type=1, else HTTP 401. The server
// listens on loopback only, so every caller gets the home place: the Places entry named by the
// system property weatherproxy.home (default "New York").
//
// The forecast is a deterministic model of (latitude, longitude, unix time): temperature from
// latitude, season and hour of local solar time; a slow "weather system" index drives cloud,
// pressure, humidity, wind and precipitation; dew point, apparent temperature, UV, sunrise/sunset and
// icon/summary follow. Units: °F, mph, in/h, hPa, unix seconds. Time zone: the nearest place's
// within 500 km, else Etc/GMT±N from the longitude.
package weatherproxy;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;

public class WeatherProxyServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();

    private WeatherProxyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/api.php", this::handleProxy);
        server.createContext("/me", this::handleMe);
    }

    public static WeatherProxyServer start(int port) {
        try {
            WeatherProxyServer s = new WeatherProxyServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        WeatherProxyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.origin());
        Thread.currentThread().join();
    }

    // ---- /api.php ----

    private void handleProxy(HttpExchange ex) throws IOException {
        String reply;
        try {
            String text = decodeParam(queryValue(ex.getRequestURI().getRawQuery(), "param"));
            int cut = text.indexOf("&request=");
            String inner = cut < 0 ? "" : text.substring(cut + "&request=".length());
            Map<String, String> fields = new HashMap<>();
            for (String f : (cut < 0 ? text : text.substring(0, cut)).split("&")) {
                int eq = f.indexOf('=');
                if (eq > 0) fields.put(f.substring(0, eq), f.substring(eq + 1));
            }
            reply = answer(fields.get("type"), inner);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain; charset=utf-8", "bad request: " + e.getMessage());
            return;
        }
        send(ex, 200, "text/plain; charset=utf-8",
                Base64.getUrlEncoder().withoutPadding().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decodeParam(String param) {
        if (param == null || param.isEmpty()) throw new IllegalArgumentException("no param");
        byte[] bytes = Base64.getUrlDecoder().decode(param);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("param is not UTF-8 text");
        }
    }

    private String answer(String type, String inner) {
        if (type == null) throw new IllegalArgumentException("no type");
        switch (type) {
            case "1":
                String key = UUID.randomUUID().toString().replace("-", "");
                issuedKeys.add(key);
                return key;
            case "2":
            case "5": {
                String path = inner.contains("?") ? inner.substring(0, inner.indexOf('?')) : inner;
                String[] p = path.substring(path.lastIndexOf('/') + 1).split(",");
                if (p.length != (type.equals("2") ? 2 : 3)) throw new IllegalArgumentException("bad forecast path");
                double lat = Double.parseDouble(p[0]);
                double lng = Double.parseDouble(p[1]);
                return type.equals("2") ? forecast(lat, lng, System.currentTimeMillis() / 1000, false)
                        : forecast(lat, lng, Long.parseLong(p[2]), true);
            }
            case "4": {
                String query = inner.substring(inner.indexOf('?') + 1);
                String address = queryValue(query, "address");
                String latlng = queryValue(query, "latlng");
                List<Places.Place> found = new ArrayList<>();
                if (address != null) {
                    found = Places.search(address);
                } else if (latlng != null) {
                    String[] p = latlng.split(",");
                    if (p.length != 2) throw new IllegalArgumentException("bad latlng");
                    // A latlng lookup here always yields exactly one result, the place that
                    // Places.nearest picks. Google's reverse geocoding usually returns several
                    // results for the same point, from street address up to country.
                    found.add(Places.nearest(Double.parseDouble(p[0]), Double.parseDouble(p[1])));
                } else {
                    throw new IllegalArgumentException("geocode needs address or latlng");
                }
                List<JsonObject> results = new ArrayList<>();
                for (Places.Place place : found) results.add(geocodeResult(place));
                return obj("results", results, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK").toString();
            }
            default:
                throw new IllegalArgumentException("unknown type " + type);
        }
    }

    /**
     * Google's Geocoding API gives each result a place_id and a types list, and puts location_type
     * and viewport beside location under geometry; this stub sends only the three address
     * components, formatted_address and geometry.location, so code that reads those other fields
     * gets nothing here.
     */
    private static JsonObject geocodeResult(Places.Place p) {
        return obj("address_components", Arrays.asList(component(p.name, p.name, "locality"),
                        component(p.region, p.region, "administrative_area_level_1"),
                        component(p.country, p.countryCode, "country")),
                "formatted_address", p.formattedAddress(),
                "geometry", obj("location", obj("lat", p.lat, "lng", p.lng)));
    }

    private static JsonObject component(String longName, String shortName, String type) {
        return obj("long_name", longName, "short_name", shortName, "types", new String[]{type, "political"});
    }

    // ---- /me ----

    private void handleMe(HttpExchange ex) throws IOException {
        String key = queryValue(ex.getRequestURI().getRawQuery(), "auth");
        if (key == null || !issuedKeys.contains(key)) {
            send(ex, 401, "application/json; charset=utf-8", "{\"error\":\"invalid auth key\"}");
            return;
        }
        String home = System.getProperty("weatherproxy.home", "New York");
        List<Places.Place> found = Places.search(home);
        if (found.isEmpty()) {
            send(ex, 500, "application/json; charset=utf-8", "{\"error\":\"weatherproxy.home is not in the place list\"}");
            return;
        }
        Places.Place p = found.get(0);
        send(ex, 200, "application/json; charset=utf-8", obj("ip_address", ex.getRemoteAddress().getAddress().getHostAddress(),
                "country", p.country, "country_code", p.countryCode, "region", p.region, "city", p.name,
                "timezone", p.zone, "latitude", p.lat, "longitude", p.lng).toString());
    }

    // ---- helpers ----

    /** A JSON object from name/value pairs; values go through Gson. */
    private static JsonObject obj(Object... nameValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2) o.add((String) nameValues[i], GSON.toJsonTree(nameValues[i + 1]));
        return o;
    }

    private static String queryValue(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- forecast model ----

    /** One data point; the field names are the forecast JSON names the app's models read. */
    static final class Point {
        long time;
        String summary, icon;
        double precipIntensity, precipProbability;
        String precipType;
        double temperature, apparentTemperature, dewPoint, humidity, pressure, windSpeed;
        int windBearing;
        double cloudCover;
        int uvIndex;
    }

    /** One day of daily.data. */
    static final class Day {
        long time;
        String summary, icon;
        long sunriseTime, sunsetTime;
        double precipIntensity, precipProbability;
        String precipType;
        double temperatureMin, temperatureMax, apparentTemperatureMax, dewPoint, humidity, pressure, windSpeed;
        int windBearing;
        double cloudCover;
        int uvIndex;
    }

    /**
     * type=2 (oneDay=false): currently at t, 49 hours from t's hour, 8 days from t's local day.
     * type=5 (oneDay=true): currently at t, the hours and the single day of t's local day.
     */
    static String forecast(double lat, double lng, long t, boolean oneDay) {
        ZoneId zone = zoneFor(lat, lng);
        LocalDate today = Instant.ofEpochSecond(t).atZone(zone).toLocalDate();
        List<Point> hours = new ArrayList<>();
        if (oneDay) {
            long end = today.plusDays(1).atStartOfDay(zone).toEpochSecond();
            for (long h = today.atStartOfDay(zone).toEpochSecond(); h < end; h += 3600) hours.add(point(lat, lng, h));
        } else {
            for (int i = 0; i < 49; i++) hours.add(point(lat, lng, t - t % 3600 + i * 3600L));
        }
        List<Day> days = new ArrayList<>();
        for (int i = 0; i < (oneDay ? 1 : 8); i++) days.add(day(lat, lng, today.plusDays(i), zone));

        int offsetSeconds = zone.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds();
        return obj("latitude", lat, "longitude", lng, "timezone", zone.getId(),
                "offset", offsetSeconds % 3600 == 0 ? (Number) (offsetSeconds / 3600) : (Number) (offsetSeconds / 3600.0),
                "currently", point(lat, lng, t),
                "hourly", block(GSON.toJsonTree(hours).getAsJsonArray()),
                "daily", block(GSON.toJsonTree(days).getAsJsonArray()),
                "flags", obj("sources", new String[]{"weatherproxy-model"}, "units", "us")).toString();
    }

    /** {summary, icon, data}: the block's summary and icon are its most frequent ones. */
    private static JsonObject block(JsonArray data) {
        Map<String, Integer> count = new HashMap<>();
        String best = null;
        for (int i = 0; i < data.size(); i++) {
            JsonObject o = data.get(i).getAsJsonObject();
            String k = o.get("summary").getAsString() + "\n" + o.get("icon").getAsString();
            count.merge(k, 1, Integer::sum);
            if (best == null || count.get(k) > count.get(best)) best = k;
        }
        String[] si = best == null ? new String[]{"", ""} : best.split("\n");
        return obj("summary", si[0], "icon", si[1], "data", data);
    }

    static Point point(double lat, double lng, long t) {
        double d = t / 86400.0;
        double doy = d % 365.2422;
        double solarHour = ((t % 86400) / 3600.0 + lng / 15 + equationOfTimeHours(doy) + 48) % 24;
        double sinElev = sinSolarElevation(lat, declination(doy), solarHour);
        // slow "weather system" index in -1..1, phase-shifted by place
        double w = 0.6 * Math.sin(2 * Math.PI * d / 3.7 + lng * 0.05) + 0.4 * Math.sin(2 * Math.PI * d / 6.1 + lat * 0.09);
        double cloud = clamp(0.45 + 0.5 * w + 0.15 * Math.sin(2 * Math.PI * d / 1.3 + lat + lng), 0, 1);
        double season = Math.cos(2 * Math.PI * (doy - 200) / 365.2422) * Math.signum(lat);
        double diurnal = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double tempC = 27 - 0.007 * lat * lat + 0.2 * Math.abs(lat) * season + 5 * (1 - 0.5 * cloud) * diurnal - 2 * w;
        double prob = clamp((cloud - 0.55) / 0.45, 0, 1);
        double intensity = prob > 0.5 ? 0.005 + 0.25 * (prob - 0.5) / 0.5 : 0;
        double rh = clamp(0.6 + 0.25 * w - 0.15 * diurnal + (intensity > 0 ? 0.15 : 0), 0.1, 1);
        double wind = 4 + 10 * Math.abs(w) + 4 * Math.abs(Math.sin(2 * Math.PI * d / 1.7 + lng * 0.03));

        Point p = new Point();
        p.time = t;
        p.temperature = round(cToF(tempC), 2);
        p.dewPoint = round(cToF(dewPointC(tempC, rh)), 2);
        p.humidity = round(rh, 2);
        p.pressure = round(1013 - 12 * w, 1);
        p.windSpeed = round(wind, 2);
        p.windBearing = (int) ((Math.round(250 + 90 * w + lng) % 360 + 360) % 360);
        p.cloudCover = round(cloud, 2);
        p.precipProbability = round(prob, 2);
        p.precipIntensity = round(intensity, 4);
        p.precipType = intensity > 0 ? (tempC <= 0.5 ? "snow" : "rain") : null;
        p.uvIndex = sinElev > 0 ? (int) Math.round(12 * sinElev * (1 - 0.75 * cloud)) : 0;
        p.apparentTemperature = round(apparentF(p.temperature, wind, rh), 2);
        String[] c = classify(p.precipType, intensity, cloud, wind, rh, p.dewPoint, sinElev > 0);
        p.icon = c[0];
        p.summary = c[1];
        return p;
    }

    static Day day(double lat, double lng, LocalDate date, ZoneId zone) {
        long start = date.atStartOfDay(zone).toEpochSecond();
        long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<Point> ps = new ArrayList<>();
        for (long h = start; h < end; h += 3600) ps.add(point(lat, lng, h));
        double snow = sum(ps, p -> "snow".equals(p.precipType) ? p.precipIntensity : 0);
        double all = sum(ps, p -> p.precipIntensity);
        Day day = new Day();
        day.time = start;
        day.temperatureMin = ps.stream().mapToDouble(p -> p.temperature).min().getAsDouble();
        day.temperatureMax = ps.stream().mapToDouble(p -> p.temperature).max().getAsDouble();
        day.apparentTemperatureMax = ps.stream().mapToDouble(p -> p.apparentTemperature).max().getAsDouble();
        day.precipProbability = ps.stream().mapToDouble(p -> p.precipProbability).max().getAsDouble();
        day.uvIndex = ps.stream().mapToInt(p -> p.uvIndex).max().getAsInt();
        day.precipIntensity = round(all / ps.size(), 4);
        day.precipType = all > 0 ? (snow * 2 > all ? "snow" : "rain") : null;
        day.dewPoint = round(sum(ps, p -> p.dewPoint) / ps.size(), 2);
        day.humidity = round(sum(ps, p -> p.humidity) / ps.size(), 2);
        day.pressure = round(sum(ps, p -> p.pressure) / ps.size(), 1);
        day.windSpeed = round(sum(ps, p -> p.windSpeed) / ps.size(), 2);
        day.cloudCover = round(sum(ps, p -> p.cloudCover) / ps.size(), 2);
        day.windBearing = ps.get(ps.size() / 2).windBearing;
        String[] c = classify(day.precipType, day.precipIntensity, day.cloudCover, day.windSpeed, day.humidity, day.dewPoint, true);
        day.icon = c[0];
        day.summary = c[1];

        // sunrise/sunset for the date: solar noon from longitude, half-day length from the
        // sunrise hour angle (sun centre 0.833° below the horizon); polar day/night clamp to the day
        long noon = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond()
                + Math.round((12 - lng / 15 - equationOfTimeHours(date.getDayOfYear() - 1)) * 3600);
        double decl = declination(date.getDayOfYear() - 1);
        double phi = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double halfDay = cosH >= 1 ? 0 : cosH <= -1 ? 12 : Math.toDegrees(Math.acos(cosH)) / 15;
        day.sunriseTime = noon - Math.round(halfDay * 3600);
        day.sunsetTime = noon + Math.round(halfDay * 3600);
        return day;
    }

    /** {icon, summary} in the forecast API's icon vocabulary. */
    private static String[] classify(String precipType, double intensity, double cloud, double windMph, double rh,
                                     double dewPointF, boolean daylight) {
        if (precipType != null) {
            String kind = precipType.equals("snow") ? "Snow" : "Rain";
            return new String[]{precipType, intensity < 0.1 ? "Light " + kind : kind};
        }
        if (rh >= 0.97 && windMph < 6) return new String[]{"fog", "Foggy"};
        String part = daylight ? "-day" : "-night";
        String[] c = windMph >= 15 ? new String[]{"wind", "Windy"}
                : cloud < 0.2 ? new String[]{"clear" + part, "Clear"}
                : cloud < 0.6 ? new String[]{"partly-cloudy" + part, "Partly Cloudy"}
                : cloud < 0.9 ? new String[]{"partly-cloudy" + part, "Mostly Cloudy"}
                : new String[]{"cloudy", "Overcast"};
        if (dewPointF >= 68) c[1] = "Humid and " + c[1];
        return c;
    }

    /** Solar declination (radians) for a day of the year counted from 1 January. */
    private static double declination(double doy) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 80) / 365.2422);
    }

    /** Apparent minus mean solar time, in hours. */
    private static double equationOfTimeHours(double doy) {
        double b = 2 * Math.PI * (doy - 81) / 364;
        return (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b)) / 60;
    }

    private static double sinSolarElevation(double lat, double decl, double solarHour) {
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
    }

    /** Magnus formula. */
    private static double dewPointC(double tempC, double rh) {
        double g = Math.log(rh) + 17.625 * tempC / (243.04 + tempC);
        return 243.04 * g / (17.625 - g);
    }

    /** NWS wind chill at or below 50 °F with wind above 3 mph, Rothfusz heat index from 80 °F. */
    private static double apparentF(double f, double windMph, double rh) {
        if (f <= 50 && windMph > 3) {
            double v = Math.pow(windMph, 0.16);
            return 35.74 + 0.6215 * f - 35.75 * v + 0.4275 * f * v;
        }
        if (f >= 80) {
            double r = rh * 100;
            return -42.379 + 2.04901523 * f + 10.14333127 * r - 0.22475541 * f * r - 6.83783e-3 * f * f
                    - 5.481717e-2 * r * r + 1.22874e-3 * f * f * r + 8.5282e-4 * f * r * r - 1.99e-6 * f * f * r * r;
        }
        return f;
    }

    /** The nearest place's zone within 500 km, else the nautical zone of the longitude. */
    static ZoneId zoneFor(double lat, double lng) {
        Places.Place p = Places.nearest(lat, lng);
        if (Places.distanceKm(lat, lng, p.lat, p.lng) <= 500) return ZoneId.of(p.zone);
        long hours = Math.round(lng / 15);
        return ZoneId.of(hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
    }

    private static double sum(List<Point> points, ToDoubleFunction<Point> f) {
        return points.stream().mapToDouble(f).sum();
    }

    private static double cToF(double c) {
        return c * 9 / 5 + 32;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }
}
