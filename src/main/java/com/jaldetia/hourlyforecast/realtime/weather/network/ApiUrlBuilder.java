/*
 * Builds the request URLs for IP lookup, geocoding and forecasts. Every builder except
 * buildIpFindUrl goes through the proxy's api.php. Each proxied builder assembles a query of
 * version, a type number, app_id and the target service URL under request. It runs that whole
 * string through WeatherUtils.encodeParam, sends the result as the single param value, and logs
 * the unencoded content. Every origin comes from origin(), so setting the system property before a
 * call redirects that call's URL.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class ApiUrlBuilder {

    /**
     * The system property "weather.api.origin" (e.g. "http://127.0.0.1:8080", the local stand-in)
     * replaces the origin of the proxy and of the IP lookup; unset, the given origin stays.
     */
    static String origin(String defaultOrigin) {
        return System.getProperty("weather.api.origin", defaultOrigin);
    }

    /**
     * Calls the IP lookup service directly rather than through the proxy, with apiKey appended
     * unencoded; for example, key abc gives <origin>/me?auth=abc.
     */
    public static String buildIpFindUrl(String apiKey) {
        return origin("https://ipfind.co") + "/me?auth=" + apiKey;
    }

    /**
     * The address is escaped on its own with encodeUrl, and then again as part of the whole
     * content by encodeParam. Type 4 is shared with buildLatLngGeocodeUrl.
     */
    public static String buildAddressGeocodeUrl(String address) {
        StringBuilder content = new StringBuilder();
        content.append("version=1");
        content.append("&");
        content.append("type=4");
        content.append("&app_id=");
        content.append("YOUR_APP_ID");
        content.append("&request=");
        content.append("https://maps.googleapis.com/maps/api/geocode/json?");
        content.append("address=");
        content.append(WeatherUtils.encodeUrl(address));
        content.append("&key=API_KEY");

        String param = WeatherUtils.encodeParam(content.toString());

        DebugLog.loge("URL: " + content.toString());
        // trim strips whitespace at either end, such as a trailing space carried in the property
        // value.
        return (origin("https://weather-proxy.example") + "/api.php" + "?param=" + param).trim();
    }

    /**
     * Requests the same IP lookup as buildIpFindUrl, but routed through the proxy with type 1, and
     * the target URL carries no caller-supplied key.
     */
    public static String buildCurrentIpUrl() {
        StringBuilder content = new StringBuilder();
        content.append("version=1");
        content.append("&");
        content.append("type=1");
        content.append("&app_id=");
        content.append("YOUR_APP_ID");
        content.append("&request=");
        content.append("https://ipfind.co/me?auth=API_KEY");

        String param = WeatherUtils.encodeParam(content.toString());

        DebugLog.loge("URL: " + content.toString());
        return (origin("https://weather-proxy.example") + "/api.php" + "?param=" + param).trim();
    }

    public static String buildLatLngGeocodeUrl(double latitude, double longitude) {
        // Keeps at most four decimals, drops trailing zeros and uses no grouping. So 12.345678
        // becomes "12.3457" and 10.5 stays "10.5". In a comma-decimal locale the format first
        // gives "12,3457", which the replace turns into "12.3457".
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        String lat = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String lng = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder content = new StringBuilder();
        content.append("version=1");
        content.append("&");
        content.append("type=4");
        content.append("&app_id=");
        content.append("YOUR_APP_ID");
        content.append("&request=");
        content.append("https://maps.googleapis.com/maps/api/geocode/json?");
        content.append("latlng=");
        // Rounded to four places, with '.' as the decimal mark whatever the locale.
        content.append(lat);
        content.append(",");
        content.append(lng);
        content.append("&key=API_KEY");

        String param = WeatherUtils.encodeParam(content.toString());

        DebugLog.loge("URL: " + content.toString());
        return (origin("https://weather-proxy.example") + "/api.php" + "?param=" + param).trim();
    }

    /**
     * Uses type 2, with latitude and longitude as the last path segment of the forecast URL.
     */
    public static String buildForecastUrl(double lat, double lng) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String latitude = decimalFormat.format(lat).replaceAll("\\,", ".");
        String longitude = decimalFormat.format(lng).replaceAll("\\,", ".");
        StringBuilder content = new StringBuilder();
        content.append("version=1");
        content.append("&");
        content.append("type=2");
        content.append("&app_id=");
        content.append("YOUR_APP_ID");
        content.append("&request=");
        content.append("https://api.forecast.io/forecast/API_KEY/");
        // The doubles are appended through Double.toString, which always uses '.'; for example,
        // 21.0285 and 105.8542 give ".../21.0285,105.8542".
        content.append(lat);
        content.append(",");
        content.append(lng);

        String param = WeatherUtils.encodeParam(content.toString());

        DebugLog.loge("URL: " + content.toString());

        return (origin("https://weather-proxy.example") + "/api.php" + "?param=" + param).trim();
    }

    /**
     * Uses type 5 and adds the time value unchanged as a third comma-separated field; for example,
     * 21.03, 105.85 and 1500000000 give ".../21.03,105.85,1500000000".
     */
    public static String buildHistoryForecastUrl(double lat, double lng, long time) {
        StringBuilder content = new StringBuilder();
        content.append("version=1");
        content.append("&");
        content.append("type=5");
        content.append("&app_id=");
        content.append("YOUR_APP_ID");
        content.append("&request=");
        content.append("https://api.forecast.io/forecast/API_KEY/");
        content.append(lat);
        content.append(",");
        content.append(lng);
        content.append(",");
        content.append(time);

        String param = WeatherUtils.encodeParam(content.toString());

        DebugLog.loge("URL: " + content.toString());

        return (origin("https://weather-proxy.example") + "/api.php" + "?param=" + param).trim();
    }
}
